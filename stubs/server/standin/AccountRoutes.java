/*
 * Stand-in for the app back end's account calls: sign-in on the older path (UrlLogin) and on the
 * sync-center path (UrlLoginAuth, tokens, UrlRenewToken). Users are the entries of users.json in
 * the data folder: [{"login","password","nome","cdUsuario","cdUnidadeGestao"?,
 * "GrupoUnidadeGestao"?: [...]}]; a sign-in is checked against them. Tokens are JWTs (payload in
 * standard Base64, unsigned) whose claims are nome, cdUsuario, iat and exp; they last
 * tokenSeconds (3600 unless a test sets it), refresh tokens ten times as long.
 * Access requests (UrlSoliClient, POST {nome, email, os}) are kept in solicitations.json.
 * GetDownloadSize answers from the files of the data folder's files/ directory (the ones it
 * serves for download): a file named "<cdGrupoUnidadeGestao>_<name>" belongs to that company
 * (as the app's <id>_basecadastro.zip), any other file to every company; "size" is the total of
 * the latter, "filters" the total per company of the signed-in user.
 * InflorHub's RegisterDevice keeps each device in devices.json (one entry per serial number, the
 * last registration's fields): deviceID numbers the serial numbers in order of first
 * registration, regKeyERP is "<companyCode>-<deviceID>".
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        server.route("/api/SolicitacaoCliente", (s, exchange, body) -> {
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject answer = new JsonObject();
            if (request == null || !request.has("nome") || !request.has("email")) {
                answer.addProperty("success", false);
                answer.addProperty("message", "Nome e e-mail são obrigatórios.");
            } else {
                synchronized (AccountRoutes.class) {
                    JsonElement kept = s.readJson("solicitations.json");
                    JsonArray solicitations = kept == null ? new JsonArray() : kept.getAsJsonArray();
                    solicitations.add(request);
                    s.writeJson("solicitations.json", solicitations);
                }
                answer.addProperty("success", true);
                answer.addProperty("message", "Solicitação recebida.");
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncCenter/GetDownloadSize", (s, exchange, body) -> {
            JsonObject user = userOf(s, exchange);
            if (user == null) {
                return;
            }
            Map<String, Long> sizes = new HashMap<>();
            File[] files = new File(s.getDataDir(), "files").listFiles();
            for (File file : files == null ? new File[0] : files) {
                Matcher company = Pattern.compile("^(\\d+)_").matcher(file.getName());
                sizes.merge(company.find() ? company.group(1) : "", file.length(), Long::sum);
            }
            JsonObject result = new JsonObject();
            result.addProperty("size", sizes.getOrDefault("", 0L));
            JsonArray filters = new JsonArray();
            if (user.has("GrupoUnidadeGestao")) {
                for (JsonElement group : user.getAsJsonArray("GrupoUnidadeGestao")) {
                    String id = group.getAsJsonObject().get("cdGrupoUnidadeGestao").getAsString();
                    JsonObject filter = new JsonObject();
                    filter.addProperty("id", Long.parseLong(id));
                    filter.addProperty("size", sizes.getOrDefault(id, 0L));
                    filters.add(filter);
                }
            }
            result.add("filters", filters);
            StandInServer.sendEnvelope(exchange, SUCCESS, result);
        });
        server.soap("RegisterDevice", (s, exchange, body) -> {
            String serial = element(body, "serialNumber");
            String company = element(body, "companyCode");
            if (serial.isEmpty() || company.isEmpty()) {
                StandInServer.sendSoap(exchange, 500, "<soap:Fault><soap:Code><soap:Value>soap:Sender</soap:Value></soap:Code>"
                        + "<soap:Reason><soap:Text>serialNumber e companyCode são obrigatórios</soap:Text></soap:Reason></soap:Fault>");
                return;
            }
            JsonObject device;
            synchronized (AccountRoutes.class) {
                JsonElement kept = s.readJson("devices.json");
                JsonArray devices = kept == null ? new JsonArray() : kept.getAsJsonArray();
                int number = devices.size() + 1;
                for (int i = 0; i < devices.size(); i++) {
                    if (serial.equals(devices.get(i).getAsJsonObject().get("serialNumber").getAsString())) {
                        number = devices.remove(i).getAsJsonObject().get("deviceID").getAsInt();
                        break;
                    }
                }
                device = new JsonObject();
                for (String name : new String[]{"deviceDescription", "serialNumber", "companyCode", "groupDeviceId", "AppVersion"}) {
                    device.addProperty(name, element(body, name));
                }
                device.addProperty("deviceID", number);
                device.addProperty("regKeyERP", company + "-" + number);
                devices.add(device);
                s.writeJson("devices.json", devices);
            }
            StandInServer.sendSoap(exchange, 200, "<RegisterDeviceResponse xmlns=\"http://tempuri.org/\"><RegisterDeviceResult><Device>"
                    + "<deviceID>" + device.get("deviceID").getAsString() + "</deviceID>"
                    + "<regKeyERP>" + device.get("regKeyERP").getAsString() + "</regKeyERP>"
                    + "</Device></RegisterDeviceResult></RegisterDeviceResponse>");
        });
    }

    /** Text of the request element with this name, "" when it is missing or nil. */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return matcher.find() ? matcher.group(1) : "";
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
