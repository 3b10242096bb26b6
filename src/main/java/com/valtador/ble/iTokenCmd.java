/*
 * Frames commands for the key, sends them through an iToken and checks each reply, trying at most
 * ten times. A frame is a little-endian length, a 16-bit CRC over everything from byte 4 on, an
 * instruction byte, a parameter byte and the data. One static iTokenCrc holds the CRC settings for
 * all instances; it starts from the constants below and is replaced when the key answers with new
 * parameters. The remaining methods forward to iToken.
 */
package com.valtador.ble;

import cn.zalvazo.app.SenseKeyDev;
import cn.zalvazo.app.SensekeyManager;
import cn.zalvazo.ble.ZalvazoBleUtils;

import com.valtador.encrypt.BleConnectCallback;
import com.valtador.encrypt.DynByteArray;
import com.valtador.token.TokenManager;

public class iTokenCmd {

	public static final int SKEY_CRC_ERROR = 0x92;

	// Standard CRC parameters are polynomial, initial_remainder final_xor_value,
	// reflect_data,
	// and reflect_remainder.
	private static final boolean reflect_data = true;
	private static final boolean reflect_remainder = true;
	private static final short polynomial = 0x1021;
	private static final short initial_remainder = (short) 0xFFFF;
	private static final short final_xor_value = 0x0000;

	private static iTokenCrc tokencrc = null;
	private iToken token = null;
	private String TAG = "iTokenCmd";

	public iTokenCmd(TokenManager tokenmgr, SenseKeyDev device, BleConnectCallback callback) {
		token = new iToken(device, tokenmgr, callback);
		if (tokencrc == null) {
			synchronized (iTokenCmd.class) {
				if (tokencrc == null) {
					tokencrc = new iTokenCrc(polynomial, initial_remainder, final_xor_value, reflect_data,
							reflect_remainder);
				}
			}
		}

	}

	// 配对
	public int bond(String pairpin) {
		return token.bond(pairpin);
	}

	public boolean isBond() {
		return token.isBond();
	}
	
	public int removeBond() {
		return token.removeBond();
	}

	// 读取预授权信息
	public int getPreauthInfo(DynByteArray idm2, DynByteArray idd, DynByteArray iv0, DynByteArray userinfo) {
		return token.getPreauthInfo(idm2, idd, iv0, userinfo);
	}

	// 读取用户信息
	public int getUserInfo(DynByteArray userinfo) {
		return token.getUserInfo(userinfo);
	}

	// 通知令牌用户笔码产生
	public int paird(byte[] authcode, String pairpin) {
		return token.paird(authcode, pairpin);
	}

	public int connectTemp() {
		return token.connectTemp();
	}

	public int connect() {
		return token.connect();
	}


	// change pair pin
	public int changePairPin(String oldPin, String newPin) {
		return token.changePairPin(oldPin, newPin);
	}

	public int reConnect() {
		return token.reConnect();
	}
	

	public boolean isConnected() {
		return token.isConnected();
	}

	public int disConnect() {
		return token.disConnect();
	}

	/**
	 * Builds a six-byte poll frame with length 4, instruction 0x40, parameter 0xFE and no data,
	 * and returns whatever reply it yields, which may be null.
	 */
	byte[] get_response() {
		byte[] s_dat = new byte[6];
		s_dat[0] = 0x04;
		s_dat[1] = 0x00;
		s_dat[4] = 0x40;
		s_dat[5] = (byte) 0xFE;

		short Crc16 = tokencrc.crcCalc(s_dat, 4);
		s_dat[2] = (byte) (Crc16 & 0xFF);
		s_dat[3] = (byte) ((Crc16 >> 8) & 0xFF);

		SensekeyManager.SenseApiReturns retDataRef = new SensekeyManager.SenseApiReturns();
		token.call(s_dat, retDataRef);
		return (byte[]) retDataRef.returns[0];
	}

