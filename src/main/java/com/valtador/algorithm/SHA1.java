/*
 * Returns the 20-byte SHA-1 of a whole array, using a new digest on each call.
 */
package com.valtador.algorithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1 {

	/**
	 * 返回 data 的 SHA-1 摘要（20 字节）
	 */
	public static byte[] eccrypt(byte[] data) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return md.digest(data);
	}
}
