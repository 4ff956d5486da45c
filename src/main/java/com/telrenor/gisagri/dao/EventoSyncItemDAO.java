/*
 * Records the outcome of each item sent in a synchronization run: the run id, the event code, a
 * success flag stored as text, an error message and a code returned for the item. saveEventHistory
 * turns a raw response into one such row. saveEventoSync inserts that row through the inherited
 * insert and, when the item succeeded, raises the parent run's success count in EventoSyncDAO. The
 * column constants are public because EventoSyncDAO uses them to join and read these rows.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.telrenor.gisagri.models.EventoItemSync;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventoSyncItemDAO extends DatabaseObject<EventoItemSync> implements ITable {
    private final String TABLE_NAME = "GIS_EVENTO_ITEM_SINCRONIZACAO";
    public final String COLUMN_CD_ITEM_SYNC = "cd_item_sync";
    public final String COLUMN_CD_SYNC = "cd_sync";
    public final String COLUMN_STATUS = "status";
    public final String COLUMN_MENSAGEM = "mensagem";
    public final String COLUMN_CD_EVENTO = "cd_evento";
    public final String COLUMN_CD_EVENTO_SYNC = "cd_evento_sync";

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
        return COLUMN_CD_ITEM_SYNC + " integer primary key autoincrement, " +
                COLUMN_CD_SYNC + " integer, " +
                COLUMN_STATUS + " text, " +
                COLUMN_MENSAGEM + " text, " +
                COLUMN_CD_EVENTO + " integer, " +
                COLUMN_CD_EVENTO_SYNC + " integer ";
    }

    @Override
    protected ContentValues getContentValues(EventoItemSync obj) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_CD_SYNC, obj.getCdSync());
        if(obj.isSucesso() != null){
            cv.put(COLUMN_STATUS, obj.isSucesso() ? "true" : "false");
        }
        if(obj.getErrorMessage() != null){
            cv.put(COLUMN_MENSAGEM, obj.getErrorMessage());
        }
        cv.put(COLUMN_CD_EVENTO, obj.getCdEvento());
        if(obj.getCdEventoSync() != null){
            cv.put(COLUMN_CD_EVENTO_SYNC, obj.getCdEventoSync());
        }
        return cv;
    }

    @Override
    protected EventoItemSync getFromCursor(Cursor cursor) {
        return new EventoItemSync(
                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_ITEM_SYNC)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_SYNC)),
                cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO)),
                cursor.isNull(cursor.getColumnIndex(COLUMN_CD_EVENTO_SYNC)) ? null : cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO_SYNC)),
                cursor.isNull(cursor.getColumnIndex(COLUMN_STATUS)) ? null : "true".equalsIgnoreCase(cursor.getString(cursor.getColumnIndex(COLUMN_STATUS))),
                cursor.isNull(cursor.getColumnIndex(COLUMN_MENSAGEM)) ? null : cursor.getString(cursor.getColumnIndex(COLUMN_MENSAGEM))
                );

    }

    @Override
    protected List<String> getPrimaryKeys() {
        return new ArrayList<String>() {{
            add(COLUMN_CD_ITEM_SYNC);
        }};
    }

    @Override
    protected String[] getPrimaryKeysValues(EventoItemSync obj) {
        return new String[]{String.valueOf(obj.getCdItemSync())};
    }

    /**
     * The insert runs first. The success flag is unboxed in the if, so it must not be null;
     * saveEventHistory makes sure of this by passing its primitive flag.
     */
    private void saveEventoSync(EventoItemSync eventoSync) {
        insert(eventoSync);
        if (eventoSync.isSucesso()) {
            Database.TABLE_GIS_EVENTO_SYNC.updateSuccessCount(eventoSync.getCdSync());
        }
    }

    public void saveEventHistory(Long lastEventoId, Object response, Long cdEvento, boolean success) {
        try {
            String error = null;
            Long historyId = null;

            if (success) {
                // The response is cast to int and then widened to long, so on success it must be
                // an Integer. Any other type throws ClassCastException, which the outer catch
                // reports, and no row is saved.
                historyId = (long) (int) response;
            }else{
                JSONObject erroJson = null;
                try {
                    // The response text is parsed as JSON and its Exception field becomes the
                    // message, so {"Exception":"Timeout"} stores Timeout. If parsing or the lookup
                    // fails, the JSONException message is stored instead.
                    erroJson = new JSONObject(response.toString());
                    error = erroJson.getString("Exception");
                } catch (JSONException e) {
                    ExceptionManager.manageException(getClass().getSimpleName(), "saveEventHistory", e);
                    error = e.getMessage();
                }
            }

            // The item id 0 is not written. A success row carries no message and a failure row
            // carries no returned code.
            saveEventoSync(new EventoItemSync(0, lastEventoId, cdEvento, historyId, success, error));
        } catch (Exception ex) {
            ExceptionManager.manageException(getClass().getName(), "saveEventHistory", ex);
        }
    }
}
