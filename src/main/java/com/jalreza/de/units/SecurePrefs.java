/*
 * Stores strings in a private SharedPreferences file, with each value AES/CBC-encrypted under a
 * key derived by SHA-256 from a password and then Base64-encoded. Key names can also be encrypted
 * with AES/ECB, which gives the same output for the same name, so lookups find the stored entry.
 * The three Cipher instances are set up once in the constructor and shared by every put and get,
 * and Cipher objects are not thread-safe. Crypto and encoding failures surface as the unchecked
 * CryptoException.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePrefs {
	private final SharedPreferences prefs;
	private final boolean encryptKeys;
	private final Cipher decryptCipher;
	private final Cipher keyCipher;
	
	private final Cipher encryptCipher;

	public static class CryptoException extends RuntimeException {
		public CryptoException(Throwable inner) {
			super(inner);
		}
	}

	public SecurePrefs(Context context, String prefName, String secureKey,
			boolean encryptKey) {

		try {
			this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			this.keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

			// initCiphers must run after the three getInstance calls, because createIv reads the
			// block size from encryptCipher.
			initCiphers(secureKey);

			prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
			encryptKeys = encryptKey;

		} catch (GeneralSecurityException e) {
			throw new CryptoException(e);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
	}

	protected void initCiphers(String password)
			throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException {
		IvParameterSpec ivSpec = createIv();
		SecretKeySpec key = createKey(password);
		this.encryptCipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		this.decryptCipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		this.keyCipher.init(Cipher.ENCRYPT_MODE, key);
	}

	protected IvParameterSpec createIv() {
		final byte[] arr = new byte[this.encryptCipher.getBlockSize()];
		// The IV is the first block-size bytes of a constant string, 16 for AES, so encryption and
		// decryption share one fixed IV for all values.
		System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0,
				arr, 0, this.encryptCipher.getBlockSize());
		return new IvParameterSpec(arr);
	}

	protected SecretKeySpec createKey(String password)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// SHA-256 always yields 32 bytes, so this is an AES-256 key whatever the password length.
		byte[] keyBytes = sha256(password);
		return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
	}

	protected byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance("SHA-256");

		digest.reset();
		return digest.digest(s.getBytes("UTF-8"));
	}

	public void put(String key, String value) {
		// A null value deletes the entry instead of storing it, and commit writes synchronously.
		if (value == null)
			prefs.edit().remove(toKey(key)).commit();
		else
			putValue(toKey(key), value);
	}

	public String getWithDefault(String key, String defaultValue) {
		// defaultValue is returned only when the key is absent; a stored value is always
		// decrypted.
		return prefs.contains(toKey(key)) ? decrypt(prefs.getString(
				toKey(key), defaultValue)) : defaultValue;
	}

	public String get(String key) {
		return getWithDefault(key, null);
	}

	private String toKey(String key) {
		return encryptKeys ? encrypt(key, keyCipher) : key;
	}

	private void putValue(String key, String value) {
		final String encrypted = encrypt(value, encryptCipher);
		prefs.edit().putString(key, encrypted).commit();
	}

	protected String encrypt(String value, Cipher pbeCipher) {
		final byte[] bytes;
		try {
			bytes = doCipher(pbeCipher, value.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	protected String decrypt(String result) {
		final byte[] bytes = Base64.decode(result, Base64.NO_WRAP);
		final byte[] decrypted = doCipher(decryptCipher, bytes);
		try {
			return new String(decrypted, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new CryptoException(e);
		}

	}

	private static byte[] doCipher(Cipher pbeCipher, byte[] txt) {
		try {
			// doFinal also resets the cipher to its initialized state, so the same instance serves
			// the next call; a failure such as a padding error from a different password is
			// wrapped in CryptoException.
			return pbeCipher.doFinal(txt);
		} catch (Exception e) {
			throw new CryptoException(e);
		}
	}

}
