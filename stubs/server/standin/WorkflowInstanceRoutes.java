/*
 * Stand-in for InflorHub's workflow instance calls, both on the
 * SOAP method Sync:
 *  - obterProcessDefinitionId starts an instance of the process sent, one per item the app sends
 *    (its answers in Escope, its geometries as a JSON array), kept in workflow-instances.json of
 *    the data folder with its tasks (the process's tasks of workflow-processes.json:
 *    [{"id","tasks":["..",..],"suspended"?}]). The answer carries the instance's Id, Status
 *    ("sucesso", or "suspenso" for a suspended process) and Identification; a refusal (unknown
 *    process or user, no geometry, unreadable answers) carries a Message.
 *  - getStatusWorkflow answers, for each known id of IdsProcessInstance, the instance's
 *    idProcessInstance, ended, suspended and taskName (its first task not yet done, as
 *    workflow-instances.json holds them: the back office marks tasks "done" and instances "ended"
 *    or "suspended" there).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

final class WorkflowInstanceRoutes {

    static final String INSTANCES = "workflow-instances.json";

    private WorkflowInstanceRoutes() {
    }

    static void register(StandInServer server) {
        server.soap("Sync:obterProcessDefinitionId", (s, exchange, body) -> {
            Map<String, String> fields = dsFields(body);
            JsonObject process = find(s.readJson("workflow-processes.json"), "id", fields.get("processDefinitionId"));
            String refusal = null;
            JsonElement escope = null;
            JsonArray geometries = null;
            try {
                escope = JsonParser.parseString(fields.get("Escope"));
                geometries = JsonParser.parseString(fields.get("geometries")).getAsJsonArray();
            } catch (RuntimeException e) {
                refusal = "Dados do item ilegíveis: " + e.getMessage();
            }
            if (process == null) {
                refusal = "Processo desconhecido: " + fields.get("processDefinitionId");
            } else if (find(s.readJson("users.json"), "cdUsuario", fields.get("UserCode")) == null) {
                refusal = "Usuário desconhecido: " + fields.get("UserCode");
            } else if (refusal == null && (geometries.size() == 0 || !escope.isJsonObject())) {
                refusal = "Item sem geometria ou sem respostas.";
            }
            if (refusal != null) {
                answer(exchange, "<Message>" + escape(refusal) + "</Message>");
                return;
            }
            JsonArray instances = instances(s);
            JsonObject instance = new JsonObject();
            instance.addProperty("id", "PI-" + (instances.size() + 1));
            instance.addProperty("processDefinitionId", process.get("id").getAsString());
            instance.addProperty("identification", process.get("id").getAsString().split(":")[0] + "/" + (instances.size() + 1));
            instance.addProperty("companyCode", fields.get("CompanyCode"));
            instance.addProperty("userCode", fields.get("UserCode"));
            instance.addProperty("serialNumber", fields.get("SerialNumber"));
            instance.add("escope", escope);
            instance.add("geometries", geometries);
            boolean suspended = process.has("suspended") && process.get("suspended").getAsBoolean();
            instance.addProperty("ended", false);
            instance.addProperty("suspended", suspended);
            JsonArray tasks = new JsonArray();
            for (JsonElement name : process.getAsJsonArray("tasks")) {
                JsonObject task = new JsonObject();
                task.add("name", name);
                task.addProperty("done", false);
                tasks.add(task);
            }
            instance.add("tasks", tasks);
            instances.add(instance);
            s.writeJson(INSTANCES, instances);
            answer(exchange, "<obterProcessDefinitionIdResult><Id>" + instance.get("id").getAsString() + "</Id><Status>"
                    + (suspended ? "suspenso" : "sucesso") + "</Status><Identification>"
                    + escape(instance.get("identification").getAsString()) + "</Identification></obterProcessDefinitionIdResult>");
        });
        server.soap("Sync:getStatusWorkflow", (s, exchange, body) -> {
            JsonArray instances = instances(s);
            StringBuilder tasks = new StringBuilder();
            for (String id : dsFields(body).get("IdsProcessInstance").split(",")) {
                JsonObject instance = find(instances, "id", id);
                if (instance == null) {
                    continue;
                }
                String taskName = "";
                for (JsonElement task : instance.getAsJsonArray("tasks")) {
                    if (!task.getAsJsonObject().get("done").getAsBoolean()) {
                        taskName = task.getAsJsonObject().get("name").getAsString();
                        break;
                    }
                }
                tasks.append("<Task><idProcessInstance>").append(escape(id)).append("</idProcessInstance><ended>")
                        .append(instance.get("ended").getAsBoolean()).append("</ended><suspended>")
                        .append(instance.get("suspended").getAsBoolean()).append("</suspended><taskName>")
                        .append(escape(taskName)).append("</taskName></Task>");
            }
            answer(exchange, tasks.toString());
        });
    }

    /** SyncResponse > SyncResult > DsResult > content, as the app reads the first child of SyncResult. */
    private static void answer(HttpExchange exchange, String content) throws IOException {
        StandInServer.sendSoap(exchange, 200, "<SyncResponse xmlns=\"http://tempuri.org/\"><SyncResult><DsResult>"
                + content + "</DsResult></SyncResult></SyncResponse>");
    }

    /** The text of each child element of the request's DsFields (CDATA included). */
    private static Map<String, String> dsFields(String body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element ds = (Element) factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS("*", "DsFields").item(0);
            for (Node child = ds.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element) {
                    fields.put(child.getLocalName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            throw new IOException("DsFields ilegível", e);
        }
        return fields;
    }

    private static JsonArray instances(StandInServer s) throws IOException {
        JsonElement stored = s.readJson(INSTANCES);
        return stored == null ? new JsonArray() : stored.getAsJsonArray();
    }

    private static JsonObject find(JsonElement list, String key, String value) {
        if (list != null && value != null) {
            for (JsonElement e : list.getAsJsonArray()) {
                if (e.getAsJsonObject().has(key) && value.equals(e.getAsJsonObject().get(key).getAsString())) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
