/*
 * Holds the acquirer's key-exchange answer as passed to the constructor: the key, KSN, status,
 * CRC-32 and check value are stored unchanged, with getters for all but the KSN.
 */
package mx.com.evvelor.blueadquira.primitives;

/**
 * The acquirer's answer to a key exchange: the new key encrypted under the exchanged key.
 */
public class EglobalKeyInjection {

	private byte[] key;
	private String ksn;
	private String status;
	private byte[] crc32;
	private byte[] checkValue;

	public EglobalKeyInjection(byte[] key, String ksn, String status, byte[] crc32, byte[] checkValue) {
		this.key = key;
		this.ksn = ksn;
		this.status = status;
		this.crc32 = crc32;
		this.checkValue = checkValue;
	}

	public byte[] getKey() {
		return key;
	}

	public String getStatus() {
		return status;
	}

	public byte[] getCrc32() {
		return crc32;
	}

	public byte[] getCheckValue() {
		return checkValue;
	}
}
