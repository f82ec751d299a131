/*
 * Fills String fields from a SAX parse of a transaction response, using reflection to choose which
 * field gets each piece of text. startElement records the current tag and, for a Response element,
 * reads its status attribute. characters appends text to every declared field whose name matches
 * that tag. endElement clears the tag so text outside elements is not stored. After parsing, the
 * getters read the collected values. Values are appended, never reset, so one instance holds the
 * results of one document.
 */
package mx.com.evvelor.blueadquira.global;

import android.util.Log;

import java.lang.reflect.Field;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills its String fields from a response document. Element text goes to the
 * field whose name matches the element's name, ignoring case, and status comes from the
 * Response element's attribute.
 */
public class AuthorizeHandler extends DefaultHandler {

	/**
	 * Set from the Response element's status attribute. An element named status in any case would
	 * also append its text here.
	 */
	private String  status;
	private String  result;	
	private String 	ac;
	private String 	cid;
	private String 	iad;
	private String 	uniNumber;
	private String 	atc;
	private String 	tvr;
	private String 	transDate;
	private String 	transTime;
	private String 	transType;	
	private String 	amount;
	private String 	tcc;
	private String     aip;
	private String     termCountryCode;
	private String 	amountOther;
	private String     termCap;
	/**
	 * Like every field, matched to element names ignoring case, so an element named cvr also fills
	 * it.
	 */
	private String 	CVR;                                                              	
	private String		termType;                                          	
	private String     idsn;
	private String 	dfName;   	        			
	private String		termAppVersion;        	
	private String		sequenceCounter;         		
	private String     trackII;
	private String     pan; 
	private String		expiredDate;
	private String		transCurrencyCode;
	private String		tsi;                    
	private String		firstSixPan;                
	private String     lastFourPan;      
	private String		cardholderName;                                                                        
	private String		applicationLabel;                             	        				
	private String		KSN;
	
	/**
	 * Holds all declared fields, including this array and tagName. An element named fields would
	 * try to store a String in a Field[]; the resulting IllegalArgumentException is caught below
	 * and parsing continues.
	 */
	private Field[] fields = AuthorizeHandler.class.getDeclaredFields();
	
	/**
	 * Null between elements. equalsIgnoreCase(null) is false, so text read then matches no field.
	 */
	private String tagName;
	
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getAc() {
		return ac;
	}

	public void setAc(String ac) {
		this.ac = ac;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getIad() {
		return iad;
	}

	public void setIad(String iad) {
		this.iad = iad;
	}

	public String getUniNumber() {
		return uniNumber;
	}

	public void setUniNumber(String uniNumber) {
		this.uniNumber = uniNumber;
	}

	public String getAtc() {
		return atc;
	}

	public void setAtc(String atc) {
		this.atc = atc;
	}

	public String getTvr() {
		return tvr;
	}

	public void setTvr(String tvr) {
		this.tvr = tvr;
	}

	public String getTransDate() {
		return transDate;
	}

	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}

	public String getTransTime() {
		return transTime;
	}

	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getTcc() {
		return tcc;
	}

	public void setTcc(String tcc) {
		this.tcc = tcc;
	}

	public String getAip() {
		return aip;
	}

	public void setAip(String aip) {
		this.aip = aip;
	}

	public String getTermCountryCode() {
		return termCountryCode;
	}

	public void setTermCountryCode(String termCountryCode) {
		this.termCountryCode = termCountryCode;
	}

	public String getAmountOther() {
		return amountOther;
	}

	public void setAmountOther(String amountOther) {
		this.amountOther = amountOther;
	}

	public String getTermCap() {
		return termCap;
	}

	public void setTermCap(String termCap) {
		this.termCap = termCap;
	}

	public String getCVR() {
		return CVR;
	}

	public void setCVR(String cVR) {
		CVR = cVR;
	}

	public String getTermType() {
		return termType;
	}

	public void setTermType(String termType) {
		this.termType = termType;
	}

	public String getIdsn() {
		return idsn;
	}

	public void setIdsn(String idsn) {
		this.idsn = idsn;
	}

	public String getDfName() {
		return dfName;
	}

	public void setDfName(String dfName) {
		this.dfName = dfName;
	}

	public String getTermAppVersion() {
		return termAppVersion;
	}

	public void setTermAppVersion(String termAppVersion) {
		this.termAppVersion = termAppVersion;
	}

	public String getSequenceCounter() {
		return sequenceCounter;
	}

	public void setSequenceCounter(String sequenceCounter) {
		this.sequenceCounter = sequenceCounter;
	}

