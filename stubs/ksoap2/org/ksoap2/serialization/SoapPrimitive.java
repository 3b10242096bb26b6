// Small stand-in for the ksoap2 SOAP client library, written for this app: a text element of a reply.
package org.ksoap2.serialization;

/**
 * A simple (text-only) element of a reply; toString() gives its text.
 */
public class SoapPrimitive {

    final String namespace;
    final String name;
    final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return value;
    }
}
