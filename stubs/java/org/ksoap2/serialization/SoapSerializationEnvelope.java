// Stands in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope, which is
// not served here. Here it writes bodyOut as a SOAP 1.2 envelope (requestBytes, for
// HttpTransportSE) and reads the answer with javax.xml DOM (readResponse): the Body's first
// element becomes bodyIn, a SoapObject tree, or a SoapFault when it is a Fault.
// getResponse() returns the first child of that element (the "...Result"), or throws the fault.
//
// Request layout: <soap:Envelope xmlns:soap=".../2003/05/soap-envelope" xmlns:xsi="..."><soap:Body>
// then, with dotNet, <Method xmlns="namespace"> whose child elements inherit that namespace;
// without dotNet, <n0:Method xmlns:n0="namespace"> with unqualified child elements. Each
// property is an element named after it: text for strings/numbers/booleans (a CDATA section when
// its PropertyInfo type is CDATASection), child elements for a nested SoapObject or
// KvmSerializable, xsi:nil="true" for null. No whitespace is added between elements.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String ENV = "http://www.w3.org/2003/05/soap-envelope";
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Write the request the way a .NET (ASMX/WCF) service expects it: see the file comment. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The first child of the answer's body element (e.g. RegisterDeviceResult of
     * RegisterDeviceResponse): a SoapObject, a SoapPrimitive, or null if it has none or no answer
     * was read. Throws the SoapFault when the answer was a fault.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (!(bodyIn instanceof SoapObject)) {
            return null;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }

    /** The whole request envelope, UTF-8 encoded (used by HttpTransportSE). */
    public byte[] requestBytes() {
        if (!(bodyOut instanceof SoapObject)) {
            throw new IllegalStateException("setOutputSoapObject was not called");
        }
        SoapObject body = (SoapObject) bodyOut;
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV)
                .append("\" xmlns:xsi=\"").append(XSI).append("\"><soap:Body>");
        String namespace = body.getNamespace();
        String tag;
        if (namespace == null || namespace.isEmpty()) {
            tag = body.getName();
            xml.append('<').append(tag).append('>');
        } else if (dotNet) {
            tag = body.getName();
            xml.append('<').append(tag).append(" xmlns=\"").append(escape(namespace, true)).append("\">");
        } else {
            tag = "n0:" + body.getName();
            xml.append('<').append(tag).append(" xmlns:n0=\"").append(escape(namespace, true)).append("\">");
        }
        writeChildren(xml, body);
        xml.append("</").append(tag).append('>');
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads a SOAP 1.2 answer into bodyIn (used by HttpTransportSE). Throws IOException when it is
     * not well-formed XML or not a SOAP 1.2 envelope with a body element.
     */
    public void readResponse(InputStream in) throws IOException {
        bodyIn = null;
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new QuietErrors());
            document = builder.parse(new InputSource(in));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("the SOAP answer is not well-formed XML: " + e.getMessage(), e);
        }
        Element envelope = document.getDocumentElement();
        if (!isElement(envelope, ENV, "Envelope")) {
            throw new IOException("the answer is not a SOAP 1.2 envelope: <" + envelope.getTagName()
                    + " xmlns=" + envelope.getNamespaceURI() + ">");
        }
        Element body = null;
        for (Element child = firstElement(envelope); child != null; child = nextElement(child)) {
            if (isElement(child, ENV, "Body")) {
                body = child;
                break;
            }
        }
        Element content = body == null ? null : firstElement(body);
        if (content == null) {
            throw new IOException("the SOAP answer has no body element");
        }
        if (isElement(content, ENV, "Fault")) {
            bodyIn = readFault(content);
        } else {
            bodyIn = readObject(content);
        }
    }

    private void writeChildren(StringBuilder xml, SoapObject object) {
        for (int i = 0; i < object.getPropertyCount(); i++) {
            writeProperty(xml, object.getPropertyName(i), object.getProperty(i), PropertyInfo.OBJECT_TYPE);
        }
    }

    private void writeProperty(StringBuilder xml, String name, Object value, Class<?> type) {
        if (value == null) {
            xml.append('<').append(name).append(" xsi:nil=\"true\"/>");
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof SoapObject) {
            writeChildren(xml, (SoapObject) value);
        } else if (value instanceof KvmSerializable) {
            KvmSerializable object = (KvmSerializable) value;
            for (int i = 0; i < object.getPropertyCount(); i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
                if (info.name == null) {
                    throw new IllegalArgumentException(value.getClass().getName() + " gives no name for property " + i);
                }
                writeProperty(xml, info.name, object.getProperty(i), info.type);
            }
            if (object.getInnerText() != null) {
                xml.append(escape(object.getInnerText(), false));
            }
        } else if (value instanceof CharSequence || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof SoapPrimitive) {
            String text = value.toString();
            if (type == CDATASection.class) {
                xml.append("<![CDATA[").append(text.replace("]]>", "]]]]><![CDATA[>")).append("]]>");
            } else {
                xml.append(escape(text, false));
            }
        } else {
            throw new IllegalArgumentException("cannot write property " + name + " of type " + value.getClass().getName());
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text, boolean attribute) {
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '"':
                    out.append(attribute ? "&quot;" : "\"");
                    break;
                case '\r':
                    out.append("&#13;");
                    break;
                default:
                    out.append(c);
            }
        }
        return out.toString();
    }

    private static SoapFault readFault(Element fault) {
        String code = null;
        String reason = null;
        for (Element child = firstElement(fault); child != null; child = nextElement(child)) {
            if (isElement(child, ENV, "Code")) {
                for (Element part = firstElement(child); part != null; part = nextElement(part)) {
                    if (isElement(part, ENV, "Value")) {
                        code = part.getTextContent().trim();
                    }
                }
            } else if (isElement(child, ENV, "Reason")) {
                Element text = firstElement(child);
                if (text != null && reason == null) {
                    reason = text.getTextContent();
                }
            }
        }
        return new SoapFault(code, reason);
    }

    // An element read as a SoapObject: each child element a property.
    private static SoapObject readObject(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstElement(element); child != null; child = nextElement(child)) {
            object.addProperty(child.getLocalName(), readValue(child));
        }
        return object;
    }

    private static Object readValue(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        if (firstElement(element) != null) {
            return readObject(element);
        }
        return new SoapPrimitive(element.getTextContent());
    }

    private static boolean isElement(Element element, String namespace, String localName) {
        return namespace.equals(element.getNamespaceURI()) && localName.equals(element.getLocalName());
    }

    private static Element firstElement(Node parent) {
        Node node = parent.getFirstChild();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static Element nextElement(Node previous) {
        Node node = previous.getNextSibling();
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    // Parse errors are thrown (and become IOException) instead of being printed to stderr.
    private static final class QuietErrors implements ErrorHandler {

        @Override
        public void warning(SAXParseException e) {
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }
    }
}
