/*
 * Computes the 16-byte MD5 digest of a byte array, returning null if the platform has no MD5
 * algorithm.
 */
package cn.zalvazo.algrithm;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {

	public static byte[] encode(byte[] bytes)  
	{  
		MessageDigest md = null;
		byte[] md5 = null;
		try
		{
			md = MessageDigest.getInstance("md5");
			md5 = md.digest(bytes);
		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return md5;
	} 
}
