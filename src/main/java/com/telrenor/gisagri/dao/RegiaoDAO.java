/*
 * Maps the CFG_REGIAO table to Regiao objects. It creates and drops the table, inserts or updates
 * a region by code, lists all regions or only their descriptions, fetches one region by code, and
 * returns a prefix-search cursor over descriptions. Most methods open the inherited database
 * connection and close it in finally. getSuggestions is the exception: it leaves both the cursor
 * and the connection open for the caller, who releases the connection through closeConn. Failures
 * are logged through ExceptionManager and turn into false, empty results or null.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Regiao;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class RegiaoDAO extends DAO implements ITable{

	public String TABLE_NAME = "CFG_REGIAO";
	public String COLUMN_CD_REGIAO = "cd_regiao";
	public String COLUMN_ID_REGIAO = "id_regiao";
	public String COLUMN_DCR_REGIAO = "dcr_regiao";

	/**
	 * cd_regiao is an integer primary key and so the SQLite rowid alias. Each code is unique, and
	 * a code lookup finds at most one row.
	 */
	private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME
	        + " (" + COLUMN_CD_REGIAO + " integer primary key,  " + COLUMN_ID_REGIAO
	        + " text,  " + COLUMN_DCR_REGIAO + " text  );";

	public RegiaoDAO() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.telrenor.gisagri.dao.ITable#getCreateTable()
	 */
	@Override
    public String getCreateTable() {
		return CREATE_TABLE;
	}

	/* (non-Javadoc)
	 * @see com.telrenor.gisagri.dao.ITable#getTableName()
	 */
	@Override
    public String getTableName() {
		return TABLE_NAME;
	}

	/* (non-Javadoc)
	 * @see com.telrenor.gisagri.dao.ITable#create(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
    public void create(SQLiteDatabase database) {
		try {
			database.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			ExceptionManager.manageException("RegiaoDAO", "create", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.telrenor.gisagri.dao.ITable#drop(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
    public void drop(SQLiteDatabase database) {
		try {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} catch (Exception e) {
			ExceptionManager.manageException("RegiaoDAO", "drop", e);
		}
	}

	public Boolean deleteAllRegiao() {
		try {
			this.open(true);
			database.delete(TABLE_NAME, null, null);
			return true;
		} catch (SQLException ex) {
			ExceptionManager.manageException("RegiaoDAO", "deleteAllRegiao", ex);
		} catch (Exception ex) {
			ExceptionManager.manageException("RegiaoDAO", "deleteAllRegiao", ex);
		} finally {
			this.close();
		}
		return false;
	}

	public Boolean checkRegiaoExists(Regiao regiao) {

		if (regiao == null) {
			return false;
		}

		Cursor cursor = null;
		try {
			this.open(true);
			String SQL_CHECK = "select " + 1 +
					" from " + TABLE_NAME +
					" where " + COLUMN_CD_REGIAO + " = ? ";
			String[] parametros = {"" + regiao.getCdRegiao()};

			cursor = database.rawQuery(SQL_CHECK, parametros);
			// Because cd_regiao is the key, the count is 0 or 1. The finally block closes the
			// cursor even after this early return.
			if(cursor.getCount() > 0) {
				return true;
			}

		} catch (Exception ex) {
		    ExceptionManager.manageException("RegiaoDAO", "checkRegiaoExists", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return false;
	}

	public Boolean insertUpdateRegiao(Regiao regiao) {

		if (regiao == null) {
			return false;
		}

		long row = -1;

		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_REGIAO, regiao.getCdRegiao());
		values.put(COLUMN_ID_REGIAO, regiao.getIdRegiao());
		values.put(COLUMN_DCR_REGIAO, regiao.getDcrRegiao());

		try {
			// checkRegiaoExists opens and closes its own connection before this branch calls
			// open(true), so the two never overlap.
			if(checkRegiaoExists(regiao)) {
				this.open(true);
				database.beginTransaction();
				String whereClause = COLUMN_CD_REGIAO + "= ?";
				String[] whereArgs = {"" + regiao.getCdRegiao()};
				// update returns the number of changed rows, which is 1 for an existing code.
				row = database.update(TABLE_NAME, values, whereClause, whereArgs);
				database.setTransactionSuccessful();
				database.endTransaction();
		}
			else {
				this.open(true);
				database.beginTransaction();
				// insertOrThrow returns the rowid, which equals cd_regiao here. Code 3 gives row 3
				// and true, while code 0 gives 0 and false although the row was inserted.
				row = database.insertOrThrow(TABLE_NAME, null, values);
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (SQLException ex) {
			ExceptionManager.manageException("RegiaoDAO", "insertUpdateRegiao", ex);
		} catch (Exception ex) {
			ExceptionManager.manageException("RegiaoDAO", "insertUpdateRegiao", ex);
		} finally {
			// Ends a transaction left open by an exception, without marking it successful, so the
			// partial change is rolled back.
			if (database != null && database.isOpen() && database.inTransaction())
				database.endTransaction();
			this.close();
		}

		if(row > 0) {
			return true;
		} else {
			return false;
		}
	}

	public List<Regiao> getAllRegiao() {

		List<Regiao> lRegiao = new ArrayList<Regiao>();

		Cursor cursor = null;
		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME + " A ";

			cursor = database.rawQuery(SQL_SELECT, null);

			// On an empty table this moves past the last row at once, and an empty list is
			// returned.
			cursor.moveToNext();
			while (!cursor.isAfterLast())  {
				int cd_regiao = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO));
				String id_regiao = cursor.getString(cursor.getColumnIndex(COLUMN_ID_REGIAO));
				String dcr_regiao = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_REGIAO));
				Regiao reg = new Regiao(cd_regiao, id_regiao, dcr_regiao);
				lRegiao.add(reg);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
			ExceptionManager.manageException("RegiaoDAO", "getAllRegiao", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return lRegiao;
	}

	public List<String> getAllRegiaoName() {
	    List<String> lRegiao = new ArrayList<String>();
	    Cursor cursor = null;
	    try {
	       this.open(true);
	       // Only the description column is selected, so getColumnIndex(COLUMN_DCR_REGIAO) is the
	       // only index available in this cursor.
	       String SQL_SELECT = "select " + COLUMN_DCR_REGIAO + " from " + TABLE_NAME + " A ";

	       cursor = database.rawQuery(SQL_SELECT, null);

	       cursor.moveToNext();
	       while (!cursor.isAfterLast())  {
	           String dcr_regiao = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_REGIAO));
	           lRegiao.add(dcr_regiao);
	           cursor.moveToNext();
	       }

	    } catch (Exception ex) {
	        ExceptionManager.manageException("RegiaoDAO", "getAllRegiao", ex);
	    } finally {
	        if(cursor != null) {
	            cursor.close();
	        }
	        this.close();
	    }

	    return lRegiao;
	}

	public Regiao getRegiaoByCode(long cdRegiao) {

		// A missing code or an error returns this empty Regiao and not null.
		Regiao reg = new Regiao();
		Cursor cursor = null;
		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME
			        + " A where " + COLUMN_CD_REGIAO + " = ? ";
			String[] parameters = {"" + cdRegiao};
			cursor = database.rawQuery(SQL_SELECT, parameters);

			cursor.moveToNext();
			// The break stops after the first row, which is the only possible match for the key.
			while (!cursor.isAfterLast())  {
				String id_regiao = cursor.getString(cursor.getColumnIndex(COLUMN_ID_REGIAO));
				String dcr_regiao = cursor.getString(cursor.getColumnIndex(COLUMN_DCR_REGIAO));
				reg = new Regiao(cdRegiao, id_regiao, dcr_regiao);
				break;
			}
		} catch (Exception ex) {
			ExceptionManager.manageException("RegiaoDAO", "Regiao", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}
		return reg;
	}

    /**
     * Example: separator "; " with includeId true gives "cd_regiao; id_regiao; dcr_regiao". With
     * false it gives "; id_regiao; dcr_regiao", with the leading separator kept.
     */
    public String getColumnsToString(String separator, boolean includeId) {
		String r = "";
		if (separator == null) {
			separator = "";
		}
		if (includeId) {
			r += COLUMN_CD_REGIAO;
		}
		r += separator + COLUMN_ID_REGIAO;
		r += separator + COLUMN_DCR_REGIAO;

		return r;
	}

	public Cursor getSuggestions(String input) {
		Cursor c = null;
		try	{
			this.open(true);
			// Appending "%" makes a prefix match: "Nor" finds every description starting with
			// "Nor". SQLite's LIKE ignores ASCII case by default, and a % or _ typed in the input
			// also acts as a wildcard.
			c = database.query(TABLE_NAME, new String[] { COLUMN_CD_REGIAO, COLUMN_DCR_REGIAO }, COLUMN_DCR_REGIAO + " LIKE ?", new String[] { input + "%" }, null, null, null);
		} catch (Exception e) {
		    ExceptionManager.manageException("RegiaoDAO", "Regiao", e);
		}
		// The cursor is returned open over cd_regiao and dcr_regiao, and the connection stays
		// open. The caller closes the cursor and then calls closeConn. Null is returned if the
		// query failed.
		return c;
	}
	
	/**
	 * Closes the database connection.
	 */
	public void closeConn() {
		// Public entry to the inherited close, used to release the connection that getSuggestions
		// leaves open.
		this.close();
	}
}
