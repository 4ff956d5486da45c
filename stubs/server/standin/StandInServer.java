/*
 * Stand-in for the servers the app talks to and that can't be had here (the client-licensing
 * service, the app's REST back end, InflorHub's SOAP service, file downloads). A small HTTP
 * server on the JDK's com.sun.net.httpserver, listening on 127.0.0.1 only. It answers each call
 * from the request and from a data folder that a test or a try writes; the licensing endpoints
 * always refuse.
 */
package standin;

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
import java.util.Collections;
import java.util.List;

public class StandInServer {

    /** Path of the licensing service under the server root (GISagriLicensing appends the method). */
    public static final String LICENSING_PATH = "/gisrest/api/Licensing/";

    private final HttpServer server;
    private final File dataDir;
    /** Each request received, as "METHOD path body", in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(LICENSING_PATH, new LicensingHandler());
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

    static String readBody(HttpExchange exchange) throws IOException {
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

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
