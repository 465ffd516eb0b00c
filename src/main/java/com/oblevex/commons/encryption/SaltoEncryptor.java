package com.oblevex.commons.encryption;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 as the lock protocol uses it.
 */
public class SaltoEncryptor {

	public enum CipherMode {
		CBC
	}

	/**
	 * The all-zero 16-byte initialisation vector.
	 */
	public static byte[] getSEED_NULL_F_16() {
		return new byte[16];
	}

	/**
	 * Encrypts without padding, so the data must be whole 16-byte blocks; the result has the same
	 * length as the data.
	 */
	public static byte[] encryptAES128(byte[] data, byte[] key, byte[] iv, CipherMode mode)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/" + mode.name() + "/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
