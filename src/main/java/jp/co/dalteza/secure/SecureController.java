package jp.co.dalteza.secure;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM keyed by a password. The key is derived from the password bytes with
 * PBKDF2-HMAC-SHA256. encryptData returns a fresh random IV followed by the cipher text and its
 * tag; decryptData checks the tag, so data encrypted under another key gives null.
 */
public class SecureController {
	private static final byte[] SALT = {
			'j', 'p', '.', 'c', 'o', '.', 'd', 'a', 'l', 't', 'e', 'z', 'a', '.', 's', 'e', 'c', 'u', 'r', 'e'
	};
	private static final int KEY_BITS = 256;
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom Random = new SecureRandom();

	private SecretKeySpec mKey;

	/**
	 * @param key      パスワード
	 * @param strength 鍵導出の強さ(PBKDF2の反復回数 = strength * 1000)
	 * @return false: 鍵を作れなかった(以後の暗号化・復号はnullを返す)
	 */
	public boolean setPassword(byte[] key, int strength) {
		mKey = null;

		// PBEKeySpecはchar[]を取るので1バイトを1文字にする
		char[] password = new char[key.length];
		for (int i = 0; i < key.length; i++) {
			password[i] = (char) (key[i] & 0xff);
		}

		PBEKeySpec spec = new PBEKeySpec(password, SALT, strength * 1000, KEY_BITS);
		try {
			byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			mKey = new SecretKeySpec(raw, "AES");
		} catch (GeneralSecurityException e) {
			return false;
		} finally {
			spec.clearPassword();
		}

		return true;
	}

	/**
	 * @return IV + 暗号文、鍵が無いか失敗したらnull
	 */
	public byte[] encryptData(byte[] data) {
		byte[] iv = new byte[IV_LENGTH];
		Random.nextBytes(iv);

		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] ret = new byte[IV_LENGTH + encrypted.length];
			System.arraycopy(iv, 0, ret, 0, IV_LENGTH);
			System.arraycopy(encrypted, 0, ret, IV_LENGTH, encrypted.length);
			return ret;
		} catch (GeneralSecurityException e) {
			return null;
		}
	}

	/**
	 * @return 平文、鍵が違う・データが壊れている・鍵が無い場合はnull
	 */
	public byte[] decryptData(byte[] data) {
		if (data.length < IV_LENGTH + TAG_BITS / 8) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, mKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return null;
		}
	}
}
