/*
 * Encodes text as UTF-8, whatever the platform's default charset.
 */
package mx.com.evvelor.blueadquira.util;

import java.nio.charset.StandardCharsets;

public class UTF8Util {

	public static byte[] string2BytesUTF8(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
