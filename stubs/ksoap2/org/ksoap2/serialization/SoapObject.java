// Small stand-in for the ksoap2 SOAP client library, written for this app: a named element with child properties.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A method call (outgoing) or a complex element of a reply (incoming), with its
 * properties in the order they were added.
 */
public class SoapObject {

    final String namespace;
    final String name;
    final List<String> names = new ArrayList<String>();
    final List<Object> values = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Adds a child value: String, Integer, Long, Boolean, Double, Float, SoapObject or null. */
    public SoapObject addProperty(String name, Object value) {
        names.add(name);
        values.add(value);
        return this;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < names.size(); i++) {
            sb.append(names.get(i)).append('=').append(values.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
