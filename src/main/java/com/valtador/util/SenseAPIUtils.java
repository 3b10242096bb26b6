package com.valtador.util;

import android.util.Log;

import cn.zalvazo.ble.ZalvazoBleUtils;

import java.util.Arrays;

/**
 * SDK 工具类：日志、十六进制转换和字节数组比较。
 * byte2Hex output is persisted (pairing JSON, preference names and values), so it has no
 * separators and is always upper case; hexStringToByteArray reads it back.
 */
public class SenseAPIUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static void LOG_D(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LOG_E(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LOG_I(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LOG_V(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void LOG_W(String tag, String msg) {
		Log.w(tag, msg);
	}

	/**
	 * 字节数组转十六进制字符串（大写，无分隔符）；null 返回 ""
	 */
	public static String byte2Hex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 字节数组转十六进制字符串（仅用于日志），字节之间以空格分隔
	 */
	public static String byte2HexString(byte[] bytes) {
		return ZalvazoBleUtils.bytes2HexStr(bytes);
	}

	/**
	 * 十六进制字符串转字节数组（大小写均可），byte2Hex 的逆运算；"" 返回 byte[0]
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length() / 2;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4)
					| Character.digit(s.charAt(2 * i + 1), 16));
		}
		return data;
	}

	/**
	 * 比较两个字节数组内容是否相同（可为 null）
	 */
	public static boolean isEquals(byte[] a, byte[] b) {
		return Arrays.equals(a, b);
	}
}
