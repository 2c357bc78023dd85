/*
 * Returns the 32-character lowercase hex MD5 digest of the text's UTF-8 bytes; null text throws
 * NullPointerException.
 */
package com.jz.common.utils.security;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptionTools {
	public static String MD5(String text) {
		return DigestUtils.md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}
}
