package com.gardevik.gmpp.util;

/**
 *
 * Class tool: base64 processing tools
 * 
 */
public class Base64Util {

	/**
	 *
	 * Description: decode a base64 encoded string
	 * 
	 * @param decodeString
	 *            base64 encoded string
	 * @return the decoded bytes
	 */
	public static byte[] decode(String decodeString) throws Exception {
		return android.util.Base64.decode(decodeString.getBytes(), android.util.Base64.DEFAULT);
	}

	/**
	 *
	 * Description: encode the bytes to a base64 string without line wrapping
	 * 
	 * @param encodeByte
	 *            bytes to encode
	 * @return the base64 encoded string
	 */
	public static String encode(byte[] encodeByte) throws Exception {
		return new String(android.util.Base64.encode(encodeByte, android.util.Base64.NO_WRAP));
	}
}