	public String getTrackII() {
		return trackII;
	}

	public void setTrackII(String trackII) {
		this.trackII = trackII;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public String getTransCurrencyCode() {
		return transCurrencyCode;
	}

	public void setTransCurrencyCode(String transCurrencyCode) {
		this.transCurrencyCode = transCurrencyCode;
	}

	public String getTsi() {
		return tsi;
	}

	public void setTsi(String tsi) {
		this.tsi = tsi;
	}

	public String getFirstSixPan() {
		return firstSixPan;
	}

	public void setFirstSixPan(String firstSixPan) {
		this.firstSixPan = firstSixPan;
	}

	public String getLastFourPan() {
		return lastFourPan;
	}

	public void setLastFourPan(String lastFourPan) {
		this.lastFourPan = lastFourPan;
	}

	public String getCardholderName() {
		return cardholderName;
	}

	public void setCardholderName(String cardholderName) {
		this.cardholderName = cardholderName;
	}

	public String getApplicationLabel() {
		return applicationLabel;
	}

	public void setApplicationLabel(String applicationLabel) {
		this.applicationLabel = applicationLabel;
	}

	public String getKSN() {
		return KSN;
	}

	public void setKSN(String kSN) {
		KSN = kSN;
	}
	

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// SAX fills localName only when the parser is namespace-aware; otherwise qName names it.
		tagName = localName.length() > 0 ? localName : qName;
		Log.i("startElement localName", tagName);
		
		// This comparison is case-sensitive, unlike field matching: a response element with a
		// status attribute would not set status.
		if (tagName.equals("Response")) {
			status = attributes.getValue("status");
			Log.i("startElement", attributes.getValue("status"));
		}

		super.startElement(uri, localName, qName, attributes);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// Text that follows a nested child's end tag but comes before the parent's end tag is
		// dropped, because the tag is already null.
		tagName = null;
		
		super.endElement(uri, localName, qName);
	}
	
	// Stores the element text in the field whose name matches the current tag
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		// SAX may deliver one element's text in several calls. Each call appends to the field, so
		// the whole text is kept. Text between a start tag and a nested child's start tag, such as
		// indentation, is stored under the outer tag if it names a field.
		String temp = new String(ch, start, length);
		
		// Every field is checked, so each field whose name matches the tag receives the text.
		for (int i = 0, n = fields.length; i < n; i++) {
			
			if (fields[i].getName().equalsIgnoreCase(tagName)) {
				
				try {
					// Reads the value first so a chunk is appended to it. For a null field, ""
					// stands in, so chunks "12" then "34" give "1234" rather than "null1234".
					Object before = fields[i].get(this);
					fields[i].set(this, (before == null ? "" : before) + temp);
				} catch (IllegalArgumentException e) {
					// Reflection failures are only printed, and the remaining fields and chunks
					// are still processed.
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@Override
	public String toString() {
		// Lists getter values in field order. termCap, CVR and KSN are not included.
		return "AuthorizeHandler [getStatus()=" + getStatus() + ", getResult()="
				+ getResult() + ", getAc()=" + getAc() + ", getCid()="
				+ getCid() + ", getIad()=" + getIad() + ", getUniNumber()="
				+ getUniNumber() + ", getAtc()=" + getAtc() + ", getTvr()="
				+ getTvr() + ", getTransDate()=" + getTransDate()
				+ ", getTransTime()=" + getTransTime() + ", getTransType()="
				+ getTransType() + ", getAmount()=" + getAmount()
				+ ", getTcc()=" + getTcc() + ", getAip()=" + getAip()
				+ ", getTermCountryCode()=" + getTermCountryCode()
				+ ", getAmountOther()=" + getAmountOther()
				+ ", getTermType()=" + getTermType() + ", getIdsn()="
				+ getIdsn() + ", getDfName()=" + getDfName()
				+ ", getTermAppVersion()=" + getTermAppVersion()
				+ ", getSequenceCounter()=" + getSequenceCounter()
				+ ", getTrackII()=" + getTrackII() + ", getPan()=" + getPan()
				+ ", getExpiredDate()=" + getExpiredDate()
				+ ", getTransCurrencyCode()=" + getTransCurrencyCode()
				+ ", getTsi()=" + getTsi() + ", getFirstSixPan()="
				+ getFirstSixPan() + ", getLastFourPan()=" + getLastFourPan()
				+ ", getCardholderName()=" + getCardholderName()
				+ ", getApplicationLabel()=" + getApplicationLabel() + "]";
	}
}
