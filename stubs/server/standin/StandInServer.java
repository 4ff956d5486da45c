/*
 * Stand-in for the servers the app talks to and that can't be had here (the client-licensing
 * service, the app's REST back end, InflorHub's SOAP service, file downloads). A small HTTP
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It answers each call
 * from the request and from a data folder that a test or a try writes; the licensing endpoints
 * always refuse.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StandInServer {

    /** Path of the licensing service under the server root (GISagriLicensing appends the method). */
    public static final String LICENSING_PATH = "/gisrest/api/Licensing/";

    private final HttpServer server;
    private final File dataDir;
    /** Answers one call; the body has been read already. */
    public interface Route {
        void handle(StandInServer server, HttpExchange exchange, String body) throws IOException;
    }

    /** Routes of the app's own servers, by path prefix under the root; the longest prefix wins. */
    private final Map<String, Route> routes = new TreeMap<>();
    public static final Gson GSON = new Gson();

    /** Each request received, as "METHOD path body", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(LICENSING_PATH, new LicensingHandler());
        server.createContext("/", this::dispatch);
        route("/files/", StandInServer::serveFile);
        route("/api/Download/", StandInServer::serveFile);
        route("/api/SyncCenter/DownloadFile/", StandInServer::serveFile);
        route(INFLOR_HUB_PATH, this::soap);
        AccountRoutes.register(this);
        MapRoutes.register(this);
        SyncRoutes.register(this);
        EditRoutes.register(this);
        CuboRoutes.register(this);
        EventRoutes.register(this);
        WorkflowRoutes.register(this);
        WorkflowInstanceRoutes.register(this);
        LinkRoutes.register(this);
        server.setExecutor(null);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Root URL of this server, e.g. http://127.0.0.1:41234 */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Path of InflorHub's SOAP service; the environment preference URL_INFLOR_HUB points here. */
    public static final String INFLOR_HUB_PATH = "/InflorHub.asmx";
    private final Map<String, Route> soapRoutes = new TreeMap<>();

    /**
     * Registers a SOAP method of InflorHub. The key is the method name (from the SOAP action), or
     * "Sync:<Action>" for the Sync method, which carries its action in DsFields.
     */
    public void soap(String key, Route route) {
        soapRoutes.put(key, route);
    }

    private void soap(StandInServer s, HttpExchange exchange, String body) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        java.util.regex.Matcher action = java.util.regex.Pattern.compile("action=\"[^\"]*/([^\"/]+)\"").matcher(type);
        String key = action.find() ? action.group(1) : "";
        java.util.regex.Matcher inner = java.util.regex.Pattern.compile("<Action>([^<]*)</Action>").matcher(body);
        if (inner.find()) {
            key += ":" + inner.group(1);
        }
        Route route = soapRoutes.get(key);
        if (route == null) {
            sendSoap(exchange, 500, "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code>"
                    + "<soap:Reason><soap:Text>Unknown method " + key + "</soap:Text></soap:Reason></soap:Fault>");
        } else {
            route.handle(this, exchange, body);
        }
    }

    /** Answers a SOAP 1.2 call with the given body content. */
    public static void sendSoap(HttpExchange exchange, int status, String bodyContent) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body>" + bodyContent + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** GET or HEAD of a file of the data folder's files/ directory, by the last part of the path. */
    private static void serveFile(StandInServer s, HttpExchange exchange, String body) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.replaceFirst("^/(files|api/Download|api/SyncCenter/DownloadFile)/", "");
        File file = new File(new File(s.dataDir, "files"), name);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /** Base URL that a licensed install holds for its environment (baseUrlPrd and the like). */
    public String getBaseUrl() {
        return getUrl() + "/";
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String body = record(exchange);
        String path = exchange.getRequestURI().getPath();
        String match = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (match == null || prefix.length() > match.length())) {
                match = prefix;
            }
        }
        try {
            if (match == null) {
                send(exchange, 404, "{\"success\":false,\"msg\":\"Not found\"}");
            } else {
                routes.get(match).handle(this, exchange, body);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"success\":false,\"msg\":\"" + e + "\"}");
        }
    }

    /** Reads a JSON file of the data folder, or null when it is missing. */
    public JsonElement readJson(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.exists()) {
            return null;
        }
        return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonElement.class);
    }

    /** Answers in the sync-center envelope: {"ResultCode": code, "Result": result}. */
    public static void sendEnvelope(HttpExchange exchange, int code, Object result) throws IOException {
        com.google.gson.JsonObject answer = new com.google.gson.JsonObject();
        answer.addProperty("ResultCode", code);
        answer.add("Result", GSON.toJsonTree(result));
        send(exchange, 200, answer.toString());
    }

    /** Writes a JSON file of the data folder. */
    public void writeJson(String name, Object value) throws IOException {
        File file = new File(dataDir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** AuthorizeApplication and ApplicationLicenseInfo: no key is ever accepted here. */
    private class LicensingHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            record(exchange);
            String method = exchange.getRequestURI().getPath().substring(LICENSING_PATH.length());
            if (!"AuthorizeApplication".equals(method) && !"ApplicationLicenseInfo".equals(method)) {
                send(exchange, 404, "{\"success\":false,\"msg\":\"Not found\"}");
                return;
            }
            send(exchange, 200, "{\"success\":false,\"msg\":\"Licenca nao autorizada pelo servidor de licencas.\"}");
        }
    }

    /** Reads the request body and keeps the request in {@link #received}. */
    String record(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        return body;
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    public static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
