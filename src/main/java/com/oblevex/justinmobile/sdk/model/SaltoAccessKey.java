package com.oblevex.justinmobile.sdk.model;

import com.oblevex.commons.util.HexUtils;
import com.oblevex.justinmobile.sdk.exceptions.SaltoException;

/**
 * A mobile key as the lock takes it, parsed from the access-key string that a push delivers.
 * <p>
 * Format: {@code <key image in hex>:<authentication key in hex>}, two hex fields (either case)
 * separated by one colon. The key image ("IDD and AT") is written to the lock as it is and may have
 * any length of at least one byte; the authentication key is the 16-byte AES-128 key (32 hex digits)
 * that signs the lock's random. Example: {@code 0A1B2C3D:000102030405060708090A0B0C0D0E0F}.
 * A string of another shape throws SaltoException 402.
 */
public class SaltoAccessKey {

	private final byte[] image;
	private final byte[] authentication;

	public SaltoAccessKey(String accessKey) throws SaltoException {
		String[] fields = accessKey == null ? new String[0] : accessKey.split(":", -1);
		if (fields.length != 2 || fields[0].isEmpty() || fields[1].length() != 32) {
			throw new SaltoException(402);
		}
		try {
			image = HexUtils.hexToByteArray(fields[0]);
			authentication = HexUtils.hexToByteArray(fields[1]);
		} catch (IllegalArgumentException e) {
			throw new SaltoException(402);
		}
	}

	public byte[] getImage() {
		return image;
	}

	public byte[] getAuthentication() {
		return authentication;
	}
}
