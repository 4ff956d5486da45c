package com.telrenor.gisagri.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transporte HTTP das chamadas autenticadas do sync center (AbstractGisRestSecurity): envia um
 * HttpRequestParams por HttpURLConnection e devolve o corpo da resposta como texto.
 *
 * O servidor responde sempre com o envelope {"ResultCode": n, "Result": ...}, também quando o
 * status HTTP é de erro (ex.: 401 com ResultCode 3 de token expirado, ou 5 de usuário/senha
 * incorretos). Por isso:
 * - 2xx: devolve o corpo, qualquer que seja (vazio dá "");
 * - outro status (401 incluído) com um envelope JSON no corpo (objeto com "ResultCode"): devolve
 *   esse corpo, e quem chama decide pelo ResultCode (renovar o token, credenciais inválidas...);
 * - outro status sem envelope (corpo vazio, HTML de um proxy...): lança IOException com o status,
 *   que AbstractGisRestSecurity transforma em {"ResultCode": -1, "Result": "<exceção>"};
 * - falha de conexão, timeout ou URL inválida: IOException.
 */
public class HttpRequest {

    private static final String TAG = "HttpRequest";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final int CONNECT_TIMEOUT = 60000;
    private static final int CONNECT_TIMEOUT_SLOW = 300000;
    private static final int READ_TIMEOUT = 300000;

    /**
     * Método null vale GET, ou POST quando há corpo. O corpo vai em UTF-8 como application/json
     * e só é enviado em métodos que não sejam GET/HEAD/DELETE. Os headers do parâmetro (ex.:
     * "Token", "RefreshToken") são enviados como estão, depois dos padrão Accept e Content-Type.
     */
    public String httpRequest(HttpRequestParams params) throws IOException {
        if (params == null || params.getUri() == null || params.getUri().isEmpty()) {
            throw new IOException("URL da requisição não informada");
        }

        String method = params.getMethod();
        String body = params.getBody();
        if (method == null || method.isEmpty()) {
            method = body != null ? "POST" : "GET";
        }
        method = method.toUpperCase();

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
            connection.setConnectTimeout(RestConnectionManager.isSlowConnectionMode() ? CONNECT_TIMEOUT_SLOW : CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod(method);

            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            Map<String, String> headers = params.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if (header.getKey() != null && header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }

            boolean sendBody = body != null && !"GET".equals(method) && !"HEAD".equals(method) && !"DELETE".equals(method);
            if (sendBody) {
                byte[] bytes = body.getBytes(UTF_8);
                // sem streaming de tamanho fixo: o corpo fica em buffer, e um 401 ainda pode ser
                // lido pelo error stream
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                    out.flush();
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            Log.d(TAG, method + " " + params.getUri() + " -> " + status);

            if (status >= 200 && status < 300) {
                return read(connection.getInputStream());
            }

            String errorBody = read(connection.getErrorStream());
            if (isEnvelope(errorBody)) {
                return errorBody;
            }
            String message = connection.getResponseMessage();
            throw new IOException("HTTP " + status + (message != null ? " " + message : "")
                    + (errorBody.isEmpty() ? "" : ": " + shorten(errorBody)));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Lê o stream inteiro como UTF-8 (null dá ""), mantendo as quebras de linha.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int count;
            while ((count = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, count);
            }
            return new String(buffer.toByteArray(), UTF_8);
        } finally {
            in.close();
        }
    }

    private static boolean isEnvelope(String text) {
        if (text == null || text.trim().isEmpty()) return false;
        try {
            return new JSONObject(text).has(Constants.SECURITY.RESULT_CODE);
        } catch (JSONException e) {
            return false;
        }
    }

    private static String shorten(String text) {
        String oneLine = text.replaceAll("\\s+", " ").trim();
        return oneLine.length() > 200 ? oneLine.substring(0, 200) + "..." : oneLine;
    }
}
