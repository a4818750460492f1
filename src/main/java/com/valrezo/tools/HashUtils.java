package com.valrezo.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HashUtils {
	public static String lastHash = "";

	/**
	 * This function takes a plain text string and creates a md5 hash of that
	 * string.
	 * 
	 * @param text
	 *            the plain text
	 * @return String md5hash
	 */
	public static String md5Hex(String text) throws NoSuchAlgorithmException {
		// Returns 32 upper-case hex digits. The bytes come from the platform default charset, so
		// non-ASCII text can hash differently across devices.
		String md5hash = null;
		MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
		byte[] input = text.getBytes();
		md5.update(input, 0, input.length);
		byte[] output = md5.digest();
		try {
			StringBuilder md5_buf = new StringBuilder("");
			for (int i = 0; i < output.length; i++) {
				// Adding 256 forces three hex digits, and dropping the first keeps a leading zero:
				// 0x0A gives "10a", then "0a".
				md5_buf.append(Integer.toString((output[i] & 0xFF) + 256, 16)
						.substring(1));
			}
			md5hash = md5_buf.toString().toUpperCase(Locale.US);
		} catch (Exception e) {
			DebugLog.logError(e);
		}
		return md5hash;
	}

}
