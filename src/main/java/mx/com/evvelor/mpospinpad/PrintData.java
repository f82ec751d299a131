/*
 * Wraps a BAPrint2 canvas behind setters that pass each value through unchanged, plus byte codes
 * meant for those setters. The constants are grouped by name: font sizes, alignment, inverse and
 * underline modes.
 */
package mx.com.evvelor.mpospinpad;

import android.graphics.Bitmap;

import java.io.IOException;

import mx.com.evvelor.blueadquira.primitives.BAPrint2;
import mx.com.evvelor.blueadquira.util.FontDefine;

/**
 * Collects print settings and content in its own BAPrint2 canvas, which Print later sends as one
 * buffer.
 */
public class PrintData{
    private FontDefine font;
    /**
     * Each constant is a public instance field, not static, so it is read from a PrintData object.
     */
    public byte FONT_24PX 						= 0x01;
    public byte FONT_32PX 						= 0x00;

    /**
     * Each _UNDERLINE code is the plain code with bit 0x80 set, e.g. 0x01 becomes 0x81 and 0x30
     * becomes 0xB0.
     */
    public byte FONT_24PX_UNDERLINE				= (byte) 0x81;
    public byte FONT_32PX_UNDERLINE				= (byte) 0x80;

    public byte FONT_48PX_HEIGHT					= 0x12;
    public byte FONT_48PX_HEIGHT_UNDERLINE		= (byte) 0x92;

    public byte FONT_48PX_WIDTH					= 0x21;
    public byte FONT_48PX_WIDTH_UNDERLINE		= (byte) 0xA1;

    public byte FONT_64PX_HEIGHT					= 0x10;
    public byte FONT_64PX_HEIGHT_UNDERLINE		= (byte) 0x90;

    public byte FONT_64PX_WIDTH 					= 0x20;
    public byte FONT_64PX_WIDTH_UNDERLINE  	    = (byte) 0xA0;

    public byte FONT_64PX							= 0x30;
    public byte FONT_64PX_UNDERLINE	    	    = (byte) 0xB0;

    public byte FONT_48PX							= 0x31;
    public byte FONT_48PX_UNDERLINE       	    = (byte) 0xB1;



    /**
     * Codes overlap across groups (Align_LEFT, UNDERLINE_OFF and FONT_64PX are all 0x30), so a
     * value only means something in its own setter.
     */
    public byte Align_LEFT						= 0x30;
    public byte Align_CENTER					= 0x31;
    public byte Align_RIGHT					    = 0x32;


    public byte FONT_INVERSE_ON				    = (byte) 0x01;
    public byte FONT_INVERSE_OFF               = (byte) 0x00;

    public byte UNDERLINE_OFF  				    = 0x30;
    public byte UNDERLINE_THIN						= 0x31;
    public byte UNDERLINE_THICK		            = 0x32;
    /**
     * Package-private so Print, in the same package, can reach it.
     */
    BAPrint2 canvas;

    public PrintData(){
        font =  new FontDefine();
        canvas =  new BAPrint2();
    }




    public void setLineaImpresion(String lineaImpresion) {
        canvas.setLineaImpresion(lineaImpresion);
    }


    public void setPrintJutification(byte printJutification) {
        canvas.setPrintJutification(printJutification);
    }


    public void setCharPrintSize(byte charPrintSize) {
        canvas.setCharPrintSize(charPrintSize);
    }


    public void setUnderlineMode(byte underlineMode) {
        canvas.setUnderlineMode(underlineMode);
    }


    public void setInverseMode(byte inverseMode) {
        canvas.setInverseMode(inverseMode);
    }


    public void setDefaultLineSpacing(boolean defaultLineSpacing) {
        canvas.setDefaultLineSpacing(defaultLineSpacing);
    }


    public void setCurrentLineSpacing(byte currentLineSpacing) {
        canvas.setCurrentLineSpacing(currentLineSpacing);
    }

    /**
     * An IOException from PrintImage is printed and swallowed, so the caller gets no sign that the
     * image failed.
     */
    public void setImage(Bitmap myImage) {
        try {
            canvas.PrintImage(myImage);
        } catch (IOException e) {
            e.printStackTrace();

        }
    }


}
