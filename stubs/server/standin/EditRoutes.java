/*
 * Stand-in for the app back end's calls of the editable groups and their ArcGIS feature services.
 *
 *   GET  /api/SyncServicesEdit/<cdUsuario>   {"message":[{"CD_GRP_EDIT","CD_USUARIO","NM_GRP_EDIT",
 *                                            "URL_FSERVICE"}]}: the groups of that user
 *   POST /api/AGSAuthentication              {"success":true,"obj":{"mode":"TOKEN","credential":
 *                                            {"token"}}} or mode "BASIC" with {"key": base64 of
 *                                            user:password}; {"success":false,..} when the services
 *                                            are open
 *   /arcgis/rest/services/<service>/FeatureServer
 *     GET  ?f=json|pjson                     the service: {"syncEnabled":true,"layers":[{"id","name",
 *                                            "geometryType"}],..}
 *     GET  /generate?layers=0,1&geometry=xmin,ymin,xmax,ymax&returnAttachments=true|false
 *                                            a new replica: the bytes of a copy of the service's
 *                                            .geodatabase holding those layers and the features
 *                                            whose envelope meets the geometry (taken in the
 *                                            layers' spatial reference), its GDB_Meta replica_id set
 *     POST /sync  {"replicaId","edits":[{"id","adds","updates","deletes"}]}
 *                                            applies the edits to the service's copy and answers
 *                                            {"replicaId","layers":[{"id","features"}],"editErrors"}
 *                                            with the replica's current features; an update or
 *                                            delete of a feature the service lacks is an edit error
 *
 * Data folder:
 *   edit/groups.json     [{"CD_GRP_EDIT":1,"CD_USUARIO":7,"NM_GRP_EDIT":"Talhoes","SERVICE":"Talhoes"}];
 *                        URL_FSERVICE = <server>/arcgis/rest/services/<SERVICE>/FeatureServer
 *   edit/services/<SERVICE>.geodatabase
 *                        the service's data, an SQLite file in the layout of the Geodatabase
 *                        stand-in (stubs/java/com/esri/core/geodatabase/Geodatabase.java); edits
 *                        received by /sync are written to it
 *   edit/auth.json       optional: {"token":"T"} or {"user":"DOMINIO\\campo","password":"P"}. With
 *                        it the services want that token (else HTTP 200 {"error":{"code":499}};
 *                        498 for a wrong one) or that Basic credential (else HTTP 401; the user
 *                        counts with or without its domain); /generate refuses with HTTP 401
 *   edit/replicas.json   written here: {"<replicaId>":{"service","layers":[..],"geometry":[..]}}
 */
