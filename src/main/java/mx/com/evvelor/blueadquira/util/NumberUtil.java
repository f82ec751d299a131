/*
 * Reads a number from ASCII bytes and never throws.
 */
package mx.com.evvelor.blueadquira.util;

public class NumberUtil {

	/**
	 * The number that len ASCII digits write in the radix, or -1 when they are not digits.
	 */
	public static int parseInt(byte[] b, int off, int len, int radix) {
		try {
			// Any failure, such as an out-of-range slice, gives -1: "1A" is 26 in radix 16 but -1
			// in radix 10.
			return Integer.parseInt(new String(b, off, len, "US-ASCII"), radix);
		} catch (Exception e) {
			return -1;
		}
	}
}
