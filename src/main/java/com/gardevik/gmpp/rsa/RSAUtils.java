/*
 * Static helpers that take an RSA key as an XML string, pull its Modulus and Exponent text out
 * through XmlUtil, Base64-decode both and pass them to RSA to build a key, then sign, verify,
 * encrypt or decrypt with it. Each call parses the XML again. No method catches anything, so every
 * failure reaches the caller as an exception.
 */
package com.gardevik.gmpp.rsa;

import com.gardevik.gmpp.util.Base64Util;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSAUtils {

  

    /**
     * bae64,rsa私钥签名
     * 
     * @param signData   签名原始数据,未加密的
     * @param xmlPrikey  签名私钥
     * @return
     * @throws Exception 
     */
    public static String signByXmlKey(String signData,String xmlPrikey) throws Exception{
    	// Only Modulus and Exponent are read, whatever else the XML holds, and signData becomes
    	// bytes in the platform default charset.
    	KeyDat keydat=XmlUtil.XmlPullParser(xmlPrikey);
    	RSAPrivateKey prikey=RSA.getPrivateKey(Base64Util.decode(keydat.getModulus()), Base64Util.decode(keydat.getExponent()));
    	return RSA.RsaSign(prikey, signData.getBytes());
    }
    
    
    public static boolean verifyByXmlKey(String srcData,String signData,String xmlPubKey) throws Exception{
    	KeyDat keydat=XmlUtil.XmlPullParser(xmlPubKey);
    	RSAPublicKey pubkey=RSA.getPublicKey(Base64Util.decode(keydat.getModulus()), Base64Util.decode(keydat.getExponent()));
    	// The signature arrives as Base64 and is decoded here, while srcData becomes bytes in the
    	// platform default charset, so the signer must encode the text the same way.
    	return RSA.verify(srcData.getBytes(), pubkey, Base64Util.decode(signData));
    }
    
    public static String encodeByXmlKey(String data,String xmlPubkey) throws Exception{
    	KeyDat keydat=XmlUtil.XmlPullParser(xmlPubkey);
    	RSAPublicKey pubkey=RSA.getPublicKey(Base64Util.decode(keydat.getModulus()), Base64Util.decode(keydat.getExponent()));
    	return RSA.encryptByPublicKey(data, pubkey);
    }
    
    
    /**
     * The input must be Base64 text, since it is decoded to raw cipher bytes before decryption.
     */
    public static String dncodeByXmlKey(String data,String xmlPrikey) throws Exception{
    	KeyDat keydat=XmlUtil.XmlPullParser(xmlPrikey);
    	RSAPrivateKey prikey=RSA.getPrivateKey(Base64Util.decode(keydat.getModulus()), Base64Util.decode(keydat.getExponent()));
    	return RSA.decryptByPrivateKey(Base64Util.decode(data), prikey);
    }
    
    
    
}
