/*
 * Holds the data of one card transaction: authorization results, track data, PAN forms, flags and
 * terminal details, in a Serializable object. setAutHandler stores an AuthorizeHandler and copies
 * its values into the fields. getTLV reads that same handler again to build a hex TLV string, so
 * the handler must be set before getTLV is called. initEMV sends a framed initialize command
 * through BlueToothService and registers a local broadcast receiver for the EMV action intent.
 */
package mx.com.evvelor.blueadquira.primitives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.AuthorizeHandler;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class EMV implements Serializable {

	/**
	 * Returns true as soon as the applications map has any entry, so a single entry already gives
	 * true; the default empty map gives false.
	 */
	public boolean isMultiApp()
	{
		if(applications.size()>0)
		{
			return true;
		}
		return false;
	}
	
	public Map<Integer,String> getApplications() {
		return applications;
	}

	public void setApplications(Map<Integer,String> applications) {
		this.applications = applications;
	}

	public String getTrackI() {
		return trackI;
	}

	public void setTrackI(String trackI) {
		this.trackI = trackI;
	}

	public Integer getTrackILength() {
		return trackILength;
	}

	public void setTrackILength(Integer trackILength) {
		this.trackILength = trackILength;
	}

	public int getEmvStatus() {
		return emvStatus;
	}

	public void setEmvStatus(int emvStatus) {
		this.emvStatus = emvStatus;
	}

	public String getAID() {
		return AID;
	}

	public void setAID(String aID) {
		AID = aID;
	}

	public AuthorizeHandler getAutHandler() {
		return autHandler;
	}

	/**
	 * The handler is stored first and then copied field by field, so a null handler is stored and
	 * then throws NullPointerException on getAc. setCVR runs as part of the copy and also sets
	 * sFlag, so a null CVR from the handler throws there too. The masked PAN joins the handler's
	 * first six and last four digits around six asterisks, e.g. "411111" and "1111" give
	 * "411111******1111".
	 */
	public void setAutHandler(AuthorizeHandler autHandler) {		
		this.autHandler = autHandler;
		this.setTag9F26(autHandler.getAc());
		this.setTag9F27(autHandler.getCid());
		this.setCVR(autHandler.getCVR());
		this.setPan(autHandler.getPan());
		this.setTrackII(autHandler.getTrackII());
		this.setExpiredDate(autHandler.getExpiredDate());
		this.setTag5F34(autHandler.getTransCurrencyCode());
		this.setAID(autHandler.getDfName());
		this.setCardholderName(autHandler.getCardholderName());
		this.setMaskedPan(autHandler.getFirstSixPan()+"******"+autHandler.getLastFourPan());
		this.setApplicationLabel(autHandler.getApplicationLabel());
		this.setTSI(autHandler.getTsi());
		this.setKSN(autHandler.getKSN());
		this.setFirstsixPAN(autHandler.getFirstSixPan());
		this.setLastFourPAN(autHandler.getLastFourPan());
		this.setTag9F10(autHandler.getIad());
	}

	public String getTag9F10() {
		return tag9F10;
	}

	public void setTag9F10(String tag9f10) {
		tag9F10 = tag9f10;
	}

	public String getTSI() {
		return TSI;
	}

	public void setTSI(String tSI) {
		TSI = tSI;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public String getPan() {
		return pan;
	}

	public void setMaskedPan(String maskedPan) {
		this.maskedPan = maskedPan;
	}
	
	public String getMaskedPan() {
		return maskedPan;
	}
	
	public void setPan(String pan) {
		this.pan = pan;
	}
	
	public String getUnMaskedPan() {
		return unMaskedPan;
	}
	
	public void setUnMaskedPan(String unMaskedPan) {
		this.unMaskedPan = unMaskedPan;
	}

	public String getTrackII() {
		return trackII;
	}

	public void setTrackII(String trackII) {
		this.trackII = trackII;
	}
	
	public void setTrackIILength(Integer trackIILength) {
		this.trackIILength = trackIILength;
	}
	
	public Integer getTrackIILength() {
		return this.trackIILength;
	}

	public String getExpiredDate() {
		return expiredDate;
	}
	
	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getTag9F26() {
		return tag9F26;
	}

	public void setTag9F26(String tag9f26) {
		tag9F26 = tag9f26;
	}

	public String getTag9F27() {
		return tag9F27;
	}

	public void setTag9F27(String tag9f27) {
		tag9F27 = tag9f27;
	}

	public String getTag5F34() {
		return tag5F34;
	}

	public void setTag5F34(String tag5f34) {
		tag5F34 = tag5f34;
	}

	public String getCVR() {
		return CVR;
	}

	/**
	 * sFlag is kept in step with the CVR on every call: a CVR starting with "1E", e.g. "1E0300",
	 * gives "01", and any other value, e.g. "420300", gives "00". A null CVR throws
	 * NullPointerException before sFlag changes, but after the CVR field is already set to null.
	 */
	public void setCVR(String cVR) {
		CVR = cVR;
		
		if (cVR.startsWith("1E"))
			setsFlag("01");
		else
			setsFlag("00");
			
	}
	
	public String getCardholderName() {
		return cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getTagExtra1() {
		return tagExtra1;
	}

	public void setTagExtra1(String tagExtra1) {
		this.tagExtra1 = tagExtra1;
	}

	public boolean isOnlineAuth() {
		return onlineAuth;
	}

	public void setOnlineAuth(boolean onlineAuth) {
		this.onlineAuth = onlineAuth;
	}
	
	public String getTerminalID() {
		return terminalID;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}
	
	public String getConfirmationStatus() {
		return confirmationStatus;
	}

	public void setConfirmationStatus(String confirmationStatus) {
		this.confirmationStatus = confirmationStatus;
	}
	
	public String getsFlag() {
		return sFlag;
	}

	public void setsFlag(String sFlag) {
		this.sFlag = sFlag;
	}
	
	public String getFallback() {
		return fallback;
	}

	public void setFallback(String fallback) {
		this.fallback = fallback;
	}	

	public String getKSN() {
		return KSN;
	}

	public void setKSN(String ksn) {
		KSN = ksn;
	}
	
	public String getFirstsixPAN() {
		return FirstsixPAN;
	}

	public void setFirstsixPAN(String FirstsixPAN) {
		this.FirstsixPAN = FirstsixPAN;
	}
	
	public String getLastFourPAN() {
		return LastFourPAN;
	}

	public void setLastFourPAN(String LastFourPAN) {
		this.LastFourPAN = LastFourPAN;
	}
	
	public void setCrc32(String crc32) {
		this.crc32 = crc32;
	}

	public String getCrc32() {
		return crc32;
	}

	/**
	 * Only these four fields get defaults; the other strings and the Integer track lengths stay
	 * null, and applications starts as an empty map.
	 */
	public EMV()
	{
		
		amount = 0;
		terminalID ="";
		onlineAuth=false;
		fallback="0";
		
	}
	
	/**
	 * A fixed serialVersionUID lets streams written with the same value deserialize without a
	 * class-version mismatch error.
	 */
	private static final long serialVersionUID = 3154882727343395150L;
	private int emvStatus;
	private boolean onlineAuth;
	private float amount;
	private String pan;
	private String unMaskedPan;
	private String terminalID;
	private String trackII;
	private Integer trackIILength;
	private String trackI;
	private Integer trackILength;
	private String expiredDate;
	private String tag9F26;	
	private String tag9F27;
	private String tag5F34;
	private String CVR;
	private String cardholderName;
	private String tagExtra1;
	private String confirmationStatus;
	private String sFlag;
	private String fallback; 
	/**
	 * LinkedHashMap keeps entries in insertion order, so iteration returns applications in the
	 * order they were added.
	 */
	private Map<Integer,String> applications = new LinkedHashMap<Integer,String>();
	private String AID;
	private String TSI;
	private String applicationLabel;
	private String maskedPan;
	/**
	 * The field is not transient, so serializing an EMV with a handler set needs AuthorizeHandler
	 * to be serializable as well.
	 */
	private AuthorizeHandler autHandler;
	private String tag9F10;
	private String KSN;
	private String FirstsixPAN;
	private String LastFourPAN;
	private String crc32;
	
	/**
	 * The command text is sent as the platform-default encoding of its characters, framed by
	 * PocketPos with 69 as the frame type. Then a receiver is registered for the EMV action, and
	 * each call registers another one.
	 */
	public void initEMV(){
		String emvCommands = "Command=InitializeTransaction";
		
		Global.emvState = 61;
		
		// Frame the command as an EMV command (type 69) and send it to the device
		byte[] emv = emvCommands.getBytes();
		byte[] frame = PocketPos.FramePack((byte) 69,emv , 0, emv.length);		
		BlueToothService.sendSocketMsg(frame);
		LocalBroadcastManager lbmDest = LocalBroadcastManager.getInstance(null);
		
		lbmDest.registerReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The MSRE payload is read only while Global.swipedCard is set; its extra key is
				// the MSRE class name.
				if(Global.swipedCard)
				{
					MSRE msre = (MSRE) intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
				}				
			}
		}, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION"));
		
		
	}
	
	public void authorizeCommand()
	{
		
	}

	/**
	 * Needs setAutHandler to have been called first, because every value except tagExtra1 comes
	 * from the handler; a null handler throws NullPointerException while the array is built.
	 */
	public String getTLV()
	{
		String tlv = "";
		// Each row pairs a hex value with its tag, and the output lists the tags in row order,
		// with 9F53 last.
		String[][] tags = new String[][] {
											{getAutHandler().getTcc(), "5F2A"}, 
											{getAutHandler().getAip(), "82"},
											{getAutHandler().getDfName(), "84"},
	
											{getAutHandler().getTvr(), "95"},
											{getAutHandler().getTransDate(), "9A"},
											{getAutHandler().getTransType(), "9C"},
											{getAutHandler().getAmount(), "9F02"},
											{getAutHandler().getAmountOther(), "9F03"},
											{getAutHandler().getTermAppVersion(), "9F09"},
											{getAutHandler().getIad(), "9F10"},
											{getAutHandler().getTermCountryCode(), "9F1A"},
											{getAutHandler().getIdsn(), "9F1E"},
											{getAutHandler().getAc(), "9F26"},
											{getAutHandler().getCid(), "9F27"},
											{getAutHandler().getTermCap(), "9F33"},
											{getAutHandler().getCVR(), "9F34"},
											{getAutHandler().getTermType(), "9F35"},
											{getAutHandler().getAtc(), "9F36"},
											{getAutHandler().getUniNumber(), "9F37"},
											{getAutHandler().getSequenceCounter(), "9F41"},
											
											{getTagExtra1(), "9F53"},
											
											
											};
	
		// Values are hex strings, so the TLV length is half the string length
		for(int index=0; index<tags.length; index++)
		{
			// Null or empty values are skipped, so no tag is written with a zero length.
			if(tags[index][0] != null && tags[index][0].length()>0)
			{
				String tag = tags[index][1];
				// The length is the value's byte count in two-digit hex. For example, an amount of
				// "000000001000" has 12 characters, which gives 6 bytes and "06", so the entry is
				// "9F0206000000001000". An odd character count is rounded down by the integer
				// division. A value over 255 bytes gives three or more hex digits, because %02X
				// only pads and never truncates.
				String length = String.format("%02X", tags[index][0].length()/2);
				tlv += (tag+length+ tags[index][0]);
			}
			
		}
	
		// Without a tagExtra1 value, 9F53 is given this fixed entry.
		if (getTagExtra1() == null || getTagExtra1().length() == 0)
			tlv += "9F530152";
		
		
		// The loop and the fixed entry cover opposite cases, so the string always ends with
		// exactly one 9F53 entry: either the tagExtra1 value or the fixed one.
		return tlv;
	}

}
