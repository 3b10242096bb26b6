/*
 * Plain holder for the modulus and exponent strings of an XML RSA key; both start null and nothing
 * here checks or decodes them.
 */
package com.gardevik.gmpp.rsa;

/**
 * xml格式rsa key 的模数和指数 (base64)
 *
 */
public class KeyDat {
    private String modulus;
    private String exponent;

    public String getModulus() {
        return modulus;
    }

    public void setModulus(String modulus) {
        this.modulus = modulus;
    }

    public String getExponent() {
        return exponent;
    }

    public void setExponent(String exponent) {
        this.exponent = exponent;
    }
}
