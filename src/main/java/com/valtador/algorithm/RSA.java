/*
 * Parses the X.509 DER key bytes again on every call and uses the key either for raw encryption or
 * for a SHA1withRSA signature check.
 */
package com.valtador.algorithm;

import com.valtador.encrypt.ErrorCode;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 公钥运算，公钥为 X.509 (SubjectPublicKeyInfo) DER 编码
 */
public class RSA {

	/**
	 * 公钥加密。调用方已按 PKCS#1 v1.5 类型 2 填充好整块数据，这里只做裸 RSA 运算
	 */
	public static byte[] encryptByPublicKey(byte[] data, byte[] key) throws Exception {
		// With NoPadding the output is the bare RSA result of data, so any padding must already be
		// in data.
		Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, getPublicKey(key));
		return cipher.doFinal(data);
	}

	/**
	 * 验签（SHA1withRSA，data 为原始数据，sign 为大端签名值）
	 * @return 0 成功，KEY_VERIFY_FAILED 失败
	 */
	public static int verifySign(byte[] data, byte[] key, byte[] sign) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(getPublicKey(key));
			signature.update(data);
			// A mismatch and any exception, such as unparsable key bytes, both end in
			// KEY_VERIFY_FAILED.
			if (signature.verify(sign))
				return ErrorCode.SKEY_SUCCESS;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ErrorCode.KEY_VERIFY_FAILED;
	}

	private static PublicKey getPublicKey(byte[] key) throws Exception {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
		return KeyFactory.getInstance("RSA").generatePublic(keySpec);
	}
}
