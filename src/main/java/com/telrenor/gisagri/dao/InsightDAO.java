/*
 * Reads insight records, insight items, events and their geometry from a separate SQLite insights
 * file. That file is attached read-only under the alias "insights" to this DAO's own connection.
 * Each public reader resolves the file path, opens the connection, attaches the file, queries,
 * then detaches and closes in a finally block. The private helpers run on the connection the
 * caller already opened and attached. The map search splits an envelope into a 3 by 3 grid and
 * merges, per cell, the first matching item under key "1" and up to ten more under key "2".
 */
package com.telrenor.gisagri.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.esri.core.geometry.CoordinateConversion;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.Geometria;
import com.telrenor.gisagri.models.Insight;
import com.telrenor.gisagri.models.InsightItem;
import com.telrenor.gisagri.models.InsightType;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.Extentions;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Owns no table of its own: the table name and create statement are empty strings and create/drop
 * do nothing, so the ITable hooks have no effect for this DAO.
 */
public class InsightDAO extends DAO  implements ITable {

	@Override
	public String getTableName() {
		return "";
	}

	@Override
	public String getCreateTable() {
		return "";
	}


	@Override
	public void create(SQLiteDatabase db) {
	}

	@Override
	public void drop(SQLiteDatabase db) {
	}

	/**
	 * Default path lookup, which opens and closes the connection itself.
	 */
	private String getPathInsightsDB(){
		return getPathInsightsDB(false);
	}

	/**
	 * With debug true the connection is neither opened nor closed here, so the caller must already
	 * hold it open; getInsightByCode(code, true) relies on this to avoid closing the connection
	 * getInsightItem is still using.
	 */
	private String getPathInsightsDB(boolean debug){
		String path;

		// Without a sync center the path comes straight from preferences and the database is not
		// touched.
		if (!PreferenceManager.hasSyncCenter()) {
			path = PreferenceManager.getInsightsDbPath();
		} else {

			Cursor rs = null;

			try {
				if(!debug)
					open(true);

				// Stays empty when no PANORAMA file row exists; callers test with
				// TextUtils.isEmpty, so empty and null both mean no insights file.
				path = "";

				if (CheckTools.isMulticlient()) {
					long cdClient = PreferenceManager.getInstance().getCurrentClientCode();

					rs = database.query(
							Database.TABLE_FILE.TABLE_NAME,
							new String[]{FileDAO.COLUMN.CAMINHO.toString()},
							FileDAO.COLUMN.FILTRO.toString() + "=? AND " + FileDAO.COLUMN.TIPO_ARQUIVO + "=?",
							new String[]{String.valueOf(cdClient), File.Type.PANORAMA.toString()},
							null, null, null);
				} else {
					rs = database.query(
							Database.TABLE_FILE.TABLE_NAME,
							new String[]{FileDAO.COLUMN.CAMINHO.toString()},
							FileDAO.COLUMN.TIPO_ARQUIVO + "=?",
							new String[]{File.Type.PANORAMA.toString()},
							null, null, null);
				}

				// Only the first matching row is used if several files qualify.
				if (rs.moveToFirst()) {
					path = rs.getString(0);
				}

			} catch (Exception e) {
				e.printStackTrace();
				ExceptionManager.manageException(getClass().getName(), "getPathInsightsDB", e);
				// Null marks a failed lookup; callers treat it the same as an empty path.
				path = null;
			} finally {
				if (rs != null && !rs.isClosed()) {
					rs.close();
				}

				// Mirrors the conditional open above so the open and close calls stay paired.
				if(!debug)
					close();
			}
		}
		return path;
	}


