// Stand-in for the obfuscated SOAP client library (org.b.*): the SOAP 1.1 serialization envelope. It
// writes the request (a SOAP object whose properties are sent as text) and reads the response body: a
// Fault becomes org.b.c_2, any other first body element becomes a SOAP object (h) whose children are
// nested objects or primitives (i).
package org.b.a;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes a request envelope from the SOAP object set with a(...) and the given headers, and reads
 * a response body into field a, either as a fault or as nested h and i values.
 */
public class j {
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** bodyIn: the response read by the transport */
    public Object a;
    /** dotNet: properties are written in the method's namespace */
    public boolean o;
    /** implicitTypes: no xsi:type on the properties */
    public boolean p;
    /**
     * The version is stored but never read, and request always writes the SOAP 1.1 envelope
     * namespace.
     */
    final int version;
    Object bodyOut;

    public j(int version) {
        this.version = version;
    }

    /** setOutputSoapObject */
    public void a(Object body) {
        bodyOut = body;
    }

    public String request(List<org.b.a_2> headers) {
        h body = (h) bodyOut;
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        s.append("<v:Envelope xmlns:v=\"").append(ENV).append("\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
         .append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\"><v:Header>");
        if (headers != null) {
            for (org.b.a_2 header : headers) {
                s.append('<').append(header.name).append(" xmlns=\"").append(escape(header.namespace)).append("\">")
                 .append(escape(header.text)).append("</").append(header.name).append('>');
            }
        }
        s.append("</v:Header><v:Body><n0:").append(body.name).append(" xmlns:n0=\"").append(escape(body.namespace)).append("\">");
        for (int k = 0; k < body.y_(); k++) {
            String name = (o ? "n0:" : "") + body.names.get(k);
            Object value = body.a_(k);
            s.append('<').append(name);
            if (value == null) {
                s.append(" i:nil=\"true\"/>");
                continue;
            }
            // Only Boolean and Integer get their own xsi:type here, and every other value is typed
            // as string.
            if (!p) s.append(" i:type=\"d:").append(value instanceof Boolean ? "boolean" : value instanceof Integer ? "int" : "string").append('"');
            s.append('>').append(escape(value.toString())).append("</").append(name).append('>');
        }
        s.append("</n0:").append(body.name).append("></v:Body></v:Envelope>");
        return s.toString();
    }

    public void response(byte[] xml) throws XmlPullParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            Element body = child(envelope, "Body");
            Element first = body == null ? null : child(body, null);
            if (first == null) throw new XmlPullParserException("no SOAP body");
            if ("Fault".equals(first.getLocalName()) && ENV.equals(first.getNamespaceURI())) {
                Element text = child(first, "faultstring");
                a = new org.b.c_2(text == null ? "" : text.getTextContent());
            } else {
                a = read(first);
            }
        } catch (XmlPullParserException e) {
            throw e;
        } catch (Exception e) {
            throw new XmlPullParserException(e.toString());
        }
    }

    static Object read(Element element) {
        if (child(element, null) == null) {
            return new i(element.getNamespaceURI(), element.getLocalName(), element.getTextContent());
        }
        h object = new h(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) object.b(n.getLocalName(), read((Element) n));
        }
        return object;
    }

    static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
