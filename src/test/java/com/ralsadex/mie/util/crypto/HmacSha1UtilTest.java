/*
 * Checks encrypt against a known HMAC-SHA1 result, shows that a String key and a byte-array key
 * agree, and shows that invalid input gives null rather than an exception.
 */
package com.ralsadex.mie.util.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HmacSha1UtilTest {

	@Test
	void encryptGivesTheHmacSha1UnderAStringOrByteKey() {
		// RFC 2202, test case 2
		byte[] mac = HmacSha1Util.encrypt("Jefe", "what do ya want for nothing?");
		StringBuilder hex = new StringBuilder();
		for (byte b : mac) {
			hex.append(String.format("%02x", b));
		}
		assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", hex.toString());
		// The same key passed as UTF-8 bytes must give the identical 20-byte MAC, which is the 40
		// hex digits checked above.
		assertArrayEquals(mac, HmacSha1Util.encrypt("Jefe".getBytes(StandardCharsets.UTF_8), "what do ya want for nothing?"));
	}

	@Test
	void encryptGivesNullForAnEmptyKeyOrAnUnknownEncoding() {
		assertNull(HmacSha1Util.encrypt("", "text"));
		assertNull(HmacSha1Util.encrypt(new byte[0], "text"));
		// The third argument names the text encoding; an unrecognised name gives null, just as an
		// empty key does.
		assertNull(HmacSha1Util.encrypt("key", "text", "no-such-encoding"));
	}
}
