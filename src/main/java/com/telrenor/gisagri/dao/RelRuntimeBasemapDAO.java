/*
 * Keeps a SQLite link table that pairs runtime map codes (text) with offline basemap codes
 * (integers), each row keyed by an autoincrement id. Links arrive one at a time or from a JSON
 * array, and a pair already stored is skipped. Links are removed per basemap or all at once.
 * Queries check whether a given pair exists, and whether a basemap is linked to a runtime map
 * present in the runtime map table, optionally only maps linked to one user. Each method that
 * touches the database opens it and closes it in a finally block, and hands errors to
 * ExceptionManager.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelRuntimeBasemapDAO extends DAO implements ITable {

	public String TABLE_NAME = "GIS_REL_RUNTIME_BASEMAP";
	public String COLUMN_CD_REL_RUNTIME_BASEMAP = "cd_rel_runtime_basemap";
	public String COLUMN_CD_MAPA_RUNTIME = "cd_mapa_runtime";
	public String COLUMN_CD_BASEMAP_OFFLINE = "cd_basemap_offline";

	/**
	 * The table has no unique constraint on the map and basemap pair, so duplicate rows are kept
	 * out only by the existence check in insertRel.
	 */
	private String CREATE_TABLE = " create table " + " if not exists " + TABLE_NAME + " ("
			+ COLUMN_CD_REL_RUNTIME_BASEMAP + " integer primary key autoincrement, " + " " + COLUMN_CD_MAPA_RUNTIME
			+ " text, " + " " + COLUMN_CD_BASEMAP_OFFLINE + " integer);";

	@Override
	public String getCreateTable() {
		return CREATE_TABLE;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public void create(SQLiteDatabase db) {
		try {
			db.execSQL(this.CREATE_TABLE);
		} catch (Exception e) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "create", e);
		}
	}

	@Override
	public void drop(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
		} catch (Exception e) {

			ExceptionManager.manageException("RelRuntimeBasemapDAO", "drop", e);

		}

	}

	public Boolean checkRelExists(String cdMapaRuntime, long cdBasemapOffline) {

		Cursor cursor = null;

		try {
			open(true);
			// The parameter order matches the placeholders: the basemap code fills the first one
			// and the map code the second.
			String[] params = new String[] { cdBasemapOffline + "", cdMapaRuntime };
			cursor = database.rawQuery("select 1 from " + TABLE_NAME + " where " + COLUMN_CD_BASEMAP_OFFLINE
					+ " = ? and " + COLUMN_CD_MAPA_RUNTIME + " = ?", params);
			// The select returns one row per matching link, so any count above zero means the pair
			// is stored.
			if (cursor.getCount() > 0)
				return true;
			else
				return false;
		} catch (Exception e) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "checkRelExists", e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			close();
		}
	}

	// True if some runtime map related to this basemap has no other basemap related to it.
	private boolean checkUnicBasemap(long cdBasemapOffline) {

		Cursor cursor = null;
		Cursor cursor2 = null;

		try {
			open(true);
			String[] params = new String[] { String.valueOf(cdBasemapOffline) };
			cursor = database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_BASEMAP_OFFLINE
					+ " = ?", params);

			while (cursor.moveToNext()) {
				String cdMapaRuntime = cursor.getString(cursor.getColumnIndex(COLUMN_CD_MAPA_RUNTIME));
				String[] params2 = new String[] { cdMapaRuntime };
				// Counts every link of this runtime map. Exactly one row means the map has no
				// basemap other than the current one.
				cursor2 = database.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_CD_MAPA_RUNTIME + " = ?",
						params2);
				if (cursor2.getCount() == 1) {
					while (cursor2.moveToNext()) {
						if (cursor2.getInt(cursor2.getColumnIndex(COLUMN_CD_BASEMAP_OFFLINE)) == cdBasemapOffline) {
							return true;
						}
					}
				}
			}

			return false;

		} catch (Exception e) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "checkRelExists", e);
			return false;
		} finally {
			if (cursor != null)
				cursor.close();
			if (cursor2 != null)
				cursor2.close();
			close();
		}
	}

	public void insertUpdateRelMapaBasemap(JSONArray relMapaBasemap) {

		// A null array inserts nothing.
		if (relMapaBasemap == null)
			return;
		try {

			// An element missing either key throws and ends the loop there. Links from earlier
			// elements stay inserted.
			for (int index = 0; index < relMapaBasemap.length(); index++) {
				JSONObject json = relMapaBasemap.getJSONObject(index);

				int cdBasemapOffline = json.getInt("CD_BASEMAP_OFFLINE");
				String cdMapaWms = json.getString("MAP_ID");

				insertRel(cdMapaWms, cdBasemapOffline);

			}
		} catch (Exception e) {
			ExceptionManager.manageException(this.getClass().getName(), "insertUpdateRelMapaBasemap", e);
		}
	}

	public Boolean insertRel(String cdRuntimeMapa, long cdBasemapOffline) {

		try {
			// This check runs before open(true) because checkRelExists closes the database in its
			// finally block. An existing pair returns true, so repeated input counts as success.
			if (checkRelExists(cdRuntimeMapa, cdBasemapOffline)) {
				return true;
			}
			open(true);
			ContentValues vals = new ContentValues();
			vals.put(COLUMN_CD_BASEMAP_OFFLINE, cdBasemapOffline);
			vals.put(COLUMN_CD_MAPA_RUNTIME, cdRuntimeMapa);
			// insert returns -1 when the row could not be written, which is reported as false.
			long rowInserted = database.insert(TABLE_NAME, null, vals);
			if (rowInserted > -1)
				return true;
			else
				return false;
		} catch (SQLException se) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "insertRel", se);
			return false;
		} catch (Exception e) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "insertRel", e);
			return false;
		} finally {
			close();
		}

	}

	public Boolean deleteRelBasemap(long cdBasemapOffline) {

		try {
			open(true);
			// Removes every link for this basemap, whatever the map. It returns true even when no
			// row matched.
			database.delete(TABLE_NAME, COLUMN_CD_BASEMAP_OFFLINE + " = ?", new String[] { cdBasemapOffline + "" });

			return true;
		} catch (SQLException se) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "deleteRelBasemap", se);
		} catch (Exception e) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "deleteRelBasemap", e);
		} finally {
			close();
		}
		return false;
	}

	public Boolean existsRelationshipWithMapAndCurrentUser(long cdBasemapOffline) {
		return existsRelationship(cdBasemapOffline, GISagriApplication.getLoggedUser().getCdUsuario());
	}
	
	public Boolean existsRelationshipWithMap(long cdBasemapOffline) {
		// Passing -1 turns off the user filter, because existsRelationship adds the user join and
		// condition only when the code is above -1.
		return existsRelationship(cdBasemapOffline, -1);
	}
	
	private Boolean existsRelationship(long cdBasemapOffline, long cdUsuario) {

		String strSql = "";
		Cursor cur = null;

		try {

			// For basemap 7 and user 3, the query joins the links to the user table and the
			// runtime map table on the map code, then filters on a.cd_basemap_offline = 7 and
			// b.cd_usuario = 3. The inner join with the runtime map table means links to maps
			// missing from that table are not counted. Both values are longs, so they are written
			// into the SQL directly.
			strSql = "select count(" + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_BASEMAP_OFFLINE
					+ ") as qtd from " + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.TABLE_NAME + " a ";
			if (cdUsuario > -1) {
				strSql += "inner join " + Database.TABLE_GIS_REL_RUNTIME_USUARIO.TABLE_NAME
						+ " b ";
				strSql += "on b." + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_MAPA_RUNTIME
						+ " = " + "a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_MAPA_RUNTIME + " ";
			}
			strSql += "inner join " + Database.TABLE_GIS_MAPA_RUNTIME.TABLE_NAME
					+ " c ";
			strSql += "on c." + Database.TABLE_GIS_MAPA_RUNTIME.COLUMN_CD_MAPA_RUNTIME
					+ " = " + "a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_MAPA_RUNTIME + " ";

			strSql += "where a." + Database.TABLE_GIS_REL_RUNTIME_BASEMAP.COLUMN_CD_BASEMAP_OFFLINE + " = "
					+ cdBasemapOffline + " ";
			if (cdUsuario > -1) {
				strSql += "and b." + Database.TABLE_GIS_REL_RUNTIME_USUARIO.COLUMN_CD_USUARIO + " = " + cdUsuario + " ";
			}

			open();
			cur = database.rawQuery(strSql, null);
			// A count query yields one row. The result is true only when that count is above zero,
			// and any error leads to false.
			if (cur != null && cur.getCount() > 0) {
				if (cur.moveToFirst()) {
					int count = cur.getInt(0);
					if (count > 0) {
						return true;
					}
				}
			}

		} catch (SQLException sqle) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "existsRelationshipWithMapAndCurrentUser", sqle);
		} catch (Exception exception) {
			ExceptionManager.manageException("RelRuntimeBasemapDAO", "existsRelationshipWithMapAndCurrentUser", exception);
		} finally {
			if (cur != null) {
				cur.close();
			}
			close();
		}

		return false;
	}

	public void deleteAll() {
		try {
			open(false);
			// Passing null as the where clause deletes every row in the table.
			database.delete(TABLE_NAME, null, null);
		} catch (Exception e) {
			ExceptionManager.manageException(this.getClass().getName(), "deleteAll", e);
		} finally {
			close();
		}
	}

}
