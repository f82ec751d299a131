/*
 * Formats bytes for the log as one string, built line by line.
 */
package mx.com.evvelor.blueadquira.util;

/**
 * Hex dump for the log, 16 bytes a line, with the printable characters beside them when asked.
 */
public class Tracer {

	public static String dump(byte[] data, int off, int len, boolean withText) {
		StringBuilder out = new StringBuilder();
		for (int line = off; line < off + len; line += 16) {
			int end = Math.min(line + 16, off + len);
			StringBuilder text = new StringBuilder();
			// Offsets count from off in hex: 20 bytes give a "0000: " line with 16 bytes and a
			// "0010: " line with 4.
			out.append(String.format("%04X: ", line - off));
			for (int i = line; i < end; i++) {
				out.append(StringUtil.toHexString(data[i])).append(' ');
				text.append(data[i] >= 32 && data[i] < 127 ? (char) data[i] : '.');
			}
			if (withText) {
				out.append(' ').append(text);
			}
			out.append('\n');
		}
		return out.toString();
	}
}
