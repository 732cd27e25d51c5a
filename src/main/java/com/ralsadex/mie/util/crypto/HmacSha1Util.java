/*
 * Computes an HMAC-SHA1 tag over a text, with the key given as a string or as bytes. Strings are
 * encoded with a chosen charset, UTF-8 by default. Any failure, such as an unknown encoding or a
 * null argument, returns null instead of throwing.
 */
package com.ralsadex.mie.util.crypto;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha1Util {


	public static final String MAC_NAME = "HmacSHA1";

	public static final String DEFAULT_ENCODING = "UTF-8";

	/**
	 * The key string is encoded with the same charset as the text, and the result is the 20-byte
	 * SHA-1 MAC.
	 */
	public static byte[] encrypt(String encryptKey, String encryptText, String encryptEncoding) {
		try {

			byte[] data = encryptKey.getBytes(encryptEncoding);

			// 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
			SecretKey secretKey = new SecretKeySpec(data, MAC_NAME);

			// 生成一个指定 Mac 算法 的 Mac 对象
			Mac mac = Mac.getInstance(MAC_NAME);

			// 用给定密钥初始化 Mac 对象
			mac.init(secretKey);

			return mac.doFinal(encryptText.getBytes(encryptEncoding));
		} catch (Exception e) {
			return null;
		}
	}


	public static byte[] encrypt(String encryptKey, String encryptText) {
		return encrypt(encryptKey, encryptText, DEFAULT_ENCODING);
	}

	public static byte[] encrypt(byte[] encryptKey, String encryptText) {
		return encrypt(encryptKey, encryptText, DEFAULT_ENCODING);
	}

	/**
	 * The key bytes are used as given, with no encoding step, so only the text depends on
	 * encryptEncoding.
	 */
	public static byte[] encrypt(byte[] encryptKey, String encryptText, String encryptEncoding) {
		try {

			// 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
			SecretKey secretKey = new SecretKeySpec(encryptKey, MAC_NAME);

			// 生成一个指定 Mac 算法 的 Mac 对象
			Mac mac = Mac.getInstance(MAC_NAME);

			// 用给定密钥初始化 Mac 对象
			mac.init(secretKey);

			return mac.doFinal(encryptText.getBytes(encryptEncoding));
		} catch (Exception e) {
			return null;
		}
	}

}