	/**
	 * Returns every active (EST_REG = 'A') insight; the list is empty when no path resolves, and
	 * on an exception it holds whatever rows were added before the failure.
	 */
	public List<Insight> getInsights(String cdMapa) {

		List<Insight> lInsights = new ArrayList<Insight>();

		Cursor rs = null;
		String path = getPathInsightsDB();

		if(!TextUtils.isEmpty(path)) {
			try {

				open(true);

				// The attach must come first because the query names the table through the
				// "insights." alias.
				attachDbToReadyOnly(path,"insights");

				String query = "select CD_INSIGHT, DCR_INSIGHT, CD_TIPO_INSIGHT, CD_ORIGEM, DCR_ICONE "
						+ " from insights.GIS_INSIGHT"
						+ " where EST_REG = 'A'";

				rs = database.rawQuery(query, null);

				for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {

					Insight insight = new Insight();

					insight.setCdInsight(rs.getInt(rs.getColumnIndex("CD_INSIGHT")));
					// A null DCR_INSIGHT makes trim() throw; the catch then ends the loop early
					// with the rows read so far.
					insight.setInsightName(rs.getString(rs.getColumnIndex("DCR_INSIGHT")).trim());
					int cdTipoInsight = rs.getInt(rs.getColumnIndex("CD_TIPO_INSIGHT"));

					// The type is looked up only for positive codes; a zero or negative code
					// leaves the type unset, so later getInsightType() calls on that insight see
					// whatever Insight defaults to.
					if(cdTipoInsight > 0) {
						insight.setInsightType(getInsightTypeFromID(cdTipoInsight));

						if ("CUBO".equals(insight.getInsightType().getAbrevTipoInsight())){
						}
					}

					insight.setCdOrigem(rs.getInt(rs.getColumnIndex("CD_ORIGEM")));
					insight.setDcrIcone(rs.getString(rs.getColumnIndex("DCR_ICONE")));

					lInsights.add(insight);
				}

			} catch (Exception ex) {
				ExceptionManager.manageException(getClass().getName(), "getInsights", ex);
			} finally {
				if (rs != null)
					rs.close();
				// Detach runs before close, and both run even after a failure.
				detachDb("insights");
				close();
			}
		}
		return lInsights;
	}

	private boolean checkInsightCuboForMap(int cdRelatorio, String cdMapa) {

		return checkMapAssocCubo(cdRelatorio, cdMapa);

	}


