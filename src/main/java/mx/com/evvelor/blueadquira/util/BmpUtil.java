/*
 * Shortcut that builds a BmpFile of the given size and returns its bytes.
 */
package mx.com.evvelor.blueadquira.util;

import java.nio.ByteBuffer;

public class BmpUtil {

	public static byte[] getBmpData(int width, int height, ByteBuffer argb) {
		return new BmpFile(width, height).getBmpFile(argb);
	}
}
