/*
 * Builds the payload for each request and hands it to send, which frames it as type 0x49, writes
 * it to the shared BlueToothService writer and flushes so the frame goes out at once.
 */
package mx.com.evvelor.blueadquira.primitives;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

/**
 * Key frames (0x49) to the pinpad. Sub-code 1 asks for its RSA public key, sub-code 3 sends a
 * DUKPT key encrypted with it; the service broadcasts both answers as FRAME_KEY.
 */
public class KeyInjectionService {

	public static byte SLOT_DUKPT = 1;
	private final Context context;

	public KeyInjectionService(Context context) {
		this.context = context;
	}

	public void ApiRequestPublicKey(byte slot) throws IOException {
		send(new byte[] { 1, slot });
	}

	/**
	 * Sub-code 3, slot, usage, reserved byte, KSN length and KSN, key length and key.
	 */
	public void ApiSendNewKey(byte[] key, byte slot, byte[] ksn, byte usage, byte reserved)
			throws InterruptedException, IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Each length takes one byte, so the KSN and the key must each be at most 255 bytes.
		data.write(new byte[] { 3, slot, usage, reserved, (byte) ksn.length });
		data.write(ksn);
		data.write(key.length);
		data.write(key);
		send(data.toByteArray());
	}

	private void send(byte[] data) throws IOException {
		// A null socket means no pinpad is connected, and the request fails before anything is
		// written.
		if (BlueToothService.socket == null) {
			throw new IOException("Pinpad desconectada");
		}
		BlueToothService.MsgWriter.write(PocketPos.FramePack((byte) 0x49, data, 0, data.length));
		BlueToothService.MsgWriter.flush();
	}
}
