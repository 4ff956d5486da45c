/*
 * Stand-in for the app back end's calls of the cube lists and cube downloads. It answers from the
 * data folder:
 *
 *   cubes.json   the cubes (reports): [{"CD_RELATORIO": 5, "CD_VISAO": 50, "DCR_RELATORIO": "...",
 *                  "DCR_NOME_FISICO": "CUBO_PROD", "DCR_CAMPO_CUBO": "...", "DCR_LYR_NOME": layer of
 *                  the support map, "DCR_LYR_CAMPO_REL": its field, "DCR_TBR_NOME": "...",
 *                  "DCR_TBR_CAMPO_REL": "...", "DCR_CAMPO": "...", "NUM_PRIORIDADE": 1,
 *                  "columns": [{"COL_PK", "NM_COL", "DESC_COL", "DATA_TYPE", "TIP_AREA_VISUALIZACAO"}]}]
 *   files/Cubos/<DCR_NOME_FISICO>_<value>.zip   the part of a cube for one value of the support
 *                layer's field, downloaded at UrlDownCubos + "/<DCR_NOME_FISICO>_<value>.zip" (the
 *                server's file route serves it under /api/Download/Cubos/).
 * The cubes of a map are those listed in its "cubos" (maps.json, see SyncRoutes).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

final class CuboRoutes {

    private CuboRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/SyncListaCubos", (s, exchange, body) -> {
            JsonArray answer = new JsonArray();
            for (JsonElement cube : SyncRoutes.array(s, "cubes.json")) {
                JsonObject item = new JsonObject();
                for (String key : new String[]{"CD_RELATORIO", "CD_VISAO", "DCR_RELATORIO", "DCR_NOME_FISICO"}) {
                    item.add(key, cube.getAsJsonObject().get(key));
                }
                answer.add(item);
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncInfoDownCubos", (s, exchange, body) -> {
            JsonArray answer = new JsonArray();
            JsonObject map = SyncRoutes.activeMap(s, SyncRoutes.query(exchange, "cdMapaRuntimeGerado"));
            for (JsonElement cube : SyncRoutes.array(s, "cubes.json")) {
                if (map != null && SyncRoutes.contains(map, "cubos", cube.getAsJsonObject().get("CD_RELATORIO").getAsString())) {
                    JsonObject info = cube.getAsJsonObject().deepCopy();
                    info.remove("columns");
                    info.remove("DCR_RELATORIO");
                    answer.add(info);
                }
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/ListDownCubos", (s, exchange, body) -> {
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject map = SyncRoutes.activeMap(s, request.get("cdMapaRuntimeGerado").getAsString());
            JsonArray answer = new JsonArray();
            for (JsonElement asked : request.getAsJsonArray("cubos")) {
                JsonObject cube = cube(s, asked.getAsJsonObject().get("cubo_name").getAsString());
                if (map == null || cube == null || !SyncRoutes.contains(map, "cubos", cube.get("CD_RELATORIO").getAsString())) {
                    continue;
                }
                java.util.Set<String> values = new java.util.LinkedHashSet<>();
                for (JsonElement value : asked.getAsJsonObject().getAsJsonArray("ref_values")) {
                    values.add(value.getAsJsonObject().get("field_value").getAsString());
                }
                for (String value : values) {
                    String part = cube.get("DCR_NOME_FISICO").getAsString() + "_" + value;
                    if (SyncRoutes.dataFile(s, "Cubos/" + part + ".zip").isFile()) {
                        JsonObject item = SyncRoutes.object("CUBO", part);
                        for (String key : new String[]{"CD_VISAO", "DCR_CAMPO", "CD_RELATORIO", "NUM_PRIORIDADE"}) {
                            item.add(key, cube.get(key));
                        }
                        answer.add(item);
                    }
                }
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
    }

    /** The columns of every cube, as UrlDownCuboColumns and SyncMetadata give them. */
    static JsonArray columns(StandInServer s) throws IOException {
        JsonArray answer = new JsonArray();
        for (JsonElement cube : SyncRoutes.array(s, "cubes.json")) {
            if (cube.getAsJsonObject().has("columns")) {
                for (JsonElement column : cube.getAsJsonObject().getAsJsonArray("columns")) {
                    JsonObject item = column.getAsJsonObject().deepCopy();
                    item.add("CUBO_PK", cube.getAsJsonObject().get("CD_RELATORIO"));
                    answer.add(item);
                }
            }
        }
        return answer;
    }

    /** Newest last-modified time of the files of the map's cubes, 0 when there is none. */
    static long newestCubeFile(StandInServer s, JsonObject map) throws IOException {
        long newest = 0;
        File[] parts = SyncRoutes.dataFile(s, "Cubos").listFiles();
        for (JsonElement cube : SyncRoutes.array(s, "cubes.json")) {
            if (parts != null && SyncRoutes.contains(map, "cubos", cube.getAsJsonObject().get("CD_RELATORIO").getAsString())) {
                for (File part : parts) {
                    if (part.getName().startsWith(cube.getAsJsonObject().get("DCR_NOME_FISICO").getAsString() + "_")) {
                        newest = Math.max(newest, part.lastModified());
                    }
                }
            }
        }
        return newest;
    }

    private static JsonObject cube(StandInServer s, String name) throws IOException {
        for (JsonElement cube : SyncRoutes.array(s, "cubes.json")) {
            if (cube.getAsJsonObject().get("DCR_NOME_FISICO").getAsString().equals(name)) {
                return cube.getAsJsonObject();
            }
        }
        return null;
    }
}
