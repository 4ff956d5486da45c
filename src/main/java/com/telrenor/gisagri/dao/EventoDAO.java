/*
 * Stores and reads field events in a local SQLite table, and every read and count is limited to
 * the currently logged-in user. Inserts build ContentValues from an Evento. Reads walk a cursor
 * row by row, filling Evento objects or building JSON objects for a web service, and some readers
 * pull in related project, region, unit, event type, geometry and attachment data through other
 * DAOs. When a sync center is enabled in preferences, the listing queries leave out events that
 * the sync-item table marks with status 'true'. Each method that touches database calls the
 * inherited open first and close in a finally block, and it logs failures through ExceptionManager
 * instead of throwing.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe DAO alimentar a tabela de Eventos.
 * 
 */
public class EventoDAO extends DAO implements ITable {
	
	/**
	 * Table name used by the schema, by every query below and by drop. CREATE_TABLE reads it, so
	 * it must be initialised before that field.
	 */
	public String TABLE_NAME = "CFG_EVENTO";

	/**
	 * Column names are shared by the schema, the ContentValues keys in insertEvento and the
	 * getColumnIndex lookups, so a rename here applies to all of them. The sync subqueries write
	 * cd_evento and status of the other table directly.
	 */
	public String COLUMN_CD_EVENTO = "cd_evento";
	public String COLUMN_CD_TIPO_EVENTO = "cd_tipo_evento";
	public String COLUMN_DCR_EVENTO = "dcr_evento";
	public String COLUMN_DATA_MEDICAO = "data_medicao";
	public String COLUMN_QUANTIDADE = "quantidade";
	public String COLUMN_CD_UNIDADE_MEDIDA = "cd_unidade_medida";
	public String COLUMN_CD_MAPA = "cd_mapa";
	public String COLUMN_NOME_DESENHO = "nome_desenho";
	public String COLUMN_CD_USUARIO = "cd_usuario";
	public String COLUMN_CD_REGIAO = "cd_regiao";
	public String COLUMN_CD_PROJETO = "cd_projeto";
	public String COLUMN_GUID = "guid";
	public String COLUMN_TIPO_GEOMETRIA = "tipo_geometria";
	
