package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.commons.util.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One AD structure of a BLE advertisement: a length byte, a type byte and (length - 1) data bytes.
 */
class AdRecord {

	private final int mType;
	private final byte[] mData;

	private AdRecord(int type, byte[] data) {
		mType = type;
		mData = data;
	}

	/**
	 * Splits a raw scan record into its AD structures. It stops at the first zero length (the
	 * padding) or at a structure that runs past the end.
	 */
	public static List<AdRecord> parseScanRecord(byte[] scanRecord) {
		List<AdRecord> records = new ArrayList<AdRecord>();
		int index = 0;
		while (scanRecord != null && index < scanRecord.length) {
			int length = scanRecord[index] & 0xFF;
			if (length == 0 || index + 1 + length > scanRecord.length) {
				break;
			}
			int type = scanRecord[index + 1] & 0xFF;
			records.add(new AdRecord(type, Arrays.copyOfRange(scanRecord, index + 2, index + 1 + length)));
			index += length + 1;
		}
		return records;
	}

	public int getType() {
		return mType;
	}

	/**
	 * The first 128-bit UUID of a UUID list record, in advertisement byte order (least significant
	 * byte first); null when the record is shorter.
	 */
	public static byte[] getServiceUUID128(AdRecord record) {
		if (record.mData.length < 16) {
			return null;
		}
		return Arrays.copyOfRange(record.mData, 0, 16);
	}

	/**
	 * The TX power level record's value in dBm (a signed byte).
	 */
	public static int getTransmitPower(AdRecord record) {
		return record.mData[0];
	}

	@Override
	public String toString() {
		return "AdRecord{type=" + mType + ", data=" + ByteUtils.byteArrayToHex(mData) + "}";
	}
}
