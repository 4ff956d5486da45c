/*
 * Keeps a SQLite table of download records for generated files, one row per file id, optional
 * integer filter and file type, each with a download-manager id, update time, status and message.
 * Writes go through insertOrUpdateFileLog, which looks the key up and then hands off to a private
 * insert or update, while status-only changes can target either that key or the download-manager
 * id. Readers rebuild FileLog objects from cursor rows, turning stored text back into File.Type
 * and LogStatus values. isFirstAccessSyncDoneSuccessful builds on getAll to judge whether the
 * first sync finished. Methods that touch the database open the inherited handle, close it in a
 * finally block, and report failures to ExceptionManager instead of rethrowing them.
 */
package com.telrenor.gisagri.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telrenor.gisagri.models.File;
import com.telrenor.gisagri.models.FileLog;
import com.telrenor.gisagri.utils.CheckTools;
import com.telrenor.gisagri.utils.ExceptionManager;

import java.util.ArrayList;

/**
 * Faz a conexao do App com o Banco de Dados local (Sqlite). Responsavel pela cricao, remocao e operacoes de banco de
 * dados na tabela de Log de Download de Arquivos
 */
public class FileLogDAO extends DAO implements ITable
{
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////															//////
	////				Definição de Colunas												//////
	////															//////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	enum COLUMN
	{
		/**
		 * Primary key that SQLite assigns on insert; insertFileLog stores the assigned value back
		 * into the FileLog.
		 */
		CD_LOG( "CD_LOG" ),
		
		/**
		 * ID_GIS_MOBILE_ARQUIVO_GERADO, FILTRO and TIPO_ARQUIVO together form the lookup key used
		 * by the insert-or-update path, updateFileLogStatus(File, String) and getFileLog. The
		 * table declares no UNIQUE constraint on them, and the lookups read only the first
		 * matching row.
		 */
		ID_GIS_MOBILE_ARQUIVO_GERADO( "ID_GIS_MOBILE_ARQUIVO_GERADO" ),
		FILTRO( "FILTRO" ),
		TIPO_ARQUIVO( "TIPO_ARQUIVO" ),
		
		/**
		 * The constant names differ from the stored column names here: ID_DOWNLOAD_MANAGER is
		 * stored as ID_DM, DATE_UPDATE as DT_UPDATE and MESSAGE as MSG.
		 */
		ID_DOWNLOAD_MANAGER( "ID_DM" ),
		DATE_UPDATE( "DT_UPDATE" ),
		STATUS( "STATUS" ),
		MESSAGE( "MSG" );
		
		private String value;
		
		COLUMN( String value )
		{
			this.value = value;
		}
		
		/**
		 * Returning the stored name lets the constants be concatenated straight into SQL and used
		 * as ContentValues keys; name() would give the constant name instead, which differs for
		 * ID_DM, DT_UPDATE and MSG.
		 */
		@Override
		public String toString()
		{
			return value;
		}
	}
	
	/**
	 * Declared above CREATE_TABLE, whose initializer concatenates it.
	 */
	public final String TABLE_NAME = "DOWNLOAD_FILE_LOG";
	
	
	/**
	 * Builds the DDL from the enum's stored names. IF NOT EXISTS lets create run without error on
	 * a database that already has the table. FILTRO and ID_DM are INTEGER columns, while the date
	 * and status are stored as text.
	 */
	private String	CREATE_TABLE	= " CREATE TABLE IF NOT EXISTS "+TABLE_NAME
			+" ("+COLUMN.CD_LOG						+" INTEGER PRIMARY KEY AUTOINCREMENT, "
			+COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO	+" TEXT, "
			+COLUMN.FILTRO							+" INTEGER, "
			+COLUMN.TIPO_ARQUIVO					+" TEXT, "
			
