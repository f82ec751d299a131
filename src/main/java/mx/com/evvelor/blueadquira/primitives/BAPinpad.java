/*
 * Builds the PIN request frame from a fixed prompt and the PAN set by setPan, and stores the PIN
 * answer as the bytes of a received frame that follow its type byte.
 */
package mx.com.evvelor.blueadquira.primitives;

import java.io.Serializable;
import java.util.Arrays;

import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.util.StringUtil;

/**
 * PIN entry on the pinpad. The answer (frame 77) carries the encrypted PIN block, a byte and the
 * 10-byte KSN.
 */
public class BAPinpad implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte[] pin = new byte[0];
	private byte[] pan = new byte[0];

	public BAPinpad() {
	}

	public BAPinpad(byte[] frame) {
		// Index 0 is the frame type, which FrameUnpack returns first, so it is dropped.
		pin = Arrays.copyOfRange(frame, 1, frame.length);
	}

	public byte[] getPin() {
		return pin;
	}

	public void setPin(byte[] pin) {
		this.pin = pin;
	}

	public void setPan(byte[] pan) {
		this.pan = pan;
	}

	/**
	 * Frame 0x4D: encryption 04, message length (2 bytes), message, key slot 1, then the PAN.
	 */
	public byte[] pinData() {
		String message = StringUtil.toHexString("Ingrese\nNIP".getBytes(), false);
		// The prompt is 11 bytes, so its hex has 22 digits and the length field is "000B".
		String messageLength = StringUtil.fillZero(Long.toHexString(message.length() / 2), 4);
		byte[] head = StringUtil.hexStringToBytes("04" + messageLength + message + "01");
		byte[] data = Arrays.copyOf(head, head.length + pan.length);
		System.arraycopy(pan, 0, data, head.length, pan.length);
		return PocketPos.FramePack((byte) 0x4D, data, 0, data.length);
	}
}
