/*
 * Holds what generateKey sends out: the RSA-encrypted key as hex, its CRC32 as eight uppercase hex
 * digits, the 3-byte check value as hex, and the key name and padding code from RSA_NAME and
 * RSA_PADDING. It is a plain mutable holder with no validation, and the setters replace values
 * without checking them.
 */
package mx.com.evvelor.blueadquira.primitives;

public class EglobalKeyExchange {
	
	private String encrypt;
	private String crc32;
	private String checkValue;
	private String keyName;
	private String padding;
	
	public EglobalKeyExchange(String encrypt, String crc32, String checkValue, String keyName, String padding) {	
		this.encrypt = encrypt;
		this.crc32 = crc32;
		this.checkValue = checkValue;
		this.keyName = keyName;
		this.padding = padding;
	}

	public String getEncrypt() {
		return encrypt;
	}
	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}
	public String getCrc32() {
		return crc32;
	}
	public void setCrc32(String crc32) {
		this.crc32 = crc32;
	}
	public String getCheckValue() {
		return checkValue;
	}
	public void setCheckValue(String checkValue) {
		this.checkValue = checkValue;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getPadding() {
		return padding;
	}

	public void setPadding(String padding) {
		this.padding = padding;
	}
	
}