			+COLUMN.ID_DOWNLOAD_MANAGER				+" INTEGER, "
			+COLUMN.DATE_UPDATE						+" TEXT, "
			+COLUMN.STATUS							+" TEXT, "
			+COLUMN.MESSAGE                         +" TEXT );";

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////															//////
	////				Criação, edição e Exclusão do banco de dados sqlite					//////
	////															//////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Construtor padrão.
	 */
	public FileLogDAO()
	{
		super();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////															//////
	////					Implementação da interface ITable   					//////
	////															//////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public String getCreateTable()
	{
		// Part of ITable: returns the same DDL string that create executes.
		return CREATE_TABLE;
	}
	
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	////															//////
	////					Criação e remoção da tabela    						//////
	////															//////
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void create( SQLiteDatabase database )
	{
		try
		{
			// Any SQL failure is passed to ExceptionManager below, so the caller gets no signal
			// that the table was not created.
			database.execSQL( CREATE_TABLE );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( "FileLogDAO", "create", e );
		}
	}

	@Override
	public void drop( SQLiteDatabase database )
	{
		try
		{
			// IF EXISTS makes this a no-op when the table is absent; when the table exists, every
			// stored log is lost.
			StringBuilder query = new StringBuilder( "DROP TABLE IF EXISTS " + TABLE_NAME );
			
			database.execSQL( query.toString() );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "drop", e );
		}
	}
	
	/**
	 * Insere o log do arquivo ou, se ele ja existir, atualiza-o.
	 * 
	 * @param fileLog
	 */
	public void insertOrUpdateFileLog( FileLog fileLog )
	{
		String WHERE;
		String[] params;
		// The key parts are read before the try, so a null fileLog or a null file type throws here
		// and reaches the caller instead of ExceptionManager.
		String idArquivo = fileLog.getIdArquivo();
		Integer filtro = fileLog.getFiltro();		
		params = new String[] {idArquivo, fileLog.getTipoArquivo().toString()};
		Cursor cursor = null;
		
		
		try
		{
			open();
			
			// The filter is an Integer concatenated into the SQL rather than bound. A null filter
			// needs IS NULL because FILTRO = NULL never matches. Example: id "A", filter 5 and
			// type METADADO_DB give ID_GIS_MOBILE_ARQUIVO_GERADO=? AND FILTRO=5 AND TIPO_ARQUIVO=?
			// with args {"A", "METADADO_DB"}; with a null filter the middle term becomes FILTRO IS
			// NULL.
			WHERE = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + (filtro == null ? " IS NULL" : "="+filtro) + " AND "+ COLUMN.TIPO_ARQUIVO + "=?" ;			
			
			// Only CD_LOG is selected because the query just checks whether a row exists.
			cursor = database.query(TABLE_NAME, new String[] { COLUMN.CD_LOG.toString() }, WHERE, params, null, null, null);
			
			// Neither the private insert nor the private update calls open. Both rely on the open
			// made above and close the connection in their own finally blocks, which is why this
			// method never calls close.
			if( cursor.getCount() > 0 )
				updateFileLog(fileLog);
			else
				insertFileLog( fileLog );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			ExceptionManager.manageException( this.getClass().getName(), "insertOrUpdateFileLog", e );
		}
		finally
		{
			if ( cursor != null )
				cursor.close();
		}
	}	
	
