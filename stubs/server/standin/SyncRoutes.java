/*
 * Stand-in for the app back end's calls of the sync-center metadata and update checks, the older
 * base-data sync and the map update checks. It answers from the data folder:
 *
 *   syncfiles.json   the files the sync center offers (CheckForUpdates):
 *                    [{"id": "10", "type": "METADADO_DB"|"LOCALIDADE_DB"|"MAPA"|"BASEMAP"|"CUBO"|
 *                      "ROTA"|"WORKFLOW"|"PANORAMA"|"CERCAS_VIRTUAIS", "filter"?: cdGrupoUnidadeGestao,
 *                      "file": a name under files/, "name"?: "...", "metadata"?: {...}}]
 *                    An entry is offered when its file exists and, when it has a filter, when the
 *                    signed-in user's GrupoUnidadeGestao (users.json) holds that group. Its "info"
 *                    is computed from the file: hash (MD5, hex), size (bytes), date (last
 *                    modified); its "url" is the file name (the app puts URLs.DownloadFile before
 *                    it) and "metadata" is sent as JSON text.
 *   maps.json        the runtime maps: [{"CD_MAPA_RUNTIME": "12", "file": a name under files/,
 *                      "usuarios": [cdUsuario, ...], "cubos": [CD_RELATORIO, ...],
 *                      "basemaps": [CD_BASEMAP_OFFLINE, ...], "ativo"?: false}]
 *                    A map is active unless "ativo" is false. Its generated-map code
 *                    (CD_RUNTIME_MAPA_GERADO) is its CD_MAPA_RUNTIME; its DATA_CRIACAO_ARQUIVO is
 *                    its file's last-modified time; the date of its cubes is the newest
 *                    last-modified time of their files (files/Cubos/<DCR_NOME_FISICO>_*.zip,
 *                    cubes.json in CuboRoutes).
 *   basemaps.json    the offline basemaps: [{"CD_BASEMAP_OFFLINE": 3, "DCR_NOME": "...",
 *                      "file": a name under files/, "UR_X", "UR_Y", "LL_X", "LL_Y"}]; DCR_PATH is
 *                    the file's URL, DATA_CRIACAO_ARQUIVO its last-modified time.
 *   userpreferences.json  {"<cdUsuario>": [{"PreferenceKey": "...", "PreferenceValue": ["..."]}]};
 *                    UrlUserPreferences/<cdUsuario> refuses (success false) a user not in users.json.
 *   editgroups.json  the editable groups: [{"CD_GRP_EDIT": 1, "NM_GRP_EDIT": "...",
 *                      "URL_FSERVICE": "...", "usuarios": [cdUsuario, ...]}]
 *   acoes.json       written here: each user action posted to UrlSyncAcao, in order received; a
 *                    post naming a user not in users.json is refused whole (success false).
 * SyncMetadata gives the user's preferences, the active maps and basemaps, the maps' relations to
 * the user, cubes and basemaps, and the cube columns; SyncMetadataEdit the user's editable groups.
 * The sync-center calls need the Token header (AccountRoutes.userOf).
 * UrlSyncDownBasemap and UrlCheckBasemapsGroup are MapRoutes', over the same maps.json and
 * basemaps.json.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class SyncRoutes {

    private SyncRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/SyncCenter/CheckForUpdates", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user != null) {
                StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, offeredFiles(s, user));
            }
        });
        server.route("/api/SyncCenter/SyncMetadata", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user != null) {
                StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, metadata(s, user));
            }
        });
        server.route("/api/SyncCenter/SyncMetadataEdit", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user != null) {
                JsonArray groups = new JsonArray();
                for (JsonElement group : array(s, "editgroups.json")) {
                    if (contains(group, "usuarios", user.get("cdUsuario").getAsString())) {
                        JsonObject answer = group.getAsJsonObject().deepCopy();
                        answer.remove("usuarios");
                        answer.add("CD_USUARIO", user.get("cdUsuario"));
                        groups.add(answer);
                    }
                }
                StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, groups);
            }
        });
        server.route("/api/SyncRuntimeAtivos", (s, exchange, body) -> {
            JsonArray answer = new JsonArray();
            for (JsonObject map : activeMaps(s)) {
                answer.add(object("CD_MAPA_RUNTIME", map.get("CD_MAPA_RUNTIME")));
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncRelRuntimeUsuario", (s, exchange, body) ->
                StandInServer.send(exchange, 200, mapsOfUser(s, query(exchange, "cdUsuario")).toString()));
        server.route("/api/SyncRelCubosMapa", (s, exchange, body) ->
                StandInServer.send(exchange, 200, cubesOfMaps(s).toString()));
        server.route("/api/DownCuboColumns", (s, exchange, body) ->
                StandInServer.send(exchange, 200, CuboRoutes.columns(s).toString()));
        server.route("/api/UserPreferences/", (s, exchange, body) -> {
            String cdUsuario = exchange.getRequestURI().getPath().substring("/api/UserPreferences/".length());
            boolean known = userByCode(s, cdUsuario) != null;
            JsonObject answer = new JsonObject();
            answer.addProperty("success", known);
            answer.addProperty("msg", known ? "" : "Usuário " + cdUsuario + " não encontrado.");
            answer.add("obj", preferences(s, cdUsuario));
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncAcao", (s, exchange, body) -> {
            JsonArray acoes = StandInServer.GSON.fromJson(body, JsonObject.class).getAsJsonArray("acoes");
            JsonObject answer = new JsonObject();
            for (JsonElement acao : acoes) {
                String cdUsuario = acao.getAsJsonObject().get("cdUsuario").getAsString();
                if (userByCode(s, cdUsuario) == null) {
                    answer.addProperty("success", false);
                    answer.addProperty("msg", "Usuário " + cdUsuario + " não encontrado.");
                    StandInServer.send(exchange, 200, answer.toString());
                    return;
                }
            }
            JsonArray stored = array(s, "acoes.json");
            stored.addAll(acoes);
            s.writeJson("acoes.json", stored);
            answer.addProperty("success", true);
            answer.addProperty("msg", acoes.size() + " ações recebidas.");
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/CheckOutOfDateRuntime", (s, exchange, body) -> {
            JsonArray answer = new JsonArray();
            JsonObject map = activeMap(s, query(exchange, "cdMapa"));
            if (map != null && dataFile(s, map.get("file").getAsString()).isFile()) {
                answer.add(object("DATA_CRIACAO_ARQUIVO", date(dataFile(s, map.get("file").getAsString()).lastModified())));
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/CheckOutOfDateCubosRuntime", (s, exchange, body) -> {
            JsonArray answer = new JsonArray();
            JsonObject map = activeMap(s, query(exchange, "cdMapa"));
            long newest = map == null ? 0 : CuboRoutes.newestCubeFile(s, map);
            if (newest > 0) {
                answer.add(object("DATA_CRIACAO_ARQUIVO", date(newest)));
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
    }

    /** CheckForUpdates: the files of syncfiles.json that exist and that the user may have. */
    private static JsonArray offeredFiles(StandInServer s, JsonObject user) throws IOException {
        JsonArray files = new JsonArray();
        for (JsonElement element : array(s, "syncfiles.json")) {
            JsonObject entry = element.getAsJsonObject();
            File file = dataFile(s, entry.get("file").getAsString());
            if (!file.isFile() || (entry.has("filter") && !inGroup(user, entry.get("filter").getAsInt()))) {
                continue;
            }
            JsonObject answer = new JsonObject();
            answer.add("id", entry.get("id"));
            answer.add("type", entry.get("type"));
            answer.add("filter", entry.get("filter"));
            answer.addProperty("name", entry.has("name") ? entry.get("name").getAsString() : file.getName());
            answer.addProperty("url", entry.get("file").getAsString());
            if (entry.has("metadata")) {
                answer.addProperty("metadata", entry.get("metadata").toString());
            }
            JsonObject info = new JsonObject();
            info.addProperty("hash", md5(file));
            info.addProperty("size", file.length());
            info.addProperty("date", date(file.lastModified()));
            answer.add("info", info);
            files.add(answer);
        }
        return files;
    }

    /** SyncMetadata: the user's preferences, the active maps and basemaps, their relations and the cube columns. */
    private static JsonObject metadata(StandInServer s, JsonObject user) throws IOException {
        String cdUsuario = user.get("cdUsuario").getAsString();
        JsonObject answer = new JsonObject();
        answer.add("user_preferences", preferences(s, cdUsuario));
        JsonArray maps = new JsonArray();
        JsonArray mapBasemap = new JsonArray();
        for (JsonObject map : activeMaps(s)) {
            maps.add(object("CD_MAPA_RUNTIME", map.get("CD_MAPA_RUNTIME")));
            if (map.has("basemaps")) {
                for (JsonElement cdBasemap : map.getAsJsonArray("basemaps")) {
                    JsonObject relation = object("CD_BASEMAP_OFFLINE", cdBasemap);
                    relation.add("MAP_ID", map.get("CD_MAPA_RUNTIME"));
                    mapBasemap.add(relation);
                }
            }
        }
        answer.add("maps", maps);
        answer.add("basemaps", basemaps(s));
        JsonObject relationship = new JsonObject();
        relationship.add("map_user", mapsOfUser(s, cdUsuario));
        relationship.add("map_cubo", cubesOfMaps(s));
        relationship.add("map_basemap", mapBasemap);
        answer.add("relationship", relationship);
        JsonObject cubos = new JsonObject();
        cubos.add("columns", CuboRoutes.columns(s));
        answer.add("cubos", cubos);
        return answer;
    }

    /** [{"CD_RUNTIME_MAPA_GERADO"}] of the active maps the user has. */
    private static JsonArray mapsOfUser(StandInServer s, String cdUsuario) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonObject map : activeMaps(s)) {
            if (contains(map, "usuarios", cdUsuario)) {
                answer.add(object("CD_RUNTIME_MAPA_GERADO", map.get("CD_MAPA_RUNTIME")));
            }
        }
        return answer;
    }

    /** [{"CD_RELATORIO", "CD_RUNTIME_MAPA_GERADO"}] of the cubes of the active maps. */
    private static JsonArray cubesOfMaps(StandInServer s) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonObject map : activeMaps(s)) {
            if (map.has("cubos")) {
                for (JsonElement cdRelatorio : map.getAsJsonArray("cubos")) {
                    JsonObject relation = object("CD_RELATORIO", cdRelatorio);
                    relation.add("CD_RUNTIME_MAPA_GERADO", map.get("CD_MAPA_RUNTIME"));
                    answer.add(relation);
                }
            }
        }
        return answer;
    }

    /** The basemaps of basemaps.json whose file exists, with their URL and date. */
    /** The basemaps of basemaps.json whose file exists, dated by the file, at their download URL. */
    static JsonArray basemaps(StandInServer s) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonElement element : array(s, "basemaps.json")) {
            JsonObject basemap = element.getAsJsonObject().deepCopy();
            File file = dataFile(s, basemap.remove("file").getAsString());
            if (file.isFile()) {
                basemap.addProperty("DCR_PATH", fileUrl(s, file.getName()));
                basemap.addProperty("DATA_CRIACAO_ARQUIVO", date(file.lastModified()));
                answer.add(basemap);
            }
        }
        return answer;
    }

    private static JsonArray preferences(StandInServer s, String cdUsuario) throws IOException {
        JsonElement all = s.readJson("userpreferences.json");
        JsonElement mine = all == null ? null : all.getAsJsonObject().get(cdUsuario);
        return mine == null ? new JsonArray() : mine.getAsJsonArray();
    }

    static Iterable<JsonObject> activeMaps(StandInServer s) throws IOException {
        java.util.List<JsonObject> maps = new java.util.ArrayList<>();
        for (JsonElement map : array(s, "maps.json")) {
            if (!map.getAsJsonObject().has("ativo") || map.getAsJsonObject().get("ativo").getAsBoolean()) {
                maps.add(map.getAsJsonObject());
            }
        }
        return maps;
    }

    static JsonObject activeMap(StandInServer s, String cdMapa) throws IOException {
        for (JsonObject map : activeMaps(s)) {
            if (cdMapa != null && same(map.get("CD_MAPA_RUNTIME"), cdMapa)) {
                return map;
            }
        }
        return null;
    }

    /** The user of users.json with this cdUsuario, or null. */
    static JsonObject userByCode(StandInServer s, String cdUsuario) throws IOException {
        for (JsonElement user : array(s, "users.json")) {
            if (cdUsuario != null && same(user.getAsJsonObject().get("cdUsuario"), cdUsuario)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean inGroup(JsonObject user, int cdGrupo) {
        if (user.has("GrupoUnidadeGestao")) {
            for (JsonElement group : user.getAsJsonArray("GrupoUnidadeGestao")) {
                if (group.getAsJsonObject().get("cdGrupoUnidadeGestao").getAsInt() == cdGrupo) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the entry's list holds the value (as text, or as a number: 5 and 5.0 alike). */
    static boolean contains(JsonElement entry, String list, String value) {
        JsonObject object = entry.getAsJsonObject();
        if (value != null && object.has(list)) {
            for (JsonElement item : object.getAsJsonArray(list)) {
                if (same(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean same(JsonElement item, String value) {
        try {
            return item.getAsString().equals(value)
                    || new java.math.BigDecimal(item.getAsString()).compareTo(new java.math.BigDecimal(value)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A JSON array file of the data folder, or an empty array when it is missing. */
    static JsonArray array(StandInServer s, String name) throws IOException {
        JsonElement json = s.readJson(name);
        return json == null ? new JsonArray() : json.getAsJsonArray();
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    /** A file of the data folder's files/ directory, served at /files/<name>. */
    static File dataFile(StandInServer s, String name) {
        return new File(new File(s.getDataDir(), "files"), name);
    }

    static String fileUrl(StandInServer s, String name) {
        return s.getUrl() + "/files/" + name;
    }

    /** A time as the back end writes dates: yyyy-MM-ddTHH:mm:ss, local time. */
    static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    /** A parameter of the request's query string, or null. */
    static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(key) && parts.length == 2) {
                    return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
