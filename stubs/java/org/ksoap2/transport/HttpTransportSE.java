// Stands in for ksoap2-android's org.ksoap2.transport.HttpTransportSE, which is not served here.
// Here call() really POSTs the envelope's SOAP 1.2 request over java.net.HttpURLConnection with
//   Content-Type: application/soap+xml;charset=utf-8;action="<soapAction>"
// and reads the answer into the envelope (bodyIn). A non-200 answer is accepted only when it
// carries a SOAP Fault (then getResponse() throws it); otherwise call() throws IOException.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class HttpTransportSE {

    private final String url;
    private final int timeout;

    /** timeout: connect and read timeout in milliseconds. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        envelope.bodyIn = null;
        byte[] request = envelope.requestBytes();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Content-Type here is always the SOAP 1.2 type, with the action as a parameter.
            // ksoap2 instead sends a bare application/soap+xml for a SOAP 1.2 envelope, and
            // text/xml with a SOAPAction header for any other envelope version.
            connection.setRequestProperty("Content-Type",
                    "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }

            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] answer = in == null ? new byte[0] : readAll(in);
            if (status == HttpURLConnection.HTTP_OK) {
                envelope.readResponse(new ByteArrayInputStream(answer));
                return;
            }
            IOException httpError = new IOException("HTTP " + status + " " + connection.getResponseMessage()
                    + " from " + url);
            try {
                envelope.readResponse(new ByteArrayInputStream(answer));
            } catch (IOException notSoap) {
                envelope.bodyIn = null;
                throw httpError;
            }
            if (!(envelope.bodyIn instanceof SoapFault)) {
                envelope.bodyIn = null;
                throw httpError;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        }
    }
}
