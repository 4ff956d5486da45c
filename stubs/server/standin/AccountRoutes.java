/*
 * Stand-in for the app back end's account calls: sign-in on the older path (UrlLogin) and on the
 * sync-center path (UrlLoginAuth, tokens, UrlRenewToken). Users are the entries of users.json in
 * the data folder: [{"login","password","nome","cdUsuario","cdUnidadeGestao"?,
 * "GrupoUnidadeGestao"?: [...]}]; a sign-in is checked against them. Tokens are JWTs (payload in
 * standard Base64, unsigned) whose claims are nome, cdUsuario, iat and exp; they last
 * tokenSeconds (3600 unless a test sets it), refresh tokens ten times as long.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {

    static final int SUCCESS = 1;
    static final int TOKEN_INVALID = 2;
    static final int TOKEN_EXPIRED = 3;
    static final int TOKEN_REQUIRED = 4;
    static final int INVALID_CREDENTIALS = 5;

    /** Lifetime of the access tokens that the server issues from now on. */
    static volatile long tokenSeconds = 3600;
    /** Login of each token issued, access and refresh alike. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private AccountRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/Login", (s, exchange, body) -> {
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject user = findUser(s, request.get("login").getAsString());
            JsonObject answer = new JsonObject();
            if (user == null || !user.get("password").getAsString().equals(request.get("password").getAsString())) {
                answer.addProperty("success", 0);
                answer.addProperty("message", "Usuário ou senha inválidos.");
            } else {
                JsonObject message = user.deepCopy();
                message.remove("password");
                answer.addProperty("success", 1);
                answer.addProperty("message", message.toString());
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/Auth/Login", (s, exchange, body) -> {
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject user = findUser(s, request.get("login").getAsString());
            if (user == null || !user.get("password").getAsString().equals(request.get("password").getAsString())) {
                JsonObject result = new JsonObject();
                result.addProperty("Message", "Usuário ou senha inválidos.");
                StandInServer.sendEnvelope(exchange, INVALID_CREDENTIALS, result);
                return;
            }
            JsonObject result = tokens(user);
            result.add("GrupoUnidadeGestao", user.has("GrupoUnidadeGestao") ? user.get("GrupoUnidadeGestao") : new JsonArray());
            StandInServer.sendEnvelope(exchange, SUCCESS, result);
        });
        server.route("/api/Auth/RenewToken", (s, exchange, body) -> {
            String refresh = exchange.getRequestHeaders().getFirst("RefreshToken");
            String login = refresh == null ? null : TOKENS.get(refresh);
            if (login == null || expired(refresh)) {
                StandInServer.sendEnvelope(exchange, refresh == null ? TOKEN_REQUIRED : TOKEN_INVALID, "Refresh token inválido.");
                return;
            }
            StandInServer.sendEnvelope(exchange, SUCCESS, tokens(findUser(s, login)));
        });
    }

    /** A new access token and refresh token for the user. */
    private static JsonObject tokens(JsonObject user) {
        JsonObject result = new JsonObject();
        result.addProperty("Token", token(user, tokenSeconds));
        result.addProperty("RefreshToken", token(user, tokenSeconds * 10));
        return result;
    }

    private static String token(JsonObject user, long seconds) {
        long now = System.currentTimeMillis() / 1000;
        JsonObject claims = new JsonObject();
        claims.addProperty("nome", user.get("nome").getAsString());
        claims.addProperty("cdUsuario", user.get("cdUsuario").getAsLong());
        claims.addProperty("iat", now);
        claims.addProperty("exp", now + seconds);
        claims.addProperty("jti", java.util.UUID.randomUUID().toString());
        Base64.Encoder encoder = Base64.getEncoder();
        String token = encoder.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(ascii(claims.toString()).getBytes(StandardCharsets.UTF_8)) + ".";
        TOKENS.put(token, user.get("login").getAsString());
        return token;
    }

    /** JSON text with every non-ASCII character escaped, as the app reads the payload byte by byte. */
    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return out.toString();
    }

    private static boolean expired(String token) {
        String payload = new String(Base64.getDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
        return StandInServer.GSON.fromJson(payload, JsonObject.class).get("exp").getAsLong() * 1000 < System.currentTimeMillis();
    }

    /**
     * The user that the request's Token header signs in, or null after answering the envelope
     * the app expects for a missing, unknown or expired token.
     */
    static JsonObject userOf(StandInServer server, HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Token");
        if (token == null || token.isEmpty()) {
            StandInServer.sendEnvelope(exchange, TOKEN_REQUIRED, "Token obrigatório.");
            return null;
        }
        String login = TOKENS.get(token);
        if (login == null) {
            StandInServer.sendEnvelope(exchange, TOKEN_INVALID, "Token inválido.");
            return null;
        }
        if (expired(token)) {
            StandInServer.sendEnvelope(exchange, TOKEN_EXPIRED, "Token expirado.");
            return null;
        }
        return findUser(server, login);
    }

    /** The user of users.json with this login, or null. */
    static JsonObject findUser(StandInServer server, String login) throws IOException {
        JsonElement users = server.readJson("users.json");
        if (users != null) {
            for (JsonElement user : (JsonArray) users) {
                if (user.getAsJsonObject().get("login").getAsString().equalsIgnoreCase(login)) {
                    return user.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
