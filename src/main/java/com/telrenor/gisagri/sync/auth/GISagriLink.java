/*
 * Posts the given JSON body to the ApplicationData URL through the shared authenticated flow;
 * results arrive through the inherited listeners.
 */
package com.telrenor.gisagri.sync.auth;

import com.telrenor.gisagri.utils.HttpRequestParams;
import com.telrenor.gisagri.utils.PreferenceManager;

import org.json.JSONObject;

public class GISagriLink extends AbstractGisRestSecurity{

	public void ApplicationData(final JSONObject body) {
		HttpRequestParams httpRequestParams = new HttpRequestParams(){{
			setMethod("POST");
			setUri(PreferenceManager.URLs.ApplicationData);
			setBody(body.toString());
		}};

		beginRequestAuth(httpRequestParams);
	}

}
