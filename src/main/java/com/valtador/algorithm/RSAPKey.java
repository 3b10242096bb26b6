/*
 * Holds an RSA public key. setKeyDat wraps its raw bytes into an X.509 SubjectPublicKeyInfo
 * structure and then parses it with KeyFactory, so malformed input throws. encrypt and verifySign
 * work in software on those stored bytes through RSA, so setKeyDat must be called before them.
 * decrypt and sign hand oIndex to the Token and are allowed only for virtual keys, otherwise
 * returning KEY_NO_VKEY.
 */
package com.valtador.algorithm;

import com.valtador.encrypt.DynByteArray;
import com.valtador.encrypt.ErrorCode;
import com.valtador.token.Token;
import com.valtador.util.SenseAPIUtils;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RSAPKey extends Key {
	private String TAG = "RSAPkey";

	private byte[] keyId;//密钥id

	private String CERT_HASH;//密钥证书哈希值

	// RSA 算法标识（AlgorithmIdentifier）的 DER 编码
	private static byte[] rsaAlgorithmIdentifier = new byte[] { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00 };

	public int keybitlen;//密钥长度

	/**
	 * 
	 * @param algid
	 *            算法ID
	 * @param hasVKey
	 *            是否是虚拟密钥
	 * @param keyId
	 *            密钥id
	 */
	public RSAPKey(int algid, boolean hasVKey, byte[] keyId) {
		super(algid, hasVKey);
		this.keyId = keyId;
	}

	public byte[] getKeyId() {
		return keyId;
	}

	public String getCERT_HASH() {
		return CERT_HASH;
	}

	public void setCERT_HASH(String certHash) {
		CERT_HASH = certHash;
	}

	public short getoIndex() {
		return oIndex;
	}

	public void setoIndex(short oIndex) {
		this.oIndex = oIndex;
	}

	public byte[] getKeyDat() {
		return keyDat;
	}

	public void setKeyDat(byte[] keyDat) throws InvalidKeySpecException {
		SenseAPIUtils.LOG_E(TAG, "锁内X509编码前的公钥值：" + SenseAPIUtils.byte2HexString(keyDat));
		// The bit length is inferred only from the input size: over 255 bytes counts as 2048,
		// otherwise 1024.
		if (keyDat.length > 255) {
			this.keybitlen = 2048;
		} else {
			this.keybitlen = 1024;
		}
		int bitslen;// bitstring 部分的总长度
		// BIT STRING size is the tag, the length bytes (the two-byte form above 255), the leading
		// zero and the key; e.g. 140 key bytes give 144, and 270 give 275.
		if (keyDat.length > 255) {
			bitslen = keyDat.length + 5;
		} else {
			bitslen = keyDat.length + 4;
		}
		int sqlen = bitslen + rsaAlgorithmIdentifier.length;
		int len;
		// Adding the 15-byte identifier, 140 key bytes give sqlen 159 and a 162-byte total with
		// header 30 81 9F; 270 give 290 and 294 with header 30 82 01 22.
		if (sqlen > 255) {
			len = sqlen + 4;
		} else {
			len = sqlen + 3;
		}
		int index = 0;
		this.keyDat = new byte[len];
		this.keyDat[index++] = 0x30;// seq标签
		if (sqlen > 255) {
			this.keyDat[index++] = (byte) 0x82;// seq长度占两个字节
			this.keyDat[index++] = (byte) ((sqlen >> 8) & 0xFF);// 存放长度的尾部
			this.keyDat[index++] = (byte) (sqlen & 0xFF);// 存放长度的尾部
		} else {
			this.keyDat[index++] = (byte) 0x81;// seq长度占用一个字节
			this.keyDat[index++] = (byte) (sqlen & 0xFF);//存放长度的尾部
		}

		System.arraycopy(rsaAlgorithmIdentifier, 0, this.keyDat, index, rsaAlgorithmIdentifier.length);
		index += rsaAlgorithmIdentifier.length;
		this.keyDat[index++] = 0x03;// bitstr标签
		if (keyDat.length > 255) {
			this.keyDat[index++] = (byte) 0x82;// bitstring长度占两个字节
			this.keyDat[index++] = (byte) (((keyDat.length + 1) >> 8) & 0xFF);// 存放长度的尾部
			this.keyDat[index++] = (byte) ((keyDat.length + 1) & 0xFF);// 存放长度的尾部
			// This is the BIT STRING's unused-bits count, always zero here.
			this.keyDat[index++] = 0x00;// 占位
		} else {
			this.keyDat[index++] = (byte) 0x81;// bitstring长度占1个字节
			this.keyDat[index++] = (byte) ((keyDat.length + 1) & 0xFF);//存放长度的尾部
			this.keyDat[index++] = 0x00;// 占位
		}
		System.arraycopy(keyDat, 0, this.keyDat, index, keyDat.length);
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(this.keyDat);
		SenseAPIUtils.LOG_E(TAG, "锁内X509编码后的公钥值：" + SenseAPIUtils.byte2HexString(this.keyDat));
		KeyFactory keyFactory = null;
		try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The parsed key is discarded. A bad encoding throws InvalidKeySpecException out of this
		// method after this.keyDat has already been replaced.
		keyFactory.generatePublic(keySpec);
	}

	public int encrypt(byte[] plain, DynByteArray ciphter) {
		byte[] result = null;
		try {
			result = RSA.encryptByPublicKey(plain, keyDat);
		} catch (Exception e) {
			e.printStackTrace();
			SenseAPIUtils.LOG_E(TAG, "RSAPublicKey encrypt error");
			return ErrorCode.KEY_ALGORITHM_ERROR;
		}

		// A null result still returns 0 and leaves ciphter unchanged.
		if (result != null)
			ciphter.setData(result);
		return 0;
	}

	/***
	 * 私钥解密,调用时需要指定密钥的索引
	 */
	public int decrypt(byte[] ciphter, DynByteArray plain, Token token) {
		if (hasVKey) {
			return token.VKeyDecrypt(oIndex, ciphter, plain);
		}
		return ErrorCode.KEY_NO_VKEY;
	}

	/***
	 * 签名函数,调用时需要指定密钥的索引
	 */
	public int sign(byte[] hash, DynByteArray sign, Token token) {
		if (hasVKey) {
			return token.VKeySign(oIndex, hash, sign);
		}
		return ErrorCode.KEY_NO_VKEY;
	}

	/***
	 * 验签
	 */
	public int verifySign(byte[] hash, byte[] sign) {
		return RSA.verifySign(hash, keyDat, sign);
	}
}
