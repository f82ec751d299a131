/*
 * Holds card read data exchanged with a device: one constructor parses a reply buffer field by
 * field, and the other sets default request settings. createMSRECommand turns those settings into
 * a command frame with code 0x48 through PocketPos.FramePack. Parsing moves a single offset
 * through length-prefixed fields and checks each with fits before copying. It stops quietly at the
 * first field that would overrun the buffer. Setters for parsed fields are private, so only the
 * parser fills them, while request settings and the track, CRC and fallback fields are set from
 * outside.
 */
package mx.com.evvelor.blueadquira.primitives;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.util.ByteConvert;
import mx.com.evvelor.blueadquira.util.StringUtil;
import mx.com.evvelor.blueadquira.util.Util;

public class MSRE implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Length read from the two-byte big-endian prefix; once parsing gets that far, trackData holds
	 * exactly this many bytes.
	 */
	private int trackDataLength; 
	private byte[] trackData; 
	private byte ksnLength; 
	private String ksnData = ""; 
	private String pan1; 
	private String pan2; 
	private String expireDate;
	private byte accountNameLength; 
	private String accountName; 
	private int timeout; 
	private byte keyManagementScheme; 
	private byte encryptionAlgorithm; 
	private byte keySlotID;
	private byte sessionKeyLength; 
	/**
	 * Static, so one value is shared by every instance and is not written by Java serialization;
	 * createMSRECommand reads it as a hex string.
	 */
	private static String sessionKey = ""; 
	private byte trackSeparationFlag; 
	/**
	 * Neither constructor assigns this field or those below it down to tracksEglobalCrc32; only
	 * their public setters fill them.
	 */
	private boolean fallback;
	private String unMaskedPan;
	private String trackI;
	private int trackILength;
	private String trackII;
	private int trackIILength;
	private int cvvLength;
	private String trackICrc32;
	private String trackIICrc32;
	private String tracksEglobal;
	private String tracksEglobalCrc32;


	/**
	 * Sets the request defaults that createMSRECommand encodes: timeout 30, encryption algorithm
	 * 1, track separation flag 1 and zero for the other settings, with empty parsed fields.
	 */
	public MSRE(){ 
		timeout = 30; 
		keyManagementScheme = 0; 
		encryptionAlgorithm = 1; 
		keySlotID = 0; 
		sessionKeyLength = 0; 
		trackSeparationFlag = 1; 

		trackDataLength = 0; 
		trackData = null; 
		ksnLength = 0;
		ksnData = "";
		pan1 = "";
		pan2 = "";
		expireDate = "";
		accountNameLength = 0;
		accountName = "";
	}

	/**
	 * Fields start after a one-byte lead, so offset begins at 1. On a short buffer it logs and
	 * returns, and later fields keep their defaults. Timeout and the key settings are not set
	 * here, so they stay zero, unlike in the no-argument constructor.
	 */
	public MSRE(byte[] mensajito){ 
		int offset=1;
		
		Log.i("MSRE", "Mensaje MSRE de " + mensajito.length + " bytes");

		if (!fits(mensajito, offset, 2)) {
			Log.e("MSRE", "Mensaje MSRE incompleto");
			return;
		}
		// Big-endian unsigned 16-bit length: bytes 0x01 0x2C give 256*1 + 44 = 300, and masking
		// with 255 stops bytes above 0x7F from turning negative.
		setTrackDataLength(((256 * (mensajito[0+offset] & 255)) + (mensajito[1+offset] & 255)));
		Log.d("MSRE", "Valor del DATA LENGTH:"+ this.getTrackDataLength());
		offset+=2;

		if (!fits(mensajito, offset, getTrackDataLength())) {
			Log.e("MSRE", "Longitud de DATA invalida");
			return;
		}
		byte[] trackData = new byte[getTrackDataLength()];
		System.arraycopy(mensajito, offset, trackData, 0, getTrackDataLength());
		setTrackData(trackData);
		offset+=getTrackDataLength();

		
		if (!fits(mensajito, offset, 1)) {
			Log.e("MSRE", "Mensaje MSRE incompleto");
			return;
		}
		// The KSN length is a signed byte, so a value of 0x80 or more reads as negative and the
		// next fits check stops parsing.
		setKsnLength(mensajito[offset]);
		offset+=1;
		if (!fits(mensajito, offset, getKsnLength())) {
			Log.e("MSRE", "Longitud de KSN invalida");
			return;
		}
		byte[] SKSN = new byte[getKsnLength()];
		System.arraycopy(mensajito, offset, SKSN, 0, getKsnLength());
		offset+=getKsnLength();
		setKsnData(ByteConvert.buf2StringWithoutSpace(SKSN, 0, getKsnLength()));

		if (!fits(mensajito, offset, 14)) {
			Log.e("MSRE", "Mensaje MSRE incompleto");
			return;
		}
		// A fixed 14-byte block decoded as UTF-8 and split at characters 6 and 10 into pan1 (6),
		// pan2 (4) and expireDate (4).
		byte[] pan = new byte[14];
		System.arraycopy(mensajito, offset, pan, 0, 14);
		String datosLegibles;
		try {
			datosLegibles = new String(pan,"utf-8");
			setPan1(datosLegibles.substring(0, 6));
			setPan2(datosLegibles.substring(6, 10));
			setExpireDate(datosLegibles.substring(10, 14));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		
		offset+=14;
		if (!fits(mensajito, offset, 1)) {
			Log.e("MSRE", "Mensaje MSRE incompleto");
			return;
		}
		// The same signed-byte rule as for the KSN length applies here.
		setAccountNameLength(mensajito[offset]);
		offset+=1;
		if (!fits(mensajito, offset, getAccountNameLength())) {
			Log.e("MSRE", "Longitud de ACCOUNT NAME invalida");
			return;
		}
		byte[] accountName = new byte[getAccountNameLength()];
		System.arraycopy(mensajito, offset, accountName, 0, getAccountNameLength());
		try {
			setAccountName(new String(accountName,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		Log.d("MSRE", "Valor del ACCOUNT NAME:"+this.getAccountName());

	}

	/**
	 * True when length bytes from offset lie inside buf. Comparing against buf.length - offset
	 * avoids int overflow of offset + length. With a 10-byte buffer and offset 8, length 2 fits
	 * and length 3 does not.
	 */
	private static boolean fits(byte[] buf, int offset, int length) {
		return length >= 0 && offset >= 0 && offset <= buf.length && length <= buf.length - offset;
	}
	public int getTrackDataLength() {
		return trackDataLength;
	}
	private void setTrackDataLength(int trackDataLength) {
		this.trackDataLength = trackDataLength;
	}
	public byte[] getTrackData() {
		return trackData;
	}
	private void setTrackData(byte[] trackData) {
		this.trackData = trackData;
	}
	public byte getKsnLength() {
		return ksnLength;
	}
	private void setKsnLength(byte ksnLength) {
		this.ksnLength = ksnLength;
	}
	public String getKsnData() {
		return ksnData;
	}
	private void setKsnData(String ksnData) {
		this.ksnData = ksnData;
	}
	public String getPan1() {
		return pan1;
	}
	private void setPan1(String pan1) {
		this.pan1 = pan1;
	}
	public String getPan2() {
		return pan2;
	}
	private void setPan2(String pan2) {
		this.pan2 = pan2;
	}
	public String getExpireDate() {
		return expireDate;
	}
	private void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}
	public byte getAccountNameLength() {
		return accountNameLength;
	}
	private void setAccountNameLength(byte accountNameLength) {
		this.accountNameLength = accountNameLength;
	}
	public String getAccountName() {
		return accountName;
	}
	private void setAccountName(String accountName) {
		this.accountName = accountName;
	}
	private int getTimeout() {
		return timeout;
	}
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	private byte getKeyManagementScheme() {
		return keyManagementScheme;
	}
	public void setKeyManagementScheme(byte keyManagementScheme) {
		this.keyManagementScheme = keyManagementScheme;
	}
	private byte getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}
	public void setEncryptionAlgorithm(byte encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}
	private byte getKeySlotID() {
		return keySlotID;
	}
	public void setKeySlotID(byte keySlotID) {
		this.keySlotID = keySlotID;
	}
	private byte getSessionKeyLength() {
		return sessionKeyLength;
	}
	public void setSessionKeyLength(byte sessionKeyLength) {
		this.sessionKeyLength = sessionKeyLength;
	}
	private byte getTrackSeparationFlag() {
		return trackSeparationFlag;
	}
	public void setTrackSeparationFlag(byte trackSeparationFlag) {
		this.trackSeparationFlag = trackSeparationFlag;
	}

	public boolean getFallback() {
		return fallback;
	}
	public void setFallback(boolean fallback) {
		this.fallback = fallback;
	}
	public String getUnMaskedPan() {
		return unMaskedPan;
	}
	public void setUnMaskedPan(String unMaskedPan) {
		this.unMaskedPan = unMaskedPan;
	}
	public String getTrackI() {
		return trackI;
	}
	public void setTrackI(String trackI) {
		this.trackI = trackI;
	}
	public int getTrackILength() {
		return trackILength;
	}
	public void setTrackILength(int trackILength) {
		this.trackILength = trackILength;
	}
	public String getTrackII() {
		return trackII;
	}
	public void setTrackII(String trackII) {
		this.trackII = trackII;
	}
	public int getTrackIILength() {
		return trackIILength;
	}
	public void setTrackIILength(int trackIILength) {
		this.trackIILength = trackIILength;
	}
	public int getCvvLength() {
		return cvvLength;
	}
	public void setCvvLength(int cvvLength) {
		this.cvvLength = cvvLength;
	}
	public String getTrackICrc32() {
		return trackICrc32;
	}
	public void setTrackICrc32(String trackICrc32) {
		this.trackICrc32 = trackICrc32;
	}
	public String getTrackIICrc32() {
		return trackIICrc32;
	}
	public void setTrackIICrc32(String trackIICrc32) {
		this.trackIICrc32 = trackIICrc32;
	}
	public String getTracksEglobal() {
		return tracksEglobal;
	}
	public void setTracksEglobal(String tracksEglobal) {
		this.tracksEglobal = tracksEglobal;
	}
	public String getTracksEglobalCrc32() {
		return tracksEglobalCrc32;
	}
	public void setTracksEglobalCrc32(String tracksEglobalCrc32) {
		this.tracksEglobalCrc32 = tracksEglobalCrc32;
	}

	/**
	 * Payload order is the timeout digits, the four key settings, an optional 8-byte session key
	 * and then the track separation flag.
	 */
	public byte[] createMSRECommand(){ 
		byte[] MSRE_command =null;
		// The timeout is written as decimal text, so its size varies (30 gives 2 bytes, 120 gives
		// 3), and the later fields are placed by offsets counted from the array's end.
		byte[] content_MSR = String.valueOf(getTimeout()).getBytes();
		byte[] MSRTrans = new byte[content_MSR.length+13];
		System.arraycopy(content_MSR, 0, MSRTrans, 0, content_MSR.length);

		// With a two-digit timeout MSRTrans has 15 bytes, so these four settings land at indexes 2
		// to 5.
		MSRTrans[MSRTrans.length-13]=getKeyManagementScheme();
		MSRTrans[MSRTrans.length-12]=getEncryptionAlgorithm();
		MSRTrans[MSRTrans.length-11]=getKeySlotID();
		MSRTrans[MSRTrans.length-10]=getSessionKeyLength();
		
		// With a key, finalTrans keeps all 13 trailing bytes, ending with the flag after the key
		// at indexes 6 to 13. Without one it keeps only 5: for timeout 30 the payload is 7 bytes,
		// and the flag takes index 6, where the key would start.
		int posTran = 13;
		byte[] sesKey = Util.hexString2bytes(sessionKey);
		if (sesKey.length > 0) {
			System.arraycopy(sesKey, 0, MSRTrans, MSRTrans.length - 9, 8);
		}else{
			posTran = 5;
		}
		
		byte[] finalTrans = new byte[content_MSR.length+posTran];
		System.arraycopy(MSRTrans, 0, finalTrans, 0, finalTrans.length);		
		finalTrans[finalTrans.length-1]=getTrackSeparationFlag();
		MSRE_command = PocketPos.FramePack((byte)0x48, finalTrans,0, finalTrans.length);
		
		// Hex dump of the whole frame for the debug log only; the returned bytes are unaffected.
		String logbuffer = new String();
		for(int k=0;k<MSRE_command.length;k++)
			logbuffer += (StringUtil.toHexString(MSRE_command[k]) + " ");
		Log.d("MSRE", "Mensajito 2: "+logbuffer);

		return MSRE_command ;

	}

}
