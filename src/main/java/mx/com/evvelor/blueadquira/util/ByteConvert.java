/*
 * Byte conversions built on plain shifts and on StringUtil's hex output.
 */
package mx.com.evvelor.blueadquira.util;

import java.util.Arrays;

public class ByteConvert {

	/**
	 * Two bytes, high byte first.
	 */
	public static byte[] int2byte2(int value) {
		// Bits above the low 16 are dropped: 0x1234 gives {0x12, 0x34}.
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static String buf2StringWithoutSpace(byte[] buf, int off, int len) {
		return StringUtil.toHexString(Arrays.copyOfRange(buf, off, off + len), false);
	}
}
