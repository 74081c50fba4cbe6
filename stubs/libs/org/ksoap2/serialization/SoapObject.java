package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for ksoap2-android's SoapObject, which no registry serves: a named element in a
 * namespace with its ordered children, each a value or a nested SoapObject.
 */
public class SoapObject {
    final String namespace;
    final String name;
    final List<Object[]> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new Object[] {name, value});
        return this;
    }

    public SoapObject addSoapObject(SoapObject soapObject) {
        properties.add(new Object[] {soapObject.name, soapObject});
        return this;
    }
}
