/*
 * Wraps JCA RSA. It builds keys from raw big-endian modulus and exponent bytes, signs and verifies
 * with SHA1withRSA, and encrypts or decrypts with PKCS#1 v1.5 padding in blocks.
 * encryptByPublicKey and decryptByPrivateKey share doBlocks, which runs one doFinal per chunk and
 * joins the outputs. Encryption returns base64 text, while decryption takes raw ciphertext bytes.
 */
package com.gardevik.gmpp.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * rsa 密钥生成、签名验签、加解密 (PKCS#1 v1.5, 签名 SHA1withRSA)
 *
 */
public class RSA {

    private static final String CIPHER = "RSA/ECB/PKCS1Padding";
    private static final String SIGNATURE = "SHA1withRSA";

    /**
     * 由模数和私钥指数(大端无符号)生成私钥
     */
    public static RSAPrivateKey getPrivateKey(byte[] modulus, byte[] exponent) throws Exception {
        // Signum 1 reads the bytes as positive even when the top bit is set, so a leading 0x80
        // means 128, not -128.
        RSAPrivateKeySpec spec = new RSAPrivateKeySpec(new BigInteger(1, modulus),
                new BigInteger(1, exponent));
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    /**
     * 由模数和公钥指数(大端无符号)生成公钥
     */
    public static RSAPublicKey getPublicKey(byte[] modulus, byte[] exponent) throws Exception {
        RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1, modulus),
                new BigInteger(1, exponent));
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec);
    }

    /**
     * 私钥签名, 返回base64签名
     */
    public static String RsaSign(RSAPrivateKey privateKey, byte[] data) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE);
        signature.initSign(privateKey);
        signature.update(data);
        // verify takes the raw signature bytes, so this base64 result must be decoded before it
        // can be checked.
        return RsaHelper.base64Encode(signature.sign());
    }

    /**
     * 公钥验签
     */
    public static boolean verify(byte[] data, RSAPublicKey publicKey, byte[] sign) throws Exception {
        Signature signature = Signature.getInstance(SIGNATURE);
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(sign);
    }

    /**
     * 公钥加密 (UTF-8, 分段), 返回base64密文
     */
    public static String encryptByPublicKey(String data, RSAPublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 padding uses at least 11 bytes of each block. With a 1024-bit key (128
        // bytes), each doFinal therefore takes at most 117 plaintext bytes.
        int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
        return RsaHelper.base64Encode(doBlocks(cipher, data.getBytes("UTF-8"), block));
    }

    /**
     * 私钥解密 (分段), 返回UTF-8明文
     */
    public static String decryptByPrivateKey(byte[] data, RSAPrivateKey privateKey) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Each ciphertext block is exactly the modulus length. With a 1024-bit key, 256 bytes of
        // input decrypt as two 128-byte blocks.
        int block = (privateKey.getModulus().bitLength() + 7) / 8;
        return new String(doBlocks(cipher, data, block), "UTF-8");
    }

    private static byte[] doBlocks(Cipher cipher, byte[] data, int block) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Math.min trims the last chunk: 300 bytes with block 117 run as 117, 117 and 66. Empty
        // data never calls the cipher and yields an empty array.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
