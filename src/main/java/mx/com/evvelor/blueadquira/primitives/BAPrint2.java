/*
 * Builds printer output in outputStream like BAPrint, but text and images share that single buffer
 * and take turns. PrintImage replaces the buffer with the image's headed sectors and sets
 * imagePrinted, and the next createPrintCommand starts a fresh buffer before appending its
 * settings and text. setLineaImpresion calls createPrintCommand at once, so each line set appends
 * every setting issued so far plus that line. IOExceptions from the buffer propagate out of
 * createPrintCommand and PrintImage, and custom writeObject/readObject carry the buffer's bytes
 * through Java serialization.
 */
package mx.com.evvelor.blueadquira.primitives;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.util.BmpFile;
import mx.com.evvelor.blueadquira.util.ByteConvert;
import mx.com.evvelor.blueadquira.util.UTF8Util;

public class BAPrint2 implements Serializable {
	private static final long serialVersionUID = -3497151226867685314L;
	private byte printAndFeedLines = 0;
	private byte printAndFeedVerticalMotionUnits = 0;
	private boolean defaultLineSpacing = false;
	private byte currentLineSpacing = 0;
	private byte printJutification = 0;
	private byte charPrintSize = 0;
	private byte underlineMode = 0;
	private byte inverseMode = 0;
	private byte printerLanguage = LANGUAGE_SPANISH;
	private String lineaImpresion = "";
	
	/**
	 * Set by PrintImage and cleared by createPrintCommand after it drops the image bytes, so the
	 * buffer holds either image sectors or settings and text, never both.
	 */
	private boolean imagePrinted;
	
	/**
	 * Set by the setters and never cleared, so each createPrintCommand call, including the one
	 * made inside setLineaImpresion, repeats every setting issued so far.
	 */
	private boolean printAndFeedLinesIssued = false;
	private boolean printAndFeedVerticalMotionUnitsIssued = false;
	private boolean defaultLineSpacingIssued = false;
	private boolean currentLineSpacingIssued = false;
	private boolean printJutificationIssued = false;
	private boolean charPrintSizeIssued = false;
	private boolean underlineModeIssued = false;
	private boolean inverseModeIssued = false;
	private boolean printerLanguageIssued = false;
	
	public static final byte LANGUAGE_ENGLISH = 0;
	public static final byte LANGUAGE_SPANISH = 10;
	public static final byte B_ESC = 0x1B;
    public static final byte B_GS = 0x1D;
    
    public byte[] stCommand = null;
    int offset = 0;
    
    // ByteArrayOutputStream is not Serializable: writeObject and readObject carry its bytes
    public transient ByteArrayOutputStream outputStream;

