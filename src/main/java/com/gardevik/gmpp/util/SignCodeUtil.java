/*
 * Turns a raw signature value into one encoded string. The bytes are reversed and Base64-encoded,
 * and certificate fields are read from the shared signTokenMng.session. Each field is appended
 * after a fixed-width hexadecimal length prefix. That string is then signed with
 * RsaHelper.signData, and the signature is appended with its own length prefix. The session must
 * be open before signCode runs, and each call overwrites signTokenMng.keyID.
 */
package com.gardevik.gmpp.util;

import com.gardevik.gmpp.rsa.RsaHelper;
import com.gardevik.gmpp.view.signTokenMng;
import com.valtador.encrypt.DynByteArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SignCodeUtil {

	/**
	 * 执行签名
	 * @param vsignDATA
	 * @return
	 * @throws Exception
	 */
	public static String signCode(DynByteArray vsignDATA) throws Exception {
        // 获取签名数据（原始签名值，字节反序，base64编码）
        byte[] signResultBin = vsignDATA.getData();
    	// reversArray swaps in place and returns the same array, so signResultBin itself ends up
    	// reversed.
    	byte[] reversedSignResult = reversArray(signResultBin);
		String realSignResult = Base64Util.encode(reversedSignResult);
		// 列出所有keyID
		List<byte[]> keyIDs = new ArrayList<byte[]>();
		signTokenMng.session.listKeys(keyIDs);
		// Index 1 is the second key listed; with fewer than two keys, get throws
		// IndexOutOfBoundsException.
		signTokenMng.keyID= keyIDs.get(1);


		// 获取64位序列号
		DynByteArray NUMBE = new DynByteArray();
		signTokenMng.session.getCertInfoByUse(1, 0, NUMBE, null);
		
		// 获取颁发者名称
		DynByteArray ISSUER_COMMON_NAME = new DynByteArray();
		signTokenMng.session.getCertInfoByUse(1, 3, ISSUER_COMMON_NAME, null);
		
		// 获取签名证书摘要
        DynByteArray THUMBPRINT = new DynByteArray();
        signTokenMng.session.getCertInfoByUse(1, 1, THUMBPRINT, null);
		
		// 获取签名证书名称
		DynByteArray COMMON_NAME = new DynByteArray();
		signTokenMng.session.getCertInfoByUse(1, 2, COMMON_NAME, null);
		
		
		String sVer = "01";
		int certDeviceType = 6;
		// Padded to eight digits: 6 becomes "00000006".
		String sCsiType = getHex(certDeviceType, 8); 
		// 获取系统时间
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String sTime = formatter.format(curDate);

		// 获取签名证书摘要
		String certHash = getCertHashHex(THUMBPRINT.getData());
		// 获取签名证书名称
		String certName = new String(COMMON_NAME.getData());
		// 获取颁发者名称
		String certIssuer = new String(ISSUER_COMMON_NAME.getData());
		// 获取证书序列号
		String certSN = byte2Hex(NUMBE.getData());
		// 证书ID，取证书摘要
		String certID = certHash;
		// 证书ID长度
		String slen0 = getHex(certID.length(), 3);
		// 签名证书摘要长度
		String slen1 = getHex(certHash.length(), 3);
		// 签名用户签名证书名称长度
		String slen2 = getHex(certName.length(), 3);
		// 指定的颁发机构签名证书名称长度
		String slen3 = getHex(certIssuer.length(), 3);
		// 证书序列号长度
		String slen4 = getHex(certSN.length(), 3);
		// The formatted time is always 14 characters, so this prefix is "0e".
		String slen5 = getHex(sTime.length(), 2);
		String slen6 = getHex(realSignResult.length(), 4);
		// Field order is fixed: version, type, then length/value pairs for ID, hash, name, issuer,
		// serial, time and Base64 signature. The ID field repeats the hash.
		String strPart1 = sVer + sCsiType +
				slen0 + certID +
				slen1 + certHash +
				slen2 + certName +
				slen3 + certIssuer +
				slen4 + certSN + 
				slen5 + sTime + 
				slen6 + realSignResult;

		// RSA签名
		String RSAresult = RsaHelper.signData(strPart1);
		String s;
		// A null RSA result yields the literal "fail" instead of a signature string.
		if (RSAresult != null) {
			String slen7 = getHex(RSAresult.length(), 3);
			 s = strPart1 + slen7 + RSAresult;// s即为最后的签名值;RSAresult为签名数据
		}else
		{ s="fail";}
		return s;
	}
	/* *
	 * 将字节数组转换为16进制的string
	 */
	private static String byte2Hex(byte[] in) {
		return bytes2HexString(in, 0);
	}

	/* *
	 * 根据证书摘要生成16进制串表示（最多取末尾20字节）
	 */
	private static String getCertHashHex(byte[] binData) {
		int start = 0;
		// Keeps only the trailing 20 bytes: a 32-byte digest starts at index 12 and gives 40 hex
		// characters.
		if (binData.length > 20) {
			start = binData.length - 20;
		}
		return bytes2HexString(binData, start);
	}

	/* *
	 * 按照字节转换成16进制字符串，每个字节不足两位时前缀补0，如7转换后为07
	 */
	private static String bytes2HexString(byte[] b, int start) {
		String ret = "";
		for (int i = start; i < b.length; i++) {
			// Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
			// "ffffffff".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex;
		}
		return ret;
	}

	/* *
	 * 转换为十六进制数
	 * 
	 * @param value
	 *            要转换的数值
	 * @param len
	 *            字符串的总长度,如果不满足则前面补0
	 */
	public static String getHex(int value, int len) {
		// Negative values yield eight digits, and values already longer than len come back
		// unchanged; for example, getHex(0x1234, 3) is "1234".
		String s = Integer.toHexString(value);
		int sLen = s.length();
		if (sLen < len) {
			for (int i = 1; i <= (len - sLen); i++) {
				s = "0" + s;
			}
			return s;
		} else {
			return s;
		}
	}
	/* *
	 * 将数据原地反序
	 * 
	 * @param array
	 *            要反序的数组
	 */
	public static byte[] reversArray(byte []array){
		// For odd lengths the middle element stays in place, and an empty array is returned
		// untouched.
		int len = array.length;
		int as = len / 2; //循环次数
		for (int i = 0; i < as; i++) {        //交换首尾对应位置的元素
			byte tmp = array[i];
			array[i] = array[len - 1 - i];
			array[len - 1 - i] = tmp;
		}
		return array;
	}
}
