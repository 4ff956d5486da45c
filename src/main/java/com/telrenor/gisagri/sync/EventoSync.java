/*
 * Uploads events stored in Database.TABLE_CFG_EVENTO to REST endpoints whose URLs come from the
 * API preferences. A local event is deleted once the server confirms it, either by a response
 * whose "success" is 1 or by a GUID check. The entry points offer a batch upload through
 * RestConnectionManager callbacks, a GUID check, a single upload, a sequential upload with a
 * percentage bar, and an authenticated single upload through GisagriMobile that records history
 * rows. Each one shows a progress dialog, does its network work on a background thread or through
 * async library calls, and brings UI work back through Handlers created on the calling thread.
 */
package com.telrenor.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.telrenor.gisagri.GISagriMobileActivity;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.models.Evento;
import com.telrenor.gisagri.sync.auth.AbstractGisRestSecurity;
import com.telrenor.gisagri.sync.auth.GisagriMobile;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DialogUtils;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static entry points and two private dialog helpers, so it keeps no state between
 * calls. Each call builds its own dialog, handler and callbacks.
 */
public class EventoSync 
{
	/**
	 * Batch upload of every stored event, with each event sent as its own POST. When offline it
	 * only shows the no-internet alert and never runs runOnFinish. Otherwise one of the two
	 * callbacks closes the dialog and runs runOnFinish.
	 */
	public static void sync(final Context context, final ParameterRunnable runOnFinish) 
	{
		if (!ConnectivityChangeReceiver.isOnline()) 
		{
			DialogUtils.showAlertNotConnectedDialog(context, context.getString(R.string.txt_no_internet_ttl), context.getString(R.string.txt_no_internet_msg));
		} 
		else 
		{
			FileManager.writeEventLog("Internet: true");
			
			final ProgressDialog pd = ProgressUtil.indeterminateSyncProgressDialog(context);
			// A Handler built with no arguments binds to the looper of the thread calling sync.
			// This lets failCallback show its toast on that thread from wherever it is run.
			final Handler mHandler = new Handler() {
		        @Override
		        public void handleMessage(Message msg)
		        {
		            CharSequence mString = (String) msg.obj;
		            Toast.makeText(context, mString, Toast.LENGTH_LONG).show();
		        }
		    };
		    pd.show();
		    final ParameterRunnable finish=runOnFinish;
		    
			ParameterRunnable successCallback = new ParameterRunnable() {
				@Override public void run() 
				{
					try 
					{
						FileManager.writeEventLog("SuccessCallback: Ok");
						Log.d("VIVZ", "successCallback JSON");
						
						// getValores is read here as a list in which index 0 holds the posted JSON
						// objects and index 1 holds the response strings, both in the same order.
						// checkUploadEvento depends on that pairing by index.
						ArrayList<Object> arr = getValores();
						
						List<JSONObject> jsonParam = (List<JSONObject>) arr.get(0);
						List<String> lResposta = (List<String>) arr.get(1);
						for ( String s : lResposta) {  FileManager.writeEventLog("SuccessCallback-Resposta: " + s);  }
						
						checkUploadEvento(jsonParam, lResposta);
						
						// The activity is told the connection is up only when the context is a
						// GISagriMobileActivity. For any other context this step is skipped.
						if (context instanceof GISagriMobileActivity) 
						{
							((GISagriMobileActivity)context).statusInternetChanged(true);
						}
						
					} 
					catch (Exception e) 
					{
						ExceptionManager.manageException("EventoSync", "successCallback", e);
					} 
					finally 
					{
						// Placed in finally so the dialog closes and runOnFinish runs even when
						// parsing the responses or deleting an event throws.
						pd.dismiss();
						finish.run();
					}
				}
			};
			
			ParameterRunnable failCallback = new ParameterRunnable() {
				@Override
				public void run() 
				{
					try 
					{
						FileManager.writeEventLog("failCallback: fail");
						Log.d("VIVZ", "failCallback JSON");
						
						// In the fail callback, index 0 of getValores is read as the exception
						// that ended the request.
						Exception e = (Exception) getValores().get(0);
						FileManager.writeEventLog("failCallback-Exception: " + e.getMessage());
						
						// The error text goes through mHandler, so the toast is built on the
						// handler's thread and not on the thread running this callback.
						Message msg = new Message();
		 	            msg.obj = e.getLocalizedMessage();
		 	            mHandler.sendMessage(msg);
					} 
					catch (Exception e) 
					{
						FileManager.writeEventLog("failCallback-Exception: " + e.getMessage());
						ExceptionManager.manageException("EventoSync", "failCallback", e);
					} 
					finally 
					{
						pd.dismiss();
						finish.run();
					}
				}
			};
		    
			try 
			{
				FileManager.writeEventLog("Iniciando Sincronizacao");
				
				String urlUpEvento = PreferenceManager.getInstance().getApiPreferences("UrlSyncUpEvento");
				
				FileManager.writeEventLog("URL: " + urlUpEvento);
				
				List<JSONObject> eventos = Database.TABLE_CFG_EVENTO.getAllEventosAsJSONObject();
				
				// With a null or empty list no request is made. The dialog is closed and
				// runOnFinish runs at once, so callers are still notified.
				if (eventos != null && eventos.size() > 0) 
				{
					// MultiplePOSTasync takes one URL per payload. The same upload URL is
					// therefore repeated, for example three events give an array of three
					// identical URLs.
					String[] urls = new String[eventos.size()];
					for (int i = 0; i < urls.length; i++) 
					{
						urls[i] = urlUpEvento;
					}
					
					RestConnectionManager.MultiplePOSTasync(successCallback, failCallback, eventos, urls);
				}
				else
				{
					pd.dismiss();
					finish.run();
				}
			} 
			catch (Exception e) 
			{
				// Errors thrown while reading the URL, loading events or starting the requests are
				// only logged here: to the stack trace, to the event log and through
				// ExceptionManager.
				e.printStackTrace();
				FileManager.writeEventLog("ctor-Exception: " + e.getMessage());
				ExceptionManager.manageException("EventoSync", "ErrorEventoSync", e);
			}
		}
		
	}
	