    /**
     * Writes the default fields first and the buffer bytes after; readObject reads them back in
     * that same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(outputStream.toByteArray());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Rebuilt here because a transient field is null after deserialization; the saved bytes
        // are then written into the new buffer.
        outputStream = new ByteArrayOutputStream();
        outputStream.write((byte[]) in.readObject());
    }

	/**
	 * Storing the line also emits it. createPrintCommand runs immediately with the settings issued
	 * so far, and an IOException from it is only printed. Setters called afterwards take effect at
	 * the next createPrintCommand call.
	 */
	public void setLineaImpresion(String lineaImpresion) {
		this.lineaImpresion = lineaImpresion;
		try {
			this.createPrintCommand();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void setPrintAndFeedLines(byte printAndFeedLines) {
		this.printAndFeedLines = printAndFeedLines;
		this.printAndFeedLinesIssued = true;
	}
	
	public void setPrintAndFeedVerticalMotionUnits(byte printAndFeedVerticalMotionUnits) {
		this.printAndFeedVerticalMotionUnits = printAndFeedVerticalMotionUnits;
		this.printAndFeedVerticalMotionUnitsIssued = true;
	}
	
	public void setDefaultLineSpacing(boolean defaultLineSpacing) {
		this.defaultLineSpacing = defaultLineSpacing;
		this.defaultLineSpacingIssued = true;
	}
	
	public void setCurrentLineSpacing(byte currentLineSpacing) {
		this.currentLineSpacing = currentLineSpacing;
		this.currentLineSpacingIssued = true;
	}
	
	public void setPrintJutification(byte printJutification) {
		this.printJutification = printJutification;
		this.printJutificationIssued = true;
	}
	
	public void setCharPrintSize(byte charPrintSize) {
		this.charPrintSize = charPrintSize;
		this.charPrintSizeIssued = true;
	}

	public void setUnderlineMode(byte underlineMode) {
		this.underlineMode = underlineMode;
		this.underlineModeIssued = true;
	}
	
	public void setInverseMode(byte inverseMode) {
		this.inverseMode = inverseMode;
		this.inverseModeIssued = true;
	}
	
	public void setPrinterLanguage(byte printerLanguage) {
		this.printerLanguage = printerLanguage;
		this.printerLanguageIssued = true;
	}
	
	public BAPrint2() {
		this.imagePrinted = false;
		outputStream = new ByteArrayOutputStream();
	}
	
	/**
	 * Returns the stCommand field as it stands; the bytes built by createPrintCommand and
	 * PrintImage stay in outputStream.
	 */
	public byte[] getCommand() {		
		return this.stCommand;
	}
	
	public int getOffset() {
		return offset;
	}
		
	/**
	 * Without an image in between, consecutive calls append to the same buffer, so it grows by the
	 * settings plus one line each time.
	 */
	public void createPrintCommand() throws IOException
	{
		// Text after an image starts a fresh buffer
		if(this.imagePrinted == true){
			outputStream = new ByteArrayOutputStream();
			this.imagePrinted = false;
		}
		
		byte[] escComm = null;
		
		if(printerLanguageIssued){
			escComm = new byte[]{B_ESC, 0x4B, 0x31, B_ESC, 0x52, this.printerLanguage }; 
			outputStream.write(escComm);
	    }
		
		if(charPrintSizeIssued){
			escComm = new byte[] { B_ESC, 0x21, this.charPrintSize }; 
			outputStream.write(escComm);
		}
	    
		if(printJutificationIssued){
			escComm = new byte[]{B_ESC, 0x61, this.printJutification }; 
			outputStream.write(escComm);
		}
		
		if(currentLineSpacingIssued){
			escComm = new byte[]{B_ESC, 0x33, this.currentLineSpacing };
			outputStream.write(escComm);
		}
		
		if(inverseModeIssued){
			escComm = new byte[] { B_GS, 0x42, this.inverseMode }; 
			outputStream.write(escComm);
		}
		
		if(underlineModeIssued){
			escComm = new byte[] { B_ESC, 0x2D, this.underlineMode }; 
			outputStream.write(escComm);
		}
		
		// Written only while the value is true, so setting it to false emits nothing.
		if(defaultLineSpacingIssued && defaultLineSpacing == true){
			escComm = new byte[] { B_ESC, 0x32 }; 
			outputStream.write(escComm);
		}
		
		if(printAndFeedLinesIssued){
			escComm = new byte[] { B_ESC, 0x64, this.printAndFeedLines }; 
			outputStream.write(escComm);
		}
		
		if(printAndFeedVerticalMotionUnitsIssued){
			escComm = new byte[] { B_ESC, 0x4A, this.printAndFeedVerticalMotionUnits }; 
			outputStream.write(escComm);
		}
		
		if(lineaImpresion != null && lineaImpresion.length() > 0){
			// Uses the platform default charset, unlike the QR content, which goes through
			// UTF8Util.
			outputStream.write(lineaImpresion.getBytes());
		}
		
		// Set on every call, even when nothing was appended.
		Global.chooseState = 20;
    }
	
	
	/**
	 * Per-sector payload limit; getBmpData adds 8 header bytes, so a full sector is 8008 bytes.
	 */
	private final int DATA_MAX_LEN = 8000;
    private byte[] bmpCmd = { 0x1B, 0x58, 0x31, 0x66, 0x77, (byte) 0x80 };
    private byte[] imageData;
    private int curSector;
    private int sectorCount;
    private int surplusLength;

    /**
     * Replacing outputStream discards any pending text, so the buffer then holds the image's
     * sectors, one after the other. A caller's ARGB_8888 bitmap is recycled and must not be used
     * afterwards.
     */
    public void PrintImage(Bitmap myImage ) throws IOException {
    	outputStream = new ByteArrayOutputStream();
        // The flag is set before conversion, so the next createPrintCommand discards whatever this
        // method leaves in the buffer.
        this.imagePrinted = true;
    	myImage = changeColorConfig(myImage);
        ByteBuffer buffer = ByteBuffer
                .allocate(myImage.getHeight()* myImage.getWidth() * 4);
        myImage.copyPixelsToBuffer(buffer);

        BmpFile bmp = new BmpFile(myImage.getWidth(), myImage.getHeight());
        imageData = bmp.getBmpFile(buffer);
        myImage.recycle();

        calcSector(imageData);
        for (curSector = 0; curSector < sectorCount; curSector++) {
            // Every sector but the last carries 8000 bytes; for example, 8000 bytes of BMP data
            // give one full sector, while 8001 bytes give 8000 and then 1.
            outputStream.write(getBmpData(curSector == sectorCount - 1 && surplusLength > 0 ? surplusLength : DATA_MAX_LEN));
        }
    }
    
    /**
     * ARGB_8888 is used as it is; any other config is copied to ARGB_8888 first.
     */
    private Bitmap changeColorConfig(Bitmap imageData){
        if(imageData.getConfig()==Bitmap.Config.ARGB_8888){
            return imageData;
        }else if(imageData.getConfig()==Bitmap.Config.RGB_565){
            int w=imageData.getWidth();
            int h=imageData.getHeight();
            Bitmap newImageData=Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);

            for(int i=0;i<h;i++){
                for(int j=0;j< w;j++){
                    newImageData.setPixel(j,i,imageData.getPixel(j,i));
                }
            }
            return newImageData;
        }else{
            return imageData.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

	/**
	 * For example, 24000 bytes gives 3 sectors with surplus 0, so all three carry 8000; 7000 bytes
	 * gives 1 sector with surplus 7000.
	 */
	private int calcSector(byte[] imageData) {
		int length = 0;
		if (imageData.length <= DATA_MAX_LEN) {
			sectorCount = 1;
			surplusLength = imageData.length % DATA_MAX_LEN;
		} else {
			sectorCount = imageData.length / DATA_MAX_LEN;
			surplusLength = imageData.length % DATA_MAX_LEN;
			if (surplusLength > 0)
				sectorCount++;
		}

		if (sectorCount == 1) {
			if (surplusLength != 0)
				length = surplusLength;
			else
				length = DATA_MAX_LEN;
		} else {
			length = DATA_MAX_LEN;
		}

		return length;
	}

    // 8-byte header: image command, sector number (1-based), sector count
    private byte[] getBmpData(int length) {
        byte[] data = new byte[length + 8];
        System.arraycopy(bmpCmd, 0, data, 0, bmpCmd.length);
        data[6] = (byte) (curSector + 1);
        // A single byte, so a sector count above 255 keeps only its low 8 bits.
        data[7] = (byte) sectorCount;
        // Reads from curSector * 8000, so curSector must be set before the call, as the loop in
        // PrintImage does.
        System.arraycopy(imageData, curSector * DATA_MAX_LEN, data, 8, length);
        return data;
    }

    /**
     * Returns the framed command without touching outputStream. The two-byte length at indexes 7-8
     * counts content bytes after UTF8Util encoding, not characters, so the array is 9 plus that
     * many bytes before FramePack wraps it with 'D'.
     */
    public byte[] getQRCodePrintingCmd(int moduleSize, int alignment, int level, int maskingNum, String content) {
        byte[] contentData=UTF8Util.string2BytesUTF8(content);
        byte[] data=new byte[9+contentData.length];
        data[0]=B_GS;
        data[1]=(byte)0x6B;
        data[2]=(byte)0x50;
        data[3]=(byte)moduleSize;
        data[4]=(byte)alignment;
        data[5]=(byte)level;
        data[6]=(byte)maskingNum;
        byte[] len1=ByteConvert.int2byte2(contentData.length);
        System.arraycopy(len1,0,data,7,2);
        System.arraycopy(contentData,0,data,9,contentData.length);
        data=PocketPos.FramePack((byte)'D', data, 0, data.length);
        return data;
    }
}
