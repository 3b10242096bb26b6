/*
 * Builds an RSA private key from an XML string with RSAKeyValue child elements and signs text with
 * it. GetMiddleString cuts each element's text out by plain string search. decodePrivateKeyFromXml
 * turns the eight Base64 fields into a CRT key spec and then a PrivateKey. signData hashes
 * UTF-16LE text with SHA1, signs the digest with NONEwithRSA and returns Base64. KeyFactory
 * failures yield a null key, and both signers return null on any exception.
 */
package com.gardevik.gmpp.rsa;

import android.util.Base64;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.RSAPrivateCrtKeySpec;

public class RsaHelper {
	
    /**
     * base64编码
     * @param buffer
     * @return
     */
	public static String base64Encode(byte[] buffer) {
		// NO_WRAP keeps the output on one line, with no newline inserted every 76 characters.
		return new String(Base64.encode(buffer, Base64.NO_WRAP));
	}

	/**
	 * base64编码后的buffer,解码成原始buffer
	 * @param text
	 * @return
	 */
	public static byte[] base64Decode(String text) {
		// Accepts the output of base64Encode, and invalid Base64 makes Android's decoder throw
		// IllegalArgumentException.
		return android.util.Base64.decode(text, Base64.DEFAULT);
	}

	
	/**
	 * 取指定字符串之间的字符
	 * @param strSource  原始字符串
	 * @param strHead   首部字符串
	 * @param strTail   尾部字符串
	 * @param KeepHeadAndTail  是否保存首尾字符串
	 * @return    返回取出来的字符串
	 */
	public static String GetMiddleString(String strSource,String strHead,String strTail,boolean KeepHeadAndTail){
		// Returned as the empty string when the head is not found or when any exception occurs
		// during the search.
		String middle="";
		try{
			int nStart,nEnd;
			// A null or empty head makes the cut start at the beginning of the source.
			if(strHead==null||strHead.equals("")){
				nStart=0;
			}else{
				nStart=strSource.indexOf(strHead);
			}
			
			if(strTail==null||strTail.equals("")){
				nEnd=strSource.length();
			}else{
				// The tail is searched only after the end of the head: for source "<D>abc</D>"
				// with head "<D>" and tail "</D>", nStart is 0, the search starts at 3 and nEnd is
				// 6. Passing a tail requires a non-null head, or the result is empty.
				nEnd=strSource.indexOf(strTail,nStart+strHead.length());
			}
			
			// A missing tail makes the cut run to the end of the source instead of failing.
			if(nEnd<0){
				nEnd=strSource.length();
			}
			
			if(nStart>=0&&nEnd>=0){
				if(KeepHeadAndTail){
					// Keeping head and tail, the example above gives "<D>abc</D>", that is, from 0
					// to 6 plus the tail's 4 characters.
					middle=strSource.substring(nStart, nEnd+strTail.length());
				}else{
					// Without head and tail, the same example gives "abc", from 3 to 6.
					middle=strSource.substring(nStart+strHead.length(), nEnd);
				}
				
			}
			
		}catch(Exception ex){
			
		}
		return middle;
	}
    
	/**
	 * 取指定字符串之间的字符
	 * @param strSource  原始字符串
	 * @param strHead   首部字符串
	 * @param strTail   尾部字符串
	 * @return    返回取出来的字符串
	 */
	public static String GetMiddleString(String strSource,String strHead,String strTail){
		// The default form drops the head and tail from the result.
		return GetMiddleString(strSource, strHead, strTail,false);
	}

	/**
	 * xml格式字符串转换为PrivateKey对象
	 * @param xml
	 * @return
	 */
    public static PrivateKey decodePrivateKeyFromXml(String xml) {
        // Line breaks are stripped first, so the element text handed to the Base64 decoder holds
        // no CR or LF.
        xml = xml.replaceAll("\r", "").replaceAll("\n", "");
        // Signum 1 reads each big-endian byte array as a positive number even when its top bit is
        // set, so the single byte 0x80 gives 128, not -128.
        BigInteger modulus = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<Modulus>", "</Modulus>")));
        BigInteger publicExponent = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<Exponent>", "</Exponent>")));
        BigInteger privateExponent = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<D>", "</D>")));
        BigInteger primeP = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<P>", "</P>")));
        BigInteger primeQ = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<Q>", "</Q>")));
        BigInteger primeExponentP = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<DP>", "</DP>")));
        BigInteger primeExponentQ = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<DQ>", "</DQ>")));
        BigInteger crtCoefficient = new BigInteger(1, 
            base64Decode(GetMiddleString(xml, "<InverseQ>", "</InverseQ>")));

        // Arguments follow the spec's order: D is the private exponent, P and Q the primes, DP and
        // DQ their exponents and InverseQ the CRT coefficient.
        RSAPrivateCrtKeySpec rsaPriKey = new  RSAPrivateCrtKeySpec(modulus, 
            publicExponent, privateExponent, primeP, primeQ, primeExponentP, 
            primeExponentQ, crtCoefficient);


        PrivateKey key = null;

        try {
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            // On failure key stays null and the exception is dropped, so callers must check for
            // null.
            key = keyf.generatePrivate(rsaPriKey);
        } catch (Exception e) {

        }

        return key;
    }
    


    /**
     * 系统签名
     * @param textToSign  原始明文数据
     * @return
     */
    public static String signData(String textToSign) {
        try {
            // UTF-16LE gives two bytes per character with no byte-order mark, so "A" becomes 0x41
            // 0x00, and the verifier must hash the same bytes.
            byte[] data = textToSign.getBytes("UTF-16LE"); // 原始明文数据
            // The key is held inline as XML and parsed again on every call.
            String myPrivateKey="<RSAKeyValue><Modulus>MODULUS_PLACEHOLDER</Modulus><Exponent>EXPONENT_PLACEHOLDER</Exponent><P>P_PLACEHOLDER</P><Q>Q_PLACEHOLDER</Q><DP>DP_PLACEHOLDER</DP><DQ>DQ_PLACEHOLDER</DQ><InverseQ>INVERSEQ_PLACEHOLDER</InverseQ><D>D_PLACEHOLDER</D></RSAKeyValue>"; //私钥 XML 字符串格式
     
            PrivateKey priKey= decodePrivateKeyFromXml(myPrivateKey);
            // SHA1 yields a 20-byte digest.
            MessageDigest mDigest = MessageDigest.getInstance("SHA1"); //摘要算法

            // NONEwithRSA signs the given bytes as they are, so the signature covers the bare
            // 20-byte digest without the DigestInfo header that SHA1withRSA would add, and the
            // other side must verify it the same way.
            byte[] sig = signData(mDigest.digest(data), priKey, "NONEwithRSA");
            return (base64Encode(sig));
        } catch (Exception ex) {
            // Any failure, including a null key, ends here as null rather than an exception.
            return (null);
        }

    }
    
    
    /**
     * algorithm names the JCA signature scheme, and a null key, an unknown algorithm or a signing
     * error returns null.
     */
    public static byte[] signData(byte[] data, PrivateKey priKey, String 
            algorithm) {

            try {
                    Signature signature = Signature.getInstance(algorithm);
                    signature.initSign(priKey);
                    signature.update(data);           
                    return (signature.sign());
            } catch (Exception e) {
                    return (null);
            }
    }
}
