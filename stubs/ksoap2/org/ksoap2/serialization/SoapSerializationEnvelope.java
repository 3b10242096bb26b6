// Small stand-in for the ksoap2 SOAP client library, written for this app: writes the call and reads its result.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a SoapObject as a SOAP 1.1 call (parameters typed with xsi:type) and reads
 * the first child of the reply's response element as the result.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /** .NET style: parameters are qualified with the method's namespace. */
    public boolean dotNet;

    private Object result;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The result of the last call: a SoapPrimitive, a SoapObject, or null when absent or nil. */
    public Object getResponse() {
        return result;
    }

    /** Same as {@link #getResponse()}. */
    public Object getResult() {
        return result;
    }

    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:i=\"").append(XSI)
                .append("\" xmlns:d=\"").append(XSD).append("\"><soap:Body>");
        SoapObject call = (SoapObject) bodyOut;
        if (dotNet) {
            sb.append('<').append(call.name).append(" xmlns=\"").append(escape(call.namespace)).append("\">");
            writeProperties(sb, call);
            sb.append("</").append(call.name).append('>');
        } else {
            sb.append("<n0:").append(call.name).append(" xmlns:n0=\"").append(escape(call.namespace)).append("\">");
            writeProperties(sb, call);
            sb.append("</n0:").append(call.name).append('>');
        }
        return sb.append("</soap:Body></soap:Envelope>").toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject obj) {
        for (int i = 0; i < obj.names.size(); i++) {
            String name = obj.names.get(i);
            Object value = obj.values.get(i);
            sb.append('<').append(name);
            if (value == null) {
                sb.append(" i:nil=\"true\" />");
                continue;
            }
            if (value instanceof SoapObject) {
                sb.append('>');
                writeProperties(sb, (SoapObject) value);
            } else {
                sb.append(" i:type=\"d:").append(xsdType(value)).append("\">").append(escape(value.toString()));
            }
            sb.append("</").append(name).append('>');
        }
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "int";
        if (value instanceof Long) return "long";
        if (value instanceof Boolean) return "boolean";
        if (value instanceof Double) return "double";
        if (value instanceof Float) return "float";
        // Any other value is written as an xsd string of its toString(). ksoap2 instead throws
        // "Cannot serialize" for a type with no registered marshal, including Double and Float
        // unless MarshalFloat is registered.
        return "string";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        result = null;
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            root = builder.parse(in).getDocumentElement();
        } catch (SAXException | ParserConfigurationException e) {
            throw new XmlPullParserException("SOAP reply is not XML: " + e.getMessage());
        }
        Element body = firstChild(root, "Body");
        Element response = body == null ? null : firstChild(body, null);
        if (response == null) {
            throw new XmlPullParserException("SOAP reply has no Body content");
        }
        if ("Fault".equals(response.getLocalName())) {
            Element text = firstChild(response, "faultstring");
            throw new IOException("SOAP fault: " + (text == null ? response.getTextContent() : text.getTextContent()));
        }
        // Only the first child of the response element becomes the result, and any later siblings
        // are dropped; ksoap2's getResponse gives a Vector of all the response's children when
        // there is more than one.
        Element first = firstChild(response, null);
        result = first == null ? null : read(first);
    }

    /** The first child element with the given local name (any name if null). */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Object read(Element e) {
        if ("true".equals(e.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        if (firstChild(e, null) == null) {
            return new SoapPrimitive(e.getNamespaceURI(), e.getLocalName(), e.getTextContent());
        }
        SoapObject obj = new SoapObject(e.getNamespaceURI(), e.getLocalName());
        for (Element c = firstChild(e, null); c != null; c = nextSibling(c)) {
            obj.addProperty(c.getLocalName(), read(c));
        }
        return obj;
    }

    private static Element nextSibling(Element e) {
        for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }
}
