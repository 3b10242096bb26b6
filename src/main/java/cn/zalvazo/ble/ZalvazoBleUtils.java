/*
 * Static helpers for the Bluetooth layer: thin wrappers over android.util.Log, a space-separated
 * uppercase hex dump for logs, UTF-8 decoding of string characteristics, random bytes from one
 * shared SecureRandom, and little-endian packing of short, int and long. Apart from that
 * SecureRandom, the methods keep no state, so they can be called in any order.
 */
package cn.zalvazo.ble;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * 蓝牙层工具类：日志、十六进制、字节转换和随机数。
 * Multi-byte numbers are little-endian, like every other field on the wire.
 */
public class ZalvazoBleUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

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
	 * 字节数组转十六进制字符串（仅用于日志），字节之间以空格分隔；null 返回 "null"
	 */
	public static String bytes2HexStr(byte[] bytes) {
		if (bytes == null)
			return "null";
		// Three characters per byte cover two hex digits and one separator, so the builder never
		// grows.
		StringBuilder sb = new StringBuilder(bytes.length * 3);
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0)
				sb.append(' ');
			// Writes the high nibble, then the low one. The & 0x0F after the shift drops sign
			// extension: byte 0xA5 (-91) >> 4 is -6, and masking gives 10, which is 'A'; the low
			// nibble is 5, so the result is "A5".
			sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * 设备信息（字符串特征值）转字符串
	 */
	public static String bytes2Str(byte[] bytes) {
		// The array must not be null; invalid UTF-8 sequences become replacement characters.
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * 生成 n 个字节的随机数
	 */
	public static byte[] getRandomBytes(int n) {
		byte[] bytes = new byte[n];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	/**
	 * short 转 2 字节（小端），bytes2Short 的逆运算
	 */
	public static byte[] short2Bytes(short s) {
		byte[] b = new byte[2];
		b[0] = (byte) (s & 0xff);
		b[1] = (byte) ((s >> 8) & 0xff);
		return b;
	}

	/**
	 * 2 字节（小端）转 short，short2Bytes 的逆运算
	 */
	public static short bytes2Short(byte[] b) {
		// Masking each byte with 0xff stops a negative byte from sign-extending. {0x34, 0x12}
		// gives 0x1234, and {0xFF, 0xFF} gives -1 after the cast.
		return (short) ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
	}

	/**
	 * int 转 4 字节（小端）
	 */
	public static byte[] int2Bytes(int n) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			// Byte i holds bits 8i to 8i+7, so 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
			b[i] = (byte) ((n >> (8 * i)) & 0xff);
		}
		return b;
	}

	/**
	 * long 转 8 字节（小端），前 4 字节即低 32 位
	 */
	public static byte[] long2Bytes(long n) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) ((n >> (8 * i)) & 0xff);
		}
		return b;
	}
}
