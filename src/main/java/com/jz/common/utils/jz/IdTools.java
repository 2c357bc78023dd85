/*
 * Encodes text as lowercase hex of its UTF-8 bytes, so "ab" gives "6162".
 */
package com.jz.common.utils.jz;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class IdTools {
	public static String encode(String text) {
		return Hex.encodeHexString(text.getBytes(StandardCharsets.UTF_8));
	}
}
