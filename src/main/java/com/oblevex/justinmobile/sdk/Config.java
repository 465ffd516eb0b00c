package com.oblevex.justinmobile.sdk;

public class Config {

	/**
	 * The lock's GATT service UUID B6E60001-E2E3-BC82-4C72-929D0D29CA17 as its 16 bytes appear in
	 * an advertisement: least significant byte first.
	 */
	public static final byte[] SALTO_GATT_SERVICE_RAW = new byte[] {
			(byte) 0x17, (byte) 0xCA, (byte) 0x29, (byte) 0x0D, (byte) 0x9D, (byte) 0x92,
			(byte) 0x72, (byte) 0x4C, (byte) 0x82, (byte) 0xBC, (byte) 0xE3, (byte) 0xE2,
			(byte) 0x01, (byte) 0x00, (byte) 0xE6, (byte) 0xB6 };
}
