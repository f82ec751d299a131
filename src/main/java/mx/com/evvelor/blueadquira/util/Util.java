/*
 * Forwards to StringUtil.hexStringToBytes, with the same rules for spaces and odd lengths.
 */
package mx.com.evvelor.blueadquira.util;

public class Util {

	public static byte[] hexString2bytes(String hex) {
		return StringUtil.hexStringToBytes(hex);
	}
}
