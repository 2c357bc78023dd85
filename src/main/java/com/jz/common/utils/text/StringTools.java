/*
 * Small string helpers that treat null or empty input without throwing, plus a generator of random
 * alphanumeric strings.
 */
package com.jz.common.utils.text;

import java.security.SecureRandom;

public class StringTools {
	public static String ternary(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Unlike the one-argument form, this also replaces an empty string; a blank " " is kept as it
	 * is.
	 */
	public static String ternary(String value, String fallback) {
		return isNotEmpty(value) ? value : fallback;
	}

	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}

	/**
	 * A string of only whitespace counts as empty here; trim strips only characters up to U+0020.
	 */
	public static boolean isNotEmptyAndBlank(String value) {
		return value != null && !value.trim().isEmpty();
	}

	public static class RandomString {
		private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		private static final SecureRandom RANDOM = new SecureRandom();

		/**
		 * Each character is drawn uniformly from the 62 letters and digits; length 0 gives "", and
		 * a negative length throws from the StringBuilder constructor.
		 */
		public static String random(int length) {
			StringBuilder builder = new StringBuilder(length);
			for (int i = 0; i < length; i++) {
				builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
			}
			return builder.toString();
		}
	}
}
