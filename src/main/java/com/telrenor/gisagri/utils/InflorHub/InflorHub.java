/*
 * Talks to a SOAP web service to register the device, download a workflow database as bytes,
 * submit a process definition with scope and geometries, and fetch the status of workflow
 * instances. Each request first reads the service URL from PreferenceManager and stops when it is
 * empty. It then derives a device serial with getSerialName, relaxes StrictMode on the calling
 * thread, and sends a SoapObject in a SOAP 1.2 envelope through HttpTransportSE. Its result is
 * read from the first property of the response. The three Sync-based calls wrap their fields in an
 * xmlDocumentIn object. Successful registration and database download write INFLOR_HUB_REG_STATUS
 * back to preferences.
 */
package com.telrenor.gisagri.utils.InflorHub;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.telrenor.gisagri.Exceptions.InflorHubConnectionException;
import com.telrenor.gisagri.Exceptions.InflorHubPreferencesException;
import com.telrenor.gisagri.Exceptions.SerialNameException;
import com.telrenor.gisagri.utils.ExceptionManager;
import com.telrenor.gisagri.utils.PreferenceManager;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class InflorHub {

    /**
     * Passed to HttpTransportSE as its timeout, which ksoap2 takes in milliseconds; every request
     * here uses it.
     */
    static final int TIME_OUT = 18000000;
    /**
     * Each SOAP action is this prefix plus the operation name, and request objects are created in
     * this namespace.
     */
    static final String NAMESPACE = "http://tempuri.org/";

    /**
     * Registers the device using preferences scoped by environmentName, unlike the other calls,
     * which use the unscoped lookup. It returns deviceID and regKeyERP joined by '#', or null when
     * the exchange fails. Failures before the request is built are thrown instead: an empty URL,
     * the serial lookup, or the package lookup.
     */
    public static String registerDevice(Context context,String environmentName, int companyCode, String deviceDescription) throws Exception {
        final String urlHub = PreferenceManager.getInstance().getEnvironmentPreference(environmentName, "URL_INFLOR_HUB");
        final String groupId = PreferenceManager.getInstance().getEnvironmentPreference(environmentName, "INFLOR_HUB_GROUP_DEVICE_ID");
        if(urlHub.isEmpty()) {
            throw new Exception("");
        }

        final String SOAP_ACTION = NAMESPACE+"RegisterDevice";
        String serialHD = getSerialName(context);
        // The app's own versionCode is sent as AppVersion.
        PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        // Permits every operation on the calling thread, so StrictMode does not reject the
        // blocking HTTP call below, for example on the main thread. The relaxed policy stays in
        // effect for that thread afterwards.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SoapObject Entrada;
        Entrada = new SoapObject(NAMESPACE, "RegisterDevice");
        Entrada.addProperty("deviceDescription", deviceDescription);
        Entrada.addProperty("serialNumber", serialHD);
        Entrada.addProperty("companyCode", companyCode);
        Entrada.addProperty("groupDeviceId", groupId);
        Entrada.addProperty("AppVersion",  pinfo.versionCode);


        SoapSerializationEnvelope envelope
                = new SoapSerializationEnvelope(SoapEnvelope.VER12);

        // Makes ksoap2 serialize the request in the style .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(Entrada);
        HttpTransportSE httpTransport = new HttpTransportSE(urlHub, TIME_OUT);

        try {
            httpTransport.call(SOAP_ACTION, envelope);
            // The payload sits in the first property of the response object; any other shape fails
            // a cast and lands in the catch.
            SoapObject result = (SoapObject) envelope.getResponse();
            SoapObject xmlRet = (SoapObject) result.getProperty(0);

            // Written only after the call and the casts succeed, so a fault or transport failure
            // leaves the stored status unchanged.
            PreferenceManager.getInstance().setEnvironmentPreference(environmentName, "INFLOR_HUB_REG_STATUS", "AUTHORIZED");

            // For deviceID 42 and regKeyERP K1 the result is "42#K1".
            return xmlRet.getProperty("deviceID") + "#" + xmlRet.getProperty("regKeyERP");
        } catch (Exception e) {
            // Every exception inside the try is logged and swallowed, so callers must treat null
            // as failure.
            ExceptionManager.manageException("InflorHub", "registerDevice", e);
        }

        return null;
    }

    /**
     * Convenience overload that sends an empty unit array.
     */
    public static byte[] getWorkflowDatabase(Context context, int companyCode, long userCode)
            throws InflorHubPreferencesException, InflorHubConnectionException, XmlPullParserException, SerialNameException, IOException {
        int[] ugs = new int[0];
        return getWorkflowDatabase(context, companyCode, userCode, ugs);
    }

    /**
     * Requests gerarBancoWorkflow and returns the decoded database bytes. Transport and XML
     * parsing errors from the call propagate as IOException or XmlPullParserException. A fault or
     * unexpected response becomes an InflorHubConnectionException, carrying the server's Message
     * when it can be read.
     */
    public static byte[] getWorkflowDatabase(Context context, int companyCode, long userCode, int[] ugs)
            throws InflorHubPreferencesException, SerialNameException, IOException, XmlPullParserException, InflorHubConnectionException {
        final String SOAP_ACTION = NAMESPACE+"Sync";
        final String urlHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");

        if(urlHub.isEmpty()) {
            throw new InflorHubPreferencesException();
        }

        String serialHD = getSerialName(context);

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SoapObject Entrada;
        Entrada = new SoapObject(NAMESPACE, "Sync");

        // A null array is replaced by an empty one, so the request fields never hold null.
        if(ugs == null){
            ugs = new int[0];
        }

        // userCode is narrowed to int, so values beyond the int range wrap; for example,
        // 2147483648L becomes -2147483648.
        WorkflowParameterSyncDB.DsFields dsFields = new WorkflowParameterSyncDB.DsFields("gerarBancoWorkflow", serialHD, companyCode, (int)userCode, ugs);

        WorkflowParameterSyncDB.XMLDocContentFields xmlDoc = new WorkflowParameterSyncDB.XMLDocContentFields(dsFields);

        Entrada.addProperty("xmlDocumentIn", xmlDoc);

        policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        SoapSerializationEnvelope envelope
                = new SoapSerializationEnvelope(SoapEnvelope.VER12);

        envelope.dotNet = true;
        envelope.setOutputSoapObject(Entrada);
        HttpTransportSE httpTransport = new HttpTransportSE(urlHub, TIME_OUT);
        // The call sits outside the try, so network and XML parsing errors reach the caller
        // unwrapped.
        httpTransport.call(SOAP_ACTION, envelope);

        try {
            SoapObject result = (SoapObject) envelope.getResponse();
            SoapObject xmlRet = (SoapObject) result.getProperty(0);
            SoapPrimitive xmlRetresult = (SoapPrimitive) xmlRet.getProperty("gerarBancoWorkflowResult");


            // The result is a Base64 string decoded with the DEFAULT flags; malformed input raises
            // IllegalArgumentException, which the first catch handles.
            byte retorno[] = Base64.decode(xmlRetresult.toString(), 0);
            // Written only after the bytes decode successfully.
            PreferenceManager.getInstance().setEnvironmentPreference("INFLOR_HUB_REG_STATUS", "REGISTER");
            return retorno;

        } catch (SoapFault | RuntimeException e) {
            // getResponse throws SoapFault when the body is a fault; RuntimeException covers
            // failed casts and missing properties.
            ExceptionManager.manageException("InflorHub", "getWorkflowDatabase", e);
            String message;
            try {
                // The server reports failures in a "Message" property
                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject xmlRet = (SoapObject) result.getProperty(0);
                SoapPrimitive userCodeFilter = (SoapPrimitive) xmlRet.getProperty("Message");
                message = userCodeFilter.toString();
            } catch (SoapFault | RuntimeException ex) {
                // If the Message property cannot be read either, the original exception's message
                // is used.
                message = e.getMessage();
            }
            throw new InflorHubConnectionException(message);
        } catch (Exception e) {
            // Any other exception is logged and wrapped the same way, without looking for a server
            // message.
            ExceptionManager.manageException("InflorHub", "getWorkflowDatabase", e);
            throw new InflorHubConnectionException(e.getMessage());
        }
    }

    /**
     * Sends obterProcessDefinitionId with the process definition id, scope and geometry JSON. It
     * returns a three-element array of id, status and identification, where identification is null
     * when empty. Failures inside the try are logged and rethrown; the empty-URL Exception is
     * thrown before the try, so it is not logged.
     */
    public static Object[] startWorkflow(Context context, int companyCode, long userCode,String processDefinitionId, String escope, String geometriesJson) throws Exception{
        final String SOAP_ACTION = NAMESPACE + "Sync";
        final String urlHub =PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");

        if (urlHub.isEmpty()) {
            throw new Exception("");
        }

        try {
            String serialHD = getSerialName(context);
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            SoapObject Entrada;
            Entrada = new SoapObject(NAMESPACE, "Sync");

            WorkflowParameterSyncInstances.DsFields dsFields = new WorkflowParameterSyncInstances.DsFields("obterProcessDefinitionId", serialHD, companyCode, (int) userCode, processDefinitionId, escope, geometriesJson);


            WorkflowParameterSyncInstances.XMLDocContentFields xmlDoc = new WorkflowParameterSyncInstances.XMLDocContentFields(dsFields);

            Entrada.addProperty("xmlDocumentIn", xmlDoc);

            policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            SoapSerializationEnvelope envelope
                    = new SoapSerializationEnvelope(SoapEnvelope.VER12);

            envelope.dotNet = true;

            envelope.setOutputSoapObject(Entrada);

            HttpTransportSE httpTransport = new HttpTransportSE(urlHub, TIME_OUT);

            httpTransport.call(SOAP_ACTION, envelope);

            try {

                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject xmlRet = (SoapObject) result.getProperty(0);

                xmlRet = (SoapObject) xmlRet.getProperty("obterProcessDefinitionIdResult");


                // Each field is read without throwing when it is absent, and String.valueOf always
                // yields a String.
                String id = String.valueOf(xmlRet.getPropertySafelyAsString("Id"));
                String status = String.valueOf(xmlRet.getPropertySafelyAsString("Status"));
                String identification = String.valueOf(xmlRet.getPropertySafelyAsString("Identification"));

                // TextUtils.isEmpty turns a null or empty identification into null; id and status
                // are returned as read.
                return new Object[]{id, status, (TextUtils.isEmpty(identification) ? null : identification)};

            } catch (Exception ex) {
                // Re-reads the response to get the server's Message; if that property is missing
                // or the shape differs, this lookup's own exception propagates instead.
                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject xmlRet = (SoapObject) result.getProperty(0);
                SoapPrimitive userCodeFilter = (SoapPrimitive) xmlRet.getProperty("Message");
                throw new InflorHubConnectionException(userCodeFilter.toString());
            }
        } catch (Exception e) {
            // Logged under the name getDatabase, then the same exception is rethrown unchanged.
            ExceptionManager.manageException("InflorHub", "getDatabase", e);
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Asks the hub for the status of several workflow instances and returns one
     * WorkflowInstanceTask per child of the response. Any failure after the URL check is logged
     * and swallowed. The result may then be empty or hold only the tasks parsed before the
     * failure.
     */
    public static List<WorkflowInstanceTask> getWorkflowInstancesTasksStatus(Context context, int companyCode, long userCode, List<String> instanceIdList) throws Exception {
        List<WorkflowInstanceTask> returnList = new LinkedList<>();
        // Null or empty input returns null, not an empty list, and sends no request.
        if(instanceIdList == null || instanceIdList.size() == 0){
            return null;
        }


        String str = instanceIdList.get(0);

        // Joins the ids with commas; for example, ["a", "b", "c"] gives "a,b,c".
        for(int i = 1;i< instanceIdList.size();i++){
            str += "," + instanceIdList.get(i);
        }

        final String SOAP_ACTION = NAMESPACE + "Sync";
        final String urlHub = PreferenceManager.getInstance().getEnvironmentPreference("URL_INFLOR_HUB");

        if (urlHub.isEmpty()) {
            // Thrown before the try, so this one reaches the caller.
            throw new Exception("");
        }

        try {
            String serialHD = getSerialName(context);
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            SoapObject Entrada;
            Entrada = new SoapObject(NAMESPACE, "Sync");

            WorkflowParameterSyncTasks.DsFields dsFields = new WorkflowParameterSyncTasks.DsFields("getStatusWorkflow", serialHD, companyCode, (int) userCode, str);


            WorkflowParameterSyncTasks.XMLDocContentFields xmlDoc = new WorkflowParameterSyncTasks.XMLDocContentFields(dsFields);

            Entrada.addProperty("xmlDocumentIn", xmlDoc);

            policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            SoapSerializationEnvelope envelope
                    = new SoapSerializationEnvelope(SoapEnvelope.VER12);

            envelope.dotNet = true;

            envelope.setOutputSoapObject(Entrada);


            HttpTransportSE httpTransport = new HttpTransportSE(urlHub, TIME_OUT);

            httpTransport.call(SOAP_ACTION, envelope);

            try {
                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject xmlRet = (SoapObject) result.getProperty(0);

                int tam = xmlRet.getPropertyCount();

                // Each child of the first response property is read as one task record.
                for(int i=0; i<tam; i++)
                {
                    SoapObject task = (SoapObject) xmlRet.getProperty(i);

                    String idProcessInstance = String.valueOf(task.getPropertySafelyAsString("idProcessInstance"));
                    // new Boolean(String) is true only for "true" in any letter case; any other
                    // text yields false.
                    boolean ended = new Boolean(String.valueOf(task.getPropertySafelyAsString("ended")));
                    boolean suspended = new Boolean(String.valueOf(task.getPropertySafelyAsString("suspended")));
                    String taskName = String.valueOf(task.getPropertySafelyAsString("taskName"));

                    returnList.add(new WorkflowInstanceTask(idProcessInstance, ended, suspended, taskName));
                }
            } catch (Exception ex) {
                // The server Message becomes the exception text, but the outer catch swallows it.
                SoapObject result = (SoapObject) envelope.getResponse();
                SoapObject xmlRet = (SoapObject) result.getProperty(0);
                SoapPrimitive userCodeFilter = (SoapPrimitive) xmlRet.getProperty("Message");
                throw new Exception(userCodeFilter.toString());
            }

        } catch (Exception e) {
            // Logged under getDatabase; returnList is then returned as it stands.
            ExceptionManager.manageException("InflorHub", "getDatabase", e);
        }

        return returnList;
    }

    // Uses the device id when available, otherwise the build serial
    private static String getSerialName(Context context) throws SerialNameException {
        // A missing TelephonyManager ends the lookup with SerialNameException.
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice;
        if (tm == null) {
            throw new SerialNameException("Nao foi possivel identificar o dispositivo");
        }

        // Both branches add the same suffix; for example, a device id 123 gives "123_GISAGRI".
        if (tm.getDeviceId() == null) {
            tmDevice = Build.SERIAL + "_GISAGRI";
        } else {
            tmDevice = "" + tm.getDeviceId() + "_GISAGRI";
        }

        return tmDevice;
    }


}
