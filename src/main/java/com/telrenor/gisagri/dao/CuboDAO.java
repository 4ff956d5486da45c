/*
 * Keeps the local GIS_CUBO table, which holds one row per cube report with its view code, physical
 * view name, description and download time, and reads cube rows from separate per-locality SQLite
 * files. Each table method opens the inherited connection, runs its statements and closes the
 * connection in finally, passing errors to ExceptionManager and returning false, null or an empty
 * value instead. The query methods look up the report's physical view name and a locality code,
 * build the path <work folder>/<locality>_<view>/<locality>_<view>.db, attach that file as
 * "cubos", select only columns the view really has, and detach before closing. getRealColumns and
 * getFormattedColumns depend on their caller having already opened the connection and attached
 * "cubos".
 */
package com.telrenor.gisagri.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.InsightCuboDetailActivity;
import com.telrenor.gisagri.adapters.listview.CuboResultAdapter;
import com.telrenor.gisagri.models.ColunaCubo;
import com.telrenor.gisagri.models.Cubo;
import com.telrenor.gisagri.models.CuboFilter;
import com.telrenor.gisagri.models.CuboFilterValue;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.models.Maps.GISagriMap;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Lint's SparseArray hint is suppressed because getCubosForMap returns a HashMap keyed by Integer.
 */
@SuppressLint("UseSparseArrays")
public class CuboDAO extends DAO implements ITable
{
	/**
	 * Used by the create, drop, insert, update and delete statements; the join queries further
	 * down spell gis_cubo and GIS_CUBO inline.
	 */
	public String TABLE_NAME = "GIS_CUBO";

	public String COLUMN_CD_RELATORIO = "cd_relatorio";

	public String COLUMN_CD_VISAO = "cd_visao";

	public String COLUMN_DCR_NOME_FISICO = "dcr_nome_fisico";

	public String COLUMN_DCR_RELATORIO = "dcr_relatorio";

	public String COLUMN_DATA_DOWNLOAD = "data_download";

	/**
	 * Field initializers run in textual order, so the column and table fields above must stay
	 * declared before this one or the SQL would contain "null". Since cd_relatorio is the primary
	 * key there is at most one row per report, and "if not exists" lets create() run repeatedly.
	 */
	private String CREATE_TABLE = " create table " + " if not exists " + TABLE_NAME + " (" + COLUMN_CD_RELATORIO + " integer primary key, " + " " + COLUMN_CD_VISAO + " integer, " + " " + COLUMN_DCR_NOME_FISICO + " text, " + " " + COLUMN_DCR_RELATORIO + " text, " + " " + COLUMN_DATA_DOWNLOAD + " datetime " + " );";

	public CuboDAO()
	{
	}

	@Override
	public String getCreateTable()
	{
		return CREATE_TABLE;
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}

