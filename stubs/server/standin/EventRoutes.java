/*
 * Stand-in for the app back end's calls of field events (occurrences) sent to the server and their
 * checks: the older upload UrlSyncUpEvento and its check UrlCheckEventoSyncronized, and the
 * sync-center upload URLs.UrlSyncUpEventoAuth (behind the token). Each event accepted is
 * kept in eventos.json of the data folder (one per guid, with the id the server gave it and its
 * photos still in Base64). An event is refused when it has no guid or no geometry, or when it is
 * not of the user who sends it (sync center) or of a user of users.json (older path).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

final class EventRoutes {

    private EventRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/SyncUpEvento", (s, exchange, body) -> {
            JsonObject evento = StandInServer.GSON.fromJson(body, JsonObject.class);
            String refusal = refusal(evento);
            if (refusal == null && !userExists(s, evento.get("cdUsuario").getAsString())) {
                refusal = "Usuário desconhecido.";
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", refusal == null ? 1 : 0);
            if (refusal == null) {
                store(s, evento);
            } else {
                answer.addProperty("msg", refusal);
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/CheckEventoSyncronized", (s, exchange, body) -> {
            JsonArray stored = eventos(s);
            JsonObject answer = new JsonObject();
            for (JsonElement guid : StandInServer.GSON.fromJson(body, JsonObject.class).getAsJsonArray("guids")) {
                answer.addProperty(guid.getAsString(), find(stored, guid.getAsString()) != null);
            }
            StandInServer.send(exchange, 200, answer.toString());
        });
        server.route("/api/SyncCenter/SyncUpEvento", (s, exchange, body) -> {
            JsonObject user = AccountRoutes.userOf(s, exchange);
            if (user == null) {
                return;
            }
            JsonObject evento = StandInServer.GSON.fromJson(body, JsonObject.class);
            String refusal = refusal(evento);
            if (refusal == null && !user.get("cdUsuario").getAsString().equals(evento.get("cdUsuario").getAsString())) {
                refusal = "Ocorrência de outro usuário.";
            }
            if (refusal == null) {
                StandInServer.sendEnvelope(exchange, AccountRoutes.SUCCESS, store(s, evento));
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("Exception", refusal);
                StandInServer.sendEnvelope(exchange, 99, error);
            }
        });
    }

    /** Why the event can't be taken, or null. */
    private static String refusal(JsonObject evento) {
        if (!evento.has("guid") || evento.get("guid").isJsonNull() || evento.get("guid").getAsString().isEmpty()) {
            return "Ocorrência sem guid.";
        }
        if (!evento.has("geometria") || evento.getAsJsonArray("geometria").size() == 0) {
            return "Ocorrência sem geometria.";
        }
        return null;
    }

    private static boolean userExists(StandInServer s, String cdUsuario) throws IOException {
        JsonElement users = s.readJson("users.json");
        if (users != null) {
            for (JsonElement user : (JsonArray) users) {
                if (user.getAsJsonObject().get("cdUsuario").getAsString().equals(cdUsuario)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static JsonArray eventos(StandInServer s) throws IOException {
        JsonElement stored = s.readJson("eventos.json");
        return stored == null ? new JsonArray() : stored.getAsJsonArray();
    }

    private static JsonObject find(JsonArray stored, String guid) {
        for (JsonElement e : stored) {
            if (e.getAsJsonObject().get("guid").getAsString().equals(guid)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Keeps the event (replacing one sent before with the same guid); returns its server id. */
    private static synchronized int store(StandInServer s, JsonObject evento) throws IOException {
        JsonArray stored = eventos(s);
        JsonObject before = find(stored, evento.get("guid").getAsString());
        int id = 0;
        for (JsonElement e : stored) {
            id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        }
        id = before == null ? id + 1 : before.get("id").getAsInt();
        stored.remove(before);
        evento.addProperty("id", id);
        stored.add(evento);
        s.writeJson("eventos.json", stored);
        return id;
    }
}
