/*
 * Converts between bytes and upper-case hex text, and left-pads text with zeros.
 */
package mx.com.evvelor.blueadquira.util;

public class StringUtil {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String toHexString(byte b) {
		// Masking after the shift drops sign extension, so (byte) 0xC0 gives "C0" and not a
		// negative value.
		return "" + HEX[(b >> 4) & 0x0F] + HEX[b & 0x0F];
	}

	/**
	 * Two hex digits per byte, with a space between bytes: {0x0A, 0x1B} gives "0A 1B".
	 */
	public static String toHexString(byte[] data) {
		return toHexString(data, true);
	}

	public static String toHexString(byte[] data, boolean withSpaces) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (withSpaces && i > 0) {
				hex.append(' ');
			}
			hex.append(toHexString(data[i]));
		}
		return hex.toString();
	}

	/**
	 * Reads hex digits in either case and skips whitespace: "C0 43 C1" gives three bytes.
	 */
	public static byte[] hexStringToBytes(String hex) {
		String digits = hex.replaceAll("\\s+", "");
		// An odd digit count drops the last digit, and a non-hex pair throws
		// NumberFormatException.
		byte[] data = new byte[digits.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * The hex digit of the low four bits: 1 gives '1'.
	 */
	public static char toHexChar(byte b) {
		return HEX[b & 0x0F];
	}

	public static String fillZero(String text, int length) {
		StringBuilder filled = new StringBuilder(text);
		// Text already at or over the length comes back unchanged: fillZero("B", 4) gives "000B".
		while (filled.length() < length) {
			filled.insert(0, '0');
		}
		return filled.toString();
	}
}
