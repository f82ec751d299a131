/*
 * Joins the four lines with '\n' and hands them, with the timeout, to PocketPos to build a type 79
 * frame; lines never set are empty strings, so each line keeps its position on screen.
 */
package mx.com.evvelor.blueadquira.primitives;

import mx.com.evvelor.blueadquira.pockdata.PocketPos;

/**
 * Four text lines shown on the pinpad's screen for timeout seconds.
 */
public class BADisplay {

	private String line1 = "";
	private String line2 = "";
	private String line3 = "";
	private String line4 = "";
	private int timeout = 30;

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public void setLine3(String line3) {
		this.line3 = line3;
	}

	public void setLine4(String line4) {
		this.line4 = line4;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public byte[] createBADisplayCommand() {
		String text = line1 + "\n" + line2 + "\n" + line3 + "\n" + line4;
		byte[] data = PocketPos.convertDisplayData(text, timeout);
		return PocketPos.FramePack((byte) 79, data, 0, data.length);
	}
}
