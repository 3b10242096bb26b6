/*
 * Base for the key types: holds the algorithm id and whether the key is virtual, and defines the
 * algorithm ids and AES mode flags used by subclasses such as SessionKey and RSAPKey.
 */
package com.valtador.algorithm;

public class Key {

	public static final int ALGORITHM_ID_AES = 1;
	public static final int ALGORITHM_ID_RSA = 131073;
	public static final int ALGORITHM_ID_SHA1 = 65537;

	/***
	 * 该参数在对称算法中使用，标识加密模式
	 */
	/** 对数据进行 ECB 加密 */
	public static final int ENC_FLAG_MODE_ECB = 0;
	/** 对数据进行 CBC 加密 */
	public static final int ENC_FLAG_MODE_CBC = 1;
	/** 加密模式掩码 */
	public static final int ENC_FLAG_MODE_MASK = 0xffff;

	protected byte[] keyDat;//密钥
	protected int algid;//密钥算法id
	protected short oIndex;//密钥索引

	protected boolean hasVKey;//密钥是否是虚拟密钥

	public Key(int algid, boolean hasVKey) {
		super();
		this.algid = algid;
		this.hasVKey = hasVKey;
	}

	public int getAlgid() {
		return algid;
	}

	public boolean isHasVKey() {
		return hasVKey;
	}

}
