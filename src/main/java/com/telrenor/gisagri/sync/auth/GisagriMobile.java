/*
 * Wraps the app's sync endpoints as authenticated calls, each of which builds request parameters
 * and hands them to beginRequestAuth, so results arrive through the inherited listeners. Some
 * methods first install the default invalid-credentials handler, which sends the user back to the
 * splash screen; checkForUpdates and listMapsToDownload keep whatever listener the caller set.
 */
package com.telrenor.gisagri.sync.auth;

import com.telrenor.gisagri.utils.HttpRequestParams;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.util.List;

import org.json.JSONObject;

public class GisagriMobile extends AbstractGisRestSecurity {

	public void checkForUpdates(){
		HttpRequestParams httpRequestParams = new HttpRequestParams(){{
			setMethod("GET");
			setUri(PreferenceManager.URLs.CheckForUpdates);
		}};

		beginRequestAuth(httpRequestParams);
	}

	public void syncMetadata(){

		HttpRequestParams httpRequestParams = new HttpRequestParams(){{
			setMethod("GET");
			setUri(PreferenceManager.URLs.SyncMetadata);
		}};

		initiateDefaultOnInvalidCredentialsListener();
		beginRequestAuth(httpRequestParams);

	}

	public void syncMetadataEdits(){

		HttpRequestParams httpRequestParams = new HttpRequestParams(){{
			setMethod("GET");
			setUri(PreferenceManager.URLs.SyncMetadataEdit);
		}};

		initiateDefaultOnInvalidCredentialsListener();
		beginRequestAuth(httpRequestParams);

	}

	public void listMapsToDownload(){
		HttpRequestParams httpRequestParams = new HttpRequestParams()
				.setMethod("GET")
				.setUri(PreferenceManager.URLs.ListMapsToDownload);

		beginRequestAuth(httpRequestParams);
	}

	public void downloadMapInfo(String mapID){
		// The DownloadMapInfo URL serves as a format pattern, and mapID is inserted into its
		// placeholder.
		String url = String.format(PreferenceManager.URLs.DownloadMapInfo.toString(), mapID);
		HttpRequestParams httpRequestParams = new HttpRequestParams()
				.setMethod("GET")
				.setUri(url);

		initiateDefaultOnInvalidCredentialsListener();

		beginRequestAuth(httpRequestParams);
	}

	public void getDownloadSize(){
		HttpRequestParams httpRequestParams = new HttpRequestParams()
				.setMethod("GET")
				.setUri(PreferenceManager.URLs.GetDownloadSize.toString());

		initiateDefaultOnInvalidCredentialsListener();

		beginRequestAuth(httpRequestParams);
	}

	/**
	 * Each entry becomes one POST, and its position in the list is the paramArrayIndex reported to
	 * listeners. A null entry leaves its slot null, which requestAuth handles as a login-only run.
	 */
	public void uploadOcorrencias(final List<JSONObject> ocorrencias) throws Exception{

		HttpRequestParams[] httpRequestParamsArray = new HttpRequestParams[ocorrencias.size()];

		for (int i = 0;i<ocorrencias.size();i++) {
			if(ocorrencias.get(i)!=null) {
				HttpRequestParams httpRequestParams = new HttpRequestParams()
						.setMethod("POST")
						.setUri(PreferenceManager.URLs.UrlSyncUpEventoAuth.toString())
						.setBody(ocorrencias.get(i).toString());
				httpRequestParamsArray[i] = httpRequestParams;
			}
		}

		initiateDefaultOnInvalidCredentialsListener();

		beginRequestAuth(httpRequestParamsArray);

	}
}
