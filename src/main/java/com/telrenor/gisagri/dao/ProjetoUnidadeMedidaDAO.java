/*
 * Reads the measurement unit set for each project from the CFG_PROJETO_UNIDADE_MEDIDA table,
 * either as the stored abbreviation or as an Esri geometry Unit resolved through
 * UnidadeMedidaUtils. It also offers table create, drop and clear. Each read opens the connection,
 * queries by project code, and closes the cursor and connection in finally. Errors go to
 * ExceptionManager, and the reads then return null.
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.esri.core.geometry.Unit;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.UnidadeMedidaUtils;

public class ProjetoUnidadeMedidaDAO extends DAO implements ITable {

	public String TABLE_NAME = "CFG_PROJETO_UNIDADE_MEDIDA";
	public String COLUMN_CD_PROJETO = "CD_PROJETO";
	public String COLUMN_ABREV_UNIDADE_MEDIDA = "ABREV_UNIDADE_MEDIDA";

	/**
	 * CD_PROJETO is the primary key, so a project has at most one unit row and both reads only
	 * look at the first row.
	 */
	private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME
	        + " (" + COLUMN_CD_PROJETO + " integer primary key,  "
	        + COLUMN_ABREV_UNIDADE_MEDIDA + " text);";

	public ProjetoUnidadeMedidaDAO() {
		super();
	}

	@Override
    public String getCreateTable() {
		return CREATE_TABLE;
	}

	@Override
    public String getTableName() {
		return TABLE_NAME;
	}

	public Unit getUnidadeMedidaByProject(int projeto) {

		Cursor cursor = null;
		Unit unidadeMedida = null;
		try {
			this.open(true);
			String SQL_SELECT = "select * from " + TABLE_NAME + " where " +
					COLUMN_CD_PROJETO + " = ? ";
			String[] parameters = {"" + projeto};
			cursor = database.rawQuery(SQL_SELECT, parameters);
			// moveToNext returns false on an empty result, which leaves null as the answer for a
			// project with no unit row.
			if(cursor.moveToNext()) {
				String abrevUnidadeMedida = cursor.getString(cursor.getColumnIndex(COLUMN_ABREV_UNIDADE_MEDIDA));
				// Any exception thrown by the abbreviation lookup or by getUnit is caught below,
				// so the caller gets null and no exception.
				unidadeMedida = UnidadeMedidaUtils.getUnidadeMedidaByAbrev(abrevUnidadeMedida).getUnit();
			}
		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "getUnidadeMedidaByProject", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return unidadeMedida;


	}

	public String getUnidadeMedidaAbrevByProject(int projeto) {

		Cursor cursor = null;
		String abrevUnidadeMedida = null;
		try {
			this.open(true);
			String SQL_SELECT = "select * from " + TABLE_NAME + " where " +
					COLUMN_CD_PROJETO + " = ? ";
			String[] parameters = {"" + projeto};
			cursor = database.rawQuery(SQL_SELECT, parameters);
			if(cursor.moveToNext()) {
			    abrevUnidadeMedida = cursor.getString(cursor.getColumnIndex(COLUMN_ABREV_UNIDADE_MEDIDA));

				// The return happens inside try, but the finally block still closes the cursor and
				// connection before the value reaches the caller.
				return abrevUnidadeMedida;
			}
		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "getUnidadeMedidaAbrevByProject", ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return null;
	}

	@Override
    public void create(SQLiteDatabase database) {
		try {
			database.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "create", e);
		}
	}

	@Override
    public void drop(SQLiteDatabase database) {
		try {
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} catch (Exception e) {
			ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "drop", e);
		}
	}

	public Boolean clear() {
		try {
			this.open(true);
			// Deletes every row and returns true even when the table was already empty.
			database.delete(TABLE_NAME, null, null);
			return true;
		} catch (SQLException ex) {
			ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "clear", ex);
		} catch (Exception ex) {
			ExceptionManager.manageException("ProjetoUnidadeMedidaDAO", "clear", ex);
		} finally {
			this.close();
		}

		return false;
	}
}
