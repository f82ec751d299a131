/*
 * Builds and reads the pinpad's byte frames: FramePack wraps a type and data in the start and end
 * markers and escapes marker bytes, and FrameUnpack reverses that, returning null for anything
 * that is not one complete frame.
 */
package mx.com.evvelor.blueadquira.pockdata;

import java.io.ByteArrayOutputStream;

/**
 * Frames exchanged with the pinpad: 0xC0, the frame type, the data, 0xC1. Inside a frame the
 * bytes 0xC0, 0xC1 and the escape byte 0xC2 are sent as 0xC2 followed by their low nibble.
 */
public class PocketPos {

	private static final byte START = (byte) 0xC0;
	private static final byte END = (byte) 0xC1;
	private static final byte ESCAPE = (byte) 0xC2;

	public static byte[] FramePack(byte type, byte[] data, int off, int len) {
		ByteArrayOutputStream frame = new ByteArrayOutputStream(len + 8);
		frame.write(START);
		escape(frame, type);
		for (int i = off; i < off + len; i++) {
			escape(frame, data[i]);
		}
		frame.write(END);
		return frame.toByteArray();
	}

	private static void escape(ByteArrayOutputStream frame, byte b) {
		if (b == START || b == END || b == ESCAPE) {
			frame.write(ESCAPE);
			// For example, 0xC1 becomes 0xC2 0x01, so no marker byte ever appears between START
			// and END.
			frame.write(b & 0x0F);
		} else {
			frame.write(b);
		}
	}

	/**
	 * Returns the frame type followed by its data, or null when the bytes are not one whole frame.
	 */
	public static byte[] FrameUnpack(byte[] frame, int off, int len) {
		// The shortest frame is three bytes: start, type, end.
		if (len < 3 || frame[off] != START || frame[off + len - 1] != END) {
			return null;
		}
		ByteArrayOutputStream content = new ByteArrayOutputStream(len);
		for (int i = off + 1; i < off + len - 1; i++) {
			byte b = frame[i];
			if (b == START || b == END) {
				return null;
			}
			if (b == ESCAPE) {
				if (++i >= off + len - 1) {
					return null;
				}
				// OR-ing with 0xC0 restores the byte: 0xC2 0x02 gives 0xC2 again.
				b = (byte) (0xC0 | frame[i]);
			}
			content.write(b);
		}
		return content.size() > 0 ? content.toByteArray() : null;
	}

	/**
	 * Payload of a display frame (type 79): the timeout in seconds, then the text, whose lines are
	 * separated by '\n'.
	 */
	public static byte[] convertDisplayData(String text, int timeout) {
		byte[] textData = text.getBytes();
		byte[] data = new byte[textData.length + 1];
		// Only the low eight bits of timeout are kept: 30 is sent as 0x1E.
		data[0] = (byte) timeout;
		System.arraycopy(textData, 0, data, 1, textData.length);
		return data;
	}
}
