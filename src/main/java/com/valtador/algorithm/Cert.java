package com.valtador.algorithm;

/**
 * 锁中证书属性相关参数
 */
public class Cert {
	
	/**
	 * 证书账号
	 */
	/** 证书序列号 */
	public static final int CERT_SERAIL_NUMBER = 0;
	/** 证书指纹 */
	public static final int CERT_THUMBPRINT = 1;
	/** 证书显示名称 */
	public static final int CERT_COMMON_NAME = 2;
	/** 颁发者显示名 */
	public static final int CERT_ISSUER_COMMON_NAME = 3;
	/** 证书用途-列表*/
	public static final int CERT_USAGE_LIST = 4;
	
	/**
	 * 用途列表
	 */
	/** 使用签名功能 */
	public static final int CERT_USAGE_SIGN = 1;
	/** 使用加密功能 */
	public static final int CERT_USAGE_ENCRYPT = 2;
}
