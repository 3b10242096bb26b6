package com.valtador.algorithm;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 会话密钥的 AES 对称加解密
 */
public class AES {

	/**
	 * 生成 len 字节的随机密钥
	 */
	public static byte[] getKey(int len) {
		return randomBytes(len);
	}

	/**
	 * 生成 len 字节的随机初始向量
	 */
	public static byte[] getIv(int len) {
		return randomBytes(len);
	}

	/**
	 * @param mode
	 *            算法/模式/填充，如 AES/CBC/PKCS5Padding
	 * @param iv
	 *            初始向量，ECB 模式为 null
	 */
	public static byte[] encrypt(String mode, byte[] plain, byte[] key,
			IvParameterSpec iv) throws Exception {
		return doCipher(Cipher.ENCRYPT_MODE, mode, plain, key, iv);
	}

	/**
	 * @param mode
	 *            算法/模式/填充，如 AES/CBC/PKCS5Padding
	 * @param iv
	 *            初始向量，ECB 模式为 null
	 */
	public static byte[] decrypt(String mode, byte[] cipher, byte[] key,
			IvParameterSpec iv) throws Exception {
		return doCipher(Cipher.DECRYPT_MODE, mode, cipher, key, iv);
	}

	private static byte[] doCipher(int opmode, String mode, byte[] in,
			byte[] key, IvParameterSpec iv) throws Exception {
		Cipher cipher = Cipher.getInstance(mode);
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		// ECB 不接受初始向量
		if (iv == null) {
			cipher.init(opmode, keySpec);
		} else {
			cipher.init(opmode, keySpec, iv);
		}
		return cipher.doFinal(in);
	}

	private static byte[] randomBytes(int len) {
		byte[] bytes = new byte[len];
		new SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
