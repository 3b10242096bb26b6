/*
 * Wraps android.util.Base64 with DEFAULT flags; encode returns an empty string for null input.
 */
package com.valtador.algorithm;

import android.util.Base64;

public class Base64Util {

	public static byte[] decode(String base64) {
		return Base64.decode(base64.getBytes(), Base64.DEFAULT);
	}

	public static String encode(byte[] bt) {
		if (bt == null)
			return "";
		return new String(Base64.encode(bt, Base64.DEFAULT));
	}

}
