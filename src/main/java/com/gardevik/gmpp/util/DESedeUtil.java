/*
 * Provides Triple DES encryption and decryption of strings with Base64 text, plus a separate hex
 * scrambling of tokens and repeated Base64 encoding. With a cid, the key is its last 24 characters
 * and the CBC IV its first 8. Without one, the fixed keyBytes key is used with the provider's
 * default mode and no IV.
 */
package com.gardevik.gmpp.util;

import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESedeUtil {
	private static final String algorithm = "DESede";// 定义 加密算法,可用
	private static final String algorithm3 = "DESede/CBC/PKCS5Padding";// 定义 加密算法,可用 DES,DESede,Blowfish
	// 24-byte DESede key used when no device id is given
	private static final byte[] keyBytes = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00 };

	/**
	 * 
	 * Description: encrypt the source string, result is base64 encoded
	 * 
	 * @param cid
	 * @param src
	 */
	public static String encryptMode(String cid, String src) {
		try {
			// A cid shorter than 24 characters makes substring throw, and the catch below turns
			// that into a null result.
			SecretKey deskey = new SecretKeySpec((cid == null) ? keyBytes : get3DesKey(cid).getBytes(), algorithm);
			Cipher cipher = Cipher.getInstance((cid == null) ? algorithm : algorithm3);
			if(cid != null){
				IvParameterSpec ips = new IvParameterSpec(get3DesIV(cid).getBytes());
				cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
			} else{
				cipher.init(Cipher.ENCRYPT_MODE, deskey);
			}
			byte[] encrypted = cipher.doFinal(src.getBytes());
			return Base64.encode(encrypted, 0, encrypted.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Description: decrypt the base64 encoded source string
	 * 
	 * @param cid
	 * @param src
	 */
	public static String decryptMode(String cid, String src) {
		try {
			SecretKey deskey = new SecretKeySpec((cid == null) ? keyBytes : get3DesKey(cid).getBytes(), algorithm);
			Cipher cipher = Cipher.getInstance((cid == null) ? algorithm : algorithm3);
			if(cid != null){
				IvParameterSpec ips = new IvParameterSpec(get3DesIV(cid).getBytes());
				cipher.init(Cipher.DECRYPT_MODE, deskey, ips);
			} else{
				cipher.init(Cipher.DECRYPT_MODE, deskey);
			}
			// Decryption needs the same cid used to encrypt, because key and IV both come from it.
			return new String((cipher.doFinal(Base64.decode(src, 0, src.length()))));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * Description: encrypt user token
	 * 
	 * @param str
	 * @return token
	 */
	
	public static String encryptToken(String str) {

		// The result is one hex digit for rd (1 to 15), then the current millis, "#|,|#" and the
		// input, each character XORed with rd and written as four hex digits; with rd 3, 'A'
		// (0x41) becomes "0042".
		long time = new Date().getTime();
		int rd = (int) (Math.round(Math.random() * 14) + 1);
		str = time + "#|,|#" + str;
		int len = str.length();
		String buf = "";

		for (int i = 0; i < len; i++) {

			int ch = str.charAt(i);
			String x = Integer.toHexString(ch ^ rd);
			if (x.length() == 1)
				x = "000" + x;
			else if (x.length() == 2)
				x = "00" + x;
			else if (x.length() == 3)
				x = "0" + x;
			buf += x;
		}
		buf = Integer.toHexString(rd) + buf;

		return buf;
	}
	
	private static String get3DesKey(String cid) {
		return cid.substring(cid.length() - 24);
	}
	
	private static String get3DesIV(String cid) {
		return cid.substring(0, 8);
	}
	
	public static String toBase64(String cid, int times){
		String result = cid;
		// Each round encodes the previous result, so times of zero or less returns cid unchanged.
		for(int i = 1; i <= times; i++){
			result = Base64.encode(result.getBytes(), 0, result.getBytes().length);
		}
		return result;
	}
}
