/*
 * Writes the envelope's XML, requires a 200 answer and reads it whole before parsing, so
 * responseDump holds the raw text even when parsing then fails.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Replacement for ksoap2-android's HttpTransportSE, which no registry serves. call() POSTs the
 * envelope with its SOAPAction header and reads the answer's result element with the
 * XmlPullParser Android ships. Transport failures and HTTP errors throw IOException, an answer
 * that is not a SOAP envelope XmlPullParserException.
 */
public class HttpTransportSE {
    public boolean debug;
    public String responseDump;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(envelope.toXml().getBytes("UTF-8"));
        }
        String answer;
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("SOAP call answered HTTP " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                answer = new String(in.readAllBytes(), "UTF-8");
            }
        } finally {
            connection.disconnect();
        }
        if (debug) {
            responseDump = answer;
        }
        envelope.setResponse(parseResult(answer));
    }

    /** The first child of the method's response element, as in .NET's MethodResult. */
    private static SoapPrimitive parseResult(String answer) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(answer));
        int depthOfBody = -1;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (depthOfBody < 0 && "Body".equals(parser.getName()) && SoapEnvelope.ENV.equals(parser.getNamespace())) {
                depthOfBody = parser.getDepth();
            } else if (depthOfBody > 0 && parser.getDepth() == depthOfBody + 2) {
                // nextText throws when the result element has child elements, so this stub yields
                // only simple values, where ksoap2 gives a SoapObject for a complex result.
                return new SoapPrimitive(parser.getNamespace(), parser.getName(), parser.nextText());
            }
        }
        if (depthOfBody < 0) {
            throw new XmlPullParserException("The answer holds no SOAP Body");
        }
        return null;
    }
}