	/**
	 * Built at instance initialisation from the fields above, which Java initialises in textual
	 * order; moving this declaration above them would embed null in the SQL. cd_evento is an
	 * INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when an insert leaves it
	 * out.
	 */
	private String CREATE_TABLE = " create table  if not exists " + TABLE_NAME + " ("    
		+ COLUMN_CD_EVENTO 			+ " integer primary key,  " 
		+ COLUMN_CD_TIPO_EVENTO 	+ " integer,  "
		+ COLUMN_DCR_EVENTO 		+ " text,  "
		+ COLUMN_DATA_MEDICAO 		+ " datetime,  "
		+ COLUMN_QUANTIDADE 		+ " real,  "
		+ COLUMN_CD_UNIDADE_MEDIDA 	+ " integer,  "
		+ COLUMN_CD_MAPA 			+ " text,  "
		+ COLUMN_NOME_DESENHO 		+ " text,  "
		+ COLUMN_CD_USUARIO 		+ " integer,  "
		+ COLUMN_CD_REGIAO 			+ " integer,  "
		+ COLUMN_CD_PROJETO 		+ " integer,  "
		+ COLUMN_GUID 				+ " text,  "
		+ COLUMN_TIPO_GEOMETRIA		+ " text  );";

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
		// IF NOT EXISTS makes repeated calls on a database that already has the table do nothing;
		// errors are logged rather than propagated.
		try {
            db.execSQL(this.CREATE_TABLE);
		} catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "create", e);
		}
	}

	@Override
	public void drop(SQLiteDatabase db){
		try {
            // Removes the table together with all stored events; IF EXISTS lets this run even when
            // the table was never created.
            db.execSQL("DROP TABLE IF EXISTS " + this.TABLE_NAME);
		} catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "drop", e);
		}
	}
	
	/**
	 * Insere uma Evento na tabela.
	 * @param item - Item a ser inserido 
	 * @return id do registro inserido ou -1
	 */
	public long insertEvento(Evento item){
		// -1 is kept when item is null or when opening or inserting throws, so callers cannot tell
		// these cases apart from the return value.
		long id = -1;
		if(item != null){
			// cd_evento is not put, so SQLite generates it, and the id returned by insertOrThrow
			// is that new key.
			ContentValues values = new ContentValues();
			values.put(COLUMN_CD_TIPO_EVENTO, item.getCdTipoEvento());
			values.put(COLUMN_DCR_EVENTO, item.getDcrEvento());
			// The date is stored as text produced by the inherited getDateTime; readers parse it
			// back with UtilsDAO or a yyyy-MM-dd HH:mm:ss formatter, so the stored text has to be
			// in a form those parsers accept.
			values.put(COLUMN_DATA_MEDICAO, getDateTime(item.getDataMedicao()));
			values.put(COLUMN_QUANTIDADE, item.getQuantidade());
			values.put(COLUMN_CD_UNIDADE_MEDIDA, item.getCdUnidadeMedida());
			values.put(COLUMN_CD_MAPA, item.getCdMapa());	
			values.put(COLUMN_NOME_DESENHO, item.getNomeDesenho());
			values.put(COLUMN_CD_USUARIO, item.getCdUsuario());		
			values.put(COLUMN_CD_REGIAO, item.getCdRegiao());		
			values.put(COLUMN_CD_PROJETO, item.getCdProjeto());
			values.put(COLUMN_GUID, item.getGuid());
			values.put(COLUMN_TIPO_GEOMETRIA, item.getTipoGeometria());
			try{
				open(true);
				// insertOrThrow raises SQLException on a failed write instead of returning -1,
				// which lets the catch below log the cause.
				id = database.insertOrThrow(TABLE_NAME, null, values);
	    	}catch (SQLException e){
                ExceptionManager.manageException("EventoDAO", "insertEvento", e);
	    	}catch (Exception e){
                ExceptionManager.manageException("EventoDAO", "insertEvento", e);
			}finally{
	    		close();
	    	}
		
		}
		return id;
	}
	
   
    /**
     * Lista todos os itens da Evento da tabela.
     * @return list
     */
    public List<Evento> getAllEvento() {
    	List<Evento> lEvento = new ArrayList<Evento>();
        Cursor cursor = null;
        
        try { 	             	
        	open(true);
        	// The logged user's code is bound as a string parameter. Any exception here, such as
        	// one from looking up the logged user, ends in the catch below and leaves an empty
        	// list.
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario()};
			/* VERIFICAR SE O CENTRO DE SINCRONIZAÇÃO ESTÁ USANDO, PARA REALIZAR
			 * A CONSULTA SOMENTE DOS EVENTOS QUE "AINDA NÃO FORAM SINCRONIZADOS"
			 */
			if(PreferenceManager.hasSyncCenter()){
				/* O COMANDO IRÁ LISTAR APENAS OS EVENTOS QUE NÃO CONSTAM
			     * NA TABELA DE ITENS SINCRONIZADOS COM STATUS = TRUE (SINCRONIZADOS) 
			     */
				String sql = "SELECT * FROM "
						+ TABLE_NAME + " WHERE " + TABLE_NAME + "." + COLUMN_CD_USUARIO + "=? "
						+ "AND " + TABLE_NAME + "." + COLUMN_CD_EVENTO + " NOT IN "
						+ "( SELECT " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".cd_evento FROM " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " WHERE " 
						+ Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".status='true' GROUP BY cd_evento ORDER BY cd_evento);";
				// Example: the user owns events 1, 2 and 3, and the sync table holds rows
				// (1,'true') and (2,'false'); only event 1 is excluded, so 2 and 3 are listed. The
				// GROUP BY and ORDER BY inside the subquery do not change which codes the NOT IN
				// test uses.
				cursor = database.rawQuery(sql, vlrLookup);
			}
			/* NÃO EXISTE O CENTRO DE SINCRONIZAÇÃO, REALIZA A CONSULTA 
			 * DE FORMA PADRÃO
			 */
			else{
				// The fifth argument of query is the GROUP BY clause. Since cd_evento is the
				// primary key, each row forms its own group, and all of the user's events come
				// back.
				cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO+"=?", vlrLookup, COLUMN_CD_EVENTO, null, null);
			}
            // Moves to the first row before the loop. On an empty cursor this leaves it after the
            // last row, so isAfterLast is true and the loop is skipped.
            cursor.moveToNext();            
			while (cursor.isAfterLast() == false) { 
				Evento item = new Evento();
				// This reader does not fill tipo_geometria, unlike getAllEventoByMap.
				item.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));    
				item.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));		
				item.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
				item.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
				item.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));	
				item.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
				item.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));		
				item.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
				item.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
				item.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
				String dtMedicao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));
				Date dataMedicao = UtilsDAO.parseDBStringToDate(dtMedicao);
				item.setDataMedicao(dataMedicao);
				
				// Each row triggers six more lookups through separate DAOs, for project, region,
				// unit, event type, geometry and attachments, so the cost grows with the number of
				// events.
				ProjetoDAO prjDAO = new ProjetoDAO();
				item.setProjeto(prjDAO.getProjetoByCode(item.getCdProjeto()));
				
				RegiaoDAO regDAO = new RegiaoDAO();
				item.setRegiao(regDAO.getRegiaoByCode(item.getCdRegiao()));
				
				UnidadeMedidaDAO umDAO = new UnidadeMedidaDAO();
				item.setUnidadeMedida(umDAO.getUnidadeMedidaByCode(item.getCdUnidadeMedida()));
				
				TipoEventoDAO tpEvDAO = new TipoEventoDAO();
				item.setTipoEvento(tpEvDAO.getTipoEventoByCode(item.getCdTipoEvento()));
				
				GeometriaDAO geoDAO = new GeometriaDAO();
				item.setGeometria(geoDAO.getGeometriaByEvento(item.getCdEvento()));
				
				AnexoEventoDAO anxDAO = new AnexoEventoDAO();
				item.setAnexo(anxDAO.getAnexoByEvento(item.getCdEvento()));
				
				lEvento.add(item);
				cursor.moveToNext();
			}
        } catch (Exception e) {
            // Rows read before a failure stay in the list, so a partial list can be returned after
            // the error is logged.
            ExceptionManager.manageException("EventoDAO", "getAllEvento", e);
        }finally{
        	// The cursor is still null when open or the query throws, hence the check.
        	if (cursor!=null) {
        		cursor.close();
			}
        	close();
        }
        return lEvento;
    } 
	
    /**
     * Busca uma evento através do seu guid.
     * @param guid - Guid da Evento
     * @return item - Evento
     */	
	public Evento getEventoByGUID(String guid){
		Evento item = null;
        Cursor cursor = null;
        try { 
        	open(true);
        	// The lookup matches both the logged user and the guid, so an event with the same guid
        	// that belongs to another user is not returned.
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario(), guid};
        	// If several rows share the guid, only the first one (lowest cd_evento) is read; the
        	// result stays null when none match.
        	cursor = database.rawQuery("select A.* from "+TABLE_NAME+" A where A."+COLUMN_CD_USUARIO+" = ? and "+
            							    COLUMN_GUID+" = ? order by "+COLUMN_CD_EVENTO, vlrLookup);
            cursor.moveToNext();            
			if (cursor.isAfterLast() == false) { 
				item = new Evento();
				item.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));    
				item.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));		
				item.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
				item.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
				item.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));	
				item.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
				item.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));		
				item.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
				item.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
				item.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
				String dtMedicao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));
				// This reader parses the date with its own yyyy-MM-dd HH:mm:ss pattern in pt-BR
				// locale. A null or differently shaped value makes parse throw, and because item
				// was already created, the object comes back filled only up to this point after
				// the catch logs the error.
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",new Locale("pt", "BR"));
				Date dataMedicao = formatter.parse(dtMedicao);
				item.setDataMedicao(dataMedicao); 
				
				ProjetoDAO prjDAO = new ProjetoDAO();
				item.setProjeto(prjDAO.getProjetoByCode(item.getCdProjeto()));
				
				RegiaoDAO regDAO = new RegiaoDAO();
				item.setRegiao(regDAO.getRegiaoByCode(item.getCdRegiao()));
				
				UnidadeMedidaDAO umDAO = new UnidadeMedidaDAO();
				item.setUnidadeMedida(umDAO.getUnidadeMedidaByCode(item.getCdUnidadeMedida()));
				
				TipoEventoDAO tpEvDAO = new TipoEventoDAO();
				item.setTipoEvento(tpEvDAO.getTipoEventoByCode(item.getCdTipoEvento()));
				
				GeometriaDAO geoDAO = new GeometriaDAO();
				item.setGeometria(geoDAO.getGeometriaByEvento(item.getCdEvento()));
				
				AnexoEventoDAO anxDAO = new AnexoEventoDAO();
				item.setAnexo(anxDAO.getAnexoByEvento(item.getCdEvento()));				
				cursor.moveToNext();
			}			
        } catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "getEventoByCd", e);
        }finally{
        	if (cursor!=null) {
        		cursor.close();
			}
        	close();
        }
        return item;
	}
	

	/**
     * * Método para buscar todos os <cd_evento> que ainda não foram sincronizados com a base de dados.
     * * Será utilizado para informar todos os itens a serem sincronizados.
     * */
	public List<Long> getAllCdEventoToSync()
	{	
		// Returns only the cd_evento values, with the same user filter and sync-center exclusion
		// as getAllEvento, and loads no related data.
		List<Long> lEventos = new ArrayList<Long>();
        Cursor cursor = null;
        
        try { 	             	
        	open(true);
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario()};
			/* VERIFICAR SE O CENTRO DE SINCRONIZAÇÃO ESTÁ USANDO, PARA REALIZAR
			 * A CONSULTA SOMENTE DOS EVENTOS QUE "AINDA NÃO FORAM SINCRONIZADOS"
			 */
			if(PreferenceManager.hasSyncCenter()){
				/* O COMANDO IRÁ LISTAR APENAS OS EVENTOS QUE NÃO CONSTAM
			     * NA TABELA DE ITENS SINCRONIZADOS COM STATUS = TRUE (SINCRONIZADOS) 
			     */
				String sql = "SELECT " + TABLE_NAME + "." + COLUMN_CD_EVENTO + " FROM "
						+ TABLE_NAME + " WHERE " + TABLE_NAME + "." + COLUMN_CD_USUARIO + "=? "
						+ "AND " + COLUMN_CD_EVENTO + " NOT IN "
						+ "( SELECT " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".cd_evento FROM " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " WHERE " 
						+ Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + ".status='true' GROUP BY cd_evento ORDER BY cd_evento);";
				cursor = database.rawQuery(sql, vlrLookup);
			}
			/* NÃO EXISTE O CENTRO DE SINCRONIZAÇÃO, REALIZA A CONSULTA 
			 * DE FORMA PADRÃO
			 */
			else{
				// Without a sync center, every event of the user is returned, in whatever order
				// SQLite yields, since no ORDER BY is given.
				cursor = database.query(TABLE_NAME, new String[] {COLUMN_CD_EVENTO}, COLUMN_CD_USUARIO+"=?", vlrLookup, null, null, null);
			}
            cursor.moveToNext();   
            
			while (cursor.isAfterLast() == false) { 
				// Read as long to match the List<Long> result, while the other readers use getInt.
				long cdEvento = cursor.getLong(cursor.getColumnIndex(COLUMN_CD_EVENTO));    
				lEventos.add(cdEvento);
				cursor.moveToNext();
			}
        } catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "getAllCdEventoToSync", e);
        }finally{
        	if (cursor!=null) {
        		cursor.close();
			}
        	close();
        }
        return lEventos;
	}

    /**
     * Retorna um Evento do usuário logado em um formato digerivel pelo WebService
     * @param cdEvento - código do evento
     * @return jsonObject ou null
     */
    public JSONObject getEventoAsJson(long cdEvento) {
    	JSONObject jsonObject = null;
        Cursor cursor = null;
        
        try { 	             	
        	open(true);
        	// Both the user and the event code must match, so asking for another user's event
        	// gives null.
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario(), ""+cdEvento};
        	cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_EVENTO + " = ?", vlrLookup, null, null, null);
            
			cursor.moveToNext();            
			if (cursor.isAfterLast() == false) { 
				// On a fresh JSONObject, accumulate acts like put, since each key is added only
				// once here. Numeric columns are sent as strings; for example, quantidade 2.5
				// becomes "2.5".
				jsonObject = new JSONObject();
				jsonObject.accumulate("cdEvento", String.valueOf(cdEvento));
				jsonObject.accumulate("nomeDesenho", cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
				jsonObject.accumulate("descricao", cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
				jsonObject.accumulate("cdRegiao", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO))));
				jsonObject.accumulate("cdProjeto", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO))));
				jsonObject.accumulate("cdTipoEvento", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO))));
				jsonObject.accumulate("cdUnidadeMedida", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA))));
				jsonObject.accumulate("cdUsuario", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO))));
				jsonObject.accumulate("quantidade", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE))));
				jsonObject.accumulate("guid", cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
				String dtMedicao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));
				// The date goes out as the raw stored text, without parsing.
				jsonObject.accumulate("dataMedicao", dtMedicao);
				// Adiciona geometria deste evento
				GeometriaDAO gDAO = new GeometriaDAO();
				// The geometry and attachment results are wrapped in JSONArray, so these keys hold
				// arrays in the payload.
				jsonObject.accumulate("geometria", new JSONArray(gDAO.getGeometriaByEventoAsJSONObject(cdEvento)));
				// Adiciona anexos deste evento
				AnexoEventoDAO aDAO = new AnexoEventoDAO();
				jsonObject.accumulate("anexos", new JSONArray(aDAO.getImageConvertByEvento(cdEvento)));
				cursor.moveToNext();
			}
        } catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "getAllEventosAsJSONObject", e);
        }finally{
        	if (cursor!=null) {
        		cursor.close();
			}
        	close();
        }
        return jsonObject;
	}

    /**
     * Lista todas as Evento da tabela com um formato digerivel pelo WebService
     * @return list
     */
    public List<JSONObject> getAllEventosAsJSONObject() {
    	List<JSONObject> lEventos = new ArrayList<JSONObject>();
    	JSONObject jsonObject;
        Cursor cursor = null;
        
        try { 	             	
        	open(true);
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario()};
        	/* VERIFICA SE O CENTRO DE SINCRONIZAÇÃO ESTÁ UTILIZANDO
			 * PARA NÃO SINCRONIZAR EVENTOS QUE JÁ FORAM SINCRONIZADOS
			 */
        	if (PreferenceManager.hasSyncCenter()) {
        		/* Realiza uma consulta para pegar todos os eventos que NÃO SÃO IGUAIS AOS EVENTOS SINCRONIZADOS COM SUCESSO
        		 * utilizando a tabela do Centro de Sincronização para validar que eles já foram sincronizados com sucesso
        		 */
        		cursor = database.rawQuery("select A.* from "+TABLE_NAME+" A where A." + 
            							    COLUMN_CD_USUARIO + " = ? and A." +
        									COLUMN_CD_EVENTO + " not in " +
        									" ( select B.cd_evento from " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " B where B.status = 'true' group by cd_evento order by cd_evento ) order by " +
        									COLUMN_CD_EVENTO, vlrLookup);
        	}
        	else {
            	// Adiciona as eventos que devem ser sincronizadas do usuário logado
                cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ?", vlrLookup, null, null, null);
                // The cursor from query is closed before the variable is reassigned, so only the
                // raw query's cursor, which selects all events of the logged user, stays open.
                cursor.close();
        		cursor = database.rawQuery("select A.* from "+TABLE_NAME+" A  where A." + 
						    COLUMN_CD_USUARIO + " = ? ", vlrLookup);
			}	
			// Example: with three unsynced events and the sync center on, the list gets three JSON
			// objects in cd_evento order; the other branch has no ORDER BY.
			cursor.moveToNext();            
			while (cursor.isAfterLast() == false) { 
				jsonObject = new JSONObject();
				// Uses the same field-to-key mapping as getEventoAsJson, so single and bulk
				// payloads have the same shape.
				int cdEvento = cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO));
				jsonObject.accumulate("cdEvento", String.valueOf(cdEvento));
				jsonObject.accumulate("nomeDesenho", cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));
				jsonObject.accumulate("descricao", cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
				jsonObject.accumulate("cdRegiao", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO))));
				jsonObject.accumulate("cdProjeto", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO))));
				jsonObject.accumulate("cdTipoEvento", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO))));
				jsonObject.accumulate("cdUnidadeMedida", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA))));
				jsonObject.accumulate("cdUsuario", String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO))));
				jsonObject.accumulate("quantidade", String.valueOf(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE))));
				jsonObject.accumulate("guid", cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
				String dtMedicao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));
				jsonObject.accumulate("dataMedicao", dtMedicao);
				// Adiciona geometria deste evento
				GeometriaDAO gDAO = new GeometriaDAO();
				jsonObject.accumulate("geometria", new JSONArray(gDAO.getGeometriaByEventoAsJSONObject(cdEvento)));
				// Adiciona anexos deste evento
				AnexoEventoDAO aDAO = new AnexoEventoDAO();
				jsonObject.accumulate("anexos", new JSONArray(aDAO.getImageConvertByEvento(cdEvento)));
				lEventos.add(jsonObject);
				cursor.moveToNext();
			}
        } catch (Exception e) {
            ExceptionManager.manageException("EventoDAO", "getAllEventosAsJSONObject", e);
        }finally{
        	if (cursor!=null) {
        		cursor.close();
			}
        	close();
        }
        return lEventos;
	}
    
    /**
     * Deleta um evento através do seu código.
     * @param cdEvento - código da evento
     * @return true ou false
     */	
	public boolean deleteEvento(long cdEvento){
		Cursor cursor = null;
		boolean res = true;
        try{
        	// Remove as geometrias deste evento
        	GeometriaDAO geometria = new GeometriaDAO();
        	// Geometries are deleted first, then attachments, then the event row. If a child
        	// deletion throws, the event row is kept and false is returned.
        	AnexoEventoDAO anexo = new AnexoEventoDAO();
        	geometria.deleteGeometriaByEvento(cdEvento);
        	// Remove os anexos deste evento
        	anexo.deleteAnexoByEvento(cdEvento, true);
        	open(true);
            String[] vlrDelete = { ""+cdEvento };
            // The delete count is not checked, so a code with no matching row still returns true.
            // Unlike the readers, this delete is not filtered by user.
            database.delete(TABLE_NAME, COLUMN_CD_EVENTO + " = ? ", vlrDelete);
    	}catch (SQLException e){	
            ExceptionManager.manageException("EventoDAO", "deleteEvento", e);
            res = false;
    	}catch (Exception e){
            ExceptionManager.manageException("EventoDAO", "deleteEvento", e);
            res = false;
		}finally{
			if (cursor!=null) {
				cursor.close();
			}
    		close();
    	}
        return res;
	}

	/**
	 * Lista todas as Evento da tabela de um determinado Mapa.
	 * @return list
	 */
	public List<Evento> getAllEventoByMap(String cdMapa) {
		List<Evento> lEvento = new ArrayList<Evento>();
		Cursor cursor = null;

        try { 	             	
        	open(true);
        	// cdMapa is concatenated with an empty string, so a null map code is bound as the text
        	// "null" and matches no ordinary map code.
        	String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario(), ""+cdMapa};
        	/* VERIFICA SE O CENTRO DE SINCRONIZAÇÃO ESTÁ UTILIZANDO
			 * PARA NÃO SINCRONIZAR EVENTOS QUE JÁ FORAM SINCRONIZADOS
			 */
			if(PreferenceManager.hasSyncCenter()){
        		/* Realiza uma consulta para pegar todos os eventos que não são iguais 
        		 * aos eventos sincronizados com sucesso utilizando a tabela do Centro 
        		 * de Sincronização para validar que eles já foram sincronizados com sucesso
        		 */
        		cursor = database.rawQuery("select A.* from "+ TABLE_NAME+" A where A." + 
            							    COLUMN_CD_USUARIO + " = ? and A." + COLUMN_CD_MAPA + " = ? and A." +
        									COLUMN_CD_EVENTO + " not in " +
        									" ( select B.cd_evento from " + Database.TABLE_GIS_EVENTO_ITEM_SYNC.getTableName() + " B where B.status = 'true' group by cd_evento order by cd_evento ) order by " +
        									COLUMN_CD_EVENTO, vlrLookup);
        	}
        	else {
            	// Adiciona as eventos que devem ser sincronizadas do usuário logado
                cursor = database.query(TABLE_NAME, null, COLUMN_CD_USUARIO + " = ? and " + COLUMN_CD_MAPA +" = ?", vlrLookup, null, null, COLUMN_CD_EVENTO);
			}	
			// Both branches order by cd_evento; the else branch passes it as the orderBy argument
			// of query.
			cursor.moveToNext();                   
			while (cursor.isAfterLast() == false) { 
				Evento item = new Evento();
				item.setCdEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_EVENTO)));    
				item.setNomeDesenho(cursor.getString(cursor.getColumnIndex(COLUMN_NOME_DESENHO)));		
				item.setDcrEvento(cursor.getString(cursor.getColumnIndex(COLUMN_DCR_EVENTO)));
				item.setCdRegiao(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_REGIAO)));
				item.setCdProjeto(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_PROJETO)));	
				item.setCdTipoEvento(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_TIPO_EVENTO)));
				item.setCdUnidadeMedida(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_UNIDADE_MEDIDA)));		
				item.setCdUsuario(cursor.getInt(cursor.getColumnIndex(COLUMN_CD_USUARIO)));
				item.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
				// This is the only reader that fills tipo_geometria. It loads geometry but not
				// project, region, unit, type or attachments, so each row needs one extra lookup.
				item.setTipoGeometria(cursor.getString(cursor.getColumnIndex(COLUMN_TIPO_GEOMETRIA)));
				item.setQuantidade(cursor.getDouble(cursor.getColumnIndex(COLUMN_QUANTIDADE)));
				String dtMedicao = cursor.getString(cursor.getColumnIndex(COLUMN_DATA_MEDICAO));
				Date dataMedicao = UtilsDAO.parseDBStringToDate(dtMedicao);
				item.setDataMedicao(dataMedicao);

				GeometriaDAO geoDAO = new GeometriaDAO();
				item.setGeometria(geoDAO.getGeometriaByEvento(item.getCdEvento()));

				lEvento.add(item);
				cursor.moveToNext();
			}
		} catch (Exception e) {
			ExceptionManager.manageException("EventoDAO", "getAllEventoByMap", e);
		}finally{
			if (cursor!=null) {
				cursor.close();
			}
			close();
		}
		return lEvento;
	}


	/**
	 * Conta a quantidade de eventos para o usuário logado.
	 */
	public int qtdEvento() {
		int qtd = 0;
		Cursor cursor = null;

		try {
			open(true);
			String [] vlrLookup = {""+GISagriApplication.getLoggedUser().getCdUsuario()};
			cursor = database.rawQuery("select 1 from "+TABLE_NAME+" where "+
										  COLUMN_CD_USUARIO+" = ?", vlrLookup);
			// select 1 returns one row per matching event, so getCount is the count; for example,
			// three stored events give 3. The sync center is not consulted, so synced events are
			// counted too.
			qtd = cursor.getCount();
		} catch (Exception e) {
			ExceptionManager.manageException("EventoDAO", "qtdEvento", e);
		}finally{
			if (cursor!=null) {
				cursor.close();
			}
			close();
		}
		// Stays 0 when opening or the query fails.
		return qtd;
	}
}
