package dk.alririo.platforms.bmp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A private SharedPreferences file whose values are stored AES-encrypted, each with its own random
 * IV in front of it. The AES key is made at random on first use and kept in the same file. With
 * encryptKeys the names are stored as SHA-256 digests instead of plain text.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final String SECRET_KEY_NAME = "secure_preferences_secret_key";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final int IV_LENGTH = 16;

	private final SharedPreferences preferences;
	private final boolean encryptKeys;
	private final SecretKeySpec secretKey;

	public static SecurePreferences getInstance(Context context, String preferencesName, boolean encryptKeys) {
		return new SecurePreferences(context, preferencesName, encryptKeys);
	}

	private SecurePreferences(Context context, String preferencesName, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		String storedKey = preferences.getString(SECRET_KEY_NAME, null);
		if (storedKey == null) {
			try {
				KeyGenerator generator = KeyGenerator.getInstance("AES");
				generator.init(256);
				storedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			preferences.edit().putString(SECRET_KEY_NAME, storedKey).commit();
		}
		secretKey = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
	}

	/**
	 * Stores value encrypted under key; a null value removes the key.
	 */
	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(toStoredKey(key)).commit();
		} else {
			preferences.edit().putString(toStoredKey(key), encrypt(value)).commit();
		}
	}

	public boolean containsKey(String key) {
		return preferences.contains(toStoredKey(key));
	}

	/**
	 * Returns the decrypted value, or "" when the key is absent or its value cannot be decrypted.
	 */
	public String getString(String key) {
		String stored = preferences.getString(toStoredKey(key), null);
		if (stored == null) {
			return "";
		}
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), UTF8);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return "";
	}

	private String encrypt(String value) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
			byte[] data = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, data, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, data, IV_LENGTH, encrypted.length);
			return Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private String toStoredKey(String key) {
		if (!encryptKeys) {
			return key;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return Base64.encodeToString(digest.digest(key.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
