package mx.com.evvelor.blueadquira.primitives;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.Serializable;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.AuthorizeHandler;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;

public class EMV implements Serializable {
	private static final long serialVersionUID = 3154882727343395150L;

	private float amount = 0;
	private String terminalID = "";
	private String trackII;
	private String pan;
	private String expiredDate;
	private String tag9F26;
	private String tag9F27;
	private String tag5F34;
	private String CVR;
	private AuthorizeHandler autHandler;
	private String cardholderName;
	private String tagExtra1;
	private boolean onlineAuth=false;
	private String confirmationStatus;
	private String sFlag;
	private String fallback="0";
	private String AID;
	private String TSI;
	private String applicationLabel;
	private String maskedPan;
	private int emvStatus;
	

	public int getEmvStatus() {
		return emvStatus;
	}

	public void setEmvStatus(int emvStatus) {
		this.emvStatus = emvStatus;
	}

	public EMV(){
		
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
		this.setMaskedPan((autHandler.getFirstSixPan())+ "******"+autHandler.getLastFourPan());
		this.setApplicationLabel(autHandler.getApplicationLabel());
		this.setTSI(autHandler.getTsi());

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
		Log.d("EMV PRIMITIVE", "Amount value: "+amount);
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

	public String getTrackII() {
		return trackII;
	}

	public void setTrackII(String trackII) {
		this.trackII = trackII;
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

	public void setCVR(String cVR) {
		CVR = cVR;
		if(cVR.startsWith("1E"))
			this.setsFlag("01");
		else
			this.setsFlag("00");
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

	public void initEMV(){		
		String initEmv = "Command=InitializeTransaction";
		Global.emvState=61;
		byte[] distArr = initEmv.getBytes();
		byte[] Command_cancel = PocketPos.FramePack((byte) 0x45, distArr, 0, distArr.length);
		BlueToothService.sendSocketMsg(Command_cancel);

		final LocalBroadcastManager lbmDest;
		lbmDest=LocalBroadcastManager.getInstance(null);
		BroadcastReceiver broadcastReceiverDest = new BroadcastReceiver(){
			@Override
			public void onReceive(Context content, Intent intent) {					
				if(Global.swipedCard){
					// Read MSRE data
					MSRE MSRE_data = (MSRE)intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
												
				}else{
					Log.d("EMVA","Swiped card FALSE");
					}											
			} 
		}; 

		lbmDest.registerReceiver(broadcastReceiverDest, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION")); 

	}

	public void authorizeCommand(){
	
	}
	
	
	public String getTLV(){
		String tlv  = "";
		String tmp[][] = {
				{getAutHandler().getTcc(),"5F2A"},
				{getAutHandler().getAip(),"82"},
				{getAutHandler().getDfName(),"84"},
				{getAutHandler().getTvr(),"95"},
				{getAutHandler().getTransDate(),"9A"},
				{getAutHandler().getTransType(),"9C"},
				{getAutHandler().getAmount(),"9F02"},
				{getAutHandler().getAmountOther(),"9F03"},
				{getAutHandler().getTermAppVersion(),"9F09"},
				{getAutHandler().getIad(),"9F10"},
				{getAutHandler().getTermCountryCode(),"9F1A"},
				{getAutHandler().getIdsn(),"9F1E"},
				{getAutHandler().getAc(),"9F26"},
				{getAutHandler().getCid(),"9F27"},
				{getAutHandler().getTermCap(),"9F33"},
				{getAutHandler().getCVR(),"9F34"},
				{getAutHandler().getTermType(),"9F35"},
				{getAutHandler().getAtc(),"9F36"},
				{getAutHandler().getUniNumber(),"9F37"},
				{getAutHandler().getSequenceCounter(),"9F41"},
				{getTagExtra1(),"9F53"}};

		for(int i = 0; i < tmp.length; i++){
			if((tmp[i][0] != null) && (tmp[i][0].length() > 0)){
				String tag = tmp[i][1];
				String len = String.format("%02X", tmp[i][0].length()/2);
				String data = tag+len+tmp[i][0];
				tlv = tlv + data;
			}
		}

		//se agrega el status emv al tlv, tag 9F53
		tlv = tlv + "9F530152";
		

		return tlv;
	}
}
