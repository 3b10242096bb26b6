package cn.zalvazo.algrithm;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 OFB 模式（无填充），密文与明文等长，加密和解密是同一运算。
 * The OFB keystream is built from AES/ECB/NoPadding, so any provider with plain AES will do.
 * The caller's IV array is only read, never kept or changed.
 */
public class AES {

	private static final int BLOCK_SIZE = 16;

	/**
	 * OFB128 加密；key 为 16 字节，iv 为 16 字节。失败返回 null
	 */
	public static byte[] encrypt_Ofb128(byte[] data, byte[] key, byte[] iv) {
		return ofb128(data, key, iv);
	}

	/**
	 * OFB128 解密；key 为 16 字节，iv 为 16 字节。失败返回 null
	 */
	public static byte[] decrypt_Ofb128(byte[] data, byte[] key, byte[] iv) {
		return ofb128(data, key, iv);
	}

	private static byte[] ofb128(byte[] data, byte[] key, byte[] iv) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
			byte[] out = new byte[data.length];
			byte[] stream = new byte[BLOCK_SIZE];
			System.arraycopy(iv, 0, stream, 0, BLOCK_SIZE);
			for (int i = 0; i < data.length; i++) {
				// 每 16 字节用上一块的输出重新加密得到新的密钥流
				if (i % BLOCK_SIZE == 0) {
					stream = cipher.doFinal(stream);
				}
				out[i] = (byte) (data[i] ^ stream[i % BLOCK_SIZE]);
			}
			return out;
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			return null;
		}
	}
}
