// Stands in for ksoap2-android's org.ksoap2.SoapEnvelope, which is not served here.
// Here it names the SOAP version (only SOAP 1.2, VER12, is used by the app) and holds the
// outgoing body (bodyOut) and the parsed answer (bodyIn: a SoapObject, or a SoapFault).
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.2, the only version the app asks for. */
    public static final int VER12 = 120;

    /** What is sent: the SoapObject given to setOutputSoapObject. */
    public Object bodyOut;

    /** What came back: the Body's first element as a SoapObject, or a SoapFault. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        if (version != VER12) {
            throw new IllegalArgumentException("only SoapEnvelope.VER12 (SOAP 1.2) is supported, not " + version);
        }
    }
}
