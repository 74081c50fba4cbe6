package org.ksoap2;

/**
 * Replacement for ksoap2-android's SoapEnvelope, which no registry serves: the SOAP version and
 * the envelope's namespaces.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
