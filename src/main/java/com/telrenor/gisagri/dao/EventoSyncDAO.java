/*
 * Stores one header row per synchronization run, with its timestamp, the number of items that
 * succeeded and the total number of items, and reads runs back together with their item rows. The
 * class fills in the hooks of the generic DatabaseObject base: getColumnsAndTypes,
 * getContentValues, getFromCursor and the primary-key methods. A run is started with
 * createEventHist, which returns the generated id. EventoSyncItemDAO then writes item rows under
 * that id and calls updateSuccessCount for each successful item. getEventoSyncList and deleteOld
 * share the cutoff from get15DaysAgo: the first reads the runs newer than it and the second
 * removes the rest.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.EventoItemSync;
import com.telrenor.gisagri.models.EventoSync;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EventoSyncDAO extends DatabaseObject<EventoSync> implements ITable {

    private final String TABLE_NAME = "GIS_EVENTO_SINCRONIZACAO";
    public final String COLUMN_CD_SYNC = "cd_sync";
    public final String COLUMN_DATA_SYNC = "data_sync";
    public final String COLUMN_ITENS_SUCESSO = "itens_sucesso";
    public final String COLUMN_TOTAL_ITENS = "total_itens";

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public String getCreateTable() {
        return super.getCreateTable();
    }

    @Override
    protected String getColumnsAndTypes() {
        return COLUMN_CD_SYNC + " integer primary key autoincrement, " +
                COLUMN_DATA_SYNC + " datetime, " +
                COLUMN_ITENS_SUCESSO + " integer, " +
                COLUMN_TOTAL_ITENS + " integer ";
    }

    @Override
    protected ContentValues getContentValues(EventoSync eventHist) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATA_SYNC, getDateTime(eventHist.getDataSync()));
        cv.put(COLUMN_ITENS_SUCESSO, eventHist.getItensSucesso());
        cv.put(COLUMN_TOTAL_ITENS, eventHist.getTotalItens());
        return cv;
    }

    @Override
    protected EventoSync getFromCursor(Cursor cursor) {
        // Maps one row of this table on its own; getEventoSyncList builds its objects by hand
        // instead, because its rows also carry item columns.
        return new EventoSync(
                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)),
                UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_SYNC))),
                cursor.getInt(cursor.getColumnIndex(COLUMN_ITENS_SUCESSO))
                , cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_ITENS)));
    }

    @Override
    protected List<String> getPrimaryKeys() {
        // Double-brace initialization builds a list that holds only the sync id column.
        return new ArrayList<String>() {{
            add(COLUMN_CD_SYNC);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(EventoSync obj) {
        return new String[]{
                String.valueOf(obj.getCdEventoSync())
        };
    }

    /**
     * Returns the runs of the last 15 days, lowest id first, each with its item list. Because of
     * the inner join, a run without item rows is left out. Unlike the other methods here, this one
     * reports a caught exception and then rethrows it.
     */
    public ArrayList<EventoSync> getEventoSyncList(){
        ArrayList<EventoSync> retorno = new ArrayList<>();

        Cursor cursor = null;
        try {
            open();

            // The date column in the WHERE clause has no table prefix because only this table has
            // that column.
            String sql = "SELECT " +
                    TABLE_NAME + "." + COLUMN_CD_SYNC + ", " +
                    TABLE_NAME + "." + COLUMN_DATA_SYNC + ", " +
                    TABLE_NAME + "." + COLUMN_ITENS_SUCESSO + ", " +
                    TABLE_NAME + "." + COLUMN_TOTAL_ITENS + ", " +
                    Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_ITEM_SYNC + ", " +
                    Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS + ", " +
                    Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM + ", " +
                    Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO + ", " +
                    Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC +
                    " FROM " + TABLE_NAME +
                    " INNER JOIN " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() +
                    " ON " + TABLE_NAME + "." + COLUMN_CD_SYNC + "=" + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + "." + Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_SYNC +
                    " WHERE " + COLUMN_DATA_SYNC + " > ?" +
                    " ORDER BY " + TABLE_NAME + "." + COLUMN_CD_SYNC + ";";

            cursor = database.rawQuery(sql, new String[]{ getDateTime(get15DaysAgo()) });
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run and an empty list is returned.
            cursor.moveToFirst();
            // Starts at 0, which no autoincrement id takes, so the first row always opens a new
            // group. For example, rows with sync ids 5, 5 and 7 give two runs: the first has two
            // items and the second has one.
            long cursorCdEventoSync = 0;
            EventoSync eventoSync = null;
            // Rows are ordered by sync, so a new sync id starts a new group of items
            while (!cursor.isAfterLast()) {
                if(cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)) != cursorCdEventoSync){
                    cursorCdEventoSync = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC));
                    eventoSync = new EventoSync();
                    eventoSync.setCdEventoSync(cursorCdEventoSync);
                    eventoSync.setDataSync(UtilsDAO.parseDBStringToDate(cursor.getString(cursor.getColumnIndex(COLUMN_DATA_SYNC))));
                    eventoSync.setItensSucesso(cursor.getInt(cursor.getColumnIndex(COLUMN_ITENS_SUCESSO)));
                    eventoSync.setTotalItens(cursor.getInt(cursor.getColumnIndex(COLUMN_TOTAL_ITENS)));
                    eventoSync.setEventoItemSyncList(new ArrayList<EventoItemSync>());
                    // The run is added to the result before its items, so the items added to its
                    // list in later rows end up in the returned object.
                    retorno.add(eventoSync);
                }
                long cdItemSync = cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_ITEM_SYNC));
                long cdEvento = cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO));
                // The item's own returned code may be NULL; it is kept as null rather than read as
                // 0.
                Long cdEventoSyncItem = cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC)) ? null : cursor.getLong(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_CD_EVENTO_SYNC));
                // A NULL status stays null. Otherwise only the text true, in any letter case,
                // counts as true, which matches the true and false strings that EventoSyncItemDAO
                // writes.
                Boolean status = cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS)) ? null : "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_STATUS)));
                // A NULL message becomes an empty string here, while
                // EventoSyncItemDAO.getFromCursor keeps it null.
                String mensagem = cursor.isNull(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM)) ? "" : cursor.getString(cursor.getColumnIndex(Database.TABLE_GIS_EVENTO_ITEM_SYNC.COLUMN_MENSAGEM));
                EventoItemSync eventoItemSync = new EventoItemSync(cdItemSync, cursorCdEventoSync, cdEvento, cdEventoSyncItem, status, mensagem);
                eventoSync.getEventoItemSyncList().add(eventoItemSync);
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "getEventoSyncList", ex);
            throw ex;
        } finally {
            if (cursor != null)
                cursor.close();
            close();
        }
        return retorno;
    }

    /**
     * Starts a run with a success count of 0 and the given total, stamped with the current time.
     * Returns the generated sync id, or null when insert reports -1 or an exception is caught. The
     * 0 passed as id is never written, because getContentValues leaves that column out.
     */
    public Long createEventHist(int totalItens) {
        EventoSync eventHist = new EventoSync(0, new Date(System.currentTimeMillis()), 0, totalItens);
        Long lastEventoId = null;
        long result;
        try {
            open();
            result = database.insert(TABLE_NAME, null, getContentValues(eventHist));
            if (result == -1)
                return null;
            lastEventoId = result;
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "createEventHist", ex);
        } finally {
            close();
        }

        return lastEventoId;
    }

    public void updateSuccessCount(long cdEventoSync) {
        // The increment happens inside SQLite, so the current count never has to be read first.
        // The id is a long and is concatenated into the SQL text, so no argument binding is used.
        String sql = "UPDATE " + TABLE_NAME + " SET " + COLUMN_ITENS_SUCESSO + " = " + COLUMN_ITENS_SUCESSO + " + 1 WHERE " + COLUMN_CD_SYNC + " = " + cdEventoSync + ";";
        try {
            open();
            database.execSQL(sql);
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "updateSuccessCount", ex);
        } finally {
            close();
        }
    }

    /**
     * Removes runs dated at or before the cutoff, the exact complement of the greater-than filter
     * in getEventoSyncList. Only this table is touched, so the item rows of removed runs stay in
     * the item table.
     */
    public void deleteOld(){
        try {
            open();
            database.delete(TABLE_NAME, COLUMN_DATA_SYNC + "<=?", new String[]{ getDateTime(get15DaysAgo()) } );
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getSimpleName(), "deleteOld", ex);
        } finally {
            close();
        }
    }

    /**
     * Calendar.add on DAY_OF_YEAR rolls over months and years and keeps the time of day, so a
     * current date of 10 January gives 26 December of the previous year.
     */
    private Date get15DaysAgo(){
        java.util.Date today = new java.util.Date(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        int day = -15;
        cal.add(Calendar.DAY_OF_YEAR, day );

        return cal.getTime();
    }
}
