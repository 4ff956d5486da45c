/*
 * Stores the user's credentials and runs the inherited login-only flow, then returns the raw reply
 * as JSON.
 */
package com.telrenor.gisagri.sync.auth;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginGisRest extends AbstractGisRestSecurity{

	public JSONObject login(String user, String password){

		JSONObject result = null;
		try{

			preferenceManager.setUserPreferences("login", user);
			preferenceManager.setUserPreferences("password", password);
			loginRequestAuth();
			// Sem resposta quando não há credenciais para enviar
			if (getResponse() != null)
				result = new JSONObject(getResponse());

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Clears the saved tokens and logs in again with the stored credentials; the outcome reaches
	 * only the listeners.
	 */
	public void renewTokens() {
		loginRequestAuth();
	}

}
