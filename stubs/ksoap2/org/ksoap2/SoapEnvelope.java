// Small stand-in for the ksoap2 SOAP client library, written for this app: the envelope base.
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A SOAP envelope: turns the outgoing body into request XML and reads the reply.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    public final int version;

    /** The outgoing body (the method call). */
    public Object bodyOut;

    protected SoapEnvelope(int version) {
        this.version = version;
    }

    /** The whole request document as text. */
    public abstract String toXml();

    /** Reads a reply document; a SOAP fault is thrown as an IOException. */
    public abstract void parse(InputStream in) throws IOException, XmlPullParserException;
}
