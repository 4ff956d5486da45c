/*
 * Stand-in for the app back end's calls of InflorHub's workflow calls and the workflow maps. It
 * answers from the data folder:
 *
 *   workflow_<CompanyCode>.db   the workflow SQLite database of an InflorHub company. The SOAP
 *                   Sync action gerarBancoWorkflow (DsFields Action, SerialNumber, CompanyCode,
 *                   UserCode) answers its Base64 in gerarBancoWorkflowResult, or a Message when
 *                   the company has no database or the user is not in users.json.
 *   workflowmaps.json  the workflow maps: [{"ID_WORKFLOW_MAPA": "w1", "file": a name under files/,
 *                   "DCR_LAYER": "...", "DCR_CAMPO_PRINCIPAL": "...", "PROCESSES": ["key", ...],
 *                   "cd_unidade_gestao"?: n}]; UrlGISagriWorkflowMaps answers those of the posted
 *                   unit (all of them when none is posted, those without a unit always), with
 *                   DATA_GERACAO the file's last-modified time and DCR_URL_DOWNLOAD its URL.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class WorkflowRoutes {

    private WorkflowRoutes() {
    }

    static void register(StandInServer server) {
        server.soap("Sync:gerarBancoWorkflow", (s, exchange, body) -> {
            String company = field(body, "CompanyCode");
            String user = field(body, "UserCode");
            File database = new File(s.getDataDir(), "workflow_" + company + ".db");
            String result;
            if (user == null || SyncRoutes.userByCode(s, user) == null) {
                result = "<Message>Usuário " + user + " não encontrado.</Message>";
            } else if (!database.isFile()) {
                result = "<Message>Nenhum banco de workflow para a empresa " + company + ".</Message>";
            } else {
                result = "<gerarBancoWorkflowResult>" + Base64.getEncoder().encodeToString(Files.readAllBytes(database.toPath()))
                        + "</gerarBancoWorkflowResult>";
            }
            StandInServer.sendSoap(exchange, 200, "<SyncResponse xmlns=\"http://tempuri.org/\"><SyncResult><xmlDocumentOut>"
                    + result + "</xmlDocumentOut></SyncResult></SyncResponse>");
        });
        server.route("/api/GISagriWorkflowMaps", (s, exchange, body) -> {
            JsonObject request = body.isEmpty() ? new JsonObject() : StandInServer.GSON.fromJson(body, JsonObject.class);
            JsonArray maps = new JsonArray();
            for (JsonElement element : SyncRoutes.array(s, "workflowmaps.json")) {
                JsonObject map = element.getAsJsonObject().deepCopy();
                File file = SyncRoutes.dataFile(s, map.remove("file").getAsString());
                JsonElement unit = map.remove("cd_unidade_gestao");
                if (file.isFile() && (unit == null || !request.has("cd_unidade_gestao")
                        || unit.getAsLong() == request.get("cd_unidade_gestao").getAsLong())) {
                    map.addProperty("DATA_GERACAO", SyncRoutes.date(file.lastModified()));
                    map.addProperty("DCR_URL_DOWNLOAD", SyncRoutes.fileUrl(s, file.getName()));
                    maps.add(map);
                }
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("success", true);
            answer.addProperty("message", "");
            answer.add("obj", maps);
            StandInServer.send(exchange, 200, answer.toString());
        });
    }

    /** The text of a DsFields element of the SOAP request, or null. */
    private static String field(String body, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }
}
