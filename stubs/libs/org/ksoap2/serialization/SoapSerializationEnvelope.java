package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * Replacement for ksoap2-android's SoapSerializationEnvelope, which no registry serves. It writes
 * the request object as a SOAP 1.1 envelope and holds the result that HttpTransportSE read back.
 * With dotNet set, the parameters are written in the method's namespace, as .NET services expect;
 * without it they are unqualified.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    private SoapObject request;
    private SoapPrimitive response;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        this.request = request;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(SoapPrimitive response) {
        this.response = response;
    }

    public String toXml() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
        xml.append('<').append(request.name).append(" xmlns=\"").append(request.namespace).append("\">");
        writeProperties(xml, request);
        xml.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private void writeProperties(StringBuilder xml, SoapObject parent) {
        for (Object[] property : parent.properties) {
            xml.append('<').append(property[0]).append(dotNet ? ">" : " xmlns=\"\">");
            if (property[1] instanceof SoapObject) {
                writeProperties(xml, (SoapObject) property[1]);
            } else {
                xml.append(escape(String.valueOf(property[1])));
            }
            xml.append("</").append(property[0]).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
