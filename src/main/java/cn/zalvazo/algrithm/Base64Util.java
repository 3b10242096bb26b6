/*
 * Wraps Android's Base64 with DEFAULT flags, so encoded text carries line breaks; a null array
 * encodes to "".
 */
package cn.zalvazo.algrithm;

import android.util.Base64;

public class Base64Util {
	
	 /** 
	  * 解码 
	  */  
	 public static byte[] decode(String s) {  
		 return Base64.decode(s.getBytes(), Base64.DEFAULT);  
	 }  
	 /** 
	  * 编码 
	  */  
	 public static String encode(byte[] bytes) {  
		 return bytes == null ? "" : new String(Base64.encode(bytes, Base64.DEFAULT));  
	 }
}
