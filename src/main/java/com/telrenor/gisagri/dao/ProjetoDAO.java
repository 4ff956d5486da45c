/*
 * Maps the CFG_PROJETO table of a local SQLite database to Projeto objects. It creates and drops
 * the table for the ITable lifecycle, inserts or updates single rows, reads all rows, rows by
 * region or one row by code, and replaces the whole table from another database file. Each data
 * method opens the database field inherited from DAO, works on it and closes it in a finally
 * block. insertUpdateProjeto depends on that, since checkProjetoExists has closed before it
 * reopens. Errors go to ExceptionManager instead of being thrown, so callers get false, null, an
 * empty object or a partly filled list.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Projeto;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;
import java.util.List;

public class ProjetoDAO extends DAO implements ITable {

	/**
	 * Table and column names are public instance fields. CREATE_TABLE below is built from them
	 * while the object is constructed, so it must stay declared after them, or the concatenation
	 * would contain "null".
	 */
	public String TABLE_NAME = "CFG_PROJETO";
	public String COLUMN_CD_PROJETO = "cd_projeto";
	public String COLUMN_CD_REGIAO = "cd_regiao";
	public String COLUMN_NOM_PROJETO = "nom_projeto";
	public String COLUMN_ID_PROJETO = "id_projeto";

	/**
	 * cd_projeto is an integer primary key, which SQLite treats as the rowid alias, so codes are
	 * unique and a lookup by code matches at most one row.
	 */
	private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME
	        + " (" + COLUMN_CD_PROJETO + " integer primary key,  " + COLUMN_CD_REGIAO
	        + " integer,  " + COLUMN_NOM_PROJETO + " text,  " + COLUMN_ID_PROJETO + " text  );";

	public ProjetoDAO() {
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
			// "if not exists" lets this run against a database that already has the table without
			// raising an error.
			database.execSQL(CREATE_TABLE);
		} catch (Exception e) {
			ExceptionManager.manageException("ProjetoDAO", "create", e);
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
			ExceptionManager.manageException("ProjetoDAO", "drop", e);
		}
	}

	public Boolean deleteAllProjeto() {
		try {
			this.open(true);
			// A null where clause deletes every row, and the method returns true even when the
			// table was already empty.
			database.delete(TABLE_NAME, null, null);
			return true;
		} catch (SQLException ex) {
			ExceptionManager.manageException("ProjetoDAO", "deleteAllProjetos", ex);
		} catch (Exception ex) {
			ExceptionManager.manageException("ProjetoDAO", "deleteAllProjetos", ex);
		} finally {
			this.close();
		}
		return false;
	}

	public Boolean checkProjetoExists(Projeto prj) {

		if (prj == null) {
			return false;
		}

		try {
			// This method opens and closes the connection itself, which is why insertUpdateProjeto
			// calls it before its own open(true).
			this.open(true);
			String SQL_CHECK = "select " + 1 +
					" from " + TABLE_NAME +
					" where " + COLUMN_CD_PROJETO + " = ? ";
			// The code is bound as text, and SQLite applies the column's integer affinity to it in
			// the comparison, so "12" matches the stored 12.
			String[] parametros = {"" + prj.getCdProjeto()};

			Cursor cursor = database.rawQuery(SQL_CHECK, parametros);
			try {
				if(cursor.getCount() > 0) {
					return true;
				}
			} finally {
				// The inner finally closes the cursor even when the early return true leaves the
				// block, and the outer finally then closes the connection.
				cursor.close();
			}

		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoDAO", "checkProjetoExists", ex);
		} finally {
			this.close();
		}

		return false;
	}


	public Boolean insertUpdateProjeto(Projeto projeto) {

		if (projeto == null) {
			return false;
		}

		long row = -1;

		// The same values, including cd_projeto itself, serve both the update branch and the
		// insert branch.
		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_PROJETO, projeto.getCdProjeto());
		values.put(COLUMN_CD_REGIAO, projeto.getCdRegiao());
		values.put(COLUMN_NOM_PROJETO, projeto.getNomProjeto());
		values.put(COLUMN_ID_PROJETO, projeto.getIdProjeto());

		try {
			if(checkProjetoExists(projeto)) {
				this.open(true);
				database.beginTransaction();
				String whereClause = COLUMN_CD_PROJETO + " = ?";
				String[] whereArgs = {"" + projeto.getCdProjeto()};
				// update returns the number of rows changed, so an existing code gives row 1 and a
				// true result.
				row = database.update(TABLE_NAME, values, whereClause, whereArgs);
				database.setTransactionSuccessful();
				database.endTransaction();
		}
			else {
				this.open(true);
				database.beginTransaction();
				// insertOrThrow returns the new rowid, which equals cd_projeto here. Inserting
				// code 12 gives row 12 and true, while code 0 gives row 0 and false even though
				// the row was written.
				row = database.insertOrThrow(TABLE_NAME, null, values);
				database.setTransactionSuccessful();
				database.endTransaction();
			}
		} catch (SQLException ex) {
			ExceptionManager.manageException("ProjetoDAO", "insertUpdateProjeto", ex);
		} catch (Exception ex) {
			ExceptionManager.manageException("ProjetoDAO", "insertUpdateProjeto", ex);
		} finally {
			// If update or insert throws after beginTransaction, the explicit endTransaction is
			// skipped. This ends the still-open transaction without setTransactionSuccessful,
			// rolling it back before close.
			if (database != null && database.isOpen() && database.inTransaction())
				database.endTransaction();
			this.close();
		}

		// row stays -1 when an exception came before the assignment, so any failure yields false.
		if(row > 0) {
			return true;
		} else {
			return false;
		}
	}

	public List<Projeto> getAllProjeto() {

		List<Projeto> lProjeto = new ArrayList<Projeto>();

		Cursor cursor = null;
		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME + " A ";

			cursor = database.rawQuery(SQL_SELECT, null);

			// Moves from before-first to the first row. On an empty result it lands after the last
			// row, so the loop never runs and an empty list is returned.
			cursor.moveToNext();
			while (!cursor.isAfterLast())  {
				int cd_projeto = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO));
				int cd_regiao = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO));
				String nom_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_NOM_PROJETO));
				String id_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_ID_PROJETO));

				Projeto prj = new Projeto(cd_projeto, cd_regiao, nom_projeto, id_projeto);
				lProjeto.add(prj);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
		     // If an error occurs in the middle of the loop, the rows already read stay in the
		     // list and are returned.
		     ExceptionManager.manageException("ProjetoDAO", "getAllProjeto", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return lProjeto;
	}

	public List<Projeto> getAllProjetoByRegiao(long cdRegiao) {

		List<Projeto> lProjeto = new ArrayList<Projeto>();

		Cursor cursor = null;
		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME + " A " + " where "
			        + COLUMN_CD_REGIAO + " = ? ";

			cursor = database.rawQuery(SQL_SELECT, new String[]{"" + cdRegiao});

			cursor.moveToNext();
			while (!cursor.isAfterLast())  {
				int cd_projeto = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO));
				String nom_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_NOM_PROJETO));
				String id_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_ID_PROJETO));

				// The region comes from the argument and is not read back, because the where
				// clause already guarantees it equals the stored value.
				Projeto prj = new Projeto(cd_projeto, cdRegiao, nom_projeto, id_projeto);
				lProjeto.add(prj);
				cursor.moveToNext();
			}

		} catch (Exception ex) {
		     ExceptionManager.manageException("ProjetoDAO", "getAllProjetoByRegiao", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return lProjeto;
	}

	public Integer getRegiaoByProjeto(long cdProjeto) {

		Cursor cursor = null;
		Integer cdRegiao = null;
		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME + " A " + " where "
			        + COLUMN_CD_PROJETO + " = ? ";

			cursor = database.rawQuery(SQL_SELECT, new String[]{"" + cdProjeto});

			cursor.moveToNext();
			// At most one row can match the primary key. cdRegiao stays null when no row matches
			// or when an error occurs.
			if (!cursor.isAfterLast())  {
				cdRegiao = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO));
				cursor.moveToNext();
			}

		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoDAO", "getRegiaoByProjeto", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return cdRegiao;
	}

	public Projeto getProjetoByCode(long cdProjeto) {

		// Starts as an empty Projeto from the no-argument constructor, so a missing code or an
		// error returns this object and not null.
		Projeto prj = new Projeto();
		Cursor cursor = null;

		try {
			this.open(true);
			String SQL_SELECT = "select A.* from " + TABLE_NAME + " A " + " where "
			        + COLUMN_CD_PROJETO + " = ? ";

			cursor = database.rawQuery(SQL_SELECT, new String[]{"" + cdProjeto});

			cursor.moveToNext();
			// The break makes this loop read only the first row, acting as an if.
			while (!cursor.isAfterLast())  {
				int cd_regiao = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO));
				String nom_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_NOM_PROJETO));
				String id_projeto = cursor.getString(cursor.getColumnIndex(COLUMN_ID_PROJETO));
				prj = new Projeto(cdProjeto, cd_regiao, nom_projeto, id_projeto);
				break;
			}
		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoDAO", "getProjetoByCode", ex);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			this.close();
		}

		return prj;
	}

	public Boolean insertAllProj(String nomeArq) {

		try {
			// deleteAllProjeto opens and closes its own connection, so the table is already empty
			// before the attach. If the copy below fails, the table stays empty.
			this.deleteAllProjeto();

			this.open(true);
			// Attaches nomeArq under the schema name toMerge; the insert below and the detach in
			// finally both use that name.
			this.attachDbToTransaction(nomeArq, "toMerge");
			database.beginTransaction();
			// "select *" copies columns by position, so the attached table must have the same four
			// columns in the same order.
			String sql = "insert into main." + TABLE_NAME + " select * from toMerge." + TABLE_NAME;
			try {
				database.execSQL(sql);
				database.setTransactionSuccessful();
			} finally {
				// Ending without setTransactionSuccessful rolls back a failed insert. The
				// exception then reaches the outer catch, and the method returns false.
				database.endTransaction();
			}
			return true;

		} catch (SQLException ex) {
		    ExceptionManager.manageException("ProjetoDAO", "insertAllProj", ex);
		} catch (Exception ex) {
		    ExceptionManager.manageException("ProjetoDAO", "insertAllProj", ex);
		} finally {
			// Detaching in finally releases the toMerge alias even when the copy failed.
			this.detachDb("toMerge");
			this.close();
		}

		return false;
	}

    /**
     * Example: separator "," with includeId true gives
     * "cd_projeto,cd_regiao,nom_projeto,id_projeto". With includeId false the result starts with
     * the separator, ",cd_regiao,nom_projeto,id_projeto". A null separator joins the names with
     * nothing between them.
     */
    public String getColumnsToString(String separator, boolean includeId) {
		String r = "";
		if (separator == null) {
			separator = "";
		}
		if (includeId) {
			r += COLUMN_CD_PROJETO;
		}
		r += separator + COLUMN_CD_REGIAO;
		r += separator + COLUMN_NOM_PROJETO;
		r += separator + COLUMN_ID_PROJETO;

		return r;
	}

}