	/**
	 * Returns true when at least one GIS_REL_CUBO_MAPA row links the runtime map code to the
	 * report code. It queries the main database without opening it, so the caller must hold the
	 * connection open. Errors are logged and give false.
	 */
	public boolean checkMapAssocCubo(int cdRelatorio, String cdMapaRuntime) {
		Cursor cursor = null;
		boolean assoc = false;

		try {

			try {

				// The order must match the two placeholders: map code first, report code second.
				String[] param = new String[] {
						cdMapaRuntime,
						cdRelatorio + ""
				};

				String sql =
						"select * "
								+ "from GIS_REL_CUBO_MAPA A "
								+ "	left join GIS_CUBO B on A.cd_relatorio = B.cd_relatorio "
								+ "where A.cd_mapa_runtime = ? and A.cd_relatorio = ?";

				cursor = database.rawQuery(sql, param);

				if (cursor.moveToFirst()) {
					assoc = true;
				}

			} catch (Exception e) {
				ExceptionManager.manageException("CuboDAO", "checkMapAssocCubo", e);
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}

		return assoc;
	}


	/**
	 * With query true the caller already has the connection open and the insights file attached,
	 * so this method skips open, attach, detach and close. That includes the path lookup, which
	 * gets the same flag. Returns null when no row matches or the path is empty.
	 */
	public Insight getInsightByCode(int cdInsight, boolean query) {

		Insight insightSelected = null;
		Cursor rs = null;
		String path = getPathInsightsDB(query);

		if (!TextUtils.isEmpty(path)) {
			try {
				if(!query) {
					open(true);
					attachDbToReadyOnly(path, "insights");
				}

				String query1 = "select CD_INSIGHT, DCR_INSIGHT, CD_TIPO_INSIGHT, CD_ORIGEM, DCR_ICONE "
						+ " from insights.GIS_INSIGHT"
						+ " where CD_INSIGHT = " + cdInsight;

				rs = database.rawQuery(query1, null);

				for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {

					Insight insight = new Insight();
					// Assigned before its fields are filled, so an exception partway through
					// returns a partly filled insight rather than null.
					insightSelected = insight;

					insight.setCdInsight(rs.getInt(rs.getColumnIndex("CD_INSIGHT")));
					insight.setInsightName(rs.getString(rs.getColumnIndex("DCR_INSIGHT")).trim());
					int cdTipoInsight = rs.getInt(rs.getColumnIndex("CD_TIPO_INSIGHT"));

					if(cdTipoInsight > 0) {
						insight.setInsightType(getInsightTypeFromID(cdTipoInsight));
					}

					insight.setCdOrigem(rs.getInt(rs.getColumnIndex("CD_ORIGEM")));
					insight.setDcrIcone(rs.getString(rs.getColumnIndex("DCR_ICONE")));

					// Only the first row is used; CD_INSIGHT is expected to identify one insight.
					break;
				}

			} catch (Exception ex) {
				ExceptionManager.manageException(getClass().getName(), "getInsightByCode", ex);
			} finally {
				if (rs != null)
					rs.close();
				if(!query) {
					detachDb("insights");
					close();
				}
			}
		}
		return insightSelected;
	}

	/**
	 * The argument is matched against CD_TIPO_INSIGHT. It needs the caller's open connection with
	 * the insights file attached, and returns null when no type row matches or the query fails.
	 */
	private InsightType getInsightTypeFromID(int cdInsight) {
		InsightType retInsightType = null;
		Cursor rs = null;

		try {
				String query = "select CD_TIPO_INSIGHT, DCR_TIPO_INSIGHT, ABREV_TIPO_INSIGHT "
						     + " from insights.GIS_TIPO_INSIGHT"
						     + " where CD_TIPO_INSIGHT = " + cdInsight;

				rs = database.rawQuery(query, null);

				for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {

					InsightType it = new InsightType();
					it.setCdTipoInsight(rs.getInt(rs.getColumnIndex("CD_TIPO_INSIGHT")));
					it.setDcrTipoInsight(rs.getString(rs.getColumnIndex("DCR_TIPO_INSIGHT")));
					it.setAbrevTipoInsight(rs.getString(rs.getColumnIndex("ABREV_TIPO_INSIGHT")));

					retInsightType = it;
					break;
				}

		} catch (Exception ex) {
			ExceptionManager.manageException(getClass().getName(), "getInsightTypeFromID", ex);
		} finally {
			if(rs != null)
				rs.close();
		}

		return retInsightType;
	}


	/**
	 * When no path resolves, the map comes back with no keys at all. Otherwise keys "1" and "2"
	 * are always present, even for a null insight list or a failed query.
	 */
	public HashMap<String, List<InsightItem>> getInsightsLocationByFullExtent(List<Insight> lInsights, Envelope extent, SpatialReference sr){

		long startTime = System.nanoTime();
		HashMap<String, List<InsightItem>> allPoints = new HashMap<String, List<InsightItem>>();
		String path = getPathInsightsDB();

		if(!TextUtils.isEmpty(path))
		try {

			open(true);

			attachDbToReadyOnly(path, "insights");

			allPoints.put("1", new ArrayList<InsightItem>());
			allPoints.put("2", new ArrayList<InsightItem>());

			// The early return still passes through finally, so the file is detached and the
			// connection closed.
			if(lInsights == null)
				return allPoints;

			// Width and height of the requested extent, each split into three equal steps below.
			double xBase = extent.getXMax() - extent.getXMin();
			double yBase = extent.getYMax() - extent.getYMin();

			int qntMAXcuton_x = 3;
			int qntMAXcuton_y = 3;

			double cutUnitX = 0.0;
			double cutUnitY = 0.0;

			// Both branches give cells one third of the width and one third of the height; for an
			// extent x 0..900, y 0..300 each cell is 300 wide and 100 tall.
			if(xBase > yBase){

				cutUnitX = xBase / 3;
				cutUnitY = yBase / 3;
			}else{

				cutUnitY = yBase / 3;
				cutUnitX = xBase / 3;
			}

			int loopH = qntMAXcuton_x;
			int loopV = qntMAXcuton_y;

			double minX = extent.getXMin();
			double maxY = extent.getYMax();

			double x1 = 0.0;
			double y1 = 0.0;
			double x2 = 0.0;
			double y2 = 0.0;

			// percorre o extent em uma grade de loopH x loopV celulas
			for(int h = 0; h < loopH; h++){

				if(h == 0){
					x1 = minX;
					y1 = maxY;
				}

				// Bottom edge of the current row; rows are walked from the top edge downwards.
				y2 = y1 - (cutUnitY + 0);

				for(int v = 0; v < loopV; v++){

					// Each cell starts where the previous one ended, so in the example row 0
					// covers x 0-300, 300-600 and 600-900.
					if(v > 0)
						x1 = x2;

					x2 = x1 + (cutUnitX + 0);

					// Envelope takes xmin, ymin, xmax, ymax, so the first example cell is (0, 200,
					// 300, 300).
					Envelope ext = new Envelope(x1, y2, x2, y1);

					HashMap<String, List<InsightItem>> temp = getInsightsLocationByExtent(lInsights, ext, sr);
					// Each cell adds at most one item to "1" and ten to "2", so the merged result
					// holds at most 9 and 90 items.
					if(temp != null) {
						if(temp.get("1") != null)
							allPoints.get("1").addAll(temp.get("1"));
						if(temp.get("2") != null)
							allPoints.get("2").addAll(temp.get("2"));
					}
				}

				// Resets x for the next row and moves its top edge to this row's bottom, e.g. from
				// 300 to 200.
				x2 = 0.0;
				x1 = minX;
				y1 = y2;
			}

			long endTime = System.nanoTime();
			long duration = endTime - startTime;
			// Elapsed time is logged in nanoseconds.
			Log.e("TRACE", duration+"");


		} catch (Exception ex) {
			ExceptionManager.manageException(getClass().getName(), "getInsightsLocationByFullExtent", ex);
		} finally {
			detachDb("insights");
			close();
		}

		return allPoints;
	}

	/**
	 * Runs on the caller's open connection with the insights file attached; on an exception the
	 * returned map has no keys, which is why the caller null-checks each list.
	 */
	private HashMap<String, List<InsightItem>> getInsightsLocationByExtent(List<Insight> lInsights, Envelope extent, SpatialReference sr) {
		long startTime = System.nanoTime();

		ArrayList<InsightItem> itemsGraphics = new ArrayList<InsightItem>();
		ArrayList<InsightItem> secondItemsGraphics = new ArrayList<InsightItem>();
		HashMap<String, List<InsightItem>> retI = new HashMap<String, List<InsightItem>>();
		Cursor rs = null;
		String query = "";
		try {

			String[] values = new String[] {};

			List<com.esri.core.geometry.Point> points = new ArrayList<Point>();

			// Only the top-right and bottom-left corners are converted, and the extent is read as
			// spatial reference 102100 whatever its own reference is.
			points.add(new Point(extent.getXMax(), extent.getYMax()));
			points.add(new Point(extent.getXMin(), extent.getYMin()));

			List<String> pCoord = CoordinateConversion.pointsToDecimalDegrees(points, SpatialReference.create(102100), 8);

			// The first token of each converted string is taken as Y and the second as X.
			double XMax = Extentions.toDecimalDegress(pCoord.get(0).split(" ")[1]);
			double YMax = Extentions.toDecimalDegress(pCoord.get(0).split(" ")[0]);

			double XMin = Extentions.toDecimalDegress(pCoord.get(1).split(" ")[1]);
			double YMin = Extentions.toDecimalDegress(pCoord.get(1).split(" ")[0]);

			String tableMap = "GIS_INSIGHT_OCORRENCIA";
			String index = "insights.ins_idx_ocor";
			String fields = "B.CD_INSIGHT";

			// A lone CUBO insight reads its own occurrence table and index named with its code,
			// e.g. code 42 gives GIS_INSIGHT_OCORRENCIA_42 and ins_idx_ocor_42, and selects 42 as
			// CD_INSIGHT. This needs that insight's type to be set.
			if(lInsights.size() == 1 && "CUBO".equals(lInsights.get(0).getInsightType().getAbrevTipoInsight())){
				int cdInsight = lInsights.get(0).getCdInsight();

				 tableMap = tableMap + "_" + cdInsight;
				 index = index + "_" + cdInsight;
				 fields = cdInsight + " as CD_INSIGHT";
			}
			// Both indexes cover the CD_INSIGHT_ITEM join key and are only built the first time
			// they are missing.
			database.execSQL(" Create index if not exists insights.in_idx_item on GIS_INSIGHT_ITEM (CD_INSIGHT_ITEM)");
			database.execSQL(" Create index if not exists " + index +
					" on " + tableMap + " (CD_INSIGHT_ITEM)");

			// Items are kept when their centroid falls inside the degree box built from the
			// converted corners, bounds included.
			query = " Select A.CEN_X, A.CEN_Y, A.CD_ITEM, A.CD_INSIGHT_ITEM, " + fields  +
					"               from insights.GIS_INSIGHT_ITEM A " +
					"              join insights."+tableMap+" B on (A.CD_INSIGHT_ITEM = B.CD_INSIGHT_ITEM) " +
					"              where  ("+ XMax +" >= CEN_X AND                      "+ XMin +" <= CEN_X " +
					" AND                      "+ YMax +" >= CEN_Y AND                      "+ YMin +" <= CEN_Y)" +
					"               and ";

			// A single insight is filtered by its code whatever its type. Otherwise only EVENTO
			// insights enter the IN list, and the trailing comma is cut, e.g. EVENTO codes 3 and 5
			// plus a code 7 of another type give "in (3,5 )".
			if(lInsights.size() == 1) {

				query += " CD_INSIGHT = " + lInsights.get(0).getCdInsight();
			} else {
					query += " CD_INSIGHT in (";
					for (Insight tiO : lInsights) {
						if("EVENTO".equals(tiO.getInsightType().getAbrevTipoInsight()))
							query += tiO.getCdInsight() + ",";
					}
					if(query.endsWith(","))
						query = query.substring(0, query.length() - 1);
					query += " )";
			}

			// Eleven rows cover one item for list "1" plus ten for list "2".
			query += " LIMIT 11 ";

			rs = database.rawQuery(query, values);
			for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {

				int cdInsightItem = rs.getInt(rs.getColumnIndex("CD_INSIGHT_ITEM"));
				String itemDescription = rs.getInt(rs.getColumnIndex("CD_ITEM")) + "";

				int indexCenX = rs.getColumnIndex("CEN_X");
				int indexCenY = rs.getColumnIndex("CEN_Y");

				int cdInsight = rs.getInt(rs.getColumnIndex("CD_INSIGHT"));

				double x = rs.getDouble(indexCenX);
				double y = rs.getDouble(indexCenY);

				// Centroids are projected into the caller's spatial reference before being stored.
				Point wgs = GeometryEngine.project(x,y, sr);

				// The owning insight comes from the list passed in; it is null when no entry has
				// that code.
				InsightItem insItem = new InsightItem(cdInsightItem, itemDescription, wgs, getInsightById(lInsights, cdInsight));

				// The first row fills list "1"; the next rows fill list "2" up to ten entries.
				if(itemsGraphics.isEmpty())
					itemsGraphics.add(insItem);
				else
					if(secondItemsGraphics.size() < 10)
						secondItemsGraphics.add(insItem);

			}

			retI.put("1", itemsGraphics);
			retI.put("2", secondItemsGraphics);

		} catch (Exception ex) {
			ExceptionManager.manageException("InsightDAO", "getInsightsLocationByExtent", ex);
		} finally {

			if (rs != null) rs.close();
		}
		long endTime = System.nanoTime();
		long duration = endTime - startTime;
		Log.e("TRACE", "getInsightsLocationByExtent: " + duration + "");


		return retI;
	}

	/**
	 * Linear search that returns the first insight with the code, or null.
	 */
	private Insight getInsightById(List<Insight> lInsights, int cdInsight) {

		Insight selected = null;

		for(Insight lo : lInsights){

			if(lo.getCdInsight() == cdInsight){
				selected = lo;
				break;
			}
		}
		return selected;
	}


	//	METODO PRA BUSCAR ITEM EXATO
	public InsightItem getInsightItem(int cdInsight, int cdInsightItem, SpatialReference sr) {
		// Returns the item whose CD_INSIGHT_ITEM matches, or null when no path resolves, no row
		// exists or the query fails. Its insight is loaded with getInsightByCode(cdInsight, true),
		// which reuses this open, attached connection instead of reopening and closing it.
		InsightItem insItem = null;
		Cursor rs = null;
		String path = getPathInsightsDB();

		if(TextUtils.isEmpty(path))
			return null;

		try {
			open();
			attachDbToReadyOnly(path, "insights");

			String query = " Select CEN_X, CEN_Y, CD_ITEM, CD_INSIGHT_ITEM from insights.GIS_INSIGHT_ITEM " +
					"     where CD_INSIGHT_ITEM  = " + cdInsightItem;

			rs = database.rawQuery(query, null);
			// On a fresh cursor moveToNext lands on the first row, so this reads only the first
			// match.
			if (rs.moveToNext()) {
				String itemDescription = rs.getString(rs.getColumnIndex("CD_ITEM")) + "";

				int indexCenX = rs.getColumnIndex("CEN_X");
				int indexCenY = rs.getColumnIndex("CEN_Y");

				double x = rs.getDouble(indexCenX);
				double y = rs.getDouble(indexCenY);

				Point wgs = GeometryEngine.project(x,y, sr);

				Insight insight = getInsightByCode(cdInsight, true);
				insItem = new InsightItem(cdInsightItem, itemDescription, wgs, insight);
			}

		} catch (Exception ex) {
			insItem = null;
			ExceptionManager.manageException("InsightDAO", "getInsightItem", ex);
		} finally {

			if (rs != null) rs.close();
			detachDb("insights");
			close();
		}
		return insItem;
	}


	/**
	 * Returns the event with the given code, filled with its related project, region, unit, type
	 * and geometry, or null when no path resolves or no row matches.
	 */
	public Evento getInsightEvento(int cdEvento) {

		Evento evento = null;
		Cursor rs = null;
		String path = getPathInsightsDB();

		if(TextUtils.isEmpty(path))
			return null;

		try {
			open(true);

			attachDbToReadyOnly(path, "insights");

			String[] values = new String[] {};

			// Columns from A.* are read by name, so the optional ones are checked before use.
			String query = " Select A.*, B.ABREV_DESENHO, B.TIP_GEOMETRIA, CD_USUARIO, DCR_USUARIO " +
					"                   from insights.CFG_EVENTO A "+
					"               left join insights.GIS_DESENHO B on (A.CD_DESENHO = B.CD_DESENHO) " +
					"               where CD_EVENTO = " + cdEvento;

			rs = database.rawQuery(query, values);
			if (rs.moveToNext()) {
				evento = new Evento();
				evento.setCdEvento(rs.getInt(rs.getColumnIndex("CD_EVENTO")));
				evento.setNomeDesenho(rs.getString(rs.getColumnIndex("ABREV_DESENHO")));
				evento.setDcrEvento(rs.getString(rs.getColumnIndex("DCR_EVENTO")));
				evento.setCdRegiao(rs.getInt(rs.getColumnIndex("CD_REGIAO")));
				evento.setCdProjeto(rs.getInt(rs.getColumnIndex("CD_PROJETO")));
				evento.setCdTipoEvento(rs.getInt(rs.getColumnIndex("CD_TIPO_EVENTO")));

				// getColumnIndex returns -1 when CFG_EVENTO lacks the column; the unit then
				// defaults to code 1.
				if(rs.getColumnIndex("CD_UNIDADE_MEDIDA") > -1)
					evento.setCdUnidadeMedida(rs.getInt(rs.getColumnIndex("CD_UNIDADE_MEDIDA")));
				else
					evento.setCdUnidadeMedida(1L);//UNIDADE PADRAO

				evento.setCdUsuario(rs.getInt(rs.getColumnIndex("CD_USUARIO")));
				evento.setDcrUsuario(rs.getString(rs.getColumnIndex("DCR_USUARIO")));

				// Without VLR_AREA_ESTIMADA the quantity defaults to 0.0.
				if(rs.getColumnIndex("VLR_AREA_ESTIMADA") > -1)
					evento.setQuantidade(rs.getDouble(rs.getColumnIndex("VLR_AREA_ESTIMADA")));
				else
					evento.setQuantidade(0.0);

				String dtMedicao = rs.getString(rs.getColumnIndex("DATA_INI_EVENTO"));
				evento.setDateString(dtMedicao);

				//carregando OBJETOS SEPARADOS
				ProjetoDAO prjDAO = new ProjetoDAO();
				// Each related object is looked up by the code stored on the event a few lines
				// above.
				evento.setProjeto(prjDAO.getProjetoByCode(evento.getCdProjeto()));

				RegiaoDAO regDAO = new RegiaoDAO();
				evento.setRegiao(regDAO.getRegiaoByCode(evento.getCdRegiao()));

				UnidadeMedidaDAO umDAO = new UnidadeMedidaDAO();
				evento.setUnidadeMedida(umDAO.getUnidadeMedidaByCode(evento.getCdUnidadeMedida()));

				TipoEventoDAO tpEvDAO = new TipoEventoDAO();
				evento.setTipoEvento(tpEvDAO.getTipoEventoByCode(evento.getCdTipoEvento()));

				//carrega a geometria do evento
				evento.setGeometria(getGeometria(rs.getInt(rs.getColumnIndex("CD_DESENHO"))));
				// Comes from the left-joined GIS_DESENHO, so it is null when the event's drawing
				// has no row there.
				evento.setTipoGeometria(rs.getString(rs.getColumnIndex("TIP_GEOMETRIA")));
			}

		} catch (Exception ex) {
			ExceptionManager.manageException("InsightDAO", "getInsightEvento", ex);
		} finally {
			if (rs != null) rs.close();
			detachDb("insights");
			close();
		}

		return evento;
	}


	/**
	 * Returns one Geometria per vertex of the drawing in NUM_COORDENADA order, with the WKID taken
	 * from DCR_PROJECAO. The list is empty when there are no coordinates and null when the query
	 * fails. It reads main-database tables on the caller's open connection.
	 */
	private List<Geometria> getGeometria(int cdDesenho) {

		ArrayList<Geometria> lGeometrias = new ArrayList<Geometria>();
		Cursor rs = null;

		try {

			String query =
					"   select A.CD_DESENHO, "
							+ "VLR_X, "
							+ "VLR_Y, "
							+ "DCR_PROJECAO AS WKID "
							+ "       from  GIS_COORDENADAS A "
							+ "LEFT JOIN GIS_DESENHO B ON (A.CD_DESENHO = B.CD_DESENHO) "
							+ "where A.CD_DESENHO = " + cdDesenho
							+ " order by NUM_COORDENADA";

			rs = database.rawQuery(query, null);

			// A fresh cursor's moveToNext moves to the first row, so this loop starts like a
			// moveToFirst loop.
			for (rs.moveToNext(); !rs.isAfterLast(); rs.moveToNext()) {

				Geometria geometria = new Geometria();

				geometria.setCdGeometria(rs.getInt(rs.getColumnIndex("CD_DESENHO")));
				geometria.setVlrX(rs.getDouble(rs.getColumnIndex("VLR_X")));
				geometria.setVlrY(rs.getDouble(rs.getColumnIndex("VLR_Y")));
				geometria.setWkid(rs.getInt(rs.getColumnIndex("WKID")));

				lGeometrias.add(geometria);
			}

			return lGeometrias;

		} catch (Exception ex) {
			ExceptionManager.manageException(getClass().getName(), "getGeometria", ex);
		} finally {
			if (rs != null)
				rs.close();
		}
		return null;
	}
}
