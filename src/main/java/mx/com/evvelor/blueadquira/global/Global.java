/*
 * Holds the process-wide state in static fields, so every reader sees the last value any writer
 * stored, and nothing resets them between uses; bambooErrors gets its messages once, when the
 * class first loads.
 */
package mx.com.evvelor.blueadquira.global;

import android.app.Activity;

import mx.com.evvelor.blueadquira.primitives.EMV;

/**
 * State shared by the activities, the Bluetooth service and the mpospinpad library.
 */
public class Global {

	public static boolean btConnected, swipedCard, insertedCard, confirmedEMV, isEMVinit;
	public static boolean isLanguageChanged, isParamChanged, fallback;
	public static boolean emsrDisplay, msrDisplay, iccDisplay, iccFlag, piccFlag;
	public static boolean printBmpFlag, printBarcodeFlag, printerErrorFlag;

	public static int emvState, chooseState, emvCounter;
	public static float amount;
	public static EMV globalEMV;
	public static Activity topActivity;

	public static String DEVICE_MAC, DEVICE_NAME, PAN, TransactionType, cardType, cardinfo;
	public static String emvErrorCode, language, msrTrack1, msrTrack2, msrTrack3;
	public static String slot, slot1, terminalId, transType;

	/**
	 * One message per pinpad or printer error code; the service reads code N at index N - 1.
	 */
	public static String[] bambooErrors = new String[64];
	static {
		// Every code from 1 to 64 first gets a generic message with its number, e.g. index 5 reads
		// "Error de pinpad 6"; the next two lines overwrite codes 40 and 41.
		for (int i = 0; i < bambooErrors.length; i++) {
			bambooErrors[i] = "Error de pinpad " + (i + 1);
		}
		bambooErrors[39] = "Error de impresora";
		bambooErrors[40] = "Conexion con el pinpad perdida";
	}
}
