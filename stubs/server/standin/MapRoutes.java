/*
 * Stand-in for the app back end's calls of the map lists, map download info and basemaps (older
 * path and sync center). It answers from two files of the data folder, with the files they name
 * under files/ (served by StandInServer at /files/, /api/Download/ and
 * /api/SyncCenter/DownloadFile/):
 *
 *   maps.json      [{"CD_MAPA_RUNTIME": "12", "DCR_NOME", "DCR_MAPA", "DATA_CRIACAO_ARQUIVO":
 *                    "yyyy-MM-ddTHH:mm:ss", "LL_X", "LL_Y", "UR_X", "UR_Y", "file": "<zip under files/,
 *                    holding data/<name>.geodatabase>", "basemaps": [3, ..],
 *                    "usuarios"?: [cdUsuario, ..] (the users it is offered to; absent = everyone)}]
 *   basemaps.json  [{"CD_BASEMAP_OFFLINE": 3, "DCR_NOME", "DATA_CRIACAO_ARQUIVO", "LL_X", "LL_Y",
 *                    "UR_X", "UR_Y", "file": "<zip under files/, holding <name>.tpk>"}]
 *
 * Older path: UrlSyncDownMapa?cdUsuario= (the user's maps, DCR_PATH_ARQUIVO_GERADO = the file's
 * URL), UrlSyncDownBasemap (SyncRoutes.basemaps: each basemap whose file exists, dated by it), UrlCheckBasemapsGroup<cd>
 * (the map's basemaps). Sync center (Token header): ListMapsToDownload (the user's maps as
 * MapDownloadDTO) and DownloadMapInfo/<id> (MapDownloadInfoDTO: the map file and its basemaps as
 * dependencies, sizes and MD5 hashes computed from the files).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class MapRoutes {

    private MapRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/SyncDownMapa", (s, exchange, body) -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String cdUsuario = query.replaceFirst(".*cdUsuario=([^&]*).*", "$1");
            JsonArray answer = new JsonArray();
            for (JsonElement row : rows(s, "maps.json")) {
                if (offeredTo(row.getAsJsonObject(), cdUsuario)) {
                    answer.add(withUrl(s, row.getAsJsonObject(), "DCR_PATH_ARQUIVO_GERADO"));
                }
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncDownBasemap", (s, exchange, body) ->
                StandInServer.send(exchange, 200, SyncRoutes.basemaps(s).toString()));
        server.route("/api/CheckBasemapsGroup/", (s, exchange, body) -> {
            JsonObject map = map(s, exchange.getRequestURI().getPath().substring("/api/CheckBasemapsGroup/".length()));
            if (map == null) {
                StandInServer.send(exchange, 404, "{\"success\":false,\"msg\":\"Mapa não encontrado\"}");
                return;
            }
            JsonArray answer = new JsonArray();
            for (JsonElement cd : map.getAsJsonArray("basemaps")) {
                JsonObject group = new JsonObject();
                group.add("CD_BASEMAP_OFFLINE", cd);
                answer.add(group);
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncCenter/ListMapsToDownload", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user == null) {
                return;
            }
            JsonArray answer = new JsonArray();
            for (JsonElement row : rows(s, "maps.json")) {
                if (offeredTo(row.getAsJsonObject(), user.get("cdUsuario").getAsString())) {
                    JsonObject map = row.getAsJsonObject();
                    JsonObject dto = new JsonObject();
                    dto.add("id", map.get("CD_MAPA_RUNTIME"));
                    dto.add("name", map.get("DCR_NOME"));
                    dto.add("description", map.get("DCR_MAPA"));
                    dto.add("extent", extent(map));
                    answer.add(dto);
                }
            }
            StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, answer);
        });
        server.route("/api/SyncCenter/DownloadMapInfo/", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user == null) {
                return;
            }
            JsonObject map = map(s, exchange.getRequestURI().getPath().substring("/api/SyncCenter/DownloadMapInfo/".length()));
            if (map == null || !offeredTo(map, user.get("cdUsuario").getAsString())) {
                StandInServer.sendEnvelope(exchange, 99, "Mapa não encontrado.");
                return;
            }
            JsonObject info = new JsonObject();
            info.add("id", map.get("CD_MAPA_RUNTIME"));
            info.add("name", map.get("DCR_NOME"));
            info.add("description", map.get("DCR_MAPA"));
            info.add("extent", extent(map));
            file(s, map, info);
            info.addProperty("mapSize", info.remove("size").getAsLong());
            JsonObject metadata = new JsonObject();
            metadata.add("name", map.get("DCR_NOME"));
            metadata.add("description", map.get("DCR_MAPA"));
            metadata.add("creationDate", map.get("DATA_CRIACAO_ARQUIVO"));
            metadata.add("extent", extent(map));
            info.addProperty("metadata", metadata.toString());
            long total = info.get("mapSize").getAsLong();
            JsonArray dependencies = new JsonArray();
            for (JsonElement cd : map.getAsJsonArray("basemaps")) {
                for (JsonElement row : rows(s, "basemaps.json")) {
                    JsonObject basemap = row.getAsJsonObject();
                    if (basemap.get("CD_BASEMAP_OFFLINE").getAsInt() == cd.getAsInt()) {
                        JsonObject dependency = new JsonObject();
                        dependency.addProperty("id", basemap.get("CD_BASEMAP_OFFLINE").getAsString());
                        dependency.add("name", basemap.get("DCR_NOME"));
                        dependency.addProperty("type", "BASEMAP");
                        file(s, basemap, dependency);
                        JsonObject basemapMetadata = new JsonObject();
                        basemapMetadata.add("name", basemap.get("DCR_NOME"));
                        basemapMetadata.add("extent", extent(basemap));
                        dependency.addProperty("metadata", basemapMetadata.toString());
                        dependency.addProperty("downloadedAndUpdated", false);
                        total += dependency.get("size").getAsLong();
                        dependencies.add(dependency);
                    }
                }
            }
            info.addProperty("totalSize", total);
            info.addProperty("downloadedAndUpdated", false);
            info.add("dependencies", dependencies);
            StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, info);
        });
    }

    private static JsonArray rows(StandInServer server, String name) throws IOException {
        JsonElement rows = server.readJson(name);
        return rows == null ? new JsonArray() : rows.getAsJsonArray();
    }

    private static JsonObject map(StandInServer server, String cdMapaRuntime) throws IOException {
        for (JsonElement row : rows(server, "maps.json")) {
            if (row.getAsJsonObject().get("CD_MAPA_RUNTIME").getAsString().equals(cdMapaRuntime)) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean offeredTo(JsonObject map, String cdUsuario) {
        if (!map.has("usuarios")) {
            return true;
        }
        for (JsonElement user : map.getAsJsonArray("usuarios")) {
            if (user.getAsString().equals(cdUsuario)) {
                return true;
            }
        }
        return false;
    }

    /** The row without the stand-in's own keys, with its file's URL under the given key. */
    private static JsonObject withUrl(StandInServer server, JsonObject row, String urlKey) {
        JsonObject answer = row.deepCopy();
        answer.remove("file");
        answer.remove("basemaps");
        answer.remove("usuarios");
        answer.addProperty(urlKey, server.getUrl() + "/api/Download/" + row.get("file").getAsString());
        return answer;
    }

    private static JsonObject extent(JsonObject row) {
        JsonObject extent = new JsonObject();
        extent.add("xMin", row.get("LL_X"));
        extent.add("yMin", row.get("LL_Y"));
        extent.add("xMax", row.get("UR_X"));
        extent.add("yMax", row.get("UR_Y"));
        return extent;
    }

    /** Adds url (relative, under the sync center's DownloadFile), size and hash of the row's file. */
    private static void file(StandInServer server, JsonObject row, JsonObject dto) throws IOException {
        File file = new File(new File(server.getDataDir(), "files"), row.get("file").getAsString());
        byte[] bytes = Files.readAllBytes(file.toPath());
        dto.addProperty("url", file.getName());
        dto.addProperty("size", bytes.length);
        try {
            dto.addProperty("hash", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes))));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
