/*
 * The two constructors fill different fields: the public-key form sets key, exponent length and
 * exponent and leaves resultCode 0, while the result form leaves key null.
 */
package mx.com.evvelor.blueadquira.primitives;

import java.io.Serializable;

/**
 * The pinpad's answer to a key frame (0x49): its RSA public key, or the result of an injection.
 */
public class KeyInjection implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] key;
	private byte expLength;
	private byte[] exponent;
	private byte resultCode;

	public KeyInjection(byte[] key, byte expLength, byte[] exponent) {
		this.key = key;
		this.expLength = expLength;
		this.exponent = exponent;
	}

	public KeyInjection(byte resultCode) {
		this.resultCode = resultCode;
	}

	public byte[] getKey() {
		return key;
	}

	public byte getResultCode() {
		return resultCode;
	}
}
