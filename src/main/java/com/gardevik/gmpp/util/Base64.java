package com.gardevik.gmpp.util;

import java.io.IOException;
import java.util.Arrays;

/**
 *
 * Class tool: base64 encoding of a part of a buffer or string, without line wrapping
 * (the results go into keys, URLs and JavaScript). Backed by Base64Util.
 * 
 */
public class Base64 {

    /**
     *
     * Description: encode len bytes of data from offset
     * 
     * @return the base64 string, without line breaks
     */
    public static String encode(byte[] data, int offset, int len) {
        try {
            return Base64Util.encode(Arrays.copyOfRange(data, offset, offset + len));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     *
     * Description: decode len characters of data from offset
     * 
     * @throws IOException
     *             when the text is not valid base64
     */
    public static byte[] decode(String data, int offset, int len) throws IOException {
        try {
            return Base64Util.decode(data.substring(offset, offset + len));
        } catch (Exception e) {
            throw new IOException("bad base64: " + e.getMessage());
        }
    }
}