package standin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EditRoutes {

    static final String SERVICES = "/arcgis/rest/services/";

    private EditRoutes() {
    }

    static void register(StandInServer server) {
        server.route("/api/SyncServicesEdit/", EditRoutes::groups);
        server.route("/api/AGSAuthentication", EditRoutes::authentication);
        server.route(SERVICES, EditRoutes::featureService);
    }

    private static void groups(StandInServer server, HttpExchange exchange, String body) throws IOException {
        String user = exchange.getRequestURI().getPath().substring("/api/SyncServicesEdit/".length());
        JsonElement all = server.readJson("edit/groups.json");
        JsonArray mine = new JsonArray();
        for (JsonElement e : all == null ? new JsonArray() : all.getAsJsonArray()) {
            JsonObject group = e.getAsJsonObject().deepCopy();
            if (group.get("CD_USUARIO").getAsString().equals(user)) {
                group.addProperty("URL_FSERVICE", server.getUrl() + SERVICES + group.remove("SERVICE").getAsString() + "/FeatureServer");
                mine.add(group);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("message", mine);
        StandInServer.send(exchange, 200, answer.toString());
    }

    private static void authentication(StandInServer server, HttpExchange exchange, String body) throws IOException {
        JsonElement auth = server.readJson("edit/auth.json");
        JsonObject answer = new JsonObject();
        if (auth == null) {
            answer.addProperty("success", false);
            answer.addProperty("msg", "Os servicos de edicao nao pedem credencial");
        } else {
            JsonObject obj = new JsonObject();
            JsonObject credential = new JsonObject();
            JsonObject a = auth.getAsJsonObject();
            if (a.has("token")) {
                obj.addProperty("mode", "TOKEN");
                credential.addProperty("token", a.get("token").getAsString());
            } else {
                obj.addProperty("mode", "BASIC");
                String pair = a.get("user").getAsString() + ":" + a.get("password").getAsString();
                credential.addProperty("key", Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            obj.add("credential", credential);
            answer.addProperty("success", true);
            answer.add("obj", obj);
        }
        StandInServer.send(exchange, 200, answer.toString());
    }

    private static void featureService(StandInServer server, HttpExchange exchange, String body) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(SERVICES.length()).split("/");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        File master = new File(server.getDataDir(), "edit/services/" + parts[0] + ".geodatabase");
        if (parts.length < 2 || !"FeatureServer".equals(parts[1]) || !master.isFile()) {
            StandInServer.send(exchange, 200, error(400, "Service " + parts[0] + " not found"));
            return;
        }
        String operation = parts.length > 2 ? parts[2] : "";
        if (!allowed(server, exchange, query, "generate".equals(operation))) {
            return;
        }
        synchronized (EditRoutes.class) {
            if (operation.isEmpty()) {
                StandInServer.send(exchange, 200, info(master).toString());
            } else if ("generate".equals(operation)) {
                generate(server, exchange, parts[0], master, query);
            } else if ("sync".equals(operation) && "POST".equals(exchange.getRequestMethod())) {
                StandInServer.send(exchange, 200, sync(server, parts[0], master, body));
            } else {
                StandInServer.send(exchange, 200, error(400, "Unsupported operation " + operation));
            }
        }
    }

    /** Checks the credential of edit/auth.json; answers the refusal itself. */
    private static boolean allowed(StandInServer server, HttpExchange exchange, Map<String, String> query,
                                   boolean binary) throws IOException {
        JsonElement auth = server.readJson("edit/auth.json");
        if (auth == null) {
            return true;
        }
        JsonObject a = auth.getAsJsonObject();
        if (a.has("token")) {
            String token = query.get("token");
            if (a.get("token").getAsString().equals(token)) {
                return true;
            }
            String refusal = token == null ? error(499, "Token Required") : error(498, "Invalid Token");
            StandInServer.send(exchange, binary ? 401 : 200, refusal);
            return false;
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            String[] pair = new String(Base64.decode(header.substring(6), Base64.DEFAULT), StandardCharsets.UTF_8).split(":", 2);
            String user = a.get("user").getAsString();
            if (pair.length == 2 && a.get("password").getAsString().equals(pair[1])
                    && (user.equals(pair[0]) || user.endsWith("\\" + pair[0]))) {
                return true;
            }
        }
        StandInServer.send(exchange, 401, error(401, "Unauthorized"));
        return false;
    }

    private static JsonObject info(File master) {
        JsonObject service = new JsonObject();
        // This version and capability list are fixed, whatever the service's geodatabase holds. A
        // real ArcGIS feature service reports its own version and the operations it enables.
        service.addProperty("currentVersion", 10.21);
        service.addProperty("capabilities", "Create,Delete,Query,Update,Editing,Sync");
        service.addProperty("syncEnabled", true);
        JsonArray layers = new JsonArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(master.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT id, name, geometry_type, wkid FROM GDB_Layers ORDER BY id", null)) {
            while (c.moveToNext()) {
                JsonObject layer = new JsonObject();
                layer.addProperty("id", c.getInt(0));
                layer.addProperty("name", c.getString(1));
                layer.addProperty("geometryType", c.getString(2));
                layers.add(layer);
                JsonObject sr = new JsonObject();
                sr.addProperty("wkid", c.getInt(3));
                service.add("spatialReference", sr);
            }
        } finally {
            db.close();
        }
        service.add("layers", layers);
        return service;
    }

    private static void generate(StandInServer server, HttpExchange exchange, String service, File master,
                                 Map<String, String> query) throws IOException {
        JsonObject replicas = replicas(server);
        String replicaId = service + "-" + (replicas.size() + 1);
        JsonObject replica = new JsonObject();
        replica.addProperty("service", service);
        replica.add("layers", JsonParser.parseString("[" + query.getOrDefault("layers", "") + "]"));
        replica.add("geometry", query.containsKey("geometry")
                ? JsonParser.parseString("[" + query.get("geometry") + "]") : JsonNull.INSTANCE);
        File copy = File.createTempFile("replica", ".geodatabase");
        Files.copy(master.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS GDB_Attachments (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " layer_id INTEGER NOT NULL, feature_id INTEGER NOT NULL, name TEXT, content_type TEXT, size INTEGER, data BLOB)");
            db.execSQL("CREATE TABLE IF NOT EXISTS GDB_Meta (key TEXT PRIMARY KEY, value TEXT)");
            for (Map.Entry<Integer, String> layer : layers(db).entrySet()) {
                String[] id = {String.valueOf(layer.getKey())};
                if (!replica.getAsJsonArray("layers").contains(new JsonPrimitive(layer.getKey()))) {
                    db.delete("GDB_Layers", "id = ?", id);
                    db.delete("GDB_Fields", "layer_id = ?", id);
                    db.execSQL("DROP TABLE IF EXISTS \"" + layer.getValue() + "\"");
                    continue;
                }
                String oid = objectIdField(db, layer.getKey());
                for (JsonElement f : features(db, layer.getValue(), oid, null)) {
                    if (!meets(f.getAsJsonObject().get("geometry"), replica.get("geometry"))) {
                        long objectId = f.getAsJsonObject().getAsJsonObject("attributes").get(oid).getAsLong();
                        db.delete("\"" + layer.getValue() + "\"", "\"" + oid + "\" = ?", new String[]{String.valueOf(objectId)});
                        db.delete("GDB_Attachments", "layer_id = ? AND feature_id = ?", new String[]{id[0], String.valueOf(objectId)});
                    }
                }
            }
            if (!"true".equals(query.get("returnAttachments"))) {
                db.execSQL("DELETE FROM GDB_Attachments");
            }
            db.execSQL("DROP TABLE IF EXISTS GDB_Edits");
            ContentValues meta = new ContentValues();
            meta.put("key", "replica_id");
            meta.put("value", replicaId);
            db.insertWithOnConflict("GDB_Meta", null, meta, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
        replicas.add(replicaId, replica);
        server.writeJson("edit/replicas.json", replicas);
        byte[] bytes = Files.readAllBytes(copy.toPath());
        copy.delete();
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sync(StandInServer server, String service, File master, String body) throws IOException {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String replicaId = request.get("replicaId").isJsonNull() ? null : request.get("replicaId").getAsString();
        JsonObject replica = replicaId == null ? null : replicas(server).getAsJsonObject(replicaId);
        if (replica == null || !service.equals(replica.get("service").getAsString())) {
            return error(400, "Replica " + replicaId + " not found in " + service);
        }
        JsonObject answer = new JsonObject();
        JsonObject editErrors = new JsonObject();
        JsonArray layersAnswer = new JsonArray();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(master.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        try {
            Map<Integer, String> layers = layers(db);
            db.beginTransaction();
            try {
                for (JsonElement e : request.getAsJsonArray("edits")) {
                    JsonObject edit = e.getAsJsonObject();
                    int id = edit.get("id").getAsInt();
                    JsonArray errors = new JsonArray();
                    if (!replica.getAsJsonArray("layers").contains(new JsonPrimitive(id))) {
                        errors.add(editError(-1, "Layer " + id + " is not in replica " + replicaId));
                    } else {
                        applyEdits(db, layers.get(id), objectIdField(db, id), edit, errors);
                    }
                    if (errors.size() > 0) {
                        editErrors.add(String.valueOf(id), errors);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            for (JsonElement l : replica.getAsJsonArray("layers")) {
                JsonObject layer = new JsonObject();
                layer.addProperty("id", l.getAsInt());
                layer.add("features", features(db, layers.get(l.getAsInt()), objectIdField(db, l.getAsInt()), replica.get("geometry")));
                layersAnswer.add(layer);
            }
        } finally {
            db.close();
        }
        answer.addProperty("replicaId", replicaId);
        answer.add("layers", layersAnswer);
        answer.add("editErrors", editErrors);
        return answer.toString();
    }

    private static void applyEdits(SQLiteDatabase db, String table, String oid, JsonObject edit, JsonArray errors) {
        String name = "\"" + table + "\"";
        for (JsonElement add : edit.getAsJsonArray("adds")) {
            ContentValues values = values(add.getAsJsonObject(), oid);
            if (values.size() == 0) {
                values.putNull("\"" + oid + "\"");
            }
            db.insertOrThrow(name, null, values);
        }
        for (JsonElement update : edit.getAsJsonArray("updates")) {
            long id = update.getAsJsonObject().getAsJsonObject("attributes").get(oid).getAsLong();
            if (db.update(name, values(update.getAsJsonObject(), oid), "\"" + oid + "\" = ?", new String[]{String.valueOf(id)}) == 0) {
                errors.add(editError(id, "Feature " + id + " not found"));
            }
        }
        for (JsonElement delete : edit.getAsJsonArray("deletes")) {
            if (db.delete(name, "\"" + oid + "\" = ?", new String[]{delete.getAsString()}) == 0) {
                errors.add(editError(delete.getAsLong(), "Feature " + delete.getAsString() + " not found"));
            }
        }
    }

    /** The columns of a posted feature: its attributes but the object id, and SHAPE. */
    private static ContentValues values(JsonObject feature, String oid) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, JsonElement> a : feature.getAsJsonObject("attributes").entrySet()) {
            String column = "\"" + a.getKey() + "\"";
            JsonElement v = a.getValue();
            if (a.getKey().equals(oid)) {
                continue;
            } else if (v.isJsonNull()) {
                values.putNull(column);
            } else if (v.getAsJsonPrimitive().isNumber()) {
                if (v.getAsDouble() == Math.rint(v.getAsDouble())) {
                    values.put(column, v.getAsLong());
                } else {
                    values.put(column, v.getAsDouble());
                }
            } else if (v.getAsJsonPrimitive().isBoolean()) {
                values.put(column, v.getAsBoolean() ? 1 : 0);
            } else {
                values.put(column, v.getAsString());
            }
        }
        JsonElement geometry = feature.get("geometry");
        if (geometry != null && !geometry.isJsonNull()) {
            values.put("SHAPE", geometry.toString());
        }
        return values;
    }

    /** The rows of a layer as Esri JSON features, those whose envelope meets the geometry. */
    private static JsonArray features(SQLiteDatabase db, String table, String oid, JsonElement geometry) {
        JsonArray features = new JsonArray();
        try (Cursor c = db.rawQuery("SELECT * FROM \"" + table + "\" ORDER BY \"" + oid + "\"", null)) {
            while (c.moveToNext()) {
                JsonObject feature = new JsonObject();
                JsonObject attributes = new JsonObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    String column = c.getColumnName(i);
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_NULL:
                            attributes.add(column, JsonNull.INSTANCE);
                            break;
                        case Cursor.FIELD_TYPE_INTEGER:
                            attributes.addProperty(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            attributes.addProperty(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            attributes.addProperty(column, c.getString(i));
                            break;
                        default:
                            break;
                    }
                }
                JsonElement shape = attributes.remove("SHAPE");
                feature.add("attributes", attributes);
                feature.add("geometry", shape == null || shape.isJsonNull() ? JsonNull.INSTANCE : JsonParser.parseString(shape.getAsString()));
                if (meets(feature.get("geometry"), geometry)) {
                    features.add(feature);
                }
            }
        }
        return features;
    }

    /** Whether the envelope of an Esri JSON geometry meets [xmin, ymin, xmax, ymax] (always, without one). */
    private static boolean meets(JsonElement shape, JsonElement envelope) {
        if (envelope == null || envelope.isJsonNull() || shape == null || shape.isJsonNull()) {
            return true;
        }
        List<double[]> points = new ArrayList<>();
        JsonObject g = shape.getAsJsonObject();
        if (g.has("x")) {
            points.add(new double[]{g.get("x").getAsDouble(), g.get("y").getAsDouble()});
        }
        for (String key : new String[]{"points", "paths", "rings"}) {
            collect(g.get(key), points);
        }
        JsonArray e = envelope.getAsJsonArray();
        for (double[] p : points) {
            // A feature counts only when one of its vertices lies inside the box, unlike an ArcGIS
            // spatial filter, which tests true intersection. So a shape whose edges cross the box
            // while every vertex lies outside is dropped. For example, box [0,0,10,10] and a ring
            // through (-5,-5), (15,-5), (15,15), (-5,15) give false here.
            if (p[0] >= e.get(0).getAsDouble() && p[1] >= e.get(1).getAsDouble()
                    && p[0] <= e.get(2).getAsDouble() && p[1] <= e.get(3).getAsDouble()) {
                return true;
            }
        }
        return points.isEmpty();
    }

    private static void collect(JsonElement element, List<double[]> points) {
        if (element == null || !element.isJsonArray()) {
            return;
        }
        JsonArray array = element.getAsJsonArray();
        if (array.size() >= 2 && array.get(0).isJsonPrimitive()) {
            points.add(new double[]{array.get(0).getAsDouble(), array.get(1).getAsDouble()});
        } else {
            for (JsonElement child : array) {
                collect(child, points);
            }
        }
    }

    private static Map<Integer, String> layers(SQLiteDatabase db) {
        Map<Integer, String> layers = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT id, name FROM GDB_Layers", null)) {
            while (c.moveToNext()) {
                layers.put(c.getInt(0), c.getString(1));
            }
        }
        return layers;
    }

    private static String objectIdField(SQLiteDatabase db, int layer) {
        try (Cursor c = db.rawQuery("SELECT name FROM GDB_Fields WHERE layer_id = ? AND type = 'esriFieldTypeOID'",
                new String[]{String.valueOf(layer)})) {
            return c.moveToFirst() ? c.getString(0) : "OBJECTID";
        }
    }

    private static JsonObject replicas(StandInServer server) throws IOException {
        JsonElement replicas = server.readJson("edit/replicas.json");
        return replicas == null ? new JsonObject() : replicas.getAsJsonObject();
    }

    private static JsonObject editError(long objectId, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("objectId", objectId);
        error.addProperty("description", description);
        return error;
    }

    private static String error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        return answer.toString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }
}
