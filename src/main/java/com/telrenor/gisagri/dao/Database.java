/*
 * Opens the app's SQLite file for the current environment, then builds, upgrades and releases its
 * tables through a set of static table objects shared by every Database instance and the rest of
 * the app. Android calls onCreate when the file is new and onUpgrade when the stored version is
 * lower than DATABASE_VERSION. Both work only through each table object's create and drop, or
 * through the private update copy. The onUpgrade steps run in ascending version order, and update
 * rebuilds a table under a _NEW name, copies matching columns row by row, drops the old table and
 * renames the new one.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.telrenor.gisagri.dao.Workflow.WorkflowEdicaoDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowFormDataDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowFormDataSelectDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowFormDataSourceDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowGeometriaDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowGeometriaOrigemDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowItemEdicaoDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowMapaDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowProcessDefinitionDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowProcessDefinitionDetailDao;
import com.telrenor.gisagri.dao.Workflow.WorkflowProcessoMapaDAO;
import com.telrenor.gisagri.dao.Workflow.WorkflowRespostaDAO;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

//Se alterar estrutura das tabelas e necessário alterar versão do banco de dados (DATABASE_VERSION)
public class Database extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A higher value here
	 * makes it call onUpgrade with the stored value as oldVersion; a lower one goes to
	 * onDowngrade, which this class does not override and whose default throws.
	 */
	public static final int DATABASE_VERSION = 551 ;
	/**
	 * Prefix of the file name: the constructor appends the environment string and ".db", so each
	 * environment keeps its own separate database file.
	 */
	public static String DATABASE_NAME = "ISGPortalDB";

	public static final String TAG = "Database";

	//runtime
	public static MapaDAO TABLE_GIS_MAPA_RUNTIME = new MapaDAO();
	/**
	 * Static table objects created when the class loads. onCreate, onUpgrade and
	 * disconnectDataBase all act on these same instances, so reassigning one changes it for the
	 * whole app.
	 */
	public static RelMapaUsuarioDAO TABLE_GIS_REL_RUNTIME_USUARIO = new RelMapaUsuarioDAO();
	public static BasemapDAO TABLE_GIS_BASEMAP_OFFLINE = new BasemapDAO();
	public static RelRuntimeBasemapDAO TABLE_GIS_REL_RUNTIME_BASEMAP = new RelRuntimeBasemapDAO();
	public static CuboDAO TABLE_GIS_CUBO = new CuboDAO();
	public static RelMapaCubosDAO TABLE_GIS_REL_CUBO_MAPA = new RelMapaCubosDAO();
	public static RelLocalidadeUsoSoloDAO TABLE_GIS_REL_LOCALIDADE_USO_SOLO = new RelLocalidadeUsoSoloDAO();

	public static DownMapaUsuarioDAO TABLE_GIS_DOWN_RUNTIME_USUARIO = new DownMapaUsuarioDAO();

	public static EventoDAO TABLE_CFG_EVENTO = new EventoDAO();
	public static GeometriaDAO TABLE_GIS_GEOMETRIA = new GeometriaDAO();

	public static ProjetoDAO TABLE_CFG_PROJETO = new ProjetoDAO();
	public static RegiaoDAO TABLE_CFG_REGIAO = new RegiaoDAO();
	public static TipoEventoDAO TABLE_CFG_TIPO_EVENTO = new TipoEventoDAO();
	public static UnidadeMedidaDAO TABLE_CFG_UNIDADE_MEDIDA = new UnidadeMedidaDAO();

	public static UsuarioDAO TABLE_SEG_USUARIO = new UsuarioDAO();
	public static UnidadeGestaoDAO TABLE_CFG_UNIDADE_GESTAO = new UnidadeGestaoDAO();
	public static AssocUsuarioUnidadeGestaoDAO TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO = new AssocUsuarioUnidadeGestaoDAO();
	public static GrupoUnidadeGestaoDAO TABLE_GIS_GRUPO_UNIDADE_GESTAO = new GrupoUnidadeGestaoDAO();
	public static AssocGrupoUnidadeGestaoDAO TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO = new AssocGrupoUnidadeGestaoDAO();

	public static AnexoEventoDAO TABLE_ANEXO_EVENTO = new AnexoEventoDAO();
	public static ColunasCubosDAO TABLE_COLUNA_CUBO = new ColunasCubosDAO();
	public static BaseDAO TABLE_CFG_BASE_CADASTRO = new BaseDAO();
	public static LocalidadeDAO TABLE_CFG_LOCALIDADE = new LocalidadeDAO();
	public static GeocodeDAO TABLE_VW_GIS_GEOCODING = new GeocodeDAO();
	public static CuboInfoDAO TABLE_CUBO_INFO = new CuboInfoDAO();

	public static GrupoEdtDAO TABLE_GIS_GRP_EDIT_RUNTIME = new GrupoEdtDAO();
	public static FeatureEdtDAO TABLE_GIS_FTR_EDIT_RUNTIME = new FeatureEdtDAO();
	public static InsightDAO TABLE_INSIGHTS = new InsightDAO();

	public static TipoAcaoDAO TABLE_GIS_TIPO_ACAO = new TipoAcaoDAO();
	public static AcaoDAO TABLE_GIS_ACAO = new AcaoDAO();
	public static GISagriLinkAppDAO TABLE_GISAGRI_LINK_APP = new GISagriLinkAppDAO();
	public static GISagriLinkMapDAO TABLE_GISAGRI_LINK_MAP = new GISagriLinkMapDAO();
	public static GISagriLinkBasemapDAO TABLE_GISAGRI_LINK_BASEMAP = new GISagriLinkBasemapDAO();

	// Workflow
	public static WorkflowFormDataDAO TABLE_FORM_DATA = new WorkflowFormDataDAO();
	public static WorkflowEdicaoDAO TABLE_WORKFLOW_EDICAO = new WorkflowEdicaoDAO();
	public static WorkflowItemEdicaoDAO TABLE_WORKFLOW_ITEM_EDICAO = new WorkflowItemEdicaoDAO();
	public static WorkflowMapaDAO TABLE_WORKFLOW_MAPA = new WorkflowMapaDAO();
	public static WorkflowGeometriaDAO TABLE_WORKFLOW_GEOMETRIA = new WorkflowGeometriaDAO();
	public static WorkflowGeometriaOrigemDAO TABLE_WORKFLOW_GEOMETRIA_ORIGEM = new WorkflowGeometriaOrigemDAO();
	public static WorkflowProcessoMapaDAO TABLE_WORKFLOW_PROC_MAPA = new WorkflowProcessoMapaDAO();

	public static WorkflowProcessDefinitionDAO TABLE_WORKFLOW_PROCESS_DEFINITION = new WorkflowProcessDefinitionDAO();
	public static WorkflowProcessDefinitionDetailDao TABLE_WORKFLOW_PROCESS_DEFINITION_DETAIL = new WorkflowProcessDefinitionDetailDao();
	public static WorkflowRespostaDAO TABLE_WORKFLOW_RESPOSTA = new WorkflowRespostaDAO();
	public static WorkflowFormDataSourceDAO TABLE_WORKFLOW_DATA_SOURCE = new WorkflowFormDataSourceDAO();
	public static WorkflowFormDataSelectDAO TABLE_WORKFLOW_DATA_SELECT = new WorkflowFormDataSelectDAO();


	/**
	 * Set by the constructor to the same full file name it passes to the helper, so other code can
	 * read which file is in use once a Database has been built.
	 */
	public static String DATABASE_NAME_COMP = "";

	public static UserPreferenceDAO TABLE_USER_PREFERENCE = new UserPreferenceDAO();
	public static ProjetoUnidadeMedidaDAO TABLE_PROJETO_UNIDADE_MEDIDA = new ProjetoUnidadeMedidaDAO();
	public static FileDAO TABLE_FILE = new FileDAO();
	public static FileLogDAO TABLE_FILE_LOG = new FileLogDAO();
	public static EventoSyncDAO TABLE_GIS_EVENTO_SYNC = new EventoSyncDAO();
	public static EventoSyncItemDAO TABLE_GIS_EVENTO_ITEM_SYNC = new EventoSyncItemDAO();
	public static GeofenceDAO TABLE_GEOFENCE = new GeofenceDAO();
	public static GeofenceBufferDAO TABLE_GEOFENCE_BUFFER = new GeofenceBufferDAO();

	/**
	 * The environment read from PreferenceManager is part of the file name, so constructing a
	 * Database after the environment changes opens a different file. For example, an environment
	 * string "A" gives ISGPortalDBA.db.
	 */
	public Database() {
		super(GISagriApplication.getAppContext(), DATABASE_NAME + PreferenceManager.getCurrentEnvironmentForDB() + ".db", null, DATABASE_VERSION);
		// Static, so the most recently constructed instance decides its value.
		DATABASE_NAME_COMP = DATABASE_NAME + PreferenceManager.getCurrentEnvironmentForDB() + ".db";

		Log.i("DB-Ambiente", PreferenceManager.getCurrentEnvironmentForDB());
	}

	/**
	 * Called by the helper only when the file has no stored version, and creates the tables in the
	 * listed order. An exception stops the remaining creates; because it is logged here rather
	 * than thrown, onCreate returns normally and the helper still records DATABASE_VERSION.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			TABLE_SEG_USUARIO.create(db);
			TABLE_CFG_UNIDADE_GESTAO.create(db);
			TABLE_GIS_GRUPO_UNIDADE_GESTAO.create(db);
			TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.create(db);
			TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.create(db);

			TABLE_GIS_MAPA_RUNTIME.create(db);
			TABLE_GIS_REL_RUNTIME_USUARIO.create(db);
			TABLE_GIS_DOWN_RUNTIME_USUARIO.create(db);
			TABLE_GIS_BASEMAP_OFFLINE.create(db);
			TABLE_GIS_REL_RUNTIME_BASEMAP.create(db);
			TABLE_GIS_CUBO.create(db);
			TABLE_GIS_REL_CUBO_MAPA.create(db);
			TABLE_CFG_EVENTO.create(db);
			TABLE_GIS_GEOMETRIA.create(db);
			TABLE_CFG_REGIAO.create(db);
			TABLE_CFG_PROJETO.create(db);
			TABLE_CFG_TIPO_EVENTO.create(db);
			TABLE_CFG_UNIDADE_MEDIDA.create(db);
			TABLE_ANEXO_EVENTO.create(db);
			TABLE_GIS_REL_LOCALIDADE_USO_SOLO.create(db);
			TABLE_COLUNA_CUBO.create(db);
			TABLE_CFG_BASE_CADASTRO.create(db);
			TABLE_CFG_LOCALIDADE.create(db);
			TABLE_VW_GIS_GEOCODING.create(db);
			TABLE_CUBO_INFO.create(db);
			TABLE_GIS_GRP_EDIT_RUNTIME.create(db);
			TABLE_GIS_FTR_EDIT_RUNTIME.create(db);
			TABLE_GIS_TIPO_ACAO.create(db);
			TABLE_GIS_ACAO.create(db);

			TABLE_GISAGRI_LINK_MAP.create(db);
			TABLE_GISAGRI_LINK_BASEMAP.create(db);
			TABLE_GISAGRI_LINK_APP.create(db);
			TABLE_WORKFLOW_EDICAO.create(db);
			TABLE_WORKFLOW_ITEM_EDICAO.create(db);
			TABLE_WORKFLOW_MAPA.create(db);
			TABLE_WORKFLOW_GEOMETRIA.create(db);
			TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
			TABLE_WORKFLOW_PROC_MAPA.create(db);
			TABLE_WORKFLOW_RESPOSTA.create(db);
			TABLE_WORKFLOW_DATA_SOURCE.create(db);
			TABLE_WORKFLOW_DATA_SELECT.create(db);
			TABLE_USER_PREFERENCE.create(db);

			TABLE_PROJETO_UNIDADE_MEDIDA.create(db);

			TABLE_FILE.create(db);
			TABLE_FILE_LOG.create(db);

			TABLE_GIS_EVENTO_SYNC.create(db);
			TABLE_GIS_EVENTO_ITEM_SYNC.create(db);

			TABLE_GEOFENCE.create(db);
			TABLE_GEOFENCE_BUFFER.create(db);


		} catch (Exception ex) {
			ExceptionManager.manageException(TAG, "onCreate", ex);
		}

	}

	/**
	 * Drops the tables in the same order onCreate builds them. The first failure skips the rest
	 * and is only logged.
	 */
	private void dropAllTables(SQLiteDatabase db) {
		try {
			TABLE_SEG_USUARIO.drop(db);
			TABLE_CFG_UNIDADE_GESTAO.drop(db);
			TABLE_GIS_GRUPO_UNIDADE_GESTAO.drop(db);
			TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.drop(db);
			TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.drop(db);

			TABLE_GIS_MAPA_RUNTIME.drop(db);
			TABLE_GIS_REL_RUNTIME_USUARIO.drop(db);
			TABLE_GIS_DOWN_RUNTIME_USUARIO.drop(db);
			TABLE_GIS_BASEMAP_OFFLINE.drop(db);
			TABLE_GIS_REL_RUNTIME_BASEMAP.drop(db);
			TABLE_GIS_CUBO.drop(db);
			TABLE_GIS_REL_CUBO_MAPA.drop(db);
			TABLE_CFG_EVENTO.drop(db);
			TABLE_GIS_GEOMETRIA.drop(db);
			TABLE_CFG_REGIAO.drop(db);
			TABLE_CFG_PROJETO.drop(db);
			TABLE_CFG_TIPO_EVENTO.drop(db);
			TABLE_CFG_UNIDADE_MEDIDA.drop(db);
			TABLE_ANEXO_EVENTO.drop(db);
			TABLE_GIS_REL_LOCALIDADE_USO_SOLO.drop(db);
			TABLE_COLUNA_CUBO.drop(db);
			TABLE_CFG_BASE_CADASTRO.drop(db);
			TABLE_CFG_LOCALIDADE.drop(db);
			TABLE_VW_GIS_GEOCODING.drop(db);
			TABLE_CUBO_INFO.drop(db);
			TABLE_GIS_GRP_EDIT_RUNTIME.drop(db);
			TABLE_GIS_FTR_EDIT_RUNTIME.drop(db);
			TABLE_GIS_TIPO_ACAO.drop(db);
			TABLE_GIS_ACAO.drop(db);

			TABLE_GISAGRI_LINK_MAP.drop(db);
			TABLE_GISAGRI_LINK_BASEMAP.drop(db);
			TABLE_GISAGRI_LINK_APP.drop(db);
			TABLE_WORKFLOW_EDICAO.drop(db);
			TABLE_WORKFLOW_ITEM_EDICAO.drop(db);
			TABLE_WORKFLOW_MAPA.drop(db);
			TABLE_WORKFLOW_GEOMETRIA.drop(db);
			TABLE_WORKFLOW_GEOMETRIA_ORIGEM.drop(db);
			TABLE_WORKFLOW_PROC_MAPA.drop(db);
			TABLE_WORKFLOW_RESPOSTA.drop(db);
			TABLE_WORKFLOW_DATA_SOURCE.drop(db);
			TABLE_WORKFLOW_DATA_SELECT.drop(db);
			TABLE_USER_PREFERENCE.drop(db);

			TABLE_PROJETO_UNIDADE_MEDIDA.drop(db);
			TABLE_FILE.drop(db);
			TABLE_FILE_LOG.drop(db);

			TABLE_GIS_EVENTO_SYNC.drop(db);
			TABLE_GIS_EVENTO_ITEM_SYNC.drop(db);
			TABLE_GEOFENCE.drop(db);
			TABLE_GEOFENCE_BUFFER.drop(db);


		} catch (Exception ex) {
			ExceptionManager.manageException(TAG, "dropAllTables", ex);
		}
	}

	/**
	 * Each block runs when the stored version is below its threshold, so an old file passes
	 * through every later block in turn. From version 44, for example, the blocks for 45 through
	 * 51 run: they rebuild the file, workflow map, link and event sync tables, copy three tables
	 * through update, and create the geofence tables. Blocks that drop and create a table discard
	 * its rows; only the block for 50 keeps data.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		try {
			if (oldVersion < 38) {
				TABLE_GIS_GRP_EDIT_RUNTIME.drop(db);
				TABLE_GIS_FTR_EDIT_RUNTIME.drop(db);
				TABLE_GIS_GRP_EDIT_RUNTIME.create(db);
				TABLE_GIS_FTR_EDIT_RUNTIME.create(db);
				TABLE_GIS_TIPO_ACAO.create(db);
				TABLE_GIS_ACAO.create(db);
			}

			if (oldVersion < 40) {
				TABLE_GISAGRI_LINK_MAP.drop(db);
				TABLE_GISAGRI_LINK_BASEMAP.drop(db);


				TABLE_GISAGRI_LINK_APP.create(db);
				TABLE_GISAGRI_LINK_MAP.create(db);
				TABLE_GISAGRI_LINK_BASEMAP.create(db);
				TABLE_WORKFLOW_EDICAO.create(db);
				TABLE_WORKFLOW_ITEM_EDICAO.create(db);
				TABLE_WORKFLOW_MAPA.create(db);
				TABLE_WORKFLOW_GEOMETRIA.create(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
				TABLE_WORKFLOW_PROC_MAPA.create(db);
				TABLE_WORKFLOW_RESPOSTA.create(db);

				TABLE_PROJETO_UNIDADE_MEDIDA.create(db);

				TABLE_WORKFLOW_DATA_SOURCE.create(db);
				TABLE_WORKFLOW_DATA_SELECT.create(db);
			}

			if (oldVersion < 41) {
				TABLE_WORKFLOW_EDICAO.drop(db);
				TABLE_WORKFLOW_ITEM_EDICAO.drop(db);
				TABLE_WORKFLOW_MAPA.drop(db);
				TABLE_WORKFLOW_GEOMETRIA.drop(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.drop(db);
				TABLE_WORKFLOW_PROC_MAPA.drop(db);
				TABLE_WORKFLOW_RESPOSTA.drop(db);

				TABLE_WORKFLOW_EDICAO.create(db);
				TABLE_WORKFLOW_ITEM_EDICAO.create(db);
				TABLE_WORKFLOW_MAPA.create(db);
				TABLE_WORKFLOW_GEOMETRIA.create(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
				TABLE_WORKFLOW_PROC_MAPA.create(db);
				TABLE_WORKFLOW_RESPOSTA.create(db);
			}

			if (oldVersion < 42) {
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.drop(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
			}

			if (oldVersion < 43) {
				TABLE_WORKFLOW_EDICAO.drop(db);
				TABLE_WORKFLOW_ITEM_EDICAO.drop(db);
				TABLE_WORKFLOW_MAPA.drop(db);
				TABLE_WORKFLOW_GEOMETRIA.drop(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.drop(db);
				TABLE_WORKFLOW_PROC_MAPA.drop(db);
				TABLE_WORKFLOW_RESPOSTA.drop(db);

				TABLE_WORKFLOW_EDICAO.create(db);
				TABLE_WORKFLOW_ITEM_EDICAO.create(db);
				TABLE_WORKFLOW_MAPA.create(db);
				TABLE_WORKFLOW_GEOMETRIA.create(db);
				TABLE_WORKFLOW_GEOMETRIA_ORIGEM.create(db);
				TABLE_WORKFLOW_PROC_MAPA.create(db);
				TABLE_WORKFLOW_RESPOSTA.create(db);
			}

			if (oldVersion < 44) {
				TABLE_CFG_UNIDADE_GESTAO.drop(db);
				TABLE_GIS_GRUPO_UNIDADE_GESTAO.drop(db);
				TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.drop(db);
				TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.drop(db);

				TABLE_CFG_UNIDADE_GESTAO.create(db);
				TABLE_GIS_GRUPO_UNIDADE_GESTAO.create(db);
				TABLE_CFG_ASSOC_USUARIO_UNID_GESTAO.create(db);
				TABLE_GIS_ASSOC_GRUPO_UNIDADE_GESTAO.create(db);
			}

			if (oldVersion < 45) {
				TABLE_FILE_LOG.drop(db);
				TABLE_FILE.drop(db);

				TABLE_FILE_LOG.create(db);
				TABLE_FILE.create(db);
			}

			if (oldVersion < 46) {
				TABLE_WORKFLOW_MAPA.drop(db);
				TABLE_WORKFLOW_PROC_MAPA.drop(db);

				TABLE_WORKFLOW_MAPA.create(db);
				TABLE_WORKFLOW_PROC_MAPA.create(db);
			}

			if (oldVersion < 47) {
				TABLE_FILE.drop(db);
				TABLE_FILE.create(db);
			}

			if (oldVersion < 48) {
				TABLE_GISAGRI_LINK_APP.drop(db);
				TABLE_GISAGRI_LINK_MAP.drop(db);
				TABLE_GISAGRI_LINK_APP.create(db);
				TABLE_GISAGRI_LINK_MAP.create(db);
			}

			if (oldVersion < 49) {
				TABLE_GIS_EVENTO_SYNC.drop(db);
				TABLE_GIS_EVENTO_ITEM_SYNC.drop(db);

				TABLE_GIS_EVENTO_SYNC.create(db);
				TABLE_GIS_EVENTO_ITEM_SYNC.create(db);
			}

			// update logs and swallows its own exceptions, so a failure while copying one of these
			// tables does not reach the catch below, and the remaining blocks still run.
			if (oldVersion < 50) {
				update(db, TABLE_SEG_USUARIO);
				update(db, TABLE_FILE);
				update(db, TABLE_FILE_LOG);
			}

			// Only creates the geofence tables; no drop precedes these calls.
			if (oldVersion < 51) {
				TABLE_GEOFENCE.create(db);
				TABLE_GEOFENCE_BUFFER.create(db);
			}

		} catch (Exception ex) {
			// One failing step skips all later blocks. Thrown on, it rolls the upgrade back and
			// the helper keeps the old version, so the steps run again on the next open.
			ExceptionManager.manageException(TAG, "onUpgrade", ex);
			throw new RuntimeException(ex);
		}
    }



	/**
	 * Joins the names with ", ": {"A", "B", "C"} gives "A, B, C", and a single name comes back
	 * unchanged. A null or empty array gives an empty string.
	 */
	public static String getGroupByColumns(String[] columns) {
		String ret = "";

		if ((columns != null) && (columns.length > 0)) {
			for (String column : columns) {
				if (!ret.isEmpty()) ret += ", ";
				ret += column;
			}
		}

		return ret;
	}

	/**
	 * Asks each listed table object in turn to release its connection. It touches no
	 * SQLiteDatabase itself and can be called without a Database instance.
	 */
	public static void disconnectDataBase() {
		TABLE_GIS_MAPA_RUNTIME.disconnectDatabase();
		TABLE_GIS_REL_RUNTIME_USUARIO.disconnectDatabase();
		TABLE_GIS_BASEMAP_OFFLINE.disconnectDatabase();
		TABLE_GIS_REL_RUNTIME_BASEMAP.disconnectDatabase();
		TABLE_GIS_CUBO.disconnectDatabase();
		TABLE_GIS_REL_CUBO_MAPA.disconnectDatabase();
		TABLE_GIS_REL_LOCALIDADE_USO_SOLO.disconnectDatabase();
		TABLE_CFG_EVENTO.disconnectDatabase();
		TABLE_GIS_GEOMETRIA.disconnectDatabase();
		TABLE_CFG_PROJETO.disconnectDatabase();
		TABLE_CFG_REGIAO.disconnectDatabase();
		TABLE_CFG_TIPO_EVENTO.disconnectDatabase();
		TABLE_CFG_UNIDADE_MEDIDA.disconnectDatabase();
		TABLE_SEG_USUARIO.disconnectDatabase();
		TABLE_ANEXO_EVENTO.disconnectDatabase();
		TABLE_COLUNA_CUBO.disconnectDatabase();
		TABLE_CFG_BASE_CADASTRO.disconnectDatabase();
		TABLE_CFG_LOCALIDADE.disconnectDatabase();
		TABLE_VW_GIS_GEOCODING.disconnectDatabase();
		TABLE_CUBO_INFO.disconnectDatabase();
		TABLE_GIS_GRP_EDIT_RUNTIME.disconnectDatabase();
		TABLE_GIS_FTR_EDIT_RUNTIME.disconnectDatabase();
		TABLE_GIS_TIPO_ACAO.disconnectDatabase();
		TABLE_GISAGRI_LINK_MAP.disconnectDatabase();
		TABLE_GISAGRI_LINK_BASEMAP.disconnectDatabase();
		TABLE_GISAGRI_LINK_APP.disconnectDatabase();
		TABLE_WORKFLOW_EDICAO.disconnectDatabase();
		TABLE_WORKFLOW_ITEM_EDICAO.disconnectDatabase();
		TABLE_WORKFLOW_MAPA.disconnectDatabase();
		TABLE_WORKFLOW_GEOMETRIA.disconnectDatabase();
		TABLE_WORKFLOW_GEOMETRIA_ORIGEM.disconnectDatabase();
		TABLE_WORKFLOW_PROC_MAPA.disconnectDatabase();
		TABLE_WORKFLOW_RESPOSTA.disconnectDatabase();
		TABLE_WORKFLOW_DATA_SOURCE.disconnectDatabase();
		TABLE_WORKFLOW_DATA_SELECT.disconnectDatabase();

		TABLE_FILE.disconnectDatabase();
		TABLE_FILE_LOG.disconnectDatabase();

		TABLE_GIS_EVENTO_SYNC.disconnectDatabase();
		TABLE_GIS_EVENTO_ITEM_SYNC.disconnectDatabase();
		TABLE_GEOFENCE.disconnectDatabase();
		TABLE_GEOFENCE_BUFFER.disconnectDatabase();
	}

	/**
	 * Moves the copy built by update into place by renaming <table>_NEW to the original name, so
	 * it has to run after the original table is dropped. A failure is only logged, and the _NEW
	 * table stays under its temporary name.
	 */
	private void rename(SQLiteDatabase db, String tableName) {
		try {
			db.execSQL("alter table " + tableName + "_NEW" + " rename to " + tableName);
		} catch (Exception ex) {
			ExceptionManager.manageException("rename", "drop", ex);
		}
	}

	// Recreates the table with its current definition, copying the columns that still exist
	private void update(SQLiteDatabase db, ITable table) {
		Cursor cursor = null;

		try {
			// Reads every row of the current table; this one cursor supplies both the old column
			// names and the values to copy.
			cursor = db.rawQuery("select * from " + table.getTableName(), null);

			// With rows present the data is carried over. With no rows, or no cursor, there is
			// nothing to keep, so the else branch just drops and recreates the table.
			if ((cursor != null) && (cursor.getCount() > 0)) {
				// Builds the new table from the current create statement by replacing each
				// occurrence of the table name with name_NEW, so the old and new tables can exist
				// side by side during the copy.
				String newTable = table.getCreateTable().replace(table.getTableName(), table.getTableName() + "_NEW");
				db.execSQL(newTable);

				// Column names of the still-empty new table; select * reports them even when it
				// returns no rows.
				List<String> newFields = getFields(db, table.getTableName() + "_NEW");
				List<String> oldFields = new ArrayList<String>();

				// Moves onto the first row, which exists because getCount was above zero.
				cursor.moveToNext();
				int counColumns = cursor.getColumnCount();
				for (int i = 0; i < counColumns; i++) {
					oldFields.add(cursor.getColumnName(i));
				}

				// Copies row by row until the cursor runs past the last row. A column is copied
				// only if the new table has a column of the same name. For example, old columns
				// ID, NOME, OBS copied into new ID, NOME, EMAIL carry over ID and NOME, leave out
				// OBS, and give EMAIL the new table's default.
				while (!cursor.isAfterLast()) {
					ContentValues values = new ContentValues();
					for (int j = 0; j < oldFields.size(); j++) {
						if (newFields.contains(oldFields.get(j))) {
							// The stored type of each cell decides which getter is used, so values
							// keep their SQLite type. Index j matches the cursor because oldFields
							// was built from this cursor's own column order.
							switch (cursor.getType(j)) {
								case Cursor.FIELD_TYPE_FLOAT:
									values.put(oldFields.get(j), cursor.getDouble(j));
									break;
								case Cursor.FIELD_TYPE_INTEGER:
									values.put(oldFields.get(j), cursor.getLong(j));
									break;
								case Cursor.FIELD_TYPE_STRING:
									values.put(oldFields.get(j), cursor.getString(j));
									break;
								// Null cells are left out of the ContentValues, so the insert
								// gives that column the new table's default instead.
								case Cursor.FIELD_TYPE_NULL:
									break;
								default:
									values.put(oldFields.get(j), cursor.getBlob(j));
									break;
							}
						}
					}

					// SQLiteDatabase.insert returns -1 for a row it cannot store instead of
					// throwing, so the loop carries on with the next row.
					db.insert(table.getTableName() + "_NEW", null, values);
					cursor.moveToNext();
				}

				// The old table is dropped before the rename because its name is in use until
				// then.
				table.drop(db);
				rename(db, table.getTableName());
			} else {
				table.drop(db);
				table.create(db);
			}
		} catch (Exception ex) {
			// Errors are logged and not rethrown, so the caller goes on with its next step; the
			// finally block closes the cursor either way.
			ExceptionManager.manageException("update", "drop", ex);
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Returns the column names of the given table in the order select * reports them. After a
	 * failure it returns whatever was collected before it, possibly an empty list.
	 */
	private List<String> getFields(SQLiteDatabase db, String table) {
		Cursor cursor = null;
		List<String> list = new ArrayList<String>();

		try {
			cursor = db.rawQuery("select * from " + table, null);

			if (cursor != null) {
				int count = cursor.getColumnCount();
				for (int i = 0; i < count; i++) {
					list.add(cursor.getColumnName(i));
				}
			}
		} catch (Exception ex) {
			ExceptionManager.manageException("getFields", "drop", ex);
		} finally {
			if (cursor != null) cursor.close();
			// Returning from finally makes the method return the list even if an exception escaped
			// the catch block.
			return list;
		}
	}

}