	/**
	 * Pairs each response string with the payload at the same index and deletes the payload's
	 * cdEvento when that response has "success" equal to 1. For example, responses with success 1
	 * then 0 delete only the first payload's event. A parse error ends the loop at that item, so
	 * later events stay stored.
	 */
	private static void checkUploadEvento(List<JSONObject> parametros, List<String> retorno) 
	{
		try 
		{
			for (int i = 0; i < retorno.size(); i++) 
			{
				if(new JSONObject(retorno.get(i)).getInt("success") == 1)
				{		
					int evento = parametros.get(i).getInt("cdEvento");
					Database.TABLE_CFG_EVENTO.deleteEvento(evento);
				}
			}
		} 
		catch (JSONException e) 
		{
			ExceptionManager.manageException("EventoSync", "checkUploadEvento", e);
		} 
		catch (Exception e) 
		{
			ExceptionManager.manageException("EventoSync", "checkUploadEvento", e);
		}
	}
	
	/**
	 * Sends the GUIDs of the given events in one POST as {"guids":[...]}. It expects a JSON object
	 * that maps each GUID to a boolean. Every true value deletes that local event and is counted.
	 */
	public static void checkEventosSyncronized(final Context context,
											final List<Evento> eventos,
											final ParameterRunnable runOnFinish)
	{
		final ProgressDialog pd = ProgressUtil.indeterminateSyncProgressDialog(context);
		
		new AsyncTask<Void, Void, Void>()
		{
			// exception and count are written in doInBackground and read in onPostExecute.
			// AsyncTask runs the second only after the first has returned.
			Exception exception;
			
			JSONObject json = new JSONObject();
			
			int count = 0;
			
			@Override
			protected void onPreExecute()
			{
				pd.show();
			}
	
			@Override
			protected Void doInBackground(Void... params)
			{
				try
				{
					JSONArray jsonArray = new JSONArray();
					for (Evento evento : eventos)
						jsonArray.put(evento.getGuid());
					json.put("guids", jsonArray);
					
					String url = PreferenceManager.getInstance().getApiPreferences("UrlCheckEventoSyncronized");
					
					String resultado = RestConnectionManager.POST(url, json);
					
					// A null response deletes nothing and leaves count at 0, so the "none
					// synchronized" toast is shown.
					if (resultado != null)
					{
						JSONObject jsonResult = new JSONObject(resultado);
						for (Evento evento : eventos) {
							// getBoolean throws when a GUID key is missing or is not a boolean.
							// Deletions made before that point stay done, but the error dialog is
							// shown instead of the count.
							boolean sincronized = jsonResult.getBoolean(evento.getGuid());
							if (sincronized)
							{
								Database.TABLE_CFG_EVENTO.deleteEvento(evento.getCdEvento());
								count++;
							}
						}
					}
				}
				catch (Exception e)
				{
					exception = e;
				}
	
				return null;
			}
			 
			@Override
			protected void onPostExecute(Void result) 
			{
				pd.dismiss();
	
				// runOnFinish runs only when at least one event was removed. On an error, or when
				// count is zero, the caller is not called back.
				if (exception != null)
					DialogUtils.showErrorDialog(context, "Erro ao atualizar", exception.getMessage());
				else if (count == 0)
					Toast.makeText(context, "Nenhuma ocorrencia foi sincronizada", Toast.LENGTH_LONG).show();
				else if (count > 0)
				{
					Toast.makeText(context,count + " ocorrencias foram sincronizadas e removidas desta lista.", Toast.LENGTH_LONG).show();
					runOnFinish.run();
				}
			}
	    }.execute();
	}
	 
	
	/**
	 * Uploads one event chosen by cdEvento. A missing JSON payload or a response without "success"
	 * equal to 1 is turned into an exception, so a single catch shows the error dialog. When
	 * offline it only shows the alert and runs neither callback.
	 */
	public static void syncEvento(final Long cdEvento, final Context context, final ParameterRunnable runOnSuccess, final ParameterRunnable runOnFinish)
	{
		if (!ConnectivityChangeReceiver.isOnline()) 
		{
			DialogUtils.showAlertNotConnectedDialog(context, context.getString(R.string.txt_no_internet_ttl), context.getString(R.string.txt_no_internet_msg));
		} 
		else 
		{
			//Criando dialog generico. Depois, dependendo da respota sera mostrado outro dialog especifico
			final ProgressDialog progressdialog = new ProgressDialog(context);
			progressdialog.setIndeterminate(true);
			progressdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			progressdialog.setMessage(String.format(context.getString(R.string.sync_evento_sincronizando), ""));			
			progressdialog.setCancelable(false);
			
			new AsyncTask<Void, Void, Void>()
			{
				// The handler is created when the task object is built, which happens on the
				// thread calling syncEvento. The result dialogs posted to it are therefore shown
				// there.
				Handler handler = new Handler();
				
				@Override
				protected void onPreExecute()
				{
					progressdialog.show();
				}
	
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						String syncUrl = PreferenceManager.getInstance().getApiPreferences("UrlSyncUpEvento");
	
						JSONObject jsonObject = Database.TABLE_CFG_EVENTO.getEventoAsJson(cdEvento);
						if (jsonObject == null)
							throw new Exception("Erro obter JSON do evento. CdEvento = " + String.valueOf(cdEvento));
	
						String resultado = RestConnectionManager.POST(syncUrl, jsonObject);
						if (resultado == null || new JSONObject(resultado).getInt("success") != 1)
							throw new Exception("Erro ao sincronizar evento. CdEvento = " + String.valueOf(cdEvento));
						
						// The local event is deleted only after the server has confirmed success,
						// so a failed upload keeps it for a later attempt.
						Database.TABLE_CFG_EVENTO.deleteEvento(cdEvento);
						
						// runOnSuccess runs on the background thread, before the success dialog is
						// posted.
						if (runOnSuccess != null)
							runOnSuccess.run();
	
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								DialogUtils.showSuccessDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_success));
							}
						});
						
	
					} 
					catch (Exception e)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
							}
						});
						ExceptionManager.manageException(getClass().getName(), "syncEventos > doInBackground", e);
					} 
					finally
					{
						// The dismiss call and runOnFinish in this finally block run on the
						// background thread on both success and failure.
						progressdialog.dismiss();
						if (runOnFinish != null) {
							runOnFinish.run();
						}
					}
	
					return null;
				}
			}.execute();
		}
	}
	
	 /**
	  * Uploads every event listed by getAllCdEventoToSync one after another, deleting each
	  * confirmed one, and moves a 0 to 100 bar forward per processed item. The summary dialog and
	  * runOnFinish are triggered by the update that reaches 100.
	  */
	 public static void syncEventos(final Context context, final ParameterRunnable runOnFinish)
	 {
	        if (!ConnectivityChangeReceiver.isOnline()) 
	        {
				DialogUtils.showAlertNotConnectedDialog(context, context.getString(R.string.txt_no_internet_ttl), context.getString(R.string.txt_no_internet_msg));
		    }
		    else 
		    {
		    	final ProgressDialog progressdialog = new ProgressDialog(context);
		    	progressdialog.setIndeterminate(false);
		    	progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    	progressdialog.setMax(100);		    	
		    	progressdialog.setMessage(String.format(context.getString(R.string.sync_evento_sincronizando), " "));             
		    	progressdialog.setCancelable(false);   
		    	
		    	new AsyncTask<Void, Void, Void>()
				{
	    			// codigosEvento, itemCount and successCount are also read by runnables posted
	    			// to the handler. Those runnables see the values current when they run, not
	    			// when they were posted.
	    			List<Long> codigosEvento;
	    			Exception exception;
	    			int itemCount = 0;
	    			int successCount = 0;
	    			int progressStatus = 0;
	    			Handler handler = new Handler();
	    			
	    			@Override
	    			protected void onPreExecute()
	    			{
	    				progressdialog.show();
	    			}
	
	    			@Override
	    			protected Void doInBackground(Void... params) 
	    			{
	    				 try
	                     {
	    					 String syncUrl = PreferenceManager.getInstance().getApiPreferences("UrlSyncUpEvento");
	    					 
	                         codigosEvento = Database.TABLE_CFG_EVENTO.getAllCdEventoToSync();
	                         // An empty list never produces a progress of 100, so this separate
	                         // post closes the dialog and runs runOnFinish. The loop below then
	                         // does nothing.
	                         if (codigosEvento.isEmpty())
	                         {
	                        	 handler.post(new Runnable()
	                        	 {
	                        		 public void run()
	                        		 {
	                        			 progressdialog.dismiss();
	                        			 if (runOnFinish != null)
	                        				 runOnFinish.run();
	                        		 }
	                        	 });
	                         }
	                         
	                         for (Long cdEvento : codigosEvento)
	                         {
	                        	 // The per-item try block lets one failing event be logged while
	                        	 // the loop goes on to the next. The finally block still counts
	                        	 // that event toward progress.
	                        	 try  
	                        	 {
	                        		 itemCount++;
	                            	 JSONObject jsonObject = Database.TABLE_CFG_EVENTO.getEventoAsJson(cdEvento);
	                            	 // An event whose JSON is null skips the POST but still counts
	                            	 // in itemCount, while successCount does not change.
	                            	 if (jsonObject != null)
	                            	 {
	                            		 String resultado = RestConnectionManager.POST(syncUrl, jsonObject);
	                            		 
	                            		 if (resultado != null && new JSONObject(resultado).getInt("success") == 1)
	                            		 {
	                            			 Database.TABLE_CFG_EVENTO.deleteEvento(cdEvento);
	                                         successCount++;
	                            		 }
	                            	 }
	                        	 } 
	                        	 catch (Exception e)
	                        	 {
	                        		 ExceptionManager.manageException(getClass().getName(), "syncEventos > doInBackground", e);
	                        	 }
	                        	 finally 
	                        	 {
	                        		 // Progress derived from processed items so the last one always reaches 100
	                        		 progressStatus = (itemCount * 100) / codigosEvento.size();
	                        		 final int progress = progressStatus;
	                        		 
	                        		  // The runnable uses the value copied when it is posted. With
	                        		  // 3 events the values are 33, 66 and 100, because integer
	                        		  // division gives 100/3 = 33, 200/3 = 66 and 300/3 = 100.
	                        		  // Only the last item reaches exactly 100.
	                        		  handler.post(new Runnable() 
	                        		  {
	                                       public void run() 
	                                       {
	                                    	   progressdialog.setProgress(progress);
	                                    	   
	                                           if (progress == 100) 
	                                           {
	                                        	   progressdialog.dismiss();
	                                        	   // The summary reads the counters when this runnable
	                                        	   // runs on the handler thread, after the last item
	                                        	   // has been processed.
	                                        	   int total = codigosEvento.size();
	                                        	   
	                                        	   // Picks the dialog from the outcome: a success
	                                        	   // dialog when every event was confirmed, an error
	                                        	   // dialog when none was, and an alert otherwise. For
	                                        	   // example, five events with three confirmed give an
	                                        	   // alert showing total 5, sent 5 and success 3.
	                                        	   if (total == successCount)
	                                        	   {
	                                        		   String msg = context.getString(R.string.sync_eventos_total) + " " +  total;
	                                        		   msg += "\n" + context.getString(R.string.sync_eventos_enviados) +": " + itemCount;
	                                        		   msg += "\n" + context.getString(R.string.success) + ": " + successCount;
	                                        		   
	                                        		   DialogUtils.showSuccessDialog(context, context.getString(R.string.sync), msg);
	                                        	   }
	                                        	   else 
	                                        	   {
	                                        		   String msg = context.getString(R.string.sync_eventos_total) + " " +  total;
	                                        		   msg += "\n" + context.getString(R.string.sync_eventos_enviados) +": " + itemCount;
	                                        		   msg += "\n" + context.getString(R.string.success) + ": " + successCount;
	                                        		   
	                                        		   if (successCount == 0)
	                                        		   {
	                                        			   DialogUtils.showErrorDialog(context, context.getString(R.string.sync), msg);
	                                        		   }
	                                        		   else
	                                        		   {
	                                        			   DialogUtils.showAlertDialog(context, context.getString(R.string.sync), msg);
	                                        		   }
	                                        	   }
	                                        	   
	                                        	   if (runOnFinish != null)
	                                					runOnFinish.run();
	                                           }
	                                       }
	                        		  });   
	                        	 }
	                         }
	                     } 
	                     catch (Exception e)
	                     {
	                    	 // Failures before the loop, such as reading the URL or the event
	                    	 // list, land here. The dialog is dismissed, but runOnFinish is not
	                    	 // run on this path.
	                    	 ExceptionManager.manageException(getClass().getName(), "syncEventos > doInBackground", e);
	                    	 progressdialog.dismiss();
	                    	 exception = e;
	                     }	    			
	    			
	    			return null;
	    			}		
				}.execute();
	     }
	  }
	 
	 
	 /**
	  * Authenticated upload of one event through GisagriMobile, which records the outcome as
	  * history rows. Unlike syncEvento, it checks no connectivity and deletes no local event in
	  * the code shown here.
	  */
	 public static void syncEventoAuth(final Long cdEvento, 
			 							final Context context, 
			 							final ParameterRunnable runOnSuccess,
			 							final ParameterRunnable runOnFinish)
	 {
		 final ProgressDialog progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
			progressDialog.setMessage(String.format(context.getString(R.string.sync_evento_sincronizando), ""));			
			progressDialog.setCancelable(false);
			
			// executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
			// AsyncTasks instead of waiting on the default serial executor.
			new AsyncTask<Void, Integer, Void>()
			{
				Handler handler = new Handler();
				
				@Override
				protected void onPreExecute(){
					progressDialog.show();
				}
	
				@Override
				protected Void doInBackground(Void... params)
				{
					try
					{
						final List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
	
						JSONObject jObj = Database.TABLE_CFG_EVENTO.getEventoAsJson(cdEvento);
						if (jObj == null)
							throw new Exception("Erro obter JSON do evento. CdEvento = " + String.valueOf(cdEvento));
						
						jsonObjects.add(jObj);	
						
						// The history record is created before the upload starts. Its id is
						// captured by both listeners, so their item rows attach to this record.
						final long cdEventoHist = Database.TABLE_GIS_EVENTO_SYNC.createEventHist(1);
						
						GisagriMobile gisagriMobile = new GisagriMobile();
						gisagriMobile.setOnSuccessListener(new AbstractGisRestSecurity.SuccessListener() 
						{
							@Override
							public void onSuccess(Object response, int index) 
							{
								// The server response is stored with the flag true. The index
								// argument is not used because only one event is sent.
								Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, response, cdEvento, true);
								
								if (runOnSuccess != null)
									runOnSuccess.run();
								
								ShowSuccessDialog(handler, context);
							}
						});
						
						gisagriMobile.setOnFailListener(new AbstractGisRestSecurity.FailListener() 
						{
							@Override
							public void onFail(String response, int index) 
							{
								Database.TABLE_GIS_EVENTO_ITEM_SYNC.saveEventHistory(cdEventoHist, response, cdEvento, false);				
								
								ShowFailureDialog(handler, context, cdEvento);
							}
						});
						
						// uploadOcorrencias takes a list, and this list holds just the one event.
						gisagriMobile.uploadOcorrencias(jsonObjects);		
	
					} 
					catch (Exception e)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
							}
						});
						ExceptionManager.manageException(getClass().getName(), "syncEventosAuth > doInBackground", e);
					} 
	
					return null;
				}
				
				// Runs once doInBackground has returned, whichever path it took, so the dialog
				// always closes and runOnFinish always runs here.
				@Override
				protected void onPostExecute(Void aVoid){
					progressDialog.dismiss();
					if (runOnFinish != null)
						runOnFinish.run();
				}
				
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	 }
	 
	 
	 /**
	  * Shows the success dialog by posting to the given handler, so it appears on the handler's
	  * thread even when called from a listener on another thread.
	  */
	 private static void ShowSuccessDialog(Handler handler, final Context context){
		 handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogUtils.showSuccessDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_success));
				}
			});
	 }
	 
	 /**
	  * Posts the error dialog the same way. It then logs a new exception that names cdEvento,
	  * because the fail listener receives only a response string.
	  */
	 private static void ShowFailureDialog(Handler handler, final Context context, Long cdEvento){
		 handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					DialogUtils.showAlertDialog(context, context.getString(R.string.sync), context.getString(R.string.ocorrencia_sync_erro));
				}
			});
		 
		 ExceptionManager.manageException("EventoSunc", "syncEventosAuth > doInBackground", new Exception("Erro ao sincronizar evento. CdEvento = " + cdEvento));
	 }

}
