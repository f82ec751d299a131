/*
 * Encrypts a block with the given public key, using the cipher named by
 * EglobalFacade.RSA_ALGORITHM.
 */
package mx.com.evvelor.blueadquira.util;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

import javax.crypto.Cipher;

import mx.com.evvelor.blueadquira.primitives.EglobalFacade;

public class EncryptionUtil {

	public static byte[] encrypt(byte[] data, PublicKey key) throws NoSuchAlgorithmException {
		try {
			Cipher cipher = Cipher.getInstance(EglobalFacade.RSA_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			return cipher.doFinal(data);
		} catch (NoSuchAlgorithmException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			// Other failures, such as an unusable key or data too long for it, reach callers as an
			// unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
}
