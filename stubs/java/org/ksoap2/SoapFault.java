// Stands in for ksoap2-android's org.ksoap2.SoapFault, which is not served here.
// Here it is the SOAP 1.2 Fault element of an answer: faultcode is the Code/Value text,
// faultstring (also getMessage()) the Reason/Text. SoapSerializationEnvelope.getResponse()
// throws it.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}
