/*
 * Stand-in for the app back end's calls of GISagri Link's application data: the older path
 * (UrlGISagriLinkAppData, POST {"user_id","app_id","app_key"}, answer {"success", "message":
 * GisagriLinkMapaConfig}) and the sync-center path (URLs.ApplicationData, the same body with the
 * Token header, answer in the envelope with the GisagriLinkMapaConfig as Result).
 *
 * The apps are the entries of link/apps.json in the data folder:
 *   [{"id": "..", "key": "..", "name": "..",
 *     "users": [cdUsuario, ..],                       the users (users.json) the app is given to
 *     "mapa": {"cd_gisagri_link_mapa": int, "cd_gisagri_link_mapa_gerado": int,
 *              "creation_time": "yyyy-MM-ddTHH:mm:ss", "file": ".."},
 *     "basemap": {"cd_basemap": int, "name": "..", "file": ".."},
 *     "layer": {"name": "..", "alias": ".."}, "layer_extra": {"name": "..", "alias": ".."}}]
 * Each "file" is a zip of the data folder's files/ (the map's zip holds its .geodatabase, the
 * basemap's its tile cache); the network is files/network.zip (UrlDownNetwork). An app is found
 * by id and key, and given only to its users: on the older path the body's user_id, on the sync
 * center the user that the token signs in. The config's url is the file's download URL: the full
 * /files/<file> URL on the older path, the bare file name on the sync center (the app puts
 * URLs.DownloadFile before it).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class LinkRoutes {

    private LinkRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/GISagriLinkAppData", (s, exchange, body) -> {
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject config = config(s, request, request.get("user_id").getAsLong(), s.getUrl() + "/files/");
            JsonObject answer = new JsonObject();
            answer.addProperty("success", config != null);
            if (config == null) {
                answer.addProperty("message", "Aplicação não encontrada para o usuário.");
            } else {
                answer.add("message", config);
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/GISagriLink/ApplicationData", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user == null) {
                return;
            }
            JsonObject request = StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonObject config = config(s, request, user.get("cdUsuario").getAsLong(), "");
            if (config == null) {
                StandInServer.sendEnvelope(exchange, 99, "Aplicação não encontrada para o usuário.");
            } else {
                StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, config);
            }
        });
    }

    /** The GisagriLinkMapaConfig of the request's app for the user, or null when none is given to them. */
    private static JsonObject config(StandInServer s, JsonObject request, long user, String urlPrefix)
            throws java.io.IOException {
        JsonElement apps = s.readJson("link/apps.json");
        if (apps == null) {
            return null;
        }
        for (JsonElement element : (JsonArray) apps) {
            JsonObject app = element.getAsJsonObject();
            if (!app.get("id").getAsString().equals(request.get("app_id").getAsString())
                    || !app.get("key").getAsString().equals(request.get("app_key").getAsString())) {
                continue;
            }
            boolean given = false;
            for (JsonElement cdUsuario : app.getAsJsonArray("users")) {
                given |= cdUsuario.getAsLong() == user;
            }
            if (!given) {
                return null;
            }
            JsonObject mapa = app.getAsJsonObject("mapa").deepCopy();
            JsonObject about = new JsonObject();
            about.add("id", app.get("id"));
            about.add("key", app.get("key"));
            about.add("name", app.get("name"));
            mapa.add("app", about);
            mapa.addProperty("url", urlPrefix + mapa.remove("file").getAsString());
            JsonObject basemap = app.getAsJsonObject("basemap").deepCopy();
            basemap.addProperty("url", urlPrefix + basemap.remove("file").getAsString());
            JsonObject config = new JsonObject();
            config.add("mapa", mapa);
            config.add("basemap", basemap);
            config.add("layer", app.get("layer"));
            config.add("layer_extra", app.get("layer_extra"));
            return config;
        }
        return null;
    }
}
