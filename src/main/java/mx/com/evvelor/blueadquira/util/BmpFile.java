/*
 * Packs pixel bytes into a whole 1-bit BMP: a file header, an info header, a two-entry palette,
 * then the rows.
 */
package mx.com.evvelor.blueadquira.util;

import java.nio.ByteBuffer;

/**
 * A monochrome BMP file of ARGB_8888 pixels as Bitmap.copyPixelsToBuffer writes them (R, G, B, A
 * bytes per pixel): dark pixels are black, the rest (transparent ones too) white.
 */
public class BmpFile {

	private final int width;
	private final int height;

	public BmpFile(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public byte[] getBmpFile(ByteBuffer argb) {
		// Rows are padded to a multiple of 4 bytes: a width of 100 needs 13 bytes of bits and gets
		// 16.
		int rowSize = ((width + 31) / 32) * 4;
		int offset = 14 + 40 + 8;
		int fileSize = offset + rowSize * height;
		ByteBuffer bmp = ByteBuffer.allocate(fileSize).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(fileSize).putInt(0).putInt(offset);
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 1);
		bmp.putInt(0).putInt(rowSize * height).putInt(2835).putInt(2835).putInt(2).putInt(2);
		// palette: index 0 black, index 1 white
		bmp.putInt(0x000000).putInt(0xFFFFFF);
		// A positive height in the header means rows are stored bottom-up, so the last pixel row
		// is written first.
		for (int y = height - 1; y >= 0; y--) {
			byte[] row = new byte[rowSize];
			for (int x = 0; x < width; x++) {
				int p = (y * width + x) * 4;
				int r = argb.get(p) & 0xFF, g = argb.get(p + 1) & 0xFF, b = argb.get(p + 2) & 0xFF;
				int alpha = argb.get(p + 3) & 0xFF;
				boolean dark = alpha >= 128 && (r * 299 + g * 587 + b * 114) / 1000 < 128;
				if (!dark) {
					// A set bit picks palette index 1, white; the leftmost pixel is the high bit,
					// so x = 9 sets 0x40 in byte 1.
					row[x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			bmp.put(row);
		}
		return bmp.array();
	}
}