	/**
	 * Expects the connection to be open already and closes it when done. FILTRO is left out when
	 * the filter is null, so the column stays SQL NULL, which is what the IS NULL lookups
	 * elsewhere match.
	 */
	private void insertFileLog( FileLog fileLog )
	{
		try
		{
			ContentValues values = new ContentValues();
			
			values.put( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(), fileLog.getIdArquivo() );
			
			if( fileLog.getFiltro() != null )
				values.put( COLUMN.FILTRO.toString(), fileLog.getFiltro() );
			
			values.put( COLUMN.TIPO_ARQUIVO.toString(), fileLog.getTipoArquivo().toString() );
			values.put( COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager() );
			// The inherited getDateTime turns the Date into text; readers parse it back with
			// UtilsDAO.parseDBStringToDate.
			values.put( COLUMN.DATE_UPDATE.toString(), getDateTime( fileLog.getUpdateDate() ) );
			// Status is stored as the enum's text so that LogStatus.valueOf can rebuild it on
			// read. A null status throws here, is reported, and no row is inserted.
			values.put( COLUMN.STATUS.toString(), fileLog.getStatus().toString() );
            values.put( COLUMN.MESSAGE.toString(), fileLog.getMessage() );

			// SQLiteDatabase.insert returns the new row id, or -1 on failure, and that value
			// becomes the log's CdLog.
			fileLog.setCdLog( database.insert( TABLE_NAME, null, values ) );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "insertFileLog", e );
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Opens its own connection, unlike insertFileLog, and inserts without checking for an existing
	 * key. Filter, update date and status are stored as empty strings, not NULL, so the IS NULL
	 * lookups do not match these rows; readers that test isEmpty treat the empty text as absent.
	 */
	public void insertFileLogForLink( FileLog fileLog )
	{
		try
		{
			open();
			ContentValues values = new ContentValues();
			
			values.put( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString(), fileLog.getIdArquivo() );
			values.put( COLUMN.TIPO_ARQUIVO.toString(), fileLog.getTipoArquivo().toString() );
			
			values.put( COLUMN.FILTRO.toString(), "" );
			values.put( COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager() );
			values.put( COLUMN.DATE_UPDATE.toString(), "" );
			values.put( COLUMN.STATUS.toString(), "" );
			values.put( COLUMN.MESSAGE.toString(), fileLog.getMessage() );

			fileLog.setCdLog( database.insert( TABLE_NAME, null, values ) );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "insertFileLog", e );
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Like insertFileLog, relies on the caller's open and closes the connection itself. Only the
	 * download-manager id, date, status and message change. The key columns pick the rows, and
	 * every row with that key is rewritten.
	 */
	private void updateFileLog( FileLog fileLog )
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put( COLUMN.ID_DOWNLOAD_MANAGER.toString(), fileLog.getIdDownloadManager() );
			values.put( COLUMN.DATE_UPDATE.toString(), getDateTime( fileLog.getUpdateDate() ) );
			values.put( COLUMN.STATUS.toString(), fileLog.getStatus().toString() );
            values.put( COLUMN.MESSAGE.toString(), fileLog.getMessage() );
			
			String filter = null;
			String[] whereArgs = null;
			
			// Uses the same key choice as insertOrUpdateFileLog, but here the filter is bound as a
			// parameter: filter 5 adds "5" to the args between the id and the type.
			if (fileLog.getFiltro() == null)
			{
				filter = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + " IS NULL AND " + COLUMN.TIPO_ARQUIVO + "=?";
				whereArgs = new String[] { fileLog.getIdArquivo(), fileLog.getTipoArquivo().toString() };
			}
			else
			{
				filter = COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + "=? AND " + COLUMN.TIPO_ARQUIVO + "=?";
				whereArgs = new String[] { fileLog.getIdArquivo(), String.valueOf(fileLog.getFiltro()), fileLog.getTipoArquivo().toString() };
			}
			
			// The count of changed rows is not checked; when nothing matches, the table is left as
			// it was.
			database.update(TABLE_NAME, values, filter, whereArgs);
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "updateFileLog", e );
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Sets the status of every row whose key matches the given File, with the same null-filter
	 * handling as insertOrUpdateFileLog and the filter concatenated into the SQL. The status text
	 * should be a LogStatus name, since several readers parse it with LogStatus.valueOf.
	 */
	public void updateFileLogStatus( File file, String status )
	{
		try
		{
			this.open();
			ContentValues contentValues = new ContentValues();
			contentValues.put( COLUMN.STATUS.toString(), status );
			
			database.update(TABLE_NAME, contentValues, COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO + "=? AND " + COLUMN.FILTRO + (file.getFilter() == null ? " IS NULL" : "="+file.getFilter()) + " AND " + COLUMN.TIPO_ARQUIVO + "=?" , 
					                                                new String[] { file.getId(), file.getType().toString() } );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			ExceptionManager.manageException( this.getClass().getName(), "updateFileLogStatus", e );
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Targets rows by download-manager id instead of by file key, so every row sharing that id
	 * gets the new status.
	 */
	public void updateFileLogStatus( long idDownloadManagaer, String status )
	{
		try
		{
			// An empty status leaves the table untouched. A null status throws a
			// NullPointerException, which is reported to ExceptionManager.
			if(!status.isEmpty())
			{
				open(false);
				ContentValues values = new ContentValues();
				
				values.put( COLUMN.STATUS.toString(), status );
				
				String filter = COLUMN.ID_DOWNLOAD_MANAGER + "=?";
				// Example: id 42 is bound as "42" and compared against ID_DM.
				String[] whereArgs = new String[] { String.valueOf(idDownloadManagaer)};
				database.update(TABLE_NAME, values, filter, whereArgs);
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "updateFileLogStatus", e );
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Retorna o Log do Arquivo através do identificador do Download Manager.
	 * @param idDownloadManager Identificador de Download Manager.
	 * @return Retorna o log do arquivo.
	 */
	@SuppressWarnings( "finally" )
	public FileLog getFileLogById( long idDownloadManager )
	{
		// Parametros da Query.
		String where = null;
		// The method returns a new empty FileLog, never null, when no row matches, so callers must
		// detect a missing log by its unset fields.
		String[] whereArgs = null;
		
		// Cursor
		Cursor cursor = null;
		
		// Cria o Objeto default.
		FileLog retorno = new FileLog();
		
		try
		{
			open(false);
			
			where = COLUMN.ID_DOWNLOAD_MANAGER + "=?";
			whereArgs = new String[] { String.valueOf(idDownloadManager) };
			// Null columns select every column, which the by-name column lookups below need.
			cursor = database.query(TABLE_NAME, null, where, whereArgs, null, null, null);
			
			cursor.moveToFirst();
			
			// If several rows share the download-manager id, only the first is read.
			if( !cursor.isAfterLast() )
			{
				// Recupera as informações da Query e traz o Log referente.
				retorno.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) );
				retorno.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) );
				// FILTRO is read as text and parsed; null or empty text, as written by
				// insertFileLogForLink, becomes a null filter.
				retorno.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) != null && 
				                                        !cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ).isEmpty() ? 
				                         Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) : null );
				// Type and status text become enums only when non-empty and are otherwise left
				// null. Text that is not an enum name makes valueOf throw, and the partly filled
				// object is still returned.
				retorno.setTipoArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) != null && 
				                                             !cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ).isEmpty() ? 
				                        File.Type.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) ) : null );
				retorno.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) );
				retorno.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) );
				retorno.setStatus( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) != null && 
                                                             !cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ).isEmpty() ? 
                                   FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) : null );
                retorno.setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) );
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getFileLogById", e );
		}
		finally
		{
			// Fecha o Cursor.
			if( cursor != null )
			{	cursor.close(); }
			
			// The return inside finally hands back retorno even after an exception and discards
			// any exception thrown here; that is what the finally warning suppression covers.
			close();
			
			// Retorna o dados.
			return retorno;
		}
	}
	
	/**
	 * Retorna todos os Logs existentes de arquivos.
	 * @return Retorna a lista de Logs existentes, ou null se nao houver nenhum.
	 */
	@SuppressWarnings( "finally" )
	public ArrayList<FileLog> getAll()
	{
		// Stays null when the table is empty, so callers must check for null rather than for an
		// empty list.
		ArrayList<FileLog> retorno = null;
		// Cursor
		Cursor cursor = null;
		
		try
		{
			open(false);

			String query = String.format("SELECT * FROM %s", TABLE_NAME );
			cursor = database.rawQuery(query, null );

			// The list is created only when there are rows; with zero rows the loop body never
			// runs, so add is never reached on null.
			if(cursor.getCount() > 0 ) 
				retorno = new ArrayList<FileLog>();
			
			while( cursor.moveToNext() )
			{
				// Filter and status follow the same null-or-empty rule as getFileLogById, but the
				// file type goes straight to File.Type.valueOf. A row with empty type text
				// therefore throws, and the rows added before it are still returned from finally.
				retorno.add( new FileLog()
									.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) )
									.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) )
									.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) == null || cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ).isEmpty() ? null : Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) )
									.setTipoArquivo( File.Type.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) ) )
									
									.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) )
									.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) )
									.setStatus( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) == null || cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ).isEmpty() ? null : FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) )
                                    .setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) ) );
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getAll", e );
		}
		finally
		{
			if( cursor != null )
			{	cursor.close(); }
			
			close();
			
			// Retorna o dados.
			return retorno;
		}
	}
	
	/**
	 * Retorna os Logs com status ENQUEUED(Enfileirados) ou DOWNLOADING(Baixando)
	 * @return Retorna a lista de Logs encontrados, ou null se nao houver nenhum.
	 */
	@SuppressWarnings( "finally" )
	public ArrayList<FileLog> getEnqueuedAndDownloading()
	{
		// Same shape as getAll, restricted to the two in-progress statuses; returns null when none
		// match.
		ArrayList<FileLog> retorno = null;
		
		// Cursor
		Cursor cursor = null;
		
		try
		{
			open(false);
			// Both statuses are bound as their enum text, which is how the writers store status,
			// so rows with an empty status are never selected.
			String query = "SELECT * FROM "+TABLE_NAME+" where " + COLUMN.STATUS+ " = ? or " + COLUMN.STATUS + " = ?";
			cursor = database.rawQuery(query, new String[] { FileLog.LogStatus.ENQUEUED.toString(), FileLog.LogStatus.DOWNLOADING.toString()} );
			
			if(cursor.getCount() > 0 ) 
				retorno = new ArrayList<FileLog>();
			
			while( cursor.moveToNext() )
			{
				// Here the filter is parsed whenever it is non-null, with no check for empty text.
				retorno.add( new FileLog()
									.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) )
									.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) )
									.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) == null ? null : Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) )
									.setTipoArquivo( File.Type.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) ) )
									
									.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) )
									.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) )
									.setStatus( FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) )
                                    .setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) ) );
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getEnqueuedAndDownloading", e );
		}
		finally
		{
			// Fecha o Cursor.
			if( cursor != null )
			{	cursor.close(); }

			close();
			
			// Retorna o dados.
			return retorno;
		}
	}
	
	/**
	 * Retorna os Logs com o status informado.
	 * @param status Status dos Logs buscados.
	 * @return Retorna a lista de Logs encontrados, ou null se nao houver nenhum.
	 */
	@SuppressWarnings( "finally" )
	public ArrayList<FileLog> getAll( FileLog.LogStatus status )
	{
		// Generalizes getEnqueuedAndDownloading to a single status. A null status throws on
		// toString, is reported, and leaves the result null.
		ArrayList<FileLog> retorno = null;
		
		// Cursor
		Cursor cursor = null;
		
		try
		{
			open(false);
			String query = "SELECT * FROM "+TABLE_NAME+" where " + COLUMN.STATUS+ " = ?";
			cursor = database.rawQuery(query, new String[] { status.toString()} );
			
			if(cursor.getCount() > 0 ) 
				retorno = new ArrayList<FileLog>();
			
			while( cursor.moveToNext() )
			{
				retorno.add( new FileLog()
									.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) )
									.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) )
									.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) == null ? null : Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) )
									.setTipoArquivo( File.Type.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) ) )
									
									.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) )
									.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) )
									.setStatus( FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) )
                                    .setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) ) );
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getEnqueuedAndDownloading", e );
		}
		finally
		{
			// Fecha o Cursor.
			if( cursor != null )
			{	cursor.close(); }

			close();
			
			// Retorna o dados.
			return retorno;
		}
	}
	
	/**
	 * Tells whether a download-manager id belongs to any row in this table.
	 */
	public boolean isFromGISagri( long idDownloadManager )
	{
		String[] columns = null;
		String where = null;
		String[] whereArgs = null;
		Cursor cursor = null;
		
		try
		{
			this.open();
			
			// Selecting the constant 1 avoids reading any real column, since only the row count
			// matters.
			columns = new String[] { "1" };
			where = COLUMN.ID_DOWNLOAD_MANAGER + "=?";
			whereArgs = new String[] { String.valueOf( idDownloadManager ) };
			cursor = database.query(TABLE_NAME, columns, where, whereArgs, null, null, null);
			
			// The finally block still runs after this return and closes the cursor and the
			// connection.
			return ( cursor.getCount() > 0 );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "isFromGISagri", e );
		}
		finally
		{
			if( cursor != null )
				cursor.close();
	
			this.close();
		}
		
		// Reached only when the query threw, so a failure reads as "not found".
		return false;
	}
	
	public FileLog getFileLog( File file ){
		// Delegates using the File's id, filter and type text; a null File or a null type throws
		// here, outside any try.
		return getFileLog( String.valueOf(file.getId()), file.getFilter(),  file.getType().toString()  );
	}
	
	public void delete( FileLog fileLog )
	{
		try
		{
			// cdLog is a long concatenated into the SQL.
			open();
			// Example: CdLog 7 gives DELETE FROM DOWNLOAD_FILE_LOG WHERE CD_LOG = 7, which removes
			// at most one row because CD_LOG is the primary key.
			StringBuilder query = new StringBuilder( "DELETE FROM "+TABLE_NAME+"" ).append( " WHERE " ).append( COLUMN.CD_LOG ).append(" = ").append(fileLog.getCdLog());
			database.execSQL( query.toString() );
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "drop", e );
		}
		finally
		{
			close();
		}
	}
		
	
	/**
	 * Retorna o Log de um arquivo atraves de seu identificador, filtro e tipo.
	 * @param id Identificador unico do arquivo.
	 * @param filter Filtro do arquivo. Pode ser NULL.
	 * @param tipoArquivo Tipo do arquivo gerado.
	 * @return
	 */
	public FileLog getFileLog( String id, Integer filter, String tipoArquivo )
	{
		// Parametros da Query
		String where = null;
		// Like getFileLogById, returns an empty FileLog rather than null when nothing matches.
		String[] whereArgs = null;
		
		// Cursor
		Cursor cursor = null;
		
		// Cria o Objeto default.
		FileLog retorno = new FileLog();
		
		try
		{
			open(false);
			
			// A null filter needs "is null" because comparing with = NULL matches nothing;
			// otherwise the filter is bound as text, for example 5 as "5".
			if(filter == null)
			{
				cursor = database.query(TABLE_NAME, null, String.format("%s=? AND %s is null AND %s=?", COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO, COLUMN.FILTRO, COLUMN.TIPO_ARQUIVO), new String[] { id,tipoArquivo }, null, null, null);
			}
			else
			{
				where = String.format("%s=? AND %s=? AND %s=?", COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO, COLUMN.FILTRO, COLUMN.TIPO_ARQUIVO);
				whereArgs = new String[] { id, String.valueOf(filter), tipoArquivo };
				cursor = database.query(TABLE_NAME, null, where, whereArgs, null, null, null);
			}
			
			cursor.moveToFirst();
			
			if( !cursor.isAfterLast() )
			{
				// Recupera as informações da Query e traz o Log referente.
				retorno.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) );
				retorno.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) );
				// The filter guard tests for the text "null" rather than for empty text. Empty
				// text makes Integer.valueOf throw; the exception is reported and the object comes
				// back with only the fields set so far.
				retorno.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) != null	&& !cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ).equalsIgnoreCase( "null" ) ?Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) : null );
				// Type and status are parsed with no empty check, so they must hold enum names for
				// the rest of the fields to be filled.
				retorno.setTipoArquivo( File.Type.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.TIPO_ARQUIVO.toString() ) ) ) );
				retorno.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) );
				retorno.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) );
				retorno.setStatus( FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) );
                retorno.setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) );
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getFileLog", e );
		}
		finally
		{
			if( cursor != null )
				cursor.close();
			
			close();
		}
		
		// Retorna o dados.
		return retorno;
	}
	
	/**
	 * Método que retorna o Log com base no campo Update Date;
	 * @return Retorna o FileLog que possue a data mais recente de atualização.
	 */
	public FileLog getLastUpdated(){
		
		// Cursor
		Cursor cursor = null;
		// Stays null when the table is empty.
		FileLog updatedFiles = null;
		try
		{
			open(false);
		    // DT_UPDATE is TEXT, so DESC orders by string comparison. It follows time order only
		    // if getDateTime writes a format that sorts chronologically; empty and NULL dates sort
		    // last.
		    String query = String.format("SELECT * FROM %s ORDER BY %s DESC LIMIT 1", TABLE_NAME , COLUMN.DATE_UPDATE.toString());
			cursor = database.rawQuery(query, null );
		
			// A query traz no maximo um registro: o Log atualizado mais recentemente.
			while( cursor.moveToNext() )
			{
				// The file type is not read here, so the returned log carries no TipoArquivo.
				updatedFiles = new FileLog()
						.setCdLog( cursor.getLong( cursor.getColumnIndex( COLUMN.CD_LOG.toString() ) ) )
						.setIdArquivo( cursor.getString( cursor.getColumnIndex( COLUMN.ID_GIS_MOBILE_ARQUIVO_GERADO.toString() ) ) )
						.setFiltro( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) == null || cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ).equalsIgnoreCase( "null" ) ? null : Integer.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.FILTRO.toString() ) ) ) )
						.setIdDownloadManager( cursor.getLong( cursor.getColumnIndex( COLUMN.ID_DOWNLOAD_MANAGER.toString() ) ) )
						.setUpdateDate( UtilsDAO.parseDBStringToDate( cursor.getString( cursor.getColumnIndex( COLUMN.DATE_UPDATE.toString() ) ) ) )
						.setStatus( FileLog.LogStatus.valueOf( cursor.getString( cursor.getColumnIndex( COLUMN.STATUS.toString() ) ) ) )
			            .setMessage( cursor.getString( cursor.getColumnIndex( COLUMN.MESSAGE.toString() ) ) );				
			}
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "getUpdatedFiles", e );
		}
		finally
		{
			close();
				
			if( cursor != null )
			{	cursor.close(); }
		}
		return updatedFiles;
	}
	
	/**
	 * Verifica se a primeira sincronização foi concluída com sucesso, ou seja, se todos os arquivos de metadados,
	 *  workflow e localidades_db que foram baixados estao com status UPDATED ou OUTDATED e se os de metadados e
	 *  workflow (quando exigido) estao presentes.
	 * @return
	 */
	public boolean isFirstAccessSyncDoneSuccessful()
	{
		// Returns false when there are no logs, when any metadata, locality or workflow log has a
		// status other than UPDATED or OUTDATED, or when a required file type is missing.
		boolean result = false;
		
		ArrayList<FileLog> logs = getAll();
		
		// Sem nenhum log, a sincronização não foi feita.
		if( logs == null )
			return result;
		
		/** Verificamos primeiro se todos os arquivos baixados e que tem de metadados, workflow e localidade db
		    tem o status de updated ou outdated. Se houver alguns que nao contenha esse status, quer dizer que 
		    algum falhou e, portanto, não completou a sincronização de forma satisfatória **/
		for( FileLog fileLog : logs) 
			if( fileLog.getStatus() != FileLog.LogStatus.UPDATED && fileLog.getStatus() != FileLog.LogStatus.OUTDATED )
				if( fileLog.getTipoArquivo() == File.Type.METADADO_DB || 
				    fileLog.getTipoArquivo() == File.Type.LOCALIDADE_DB || 
				    fileLog.getTipoArquivo() == File.Type.WORKFLOW )
					return result;
		
		
		// Example: logs METADADO_DB UPDATED, WORKFLOW OUTDATED and another type still DOWNLOADING
		// pass the loop, because only the three listed types are checked, and both helpers find
		// their type, so the result is true. A LOCALIDADE_DB log is checked for status but is not
		// required to exist.
		if( containsMetadata(logs) && containsWorkflow(logs) )
			result = true;
			
		
		
		return result;
	}

	private boolean containsMetadata( ArrayList<FileLog> logs )
	{
		boolean result = false;
		
		// Stops at the first metadata log; only presence is tested here, because the caller has
		// already checked status.
		for( FileLog fileLog : logs )
			if( fileLog.getTipoArquivo() == File.Type.METADADO_DB )
			{
				result = true;
				break;
			}
		
		return result;
	}

	@SuppressWarnings( "unused" )
	private boolean containsLocalidadeDb( ArrayList<FileLog> logs )
	{
		boolean result = false;
		
		for( FileLog fileLog : logs )
			if( fileLog.getTipoArquivo() == File.Type.LOCALIDADE_DB )
			{
				result = true;
				break;
			}
		
		return result;
	}
	
	private boolean containsWorkflow( ArrayList<FileLog> logs )
	{
		boolean result = true;
		
		// A workflow log is required only when CheckTools.hasWorkflowTool is true; otherwise the
		// result stays true.
		if( CheckTools.hasWorkflowTool() )
		{
			result = false;
			
			for( FileLog fileLog : logs )
				if( fileLog.getTipoArquivo() == File.Type.WORKFLOW )
				{
					result = true;
					break;
				}
		}
		
		return result;
	}

	/**
	 *   Deletar o conteúdo completo da tabela que tem os logs
	 */
	public void deleteAll()
	{
		try
		{
			open(false);
			// A null where clause deletes every row but keeps the table, unlike drop.
			database.delete(TABLE_NAME, null, null);
		}
		catch( Exception e )
		{
			ExceptionManager.manageException( this.getClass().getName(), "deleteAll", e );
		}
		finally
		{
			close();
		}
	}

}
