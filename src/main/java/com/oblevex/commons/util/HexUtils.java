package com.oblevex.commons.util;

/**
 * Hex text to bytes. Both upper and lower case digits are read.
 */
public class HexUtils {

	/**
	 * "0A1b" gives {0x0A, 0x1B}. The text must have an even number of hex digits.
	 */
	public static byte[] hexToByteArray(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = hexToByte(hex.substring(2 * i, 2 * i + 2));
		}
		return result;
	}

	/**
	 * Two hex digits to one byte, e.g. "04" gives 0x04.
	 */
	public static byte hexToByte(String hex) {
		if (hex.length() != 2 || Character.digit(hex.charAt(0), 16) < 0
				|| Character.digit(hex.charAt(1), 16) < 0) {
			throw new IllegalArgumentException("Not a hex byte: " + hex);
		}
		return (byte) Integer.parseInt(hex, 16);
	}
}