	public int CmdTransmit(byte bIns, byte bParam, byte[] bData, DynByteArray resp) {
		int cnt;
		int s_len;
		byte[] s_dat;
		short Crc16;

		byte[] r_dat;
		int r_len;
		int ret;
		boolean bwait = true;

		// The length field counts the CRC, instruction and parameter bytes plus the data, but not
		// itself: three data bytes give s_len 7 in a nine-byte frame.
		s_len = bData.length + 4;
		s_dat = new byte[s_len + 2];
		s_dat[0] = (byte) (s_len & 0xFF);
		s_dat[1] = (byte) ((s_len >> 8) & 0xFF);
		s_dat[4] = bIns;
		s_dat[5] = bParam;
		System.arraycopy(bData, 0, s_dat, 6, bData.length);

		Crc16 = tokencrc.crcCalc(s_dat, 4);
		s_dat[2] = (byte) (Crc16 & 0xFF);
		s_dat[3] = (byte) ((Crc16 >> 8) & 0xFF);
		ret = -270;
		cnt = 10;
		// Running out of attempts leaves cnt at -1, while break leaves it at zero or above, which
		// is how the end of the method tells the two apart.
		while (cnt-- != 0) {
			ret = -270;
			// The command is sent on the first pass, after a null reply and after CRC
			// renegotiation; after a non-null reply that fails a check, the key is polled with
			// get_response instead.
			if (bwait) {
				bwait = false;
				SensekeyManager.SenseApiReturns retDataRef = new SensekeyManager.SenseApiReturns();
				ret = token.call(s_dat, retDataRef);
				ZalvazoBleUtils.LOG_W(TAG, "结果：" + ret);
				int num  = 0;
				// link dropped during the call: close the old one and connect again
				if (ret == -5 && !token.isConnected()) {
					long startTime = System.currentTimeMillis();
					ret = token.disConOld();
					ZalvazoBleUtils.LOG_W(TAG, "中途断开，尝试关闭" + ret);
					ret = connect();
					ZalvazoBleUtils.LOG_W(TAG, "重新连接" + ret);
					ZalvazoBleUtils.LOG_W(TAG, "" + num
							+ "中途断开连接了,reConnect()" + token.isConnected()
							+ (System.currentTimeMillis() - startTime));
					if (ret == -998) {
						return ret;
					}
				}
				r_dat = (byte[]) retDataRef.returns[0];
				if (r_dat == null) {
					bwait = true;
					continue;
				}
			} else {
				r_dat = get_response();
				if (r_dat == null) {
					continue;
				}
			}
			if (r_dat.length < 6) {
				continue;
			}
			r_len = (r_dat[0] & 0xFF) + ((r_dat[1] << 8) & 0xFF00);
			// A reply is dropped unless its length field equals the number of bytes after that
			// field, matching the send framing.
			if (r_len != (r_dat.length - 2)) {
				continue;
			}
			ret = (r_dat[4] & 0xFF) + ((r_dat[5] << 8) & 0xFF00);
			if (ret == SKEY_CRC_ERROR) {
				// the key sent new CRC parameters: adopt them and resend
				if (r_len < 16) {
					// Too short to carry the eight parameter bytes read from offset 6.
					continue;
				}
				iTokenCrc keyCrc = new iTokenCrc(r_dat, 6);

				// The new parameters are adopted only if the reply's own CRC matches when computed
				// with them.
				int keyCrc16 = keyCrc.crcCalc(r_dat, 4);
				if (r_dat[2] != (byte) (keyCrc16 & 0xFF)) {
					continue;
				}
				if (r_dat[3] != (byte) ((keyCrc16 >> 8) & 0xFF)) {
					continue;
				}
				synchronized (iTokenCmd.class) {
					tokencrc = keyCrc;
				}
				bwait = true;
				// The pending command is re-signed with the adopted parameters, and bwait makes
				// the next pass resend it.
				Crc16 = tokencrc.crcCalc(s_dat, 4);
				s_dat[2] = (byte) (Crc16 & 0xFF);
				s_dat[3] = (byte) ((Crc16 >> 8) & 0xFF);
			} else {
				Crc16 = tokencrc.crcCalc(r_dat, 4);
				if (r_dat[2] != (byte) (Crc16 & 0xFF)) {
					continue;
				}
				if (r_dat[3] != (byte) ((Crc16 >> 8) & 0xFF)) {
					continue;
				}

				if (resp != null && r_len > 4) {
					// Only the payload after the status bytes is copied: r_len 10 copies six bytes
					// starting at offset 6.
					resp.setData(r_dat, 6, r_len - 4);
				}
				break;
			}
		}

		// Exhausted attempts give -270; otherwise a nonzero status gets its top bit set, so status
		// 1 becomes 0x80000001, a negative int, while 0 still means success.
		if (cnt == -1)
			ret = -270;
		else if (ret != 0)
			ret |= 0x80000000;

		return ret;
	}

	public int readRssi() {
		return token.readRssi();
	}

	public int readBatteryValue() {
		return token.readBatteryValue();
	}

	public int readKeySoftwareVersion(StringBuffer version) {
		return token.readKeySoftwareVersion(version);
	}

	/**
	 * Write user information to the device.
	 */
	public int writeUserInfo(byte[] bUserInfo) {
		return token.writeUserInfo(bUserInfo);
	}

}
