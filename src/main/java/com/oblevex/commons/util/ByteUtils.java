package com.oblevex.commons.util;

/**
 * Byte array helpers.
 */
public class ByteUtils {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Contiguous upper-case hex, two digits per byte: {0x01, 0xA0} gives "01A0".
	 */
	public static String byteArrayToHex(byte[] bytes) {
		char[] result = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			result[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0x0F];
			result[2 * i + 1] = HEX_DIGITS[bytes[i] & 0x0F];
		}
		return new String(result);
	}

	/**
	 * The byte first, then the array.
	 */
	public static byte[] concat(byte first, byte[] rest) {
		byte[] result = new byte[rest.length + 1];
		result[0] = first;
		System.arraycopy(rest, 0, result, 1, rest.length);
		return result;
	}
}