	@Override
	public void create(SQLiteDatabase db)
	{
		try
		{
			db.execSQL(CREATE_TABLE);
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "create", e);
		}
	}

	@Override
	public void drop(SQLiteDatabase db)
	{
		try
		{
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "drop", e);
		}
	}

	/**
	 * Stamps every row that shares the view code with the current time, so all reports of one view
	 * get the same download time; update returns the affected row count.
	 */
	public Boolean updateDataDownload2Now(long cdVisao)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_DATA_DOWNLOAD, getDateTime(new Date()));
		long insertId = -1;
		try
		{
			this.open(true);

			// SQLite matches identifiers without regard to case, so CD_VISAO matches the cd_visao
			// column.
			String whereClause = "CD_VISAO = ?";
			String[] whereArgs =
			{ "" + cdVisao };

			insertId = database.update(TABLE_NAME, values, whereClause, whereArgs);
		} catch (SQLException p)
		{
			ExceptionManager.manageException("CuboDAO", "updateDataDownload2Now", p);

		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "updateDataDownload2Now", e);
		} finally
		{
			this.close();
		}
		// A row count of zero and a caught exception both give false.
		return (insertId > 0) ? true : false;
	}

	public Boolean checkCuboExists(Cubo c)
	{
		if (c == null)
		{
			return false;
		}
		return checkCuboExists(c.getCdRelatorio());
	}

	/**
	 * A primary-key lookup that opens and closes its own connection; any error is reported as "not
	 * present".
	 */
	public Boolean checkCuboExists(long cdRelatorio)
	{
		Cursor cursor = null;
		try
		{
			this.open(true);

			String query = "select 1 from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ?";

			String[] selectArgs =
			{ "" + cdRelatorio };

			cursor = database.rawQuery(query, selectArgs);

			if (cursor.getCount() > 0)
			{
				return true;
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "checkCuboExists", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return false;
	}

	/**
	 * Returns false only when the map has linked cubes and their newest download time is not
	 * before the server's creation time. No linked rows, an unparsable date or any exception fall
	 * through to true, so a cube that was never downloaded counts as out of date.
	 */
	public Boolean checkCuboIsOutOfDate(Map m, Date dataCriacaoServidor)
	{
		Cursor cursor = null;
		try
		{
			this.open(true);

			// The where on B.cd_mapa_runtime drops cubes with no map link, so the left join works
			// like an inner join. Grouping by view gives each view's latest data_download.
			String query = "select A.cd_visao, max(A.data_download) data_download from gis_cubo A " + "	left join gis_rel_cubo_mapa B on A.cd_relatorio = B.cd_relatorio " + "where B.cd_mapa_runtime = ? " + "group by A.cd_visao";

			String[] selectArgs =
			{ "" + m.getCdMapaRuntime() };

			cursor = database.rawQuery(query, selectArgs);

			// Only the first group is read, so when the map's cubes span several views just one
			// view's date is compared.
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
			{

				String strDate = cursor.getString(cursor.getColumnIndex("data_download"));
				Date dataCriacao = UtilsDAO.parseDBStringToDate(strDate);
				if (dataCriacao.before(dataCriacaoServidor))
				{
					return true;
				}
				return false;
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "checkCuboExists", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return true;
	}

	/**
	 * Inserts or updates by cd_relatorio. Only a new row gets data_download set to now, because
	 * the update branch runs before that value is added, leaving the stored time unchanged. The
	 * result is true when the row id or the updated count is above zero.
	 */
	public Boolean insertGisCubo(Cubo c)
	{
		ContentValues values = new ContentValues();
		values.put(COLUMN_CD_RELATORIO, c.getCdRelatorio());
		values.put(COLUMN_CD_VISAO, c.getCdVisao());
		values.put(COLUMN_DCR_NOME_FISICO, c.getDcrNomeFisico());
		values.put(COLUMN_DCR_RELATORIO, c.getDcrRelatorio());
		long insertId = -1;
		try
		{
			// checkCuboExists opens and closes the connection itself, which is why each branch
			// opens it again afterwards.
			if (!checkCuboExists(c))
			{
				this.open(true);
				values.put(COLUMN_DATA_DOWNLOAD, getDateTime(new Date()));
				insertId = database.insertOrThrow(TABLE_NAME, null, values);
			} else
			{
				this.open(true);
				String whereClause = "CD_RELATORIO = ?";
				String[] whereArgs =
				{ "" + c.getCdRelatorio() };

				insertId = database.update(TABLE_NAME, values, whereClause, whereArgs);
			}
		} catch (SQLException p)
		{
			ExceptionManager.manageException("CuboDAO", "insertGisCubo", p);

		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "insertGisCubo", e);
		} finally
		{
			this.close();
		}
		return (insertId > 0) ? true : false;
	}

	/**
	 * Deletes the local cubes whose code is not in the server list. For codes 3, 7 and 9 the where
	 * clause becomes "cd_relatorio not in (3,7,9)". An empty list returns true and deletes
	 * nothing, so the table is never emptied by this method.
	 */
	public Boolean deleteAllGisCuboNotIn(List<Cubo> arrCubosOracle)
	{
		Cursor cursor = null;
		boolean closeConnection = false;
		try
		{
			String cubosOracleIn = "";
			for (Cubo c : arrCubosOracle)
			{
				cubosOracleIn += c.getCdRelatorio() + ",";
			}
			if (arrCubosOracle.size() > 0)
			{
				// Removes the trailing comma left by the loop, turning "3,7,9," into "3,7,9".
				cubosOracleIn = cubosOracleIn.substring(0, cubosOracleIn.length() - 1);
			} else if (arrCubosOracle.size() == 0)
			{
				return true;
			}
			this.open(true);
			database.delete(TABLE_NAME, COLUMN_CD_RELATORIO + " not in (" + cubosOracleIn + ")", null);
			return true;
		} catch (SQLException p)
		{
			ExceptionManager.manageException("CuboDAO", "deleteAllGisCuboNotIn", p);
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "deleteAllGisCuboNotIn", e);
		} finally
		{
			if (closeConnection)
				cursor.close();
			this.close();
		}
		return false;
	}

	/**
	 * Returns the physical view or table name stored for a report, or "" when no row matches or
	 * the query fails; the cube query methods use this value in both the file path and the SQL.
	 */
	public String getDcrNomeFisicoFromCdRelatorio(int cdRelatorio)
	{
		Cursor cursor = null;
		try
		{
			this.open(true);

			String query = "select " + COLUMN_DCR_NOME_FISICO + " from " + TABLE_NAME + " where " + COLUMN_CD_RELATORIO + " = ? ";

			String[] selectArgs =
			{ "" + cdRelatorio };

			cursor = database.rawQuery(query, selectArgs);
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				return cursor.getString(cursor.getColumnIndex(COLUMN_DCR_NOME_FISICO));
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("ProjetoDAO", "checkProjetoExists", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return "";
	}

	/**
	 * Returns the rows of the report's view for one identifier value, optionally narrowed by
	 * filters and ordered by one column. It returns null when the cube file is missing or any step
	 * throws, and an empty list when nothing matches.
	 */
	public List<CuboResultAdapter.CuboItem> queryCuboAsList(int cdRelatorio, String campoIdentificador, ColunaCubo viewColumn, InsightCuboDetailActivity.OrderType orderType, CuboFilter[] filters)
	{
		List<CuboResultAdapter.CuboItem> result = new LinkedList<CuboResultAdapter.CuboItem>();

		String campoCubo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cdRelatorio);
		String campoIdentify = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);
		int cdLocalidade = 0;

		// The literal text "null" is treated as no field, which leaves cdLocalidade at 0 and gives
		// a file name starting with "0_".
		if ((campoCubo != null && !campoCubo.isEmpty()) && !"null".equals(campoCubo))
		{
			cdLocalidade = Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(campoIdentify, campoIdentificador + "", campoCubo);
		}

		String nomeView = getDcrNomeFisicoFromCdRelatorio(cdRelatorio);

		// For locality 12 and view v_x the file is <work folder>/12_v_x/12_v_x.db.
		String nomeArquivo = cdLocalidade + "_" + nomeView;
		String pathArquivo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + nomeArquivo + "/" + nomeArquivo + ".db";

		File f = new File(pathArquivo);
		if (!f.exists())
			return null;

		Cursor cursor = null;
		try
		{
			this.open(true);
			// The attach must come before getFormattedColumns, because that helper reads
			// cubos.<view> through this same connection.
			attachDbToReadyOnly(pathArquivo, "cubos");

			List<String> columnWhereValues = new LinkedList<String>();
			// Coluna de ligação
			columnWhereValues.add(campoIdentificador + "");

			/*
			 * Se houver coluna com nome errado ela não será utilizada para a
			 * query
			 */
			ArrayList<String> columnsFromDB = Database.TABLE_COLUNA_CUBO.getColumns2SelectCubos(cdRelatorio);
			// Pega as colunas verdadeiras
			String formattedColumns = this.getFormattedColumns(columnsFromDB, nomeView);

			// Only the identifier value is bound; the column and view names are joined into the
			// SQL text, and bind arguments follow the order of the ? marks.
			String query = "select " + formattedColumns + " from cubos." + nomeView + " where " + campoIdentify + " = ? ";

			// FILTROS
			if (filters != null && filters.length > 0)
			{
				// Each filter with enabled values becomes a parenthesized OR group on its column,
				// and the groups are joined with AND. Filter A enabled for x and y plus filter B
				// enabled for z gives " and ( ( A = ? or A = ? ) and ( B = ? ) ) " with arguments
				// x, y, z after the identifier.
				String sFilters = " and ( ";
				boolean hasFilters = false;

				for (CuboFilter filter : filters)
				{
					if (filter == null)
					{
						continue;
					}

					int qtdRegsFiltro = 0;
					for (CuboFilterValue column : filter.getValues())
					{
						if (column.isEnable())
						{
							if (hasFilters && qtdRegsFiltro == 0)
							{
								sFilters += " and ";
							}

							sFilters += (qtdRegsFiltro == 0 ? " ( " : " or ") + filter.getColuna().getNmCol() + " = ? ";

							columnWhereValues.add(column.getValue());

							qtdRegsFiltro++;
							hasFilters = true;
						}
					}
					if (qtdRegsFiltro > 0)
					{
						sFilters += " ) ";
					}
				}
				sFilters += " ) ";

				// When no value is enabled the built text is dropped, so the query never ends in
				// an empty "and ( )".
				if (hasFilters)
				{
					query += sFilters;
				}
			}

			if (orderType != null && viewColumn != null)
			{
				// ASC appends nothing, which is SQLite's default ascending order; any other order
				// type gives desc.
				query += " order by " + viewColumn.getNmCol() + (orderType.equals(InsightCuboDetailActivity.OrderType.ASC) ? " " : " desc");
			}

			cursor = database.rawQuery(query, columnWhereValues.toArray(new String[columnWhereValues.size()]));
			cursor.moveToFirst();
			int columnsCount = cursor.getColumnCount();
			int qtdeDados = cursor.getCount();
			// Each row is copied as strings in the order of formattedColumns into a CuboItem that
			// the result adapter uses.
			while (!cursor.isAfterLast())
			{
				String[] dados = new String[columnsCount];
				for (int i = 0; i < columnsCount; i++)
				{
					dados[i] = cursor.getString(i);
				}

				CuboResultAdapter.CuboItem item = new CuboResultAdapter.CuboItem(dados);
				result.add(item);
				cursor.moveToNext();
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("CubosDAO", "queryCubo", e);
			return null;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			// Detaching in finally frees the "cubos" alias even after an error, so the next attach
			// under that name can run.
			detachDb("cubos");
			this.close();
		}
		return result;
	}

	/**
	 * Works like queryCuboAsList for one cdUsoSolo, with no filters or ordering, and returns a
	 * rows-by-columns string array. A view with no matching rows gives an array of zero rows,
	 * while a missing file or an exception gives null.
	 */
	public String[][] queryCubo(int cdRelatorio, int cdUsoSolo)
	{
		String campoCubo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cdRelatorio);
		String campoIdentify = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);
		int cdLocalidade = 0;

		// Unlike the other two lookups, this check does not treat the text "null" as missing.
		if ((campoCubo != null && !campoCubo.isEmpty()))
		{
			cdLocalidade = Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(campoIdentify, cdUsoSolo + "", campoCubo);
		}

		final String nomeView = getDcrNomeFisicoFromCdRelatorio(cdRelatorio);

		final String nomeArquivo = cdLocalidade + "_" + nomeView;
		final String pathArquivo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + nomeArquivo + "/" + nomeArquivo + ".db";

		File f = new File(pathArquivo);
		if (!f.exists())
			return null;

		Cursor cursor = null;
		try
		{
			this.open(true);
			attachDbToReadyOnly(pathArquivo, "cubos");
			/*
			 * Se houver coluna com nome errado ela não será utilizada para a
			 * query
			 */
			ArrayList<String> columnsFromDB = Database.TABLE_COLUNA_CUBO.getColumns2SelectCubos(cdRelatorio);
			// Pega as colunas verdadeiras
			String formattedColumns = this.getFormattedColumns(columnsFromDB, nomeView);
			String query = "select " + formattedColumns + " from cubos." + nomeView + " where " + campoIdentify + " = ? ";

			cursor = database.rawQuery(query, new String[]
			{ "" + cdUsoSolo });
			cursor.moveToFirst();
			int columnsCount = cursor.getColumnCount();
			int qtdeDados = cursor.getCount();
			String[][] dados = new String[qtdeDados][columnsCount];
			int i = 0;
			while (!cursor.isAfterLast())
			{
				for (int j = 0; j < columnsCount; j++)
				{
					dados[i][j] = cursor.getString(j);
				}
				cursor.moveToNext();
				i++;
			}
			return dados;
		} catch (Exception e)
		{
			ExceptionManager.manageException("CubosDAO", "queryCubo", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			detachDb("cubos");
			this.close();
		}
		return null;
	}

	/**
	 * Joins the surviving column names with commas, so [a, b, c] becomes "a,b,c". With no
	 * surviving column the substring call throws, and the calling query method catches it and
	 * returns null.
	 */
	private String getFormattedColumns(ArrayList<String> columnsFromDB, String tableName)
	{
		String formattedColumns = "";
		ArrayList<String> columnsFromCubo = this.getRealColumns(columnsFromDB, tableName);
		for (String col : columnsFromCubo)
		{
			formattedColumns += col + ",";
		}
		return formattedColumns.substring(0, formattedColumns.length() - 1);
	}

	/**
	 * Uses the caller's open connection and "cubos" attachment and does not open or close
	 * anything. The column names come from the statement, so this works even when the view has no
	 * rows. Requested names are kept in their original order, and getColumnIndex gives -1 for a
	 * name the view lacks.
	 */
	private ArrayList<String> getRealColumns(ArrayList<String> columnsFromDB, String tableName)
	{
		Cursor cursor = null;
		ArrayList<String> columnsFromCubo = new ArrayList<String>();
		try
		{
			cursor = database.rawQuery("Select * from cubos." + tableName + " limit 1", null);
			for (String col : columnsFromDB)
			{
				int columnIndex = cursor.getColumnIndex(col);
				if (columnIndex > -1)
				{
					columnsFromCubo.add(col);
				}
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("CubosDAO", "getRealColumns", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return columnsFromCubo;
	}

	/**
	 * Maps each report code linked to the map to its description. WORKFLOW maps look up the
	 * runtime code "WKF_<id>", MAPA maps use the bare id, any other type returns null, and an
	 * exception also returns null.
	 */
	public HashMap<Integer, String> getCubosForMap(GISagriMap map)
	{
		HashMap<Integer, String> cubosForMap = new HashMap<Integer, String>();
		Cursor cursor = null;
		try
		{
			this.open(true);

			String query = null;
			String mapIdentify = map.getId() + "";

			switch (map.getType())
			{
			case WORKFLOW:
				query = "select B.cd_relatorio,B.dcr_relatorio from GIS_REL_CUBO_MAPA A " + "	left join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " + "where A.cd_mapa_runtime = ? " + "group by B.cd_relatorio,B.dcr_relatorio";
				mapIdentify = "WKF_" + mapIdentify;
				break;
			case MAPA:
				query = "select B.cd_relatorio,B.dcr_relatorio from GIS_REL_CUBO_MAPA A " + "	left join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " + "where A.cd_mapa_runtime = ? " + "group by B.cd_relatorio,B.dcr_relatorio";
				break;
			}

			if (query == null)
			{
				return null;
			}

			String[] selectArgs =
			{ mapIdentify };

			cursor = database.rawQuery(query, selectArgs);

			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				// The group by makes each code and description pair unique, so keys are not
				// overwritten unless one code appears with two descriptions.
				cubosForMap.put(cursor.getInt(cursor.getColumnIndex("cd_relatorio")), cursor.getString(cursor.getColumnIndex("dcr_relatorio")));
				cursor.moveToNext();
			}

		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "getCubosForMap", e);
			return null;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return cubosForMap;
	}

	/**
	 * True when at least one link row joins this report to the runtime map code; moveToFirst is
	 * false for an empty cursor, and errors leave the result false.
	 */
	public boolean checkMapAssocCubo(int cdRelatorio, String cdMapaRuntime, boolean openConnection)
	{
		boolean isAssoc = false;
		Cursor cursor = null;
		try
		{
			this.open(true);

			String[] whereValues =
			{ cdMapaRuntime, cdRelatorio + "" };
			String query = "select 1 from GIS_REL_CUBO_MAPA A " + "	left join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio " + "where A.cd_mapa_runtime = ? " + "and B.cd_relatorio = ?";
			cursor = database.rawQuery(query, whereValues);
			isAssoc = cursor.moveToFirst();
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "checkMapAssocCubo", e);
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return isAssoc;
	}

	/**
	 * Returns the report description, "" when no row exists, or null when the query throws.
	 */
	public String getCuboName(int cdRelatorio)
	{
		String cuboName = "";
		Cursor cursor = null;
		try
		{
			this.open(true);

			String[] whereValues =
			{ cdRelatorio + "" };
			String query = "select A.dcr_relatorio from GIS_CUBO A " + "where A.cd_relatorio = ? ";
			cursor = database.rawQuery(query, whereValues);
			cursor.moveToFirst();
			if (!cursor.isAfterLast())
			{
				cuboName = cursor.getString(cursor.getColumnIndex("dcr_relatorio"));
				cursor.moveToNext();
			}
		} catch (Exception e)
		{
			ExceptionManager.manageException("CuboDAO", "getCubosForMap", e);
			return null;
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			this.close();
		}
		return cuboName;
	}

	/**
	 * Passing a null where clause to delete removes every row in GIS_CUBO.
	 */
	public void deleteAll()
	{
		try
		{
			this.open(false);
			String whereClause = null;
			String[] whereArgs = null;
			database.delete(this.TABLE_NAME, whereClause, whereArgs);
		} catch (Exception e)
		{
			ExceptionManager.manageException(this.getClass().getName(), "deleteAll", e);
		} finally
		{
			this.close();
		}
	}

	/**
	 * Keeps only the columns whose names exist in the attached view, in their original order. When
	 * the cube file is missing the input array is returned unchanged; after an exception the
	 * result holds only the columns matched before the failure, which may be none.
	 */
	public ColunaCubo[] removeAbsentColumns(ColunaCubo[] columns, Integer cdRelatorio, String campoIdentificador)
	{
		ColunaCubo[] result = columns;
		String campoCubo = Database.TABLE_CUBO_INFO.getCampoRelatorio(cdRelatorio);
		String campoIdentify = Database.TABLE_CUBO_INFO.getCampoIdentify(cdRelatorio);
		int cdLocalidade = 0;

		if ((campoCubo != null && !campoCubo.isEmpty()) && !"null".equals(campoCubo))
		{
			cdLocalidade = Database.TABLE_GIS_REL_LOCALIDADE_USO_SOLO.getCdLocalidadeFromCdUsoSolo(campoIdentify, campoIdentificador + "", campoCubo);
		}

		String tableName = getDcrNomeFisicoFromCdRelatorio(cdRelatorio);

		String nomeArquivo = cdLocalidade + "_" + tableName;
		String pathArquivo = FileManager.getCurrentWorkFolderOnlyToRead() + "/" + nomeArquivo + "/" + nomeArquivo + ".db";

		File f = new File(pathArquivo);
		if (f.exists())
		{

			Cursor cursor = null;
			List<ColunaCubo> realColumns = new ArrayList<ColunaCubo>();
			try
			{
				this.open(true);
				attachDbToReadyOnly(pathArquivo, "cubos");
				cursor = database.rawQuery("Select * from cubos." + tableName + " limit 1", null);
				for (ColunaCubo col : columns)
				{
					int columnsIndex = cursor.getColumnIndex(col.getNmCol());
					if (columnsIndex > -1)
					{
						realColumns.add(col);
					}
				}
			} catch (Exception e)
			{
				ExceptionManager.manageException("CubosDAO", "removeAbsentColumns", e);
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
				detachDb("cubos");
				this.close();
			}
			result = new ColunaCubo[realColumns.size()];
			realColumns.toArray(result);
		}
		return result;
	}

}
