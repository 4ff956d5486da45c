/*
 * Checks whether a downloaded map, its cubes or its basemaps have newer data on the server, and
 * can download chosen basemaps in the background. checkHasUpdate builds three or four URLs,
 * depending on the logged user's management unit code, and fetches them together. Its success
 * callback passes each JSON response to one parser, in order, and collects the tags "mapa", "cubo"
 * and "basemap" into the caller's runnable before running it. The parsers compare the
 * DATA_CRIACAO_ARQUIVO field, with "T" replaced by a space, against local dates. The static
 * dataArquivoServidor is written by parseOutOfDateRuntime and read right after it inside the
 * callback.
 */
package com.telrenor.gisagri.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.esri.core.geometry.Envelope;
import com.telrenor.gisagri.R;
import com.telrenor.gisagri.dao.Database;
import com.telrenor.gisagri.dao.UtilsDAO;
import com.telrenor.gisagri.models.Basemap;
import com.telrenor.gisagri.models.Map;
import com.telrenor.gisagri.utils.ConnectivityChangeReceiver;
import com.telrenor.gisagri.utils.DownloadManager;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.FileManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HandlerMessages.ProgressHandler;
import com.telrenor.gisagri.utils.ParameterRunnable;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ProgressUtil;
import com.telrenor.gisagri.utils.RestConnectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUpdateCheck {

	/**
	 * Holds the server file date from the last parseOutOfDateRuntime call that found a map
	 * outdated. It is static, so every check shares and overwrites it, and it keeps its old value
	 * when a later check returns false.
	 */
	private static Date dataArquivoServidor;

	/**
	 * Starts an asynchronous check and reports through resultado. When the device is offline, or a
	 * request fails, resultado is never run.
	 */
	public static void checkHasUpdate(final Map mapa,final ParameterRunnable resultado){
		resultado.setValores(new ArrayList<Object>());

		ParameterRunnable successCallback = new ParameterRunnable() {
			public void run() {
				ArrayList<Object> listaJsons = getValores();
				// The first value is the list of response bodies, in the same order as arrUrl:
				// runtime, cubes, basemaps, and then the group filter only when four URLs were
				// sent.
				List<String> jsons = (List<String>)listaJsons.get(0);
				String jsonOutOfDateRuntime = jsons.get(0);
				String jsonOutOfDateCubos = jsons.get(1);
				String jsonOutOfDateBasemaps = jsons.get(2);
				String jsonFilterGrupoBasemaps =null;

				// Only users whose management unit code is above zero sent the group URL, so only
				// they read a fourth response. If that read fails, the filter stays null, which
				// parseOutOfDateBasemaps treats as no filter.
				if(GISagriApplication.getLoggedUser().getCdUnidadeGestao()>0) {
					try {
						jsonFilterGrupoBasemaps = jsons.get(3);
					} catch (Exception e) {
						ExceptionManager.manageException("MapUpdateCheck", "checkHasUpdate", e);
					}
				}

				// Cleared so that only this run's tags are reported.
				resultado.getValores().clear();
				// The tags keep the fixed order map, cube, basemap. When the map is outdated, the
				// server date goes right after "mapa", for example ["mapa", date, "basemap"].
				if(parseOutOfDateRuntime(jsonOutOfDateRuntime, mapa)) { //MAPA
                    resultado.getValores().add("mapa");
                    resultado.getValores().add(dataArquivoServidor);
                }
                if(parseOutOfDateCubos(jsonOutOfDateCubos, mapa)) // CUBOS
                    resultado.getValores().add("cubo");

                // Besides returning a flag, this can append a newly found basemap to mapa's
                // basemap list.
                if(parseOutOfDateBasemaps(jsonOutOfDateBasemaps, mapa,jsonFilterGrupoBasemaps))
                    resultado.getValores().add("basemap");

                // Runs even when no tag was added, so an empty list means that no update was
                // found.
                resultado.run();
            }
        };

        ParameterRunnable failCallback = new ParameterRunnable() {
            public void run() {
                Log.d("VIVZ", "failCallback JSON");

                // The exception from the failing request arrives as the first value.
                Exception e = (Exception) getValores().get(0);
                ExceptionManager.manageException("TabFragmentChooseMapas", "checkHasUpdate", e);
            }
        };

        // MAPA
        String urlCheckOutOfDateRuntime = PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateRuntime") + "?cdMapa=" + mapa.getCdMapaRuntime();
        String urlCheckOutOfDateCubos = PreferenceManager.getInstance().getApiPreferences("UrlCheckOutOfDateCubosRuntime") + "?cdMapa=" + mapa.getCdMapaRuntime();
        // Takes no map code: the full server list is narrowed later by group, by extent and by
        // local records.
        String urlCheckOutOfDateBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
        // The map code is appended straight to the configured value, with no query parameter name.
        String urlGrupoFilterBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlCheckBasemapsGroup") + mapa.getCdMapaRuntime();

		String[] arrUrl;
		if (GISagriApplication.getLoggedUser().getCdUnidadeGestao()>0){
			arrUrl = new String[]{
					urlCheckOutOfDateRuntime,
					urlCheckOutOfDateCubos,
					urlCheckOutOfDateBasemaps,
					urlGrupoFilterBasemaps};
		}else {
			arrUrl = new String[]{
					urlCheckOutOfDateRuntime,
					urlCheckOutOfDateCubos,
					urlCheckOutOfDateBasemaps};
		}
		// When offline, no request is made and neither callback runs.
		if (ConnectivityChangeReceiver.isOnline())
			RestConnectionManager.MultipleGETasync(successCallback, failCallback, arrUrl);



	}

	/**
	 * Returns true only when the server date of the first record is later than the map's download
	 * date. Equal dates count as up to date, because before is strict. An empty array, a missing
	 * field, a null download date or a parse error all give false.
	 */
	public static Boolean parseOutOfDateRuntime(String json, Map mapa){
		try {
			JSONArray jsonArr = new JSONArray(json);

			if(jsonArr.length() == 0) {
				return false;
			}
			JSONObject jo = jsonArr.getJSONObject(0);

			String dataArq = jo.getString("DATA_CRIACAO_ARQUIVO");
			// Replacing the "T" between date and time with a space gives the text that
			// UtilsDAO.parseDBStringToDate reads.
			dataArq = dataArq.replace("T", " ");
			Date dataCriacaoServidor = UtilsDAO.parseDBStringToDate(dataArq);
			if( mapa.getDataDownload().before(dataCriacaoServidor)) {
				// SE NA URL DA RESPOSTA A DATA fOR MAIOR, MOSTRAR AVISO DE QUE EXISTE UPDATE
				dataArquivoServidor = dataCriacaoServidor;
				return true;
			}

		}catch (Exception e){
			ExceptionManager.manageException("MapUpdateCheck", "parseOutOfDateRuntime", e);
		}
		return false;
	}

	/**
	 * Parses the date the same way as parseOutOfDateRuntime, but leaves the comparison with the
	 * local cubes to the cube table. Any exception gives false.
	 */
	private static Boolean parseOutOfDateCubos(String json, Map mapa){
		try {
			JSONArray jsonArr = new JSONArray(json);

			if(jsonArr.length() == 0) {
				return false;
			}
			JSONObject jo = jsonArr.getJSONObject(0);

			String dataArq = jo.getString("DATA_CRIACAO_ARQUIVO");
			dataArq = dataArq.replace("T", " ");
			Date dataCriacaoServidor = UtilsDAO.parseDBStringToDate(dataArq);
			if( Database.TABLE_GIS_CUBO.checkCuboIsOutOfDate(mapa, dataCriacaoServidor)) {
				return true;
			}

		}catch (Exception e){
			ExceptionManager.manageException("MapUpdateCheck", "parseOutOfDateCubos", e);
		}
		return false;
	}

	/**
	 * Returns true at the first server basemap inside the group filter that is either new for this
	 * map and overlapping its extent, or already in the map's list and outdated or not unzipped.
	 * Otherwise it returns false, and it also returns false on any exception, even if earlier
	 * records were checked.
	 */
	private static Boolean parseOutOfDateBasemaps(String json, Map mapa, String grupoFilter) {

		Boolean result=false;
		try {

			// If the map's list is not an ArrayList, this cast throws and the method returns
			// false.
			ArrayList<Basemap> arrBasemaps = (ArrayList<Basemap>) mapa.getBasemaps();
			boolean outOfDate = false;
			JSONArray jsonArr = new JSONArray(json);
			List<Integer> grupoFilterBasemaps=null;

			// A null filter lets every server basemap through, while an empty list lets none
			// through.
			grupoFilterBasemaps =checkGrupoRuntimeBasemaps(grupoFilter);

			for(int i = 0; i < jsonArr.length(); i++){
				JSONObject jo = jsonArr.getJSONObject(i);
				Basemap bm = new Basemap();

				bm.setCdBasemap(jo.getInt("CD_BASEMAP_OFFLINE"));
				bm.setDataCriacao(UtilsDAO.parseDBStringToDate(jo.getString("DATA_CRIACAO_ARQUIVO").replace("T", " ")));

				bm.setNome(jo.getString("DCR_NOME"));
				bm.setUrlZip(jo.getString("DCR_PATH"));
				bm.setUrX(jo.getDouble("UR_X"));
				bm.setUrY(jo.getDouble("UR_Y"));
				bm.setLlX(jo.getDouble("LL_X"));
				bm.setLlY(jo.getDouble("LL_Y"));

				if (grupoFilterBasemaps == null || grupoFilterBasemaps.contains(bm.getCdBasemap())){

					// Only basemaps with no stored relation to this runtime map are tested as new.
					if( !Database.TABLE_GIS_REL_RUNTIME_BASEMAP.checkRelExists(mapa.getCdMapaRuntime(), bm.getCdBasemap()) ){
						//BASEMAP AINDA NÃO BAIXADO

						Envelope mapEnv = new Envelope(mapa.getLlX(),mapa.getLlY(),mapa.getUrX(),mapa.getUrY());
						// Envelopes are built as xmin, ymin, xmax, ymax from the lower-left and
						// upper-right corners.
						Envelope basemapEnv = new Envelope(bm.getLlX(),bm.getLlY(),bm.getUrX(),bm.getUrY());

						// A new basemap counts only when its extent meets the map's extent and it
						// is not already listed. It is then appended to the map's list before
						// returning.
						if( basemapEnv.intersect(mapEnv) && !mapa.getBasemaps().contains(bm) ){
							mapa.getBasemaps().add(bm);
							return true;
						}
					}

					//JÁ BAIXADO
					if(arrBasemaps.contains(bm)) {
						// Looks up the local entry by code so its unzip path can be read.
						Basemap temp = arrBasemaps.get(getBasemapPosition(arrBasemaps, bm.getCdBasemap()));

						// A local entry with no unzip path was never extracted, so it counts as
						// needing an update even when the table says it is current.
						if( Database.TABLE_GIS_BASEMAP_OFFLINE.checkBasemapOutOfDate(bm) || temp.getPathUnZip()==null)
							return true;
					}
				}
			}


		}catch (Exception e){
			ExceptionManager.manageException("MapUpdateCheck", "parseOutOfDateBasemaps", e);
		}
		return result;
	}


	/**
	 * Turns the group response into a list of basemap codes. It returns null for a null or empty
	 * string and for any parse failure, and an empty list for an empty array.
	 */
	private static List<Integer> checkGrupoRuntimeBasemaps(String grupoFilter) {
		JSONArray jsonBasemaps;
		List<Integer> filterBasemaps =null;
		if (grupoFilter != null && !grupoFilter.equals("")){
			try {
				jsonBasemaps = new  JSONArray(grupoFilter);
				if (jsonBasemaps!=null){
					filterBasemaps= new LinkedList<Integer>();
					for(int i=0; i<jsonBasemaps.length(); i++){
						filterBasemaps.add((Integer)((JSONObject)jsonBasemaps.get(i)).getInt("CD_BASEMAP_OFFLINE"));
					}
				}

			} catch (Exception e) {
				filterBasemaps=null;
				ExceptionManager.manageException("MapUpdateCheck", "checkGrupoRuntimeBasemaps", e);
			}
		}
		return filterBasemaps;
	}

	/**
	 * Returns the index of the first basemap whose code equals cdBasemap, or -1 when none does.
	 */
	private static int getBasemapPosition(List<Basemap> arrBasemaps, long cdBasemap) {
		int i=0;
		for (Basemap b:arrBasemaps){
			if (b.getCdBasemap()==cdBasemap)
				return i;
			i++;
		}
		return -1;
	}


    /**
     * Atualiza basemaps com download.
     *
     * Entrada: Contexto para os diálogos de progresso e a(s) basemap(s) a atualizar.
     *           Consulta a lista online de basemaps e compara com as informadas.
     */
	public static void updateBasemap(final Context context, final Basemap basemap) throws JSONException {
        // Wraps the single basemap so the list version does all the work.
        List<Basemap> basemaps = new ArrayList<>();
        basemaps.add(basemap);
        updateBasemap(context, basemaps);
    }
    /**
     * Performs a synchronous GET on the calling thread and throws JSONException if the response is
     * not an array. The download starts only when at least one given code appears in the server
     * list, and URLs and results are taken from the server's entries for those basemaps.
     */
    public static void updateBasemap(final Context context, final List<Basemap> basemaps) throws JSONException {
        if(basemaps.size() > 0){
            String urlCheckOutOfDateBasemaps = PreferenceManager.getInstance().getApiPreferences("UrlSyncDownBasemap");
            String json = RestConnectionManager.get(urlCheckOutOfDateBasemaps);
            // Both dialogs are created before matching, even when nothing ends up being
            // downloaded.
            final ProgressDialog downloadProgress = ProgressUtil.downloadProgressDialog(context, "", context.getString(R.string.atualizando));
            final ProgressDialog unzipProgress = ProgressUtil.indeterminateUnzipProgressDialog(context, context.getString(R.string.atualizando), "");
            // Download progress messages update downloadProgress through this handler.
            final Handler handlerProgress = new ProgressHandler(downloadProgress);

            final List<Basemap> basemapsToUpdate = new ArrayList<>();
            // Alterna a exibição do diálogo de descompactação
            final Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message message) {
                    // Each message toggles the dialog: the worker sends one before downloading,
                    // which shows it, and one after, which hides it.
                    if (!unzipProgress.isShowing())
                        unzipProgress.show();
                    else
                        unzipProgress.dismiss();
                }
            };

            JSONArray jsonArr = new JSONArray(json);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject jo = jsonArr.getJSONObject(i);
                int cdBasemap = jo.getInt("CD_BASEMAP_OFFLINE");
                Date datacriacao = UtilsDAO.parseDBStringToDate(jo.getString("DATA_CRIACAO_ARQUIVO").replace("T", " "));
                // A server record is added once for each local basemap with the same code, so a
                // code listed twice in the input is downloaded twice.
                for (Basemap basemap : basemaps) {
                    if (basemap.getCdBasemap() == cdBasemap) {
                        basemapsToUpdate.add(new Basemap()
                                .setCdBasemap(cdBasemap)
                                .setDataCriacao(datacriacao)
                                .setNome(jo.getString("DCR_NOME"))
                                .setUrlZip(jo.getString("DCR_PATH"))
                                .setUrX(jo.getDouble("UR_X"))
                                .setUrY(jo.getDouble("UR_Y"))
                                .setLlX(jo.getDouble("LL_X"))
                                .setLlY(jo.getDouble("LL_Y"))
                        );
                    }
                }
            }

            if(basemapsToUpdate.size() > 0){

                // The work runs on a new thread. mHandler was created with no Looper argument, so
                // the calling thread must have a Looper.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mHandler.sendEmptyMessage(0);

                            String[] urls = new String[basemapsToUpdate.size()];
                            for (int i = 0; i < basemapsToUpdate.size(); i++){
                                urls[i] = basemapsToUpdate.get(i).getUrlZip();
                            }

                            // get() blocks the worker thread until every download has finished.
                            List<File> files = new DownloadManager()
                                    .setHandler(handlerProgress)
                                    .execute(urls).get();

                            // The i-th file is paired with the i-th matched record, so the pairing
                            // relies on files coming back in URL order.
                            for (int i = 0; i < files.size(); i++){
                                File file = files.get(i);
                                Basemap basemap = basemapsToUpdate.get(i);

                                String zipPath = file.getAbsolutePath();
                                String unzipPath = FileManager.unZip(zipPath);

                                basemap.setPathUnZip(unzipPath);

                                Database.TABLE_GIS_BASEMAP_OFFLINE.insertBasemap(basemap);
                            }

                            mHandler.sendEmptyMessage(0);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // After an interruption or a failed download, the second toggle still
                            // runs, so the unzip dialog shown at the start is hidden.
                            mHandler.sendEmptyMessage(0);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }).start();

            }

        }
    }
	
}
