/*
 * An AES session key: each constructor generates a 16-byte key and a 16-byte IV through AES.
 * encrypt and decrypt take their own mode flag rather than the stored field and turn it into a
 * transformation string with getMode. They pass the IV only for CBC. On success they put the
 * result into the DynByteArray and return 0; a null result or an exception returns
 * KEY_ALGORITHM_ERROR and leaves the output untouched.
 */
package com.valtador.algorithm;

import android.text.TextUtils;

import com.valtador.encrypt.DynByteArray;
import com.valtador.encrypt.ErrorCode;
import com.valtador.util.SenseAPIUtils;

import javax.crypto.spec.IvParameterSpec;

public class SessionKey extends Key {

	private String TAG = "SessionKey";
	private int BLOCK_LEN = 16;//AES分组长度，单位字节
	private int KEY_LEN;//密钥长度
	private byte[] KEY_IV;//IV

	/**
	 * 
	 * @param algid
	 *            算法ID
	 * @param hasVKey
	 *            是否为虚拟密钥
	 */
	public SessionKey(int algid, boolean hasVKey) {
		super(algid, hasVKey);
		// With the mask flag, getMode yields plain "AES", leaving mode and padding to the
		// provider's defaults.
		flag = ENC_FLAG_MODE_MASK;//默认模式
		KEY_LEN = 16;
		keyDat = AES.getKey(KEY_LEN);
		KEY_IV = AES.getIv(BLOCK_LEN);
	}

	/**
	 * 
	 * @param algid
	 *            算法ID
	 * @param hasVKey
	 *            是否为虚拟密钥
	 * @param flag
	 *            AES加密模式，0:ECB 1:CBC
	 */
	public SessionKey(int algid, boolean hasVKey, int flag) {
		super(algid, hasVKey);
		// Any flag other than ECB or CBC falls back to ECB here.
		if (flag == SessionKey.ENC_FLAG_MODE_CBC || flag == SessionKey.ENC_FLAG_MODE_ECB)
			this.flag = flag;
		else
			this.flag = SessionKey.ENC_FLAG_MODE_ECB;//默认模式
		KEY_LEN = 16;
		keyDat = AES.getKey(KEY_LEN);
		KEY_IV = AES.getIv(BLOCK_LEN);
	}

	private int flag;//AES算法模式

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public byte[] getKEY_IV() {
		return KEY_IV;
	}

	public void setKeyDat(byte[] keyDat) {
		this.keyDat = keyDat;
	}

	public byte[] getKeyDat() {
		return keyDat;
	}

	public void setKEY_IV(byte[] keyIv) {
		KEY_IV = keyIv;
	}

	public int getBLOCK_LEN() {
		return BLOCK_LEN;
	}

	public int getKEY_LEN() {
		return KEY_LEN;
	}

	/***
	 * 对称加密,调用后需要获取密文信息
	 */
	public int encrypt(int flag, byte[] plain, DynByteArray cipher) {
		IvParameterSpec iv = null;
		// E.g. flag 1 with the AES algid gives "AES/CBC/PKCS5Padding".
		String mode = getMode(flag);
		switch (flag) {
		case ENC_FLAG_MODE_ECB:
			break;
		case ENC_FLAG_MODE_CBC:
			// Only CBC uses the IV; ECB and every other flag pass null.
			iv = new IvParameterSpec(KEY_IV);
			break;
		default:
			break;
		}
		byte[] result = null;
		try {
			result = AES.encrypt(mode, plain, keyDat, iv);
			if (result == null) {
				return ErrorCode.KEY_ALGORITHM_ERROR;
			}
		} catch (Exception e) {
			SenseAPIUtils.LOG_E(TAG, "SessionKey encrypt error");
			e.printStackTrace();
			return ErrorCode.KEY_ALGORITHM_ERROR;
		}
		cipher.setData(result);
		return 0;
	}

	/***
	 * 对称解密,调用后需要获取明文信息
	 */
	public int decrypt(int flag, byte[] cipher, DynByteArray plain) {
		IvParameterSpec iv = null;
		String mode = getMode(flag);
		switch (flag) {
		case ENC_FLAG_MODE_ECB:
			break;
		case ENC_FLAG_MODE_CBC:
			iv = new IvParameterSpec(KEY_IV);
		default:
			break;
		}
		byte[] result = null;
		try {
			result = AES.decrypt(mode, cipher, keyDat, iv);
			if (result == null) {
				return ErrorCode.KEY_ALGORITHM_ERROR;
			}
		} catch (Exception e) {
			e.printStackTrace();
			SenseAPIUtils.LOG_E(TAG, "SessionKey decrypt error");
			return ErrorCode.KEY_ALGORITHM_ERROR;
		}
		plain.setData(result);
		return 0;
	}

	private String getMode(int flag) {
		String mode = "";
		String algorithm = "";
		String padding = "PKCS5Padding";
		String flagString = "";
		// Any algid other than AES returns an empty mode string.
		switch (algid) {
		case ALGORITHM_ID_AES:
			algorithm = "AES";
			switch (flag) {
			case ENC_FLAG_MODE_ECB:
				flagString = "ECB";
				break;
			case ENC_FLAG_MODE_CBC:
				flagString = "CBC";
				break;
			case ENC_FLAG_MODE_MASK:
				flagString = "";
				break;
			default:
				// Unknown flags become ECB, matching the three-argument constructor.
				flagString = "ECB";
				break;
			}
			// The mask flag leaves flagString empty, giving the bare algorithm name.
			if (TextUtils.isEmpty(flagString)) {
				mode = algorithm;
			} else {
				mode = algorithm + "/" + flagString + "/" + padding;
			}
			break;

		default:
			break;
		}
		return mode;
	}

}
