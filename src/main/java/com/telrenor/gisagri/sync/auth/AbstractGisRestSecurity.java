/*
 * Sends authenticated REST calls and manages the login and token state that they depend on, kept
 * in the shared PreferenceManager store. Subclasses build HttpRequestParams and pass them to
 * beginRequestAuth, or call loginRequestAuth for a login-only run. requestAuth then checks the
 * saved credentials, logs in or renews tokens when needed, attaches the Token header, sends the
 * request and reports through the success, fail or invalid-credentials listener. Replies are
 * parsed as JSON objects whose ResultCode picks the branch, and network errors are reshaped into
 * that same form.
 */
package com.telrenor.gisagri.sync.auth;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.telrenor.gisagri.R;
import com.telrenor.gisagri.SplashScreenActivity;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.GISagriApplication;
import com.telrenor.gisagri.utils.HttpRequest;
import com.telrenor.gisagri.utils.HttpRequestParams;
import com.telrenor.gisagri.utils.PreferenceManager;
import com.telrenor.gisagri.utils.ResultCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public abstract class AbstractGisRestSecurity {

	public interface SuccessListener {
		void onSuccess(Object response, int paramArrayIndex);
	}

	public interface FailListener {
		void onFail(String weburl, int paramArrayIndex);
	}

	public interface InvalidCredentialsListener {
		void onInvalidCredentials(String response, int paramArrayIndex);
	}

	/**
	 * Thrown only after the invalid-credentials listener has been called, so that beginRequestAuth
	 * stops sending the rest of a batch; with no listener set, the flow returns instead.
	 */
	private class InvalidCredentialsException extends Exception {

	}

    private SuccessListener onSuccessListener;
    private FailListener onFailListener;
    private InvalidCredentialsListener onInvalidCredentialsListener;
    /**
     * Raw text of the last login, renewal or request reply, overwritten by each one; LoginGisRest
     * reads it through getResponse.
     */
    private String response;
    private final String TAG = AbstractGisRestSecurity.class.getSimpleName();
	/**
	 * Passed to every listener so a batch caller can tell which request finished; loginRequestAuth
	 * does not set it, so on a fresh instance login-only runs report -1.
	 */
	private int paramArrayIndex = -1;

	/**
	 * Holds the login, password, Token, RefreshToken and SyncTime keys, which the steps below read
	 * and write instead of passing values to each other.
	 */
	PreferenceManager preferenceManager = PreferenceManager.getInstance();

	public SuccessListener getOnSuccessListener() {
		return onSuccessListener;
	}

	public void setOnSuccessListener(SuccessListener onSuccessListener) {
		this.onSuccessListener = onSuccessListener;
	}

	public FailListener getOnFailListener() {
		return onFailListener;
	}

	public void setOnFailListener(FailListener onFailListener) {
		this.onFailListener = onFailListener;
	}

	public InvalidCredentialsListener getOnInvalidCredentialsListener() {
		return onInvalidCredentialsListener;
	}

	public void setOnInvalidCredentialsListener(InvalidCredentialsListener onInvalidCredentialsListener) {
		this.onInvalidCredentialsListener = onInvalidCredentialsListener;
	}

	public int getParamArrayIndex() {
		return paramArrayIndex;
	}

	protected void setParamArrayIndex(int paramArrayIndex) {
		this.paramArrayIndex = paramArrayIndex;
	}

	/**
	 * Runs on the calling thread and turns an IOException into a JSON body with ResultCode -1, so
	 * callers parse one reply shape whether or not the network failed.
	 */
	protected String beginRequestSync(HttpRequestParams httpRequestParam) {

		String out;

		try {
			out = new HttpRequest().httpRequest(httpRequestParam);
		} catch (IOException e) {
			e.printStackTrace();
			out = formatExceptionResponse(e);
		}

		return out;

	}

	private String loginAuth(String login, String password) throws JSONException {
		JSONObject requestBody = new JSONObject();
		requestBody.accumulate("login", login);
		requestBody.accumulate("password", password);

		return beginRequestSync(new HttpRequestParams()
				.setMethod("POST")
				.setUri(PreferenceManager.getInstance().getApiPreferences("UrlLoginAuth"))
				.setBody(requestBody + "")
		);
	}

	/**
	 * The token's lifetime is exp minus iat, counted from SyncTime, the moment retrieveTokens last
	 * saved tokens, and measured on the local clock. Example: iat 1000 and exp 4600 give 3,600,000
	 * ms, so a token saved at SyncTime 5,000,000 counts as expired once the current time passes
	 * 8,600,000. The token must be non-empty, since getClaims returns null for an empty string.
	 */
	private boolean isTokenExpired(String token) {
			long currentTime, lastSyncLong, iatLong, expLong;
			currentTime = System.currentTimeMillis();
			// Mapping an empty SyncTime to "0" keeps Long.parseLong from throwing after
			// clearTokens has blanked it.
			String lastSyncString = preferenceManager.getUserPreferences("SyncTime").equals("")? "0" : preferenceManager.getUserPreferences("SyncTime");
			lastSyncLong = Long.parseLong(lastSyncString);
			iatLong = getTokenIatMillis(token);
			expLong = getTokenExpMillis(token);
			// Sem expiração ou sem hora de sincronização: considerado expirado
			return ((!(expLong == 0 || lastSyncLong == 0)) ? ((currentTime - lastSyncLong) > (expLong - iatLong)) : true);
	}

	/**
	 * An InvalidCredentialsException from any element ends the loop and leaves the later elements
	 * unsent; an empty array sends nothing and calls no listener.
	 */
	protected void beginRequestAuth(HttpRequestParams... httpRequestParams) {

		try {
			for (int i = 0; i<httpRequestParams.length; i++) {
				paramArrayIndex = i;
				requestAuth(httpRequestParams[i]);
			}
		} catch (InvalidCredentialsException e) {

		}

	}

	/**
	 * A null parameter makes requestAuth clear the saved tokens and log in again with the stored
	 * credentials.
	 */
	protected void loginRequestAuth() {

		try {
			requestAuth(null);
		} catch (InvalidCredentialsException e) {

		}

	}

	/**
	 * The exception is caught here, so an invalid-credentials outcome inside a retry does not
	 * reach the loop in beginRequestAuth.
	 */
	private void restartRequestAuth(HttpRequestParams httpRequestParam) {
		try {
			requestAuth(httpRequestParam);
		} catch (InvalidCredentialsException e) {

		}
	}

	/**
	 * With null parameters it clears the tokens, logs in and ends. Otherwise it makes sure a
	 * usable token exists by logging in when none is saved, renewing with the refresh token when
	 * the saved one has expired, or clearing both and retrying, and then it sends the request. A
	 * result code that matches no case of a switch continues to the code after that switch.
	 */
	private void requestAuth(HttpRequestParams httpRequestParam) throws InvalidCredentialsException {
		try {

			String login, password, token, refreshToken;
			login = preferenceManager.getUserPreferences("login");
			password = preferenceManager.getUserPreferences("password");

			if (!"".equals(login) && !"".equals(password)) { //Tem credenciais

				/** Parâmetros não informados, tratar como requisição de login e pegar os tokens */
				if (httpRequestParam == null) {
					Log.d(TAG, "Par\ufffdmetros n\ufffdo informados, tratar como requisi\ufffd\ufffdo de login (sem tokens). Tentativa de remover os tokens antigos");
					clearTokens();
				}
				else {

					if (httpRequestParam.getHeaders() == null) {
						Log.d(TAG, "Headers do par\ufffdmetro n\ufffdo informados, criando novo objeto para o header");
						httpRequestParam.setHeaders(new HashMap<String, String>());
					}
					Log.d(TAG, "Adicionando token ao header para iniciar a requisi\ufffd\ufffdo autenticada");
					// This value may be empty or stale; it is replaced just before sending, after
					// any login or renewal below.
					httpRequestParam.getHeaders().put("Token", PreferenceManager.getInstance().getUserPreferences("Token"));

				}

				token = preferenceManager.getUserPreferences("Token");
				/** Verifica se existe um token salvo */
				if ("".equals(token)) {
					Log.d(TAG, "Tokens n\ufffdo salvos. Tentativa de login com as credencias salvas para receber os tokens");
					/** Tenta dar login com as credenciais salvas */
					response = loginAuth(login, password);
					/** Verifica o resultCode da resposta */
					switch (getResultCode(response)) {
						/** Token gerado com sucesso */
						case SUCCESS:
							Log.d(TAG, "Tentativa de recupera\ufffd\ufffdo de tokens bem-sucedida");
							// After the break, control reaches the shared code below, which ends a
							// login-only run or sends the request with the new token.
							retrieveTokens(response);
							break;
						/** Usuário ou senha incorreta */
						case INVALID_CREDENTIALS:
							Log.d(TAG, "Tentativa de recupera\ufffd\ufffdo de tokens mal-sucedida. Usu\ufffdrio ou senha incorreta no servidor");
							// Blanking the stored credentials sends later calls straight to the
							// no-credentials branch until login stores new ones.
							clearCredentials();
							if (onInvalidCredentialsListener != null) {
								onInvalidCredentialsListener.onInvalidCredentials(((JSONObject) getResult(response)).getString("Message"), paramArrayIndex);
								throw new InvalidCredentialsException();
							}
							return;
						/** Outros resultCode */
						case UNKNOW_ERROR:
						case NOT_MAPPED:
							Log.d(TAG, "Tentativa de recupera\ufffd\ufffdo de tokens mal-sucedida. Erro inesperado do servidor");
							if (onFailListener != null)
								onFailListener.onFail(getResultString(response), paramArrayIndex);
							return;
					}
				} else { /** Não é nulo, existe um salvo */
					if (isTokenExpired(token)) { //Token expirado
						Log.d(TAG, "Token expirado, tentativa de pegar o refresh token");
						refreshToken = preferenceManager.getUserPreferences("RefreshToken");
						// Because of the short-circuit, isTokenExpired is reached only for a
						// non-empty refresh token.
						if ("".equals(refreshToken) || isTokenExpired(refreshToken)) { //Refresh token não existe ou expirou
							Log.d(TAG, "refresh token expirado ou inexistente");
							/** Limpa os tokens */
							clearTokens();
							Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo sem os tokens");
							/** Reinicia a requisição sem os tokens */
							restartRequestAuth(httpRequestParam);
							return;
						} else {
							Log.d(TAG, "Tentativa de renovar o token com o refresh token");
							/** Tenta renovar o token */
							response = refreshToken();

							switch (getResultCode(response)) {
								/** Renovou o token */
								case SUCCESS:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token bem-sucedida");
									/** Salva os tokens */
									retrieveTokens(response);
									Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo com o token renovado");
									/** Tenta reiniciar a requisição */
									restartRequestAuth(httpRequestParam);
									return;
								/** Não renovou o token */
								case TOKEN_INVALID:
								case TOKEN_REQUIRED:
								case TOKEN_EXPIRED:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token mal-sucedida. Erro no refresh token");
									/** Limpa os tokens */
									clearTokens();
									Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo sem os tokens");
									/** Reinicia a requisição sem os tokens */
									restartRequestAuth(httpRequestParam);
									return;
								/** Outros resultCode */
								case UNKNOW_ERROR:
								case NOT_MAPPED:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token mal-sucedida. Erro inesperado do servidor");
									if (onFailListener != null)
										onFailListener.onFail(getResultString(response), paramArrayIndex);
									return;
							}
						}
					}
				}

				/** Login bem-sucedido ou renovação de tokens -> Continua o fluxo */
				if (httpRequestParam == null) {
					/**
					 * Não tem parâmetros informados e token válido
					 * Finaliza o fluxo (isto é usado para dar o login e pegar/renovar os tokens)
					 */
					Log.d(TAG, "Parametros n\ufffdo informados. Finaliza o fluxo (requisi\ufffd\ufffdo de login)");
					// The tokens were cleared at the start of a login-only run, so response holds
					// the login reply here.
					if (onSuccessListener != null) {
						onSuccessListener.onSuccess(getResult(response), paramArrayIndex);
					}
				} else {
					/**
					 * Token válido
					 * Parâmetros informados
					 * Tentativa de requisição com os parâmetros informados.
					 */
					Log.d(TAG, "Tentativa de requisi\ufffd\ufffdo com os par\ufffdmetros informados");
					// Putting the header again picks up any token that the login path above saved.
					httpRequestParam.getHeaders().put("Token", preferenceManager.getUserPreferences("Token"));
					response = beginRequestSync(httpRequestParam);
					switch (getResultCode(response)) {
						case SUCCESS:
							Log.d(TAG, "Tentativa de requisi\ufffd\ufffdo bem-sucedida");
							if (onSuccessListener != null)
								onSuccessListener.onSuccess(getResult(response), paramArrayIndex);
							break;

						// These errors on the request itself go to the fail listener without a
						// renewal attempt; only TOKEN_EXPIRED leads to one.
						case INVALID_CREDENTIALS:
						case TOKEN_INVALID:
						case TOKEN_REQUIRED:
							Log.d(TAG, "Tentativa de requisi\ufffd\ufffdo mal-sucedida. Erro de token");
							if (onFailListener != null)
								onFailListener.onFail(getResultString(response), paramArrayIndex);
							break;
						case UNKNOW_ERROR:
						case NOT_MAPPED:
							Log.d(TAG, "Tentativa de requisi\ufffd\ufffdo mal-sucedida. Erro inesperado do servidor");
							if (onFailListener != null)
								onFailListener.onFail(getResultString(response), paramArrayIndex);
							break;

						case TOKEN_EXPIRED:
							Log.d(TAG, "Tentativa de requisi\ufffd\ufffdo mal-sucedida. Token Expirado");
							Log.d(TAG, "Tentativa de renova\ufffd\ufffdo do token");
							/** Tenta renovar o token */
							response = refreshToken();
							// Success saves the tokens and retries, a rejected refresh token
							// clears both tokens and retries through login, and other errors go to
							// the fail listener.
							switch (getResultCode(response)) {
								/** Renovou o token */
								case SUCCESS:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token bem-sucedida");
									/** Salva os tokens */
									retrieveTokens(response);
									Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo com o token renovado");
									/** Tenta reiniciar a requisição */
									restartRequestAuth(httpRequestParam);
									break;
								case UNKNOW_ERROR:
								case NOT_MAPPED:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token mal-sucedida. Erro inesperado do servidor");
									if (onFailListener != null)
										onFailListener.onFail(getResultString(response), paramArrayIndex);
									break;
								/** Não renovou o token */
								case TOKEN_INVALID:
								case TOKEN_EXPIRED:
								case TOKEN_REQUIRED:
									Log.d(TAG, "Tentativa de renova\ufffd\ufffdo de token mal-sucedida. Erro no refresh token");
									/** Limpa os tokens */
									clearTokens();
									Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo sem os tokens");
									/** Reinicia a requisição sem os tokens */
									restartRequestAuth(httpRequestParam);
									break;
							}
							break;
					}
				}
			} else {//Sem credenciais
				Log.d(TAG, "Credenciais n\ufffdo salvas, redirecionar para tela de login");
				// With a listener, the app's string resource is the message and the throw ends any
				// batch; without one, nothing is reported.
				if (onInvalidCredentialsListener != null) {
					onInvalidCredentialsListener.onInvalidCredentials(GISagriApplication.getAppContext().getString(R.string.lgn_msg_lgn_inv), paramArrayIndex);
					throw new InvalidCredentialsException();
				}
			}
		}catch (JSONException e) {
			// A reply that parsed but lacked an expected field, such as ResultCode, Result, Token
			// or Message, lands here; text that does not parse maps to NOT_MAPPED instead of
			// throwing.
			Log.d(TAG, "Erro de JSON");
			/** Limpa os tokens */
			clearTokens();
			Log.d(TAG, "Reinicia a requisi\ufffd\ufffdo sem os tokens");
			/** Reinicia a requisição sem os tokens */
			restartRequestAuth(httpRequestParam);
		}
	}

	private void clearCredentials() {
		Log.d(TAG, "Limpando as credenciais salvas");
		preferenceManager.setUserPreferences("login", "");
		preferenceManager.setUserPreferences("password", "");
	}

	/**
	 * SyncTime is cleared along with the tokens because isTokenExpired measures age from it, and a
	 * blank Token sends the next run down the login path.
	 */
	private void clearTokens() {
		Log.d(TAG, "Limpando tokens salvos e hora de sincroniza\ufffd\ufffdo");
		preferenceManager.setUserPreferences("Token", "");
		preferenceManager.setUserPreferences("RefreshToken", "");
		preferenceManager.setUserPreferences("SyncTime", "");
	}

	/**
	 * Sends a GET to UrlRenewToken with the saved refresh token in a RefreshToken header; a
	 * successful reply is stored through retrieveTokens, just as a login reply is.
	 */
	private String refreshToken() {
		Map<String, String> headers = new HashMap<>();
		headers.put("RefreshToken", preferenceManager.getUserPreferences("RefreshToken"));
		return beginRequestSync(new HttpRequestParams()
				.setMethod("GET")
				.setUri(PreferenceManager.getInstance().getApiPreferences("UrlRenewToken"))
				.setHeaders(headers)
		);
	}

	/**
	 * Text that is not a JSON object yields NOT_MAPPED; an object without a numeric ResultCode
	 * throws JSONException.
	 */
	public ResultCode getResultCode (String response) throws JSONException {
		JSONObject jsonObject = getObjectFromString(response);
		return (jsonObject!=null?ResultCode.getType(jsonObject.getInt("ResultCode")): ResultCode.NOT_MAPPED);
	}

	public Object getResult(String response) throws JSONException {
		Object out;
		out = getObjectFromString(response).get("Result");
		return out;
	}

	/**
	 * If anything fails, including a missing Result or unparseable text, the failure is passed to
	 * ExceptionManager and its message is returned instead.
	 */
	public String getResultString(String response) {
		String out;
		JSONObject jsonObject = getObjectFromString(response);
		try {
			out = jsonObject.getString("Result");
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.manageException(getClass().getName(), "getResultString", e);
			out = e.getMessage();
		}
		return out;
	}

	/**
	 * Token is required. When RefreshToken is absent or empty, the refresh token saved earlier is
	 * kept. SyncTime becomes now, which is the start point for isTokenExpired.
	 */
	private void retrieveTokens(String jsonData) throws JSONException {
		JSONObject jsonObject = new JSONObject(jsonData);
		String Token = jsonObject.getJSONObject("Result").getString("Token");
		preferenceManager.setUserPreferences("Token", Token);
		String RefreshToken = jsonObject.getJSONObject("Result").optString("RefreshToken");
		if (!RefreshToken.equals("")) {
			Log.d(TAG, "Salvando o refresh token");
			preferenceManager.setUserPreferences("RefreshToken", RefreshToken);
		}
		Log.d(TAG, "Salvando o token");
		preferenceManager.setUserPreferences("SyncTime", String.valueOf(System.currentTimeMillis()));
	}

	private String decodeStringBase64(String stringBase64) {
		// '-' and '_' are mapped back to '+' and '/' so that the standard decoder (flag 0) accepts
		// the URL-safe alphabet.
		byte[] decodedBytes = Base64.decode(stringBase64.replace('-', '+').replace('_', '/'), 0);
		StringBuilder decodedString = new StringBuilder();
		for (byte decodedByte : decodedBytes) {
			decodedString.append((char) decodedByte);
		}
		return (decodedString.toString());
	}

	public JSONObject getObjectFromString(String data) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(data);
		} catch (JSONException e) {
			// Ignore this type of exception
		}
		return jsonObject;
	}

	public JSONObject getClaims(String token) {
		if (token.equals(""))
			return null;
		// The token needs at least two dot-separated parts; index 1 is the segment that holds the
		// claims.
		String[] split = token.split("\\.");
		return getObjectFromString(decodeStringBase64(split[1]));
	}

	private long getTokenIatMillis(String token){
		// Claims are in seconds and are scaled to match System.currentTimeMillis, so an iat of
		// 1700 becomes 1,700,000.
		return getLongClaim(token, "iat") * 1000;
	}

	private long getTokenExpMillis(String token){
		return getLongClaim(token, "exp") * 1000;
	}

	private long getLongClaim(String token, String claim){
		JSONObject claims = getClaims(token);
		// optLong gives 0 for a missing claim, and isTokenExpired treats an exp of 0 as expired.
		return claims.optLong(claim);
	}

	private String formatExceptionResponse(Exception e) {
		// Escaping the quotes keeps the JSON parseable, so an IOException with the message timeout
		// yields a Result of java.io.IOException: timeout.
		return "{\"ResultCode\": -1, \"Result\":\"" + e.toString().replace("\"", "\\\"") + "\"}";
	}

	public String getResponse() {
		return response;
	}

	/**
	 * Replaces any listener set earlier. FLAG_ACTIVITY_NEW_TASK is needed because the activity is
	 * started from the application context.
	 */
	protected void initiateDefaultOnInvalidCredentialsListener() {
		setOnInvalidCredentialsListener(new InvalidCredentialsListener() {
			@Override
			public void onInvalidCredentials(String response, int paramArrayIndex) {
				Intent mainActivity = new Intent(GISagriApplication.getAppContext(), SplashScreenActivity.class);
				mainActivity.setAction(Intent.ACTION_VIEW);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				mainActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PreferenceManager.getInstance().setLastUser("", "");
				GISagriApplication.getAppContext().startActivity(mainActivity);
			}
		});
	}
}
