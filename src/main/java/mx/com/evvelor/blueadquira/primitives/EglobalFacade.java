/*
 * Runs a two-step key exchange, then uses the resulting key for DUKPT work. generateKey makes a
 * random 16-byte triple-DES key, stores it Base64-encoded in the "eglobalfacade" preferences,
 * RSA-encrypts it with the configured public key, and returns the ciphertext with its CRC32 and a
 * 3-byte check value. injectKey must be called later, because it decrypts the key it receives with
 * that stored key, verifies the CRC32 and check value, and saves the result re-encrypted under
 * SAVE_KEY in "mpos.pinpad.preferences". The DUKPT methods reload that saved key, picking its
 * preference name from Global.cardType.
 */
package mx.com.evvelor.blueadquira.primitives;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.util.DUKPT;
import mx.com.evvelor.blueadquira.util.StringUtil;

import org.apache.commons.codec.binary.Hex;

public class EglobalFacade {

	private static final String PROP_FILE = "mpos.pinpad.properties";
	private boolean testKey;
	Context context;
	/**
	 * Sixteen zero bytes; a key's check value is the first 3 bytes of its encryption of this
	 * block.
	 */
	private static final byte[] CHECK_VALUE_DATA = new byte[16];

	/*
	 * Public key to encrypt the DES3 key
	 */
	private static String DEV_PUB_KEY = "CEA176C6F8056E7841753629353965D4AAA13BABC8882E8D79FB0CE2A932F5A184FE160148471EE51D731D1FAD41A4AF65A33579C8081CEB155D1F35BBE75EBF9EEA53524182B8600F86DFD226885FC103F5DF7512F4F6D3F147F2E13B3A9312CEB2DCC81BB469DDBA812921D6A522E7350C68738E0A1E540110AD9EB757824F";
	/**
	 * Modulus and exponent strings are parsed as base-16 BigIntegers in genPublicKey; they are
	 * static, so the constructor's overrides apply to every instance.
	 */
	private static String DEV_EXPONENT = "010001";

	private static String PROD_PUB_KEY = "CEA176C6F8056E7841753629353965D4AAA13BABC8882E8D79FB0CE2A932F5A184FE160148471EE51D731D1FAD41A4AF65A33579C8081CEB155D1F35BBE75EBF9EEA53524182B8600F86DFD226885FC103F5DF7512F4F6D3F147F2E13B3A9312CEB2DCC81BB469DDBA812921D6A522E7350C68738E0A1E540110AD9EB757824F";
	private static String PROD_EXPONENT = "010001";
	/**
	 * RSA_NAME and RSA_PADDING are copied unchanged into the EglobalKeyExchange result as key name
	 * and padding.
	 */
	private static String RSA_NAME    = "BCMER001";
	private static final String RSA_PADDING = "01";
	
	public static final String RSA_ALGORITHM = "RSA/ECB/PKCS1Padding";
	/**
	 * With NoPadding, every input must be a whole number of 8-byte blocks, or doFinal throws.
	 */
	private static final String DESEDE_ALGORITHM = "DESede/ECB/NoPadding";

	/**
	 * Hex text of the 24-byte triple-DES key that wraps the injected key in saveKey and unwraps it
	 * in loadKey; at 24 bytes it is used without expansion.
	 */
	private static final String SAVE_KEY = "E6CF71E28FDB20D8AE59F96965E50DFB64ABED5B94DFFC5E";

	/**
	 * Constructor
	 * 
	 * @param testKey
	 *            if true, the development/certification public key is used,
	 *            otherwise the production one
	 */
	public EglobalFacade(boolean testKey, Context context, String PUB_KEY, String EXPONENT, String RSA_NAME) {

		this.testKey = testKey;
		this.context = context;

		
		// The overrides apply when either string is non-empty, and RSA_NAME is replaced only then;
		// two empty strings keep the built-in values, and a null PUB_KEY or EXPONENT throws
		// NullPointerException here.
		if (!PUB_KEY.equals("") || !EXPONENT.equals("")) {
			EglobalFacade.RSA_NAME = RSA_NAME;

			// Select Public Key for Development/Certification or Production
			if (testKey) {
				DEV_PUB_KEY = PUB_KEY;
				DEV_EXPONENT = EXPONENT;

			} else {
				PROD_PUB_KEY = PUB_KEY;
				PROD_EXPONENT = EXPONENT;

			}
		}
	}

	/**
	 * This method generates a key and returns the crypted key with public RSA
	 * key, the CRC32 to validate the transmition and the a CheckValue
	 */
	public EglobalKeyExchange generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

		// 1- Generate DES3 key
		SecretKey randomKey = getRandomKey();
		this.lastGeneratedKey = randomKey;
		
		//Write lastGeneratedKey in SharedPreferences for DUKPT
		SharedPreferences prefs = context.getSharedPreferences(
				"eglobalfacade", Context.MODE_PRIVATE);
		// The key is persisted because convertKeyFromEglobal reads it back from preferences, not
		// from the field. commit writes synchronously, so the key is on disk before it is sent
		// out.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastGenerated", Base64.encodeToString(
				lastGeneratedKey.getEncoded(), Base64.DEFAULT));
		
		editor.commit();					
		
		
		// 2- encrypt key with eglobal public key
		PublicKey genPublicKey = genPublicKey();
		// RSA with PKCS#1 padding over the raw 16 key bytes. The CRC32 is then taken over the
		// uppercase hex text of the ciphertext, not its bytes, and injectKey checks incoming keys
		// the same way.
		byte[] encrypt = encryptRSA(randomKey.getEncoded(), genPublicKey);

		// 3- Get CRC32
		String crc32 = getCrc32(StringUtil.toHexString(encrypt, false).toUpperCase().getBytes()).toUpperCase();

		// 4- calculate checkValue
		byte[] checkValue = calcCheckValue(randomKey);

		// 5- Create return object
		return new EglobalKeyExchange(StringUtil.toHexString(encrypt), crc32.toUpperCase(), StringUtil.toHexString(checkValue),RSA_NAME,RSA_PADDING);
	}

	private SecretKey lastGeneratedKey;

	/**
	 * Example: for a 16-byte key, the zero block is encrypted with K1K2K1 into 16 bytes, and only
	 * bytes 0 to 2 are kept.
	 */
	public byte[] calcCheckValue(SecretKey key) {
		// encrypt 16 bytes
		return Arrays.copyOf(encrypt3DES(CHECK_VALUE_DATA, key), 3);
	}
	

	/**
	 * Inject key and check everything before use it
	 * 
	 * @param eglobalKeyInjection
	 *            EglobalKeyInjection that contains the encrypted key for
	 *            injection
	 * @return the decrypted key as hex, or "01" if the status is not "00" or
	 *         the CRC32 or check value does not match
	 */
	public String injectKey(EglobalKeyInjection eglobalKeyInjection) {
		/* Continue Process only if Eglobal Webservice Responded OK */
		if("00".equals(eglobalKeyInjection.getStatus()) == false)
			return "01";
		
		
		// 1- convert key from eglobal to a valid key
		byte[] keyToInsert = convertKeyFromEglobal(eglobalKeyInjection.getKey());
		
		// 2- checks crc32
		String crc32Calc = getCrc32(StringUtil.toHexString(eglobalKeyInjection.getKey(), false).toUpperCase().getBytes()).toUpperCase();
		// The received CRC bytes are turned into hex text, whitespace is removed, and the result
		// is compared case-insensitively with the CRC of the uppercase hex of the received
		// encrypted key.
		String crc32 = StringUtil.toHexString(eglobalKeyInjection.getCrc32());
		crc32 = crc32.replaceAll("\\s+","");
		// A CRC mismatch returns "01", the same code as a non-"00" status, so callers cannot tell
		// the two apart.
		if (!crc32.equalsIgnoreCase(crc32Calc)) {				
			System.out.println("Expected CRC32: " + crc32Calc);
			System.out.println("Eglobal CRC32: " + crc32 );
			return "01";
		}else{
			Log.d("IAP","CRC32 OK!");
		}

		// 3- check all DES3 checkValue
		SecretKey key = new SecretKeySpec(keyToInsert, "DESede");
		byte[] calcCheckValue = calcCheckValue(key);
		// The comparison is byte for byte, so the received check value must be exactly the 3 bytes
		// calcCheckValue produces.
		if (!Arrays.equals(eglobalKeyInjection.getCheckValue(), calcCheckValue)) {
			System.out.println("Expected CHECK VAlue: " + StringUtil.toHexString(calcCheckValue) );
			System.out.println("Eglobal CHECK VAlue: " + StringUtil.toHexString(eglobalKeyInjection.getCheckValue()) );
			return "01";
		}else{
			Log.d("IAP","CheckValue OK!");
		}

		// 3.1- Save key
		saveKey( keyToInsert);

		// 4- insert the key to the TMS (or pass the key to calling program to
		// insert into the TMS)
		return StringUtil.toHexString(keyToInsert);
	}

	/**
	 * Needs generateKey to have stored "lastGenerated" first. The 16 stored bytes are expanded to
	 * K1K2K1 inside decrypt3DES.
	 */
	private byte[] convertKeyFromEglobal(byte[] bytes) {
		
		SharedPreferences prefs = context.getSharedPreferences(
				"eglobalfacade", Context.MODE_PRIVATE);
		String lastGeneratedKey_str = prefs.getString("lastGenerated",null); 

		byte[] encodedKey   = Base64.decode(lastGeneratedKey_str, Base64.DEFAULT);
		SecretKey lastGeneratedKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "DESede");
		
		return decrypt3DES(bytes, lastGeneratedKey);
	}

	private byte[] encrypt3DES(byte[] bytes, byte[] key) {
		SecretKey secretKeyParam = new SecretKeySpec(key, "DESede");
		return encrypt3DES(bytes, secretKeyParam);
	}

	private byte[] encrypt3DES(byte[] bytes, SecretKey key) {

		SecretKey secretKeyParam;

		// Expand a 16-byte double-length key to 24 bytes (K1 K2 K1)
		if (key.getEncoded().length == 16) {
			byte[] keyarr = key.getEncoded();
			keyarr = Arrays.copyOf(keyarr, 24);
			for (int i = 16; i < keyarr.length; i++) {
				keyarr[i] = keyarr[i - 16];
			}
			secretKeyParam = new SecretKeySpec(keyarr, "DESede");
		} else {
			secretKeyParam = key;
		}

		// Any failure, such as a bad key length or input that is not a multiple of 8 bytes, is
		// printed and yields null.
		byte[] cipherText = null;
		try {

			// get a DES-EDE(3DES) cipher engine and configure it.
			final Cipher cipher = Cipher.getInstance(DESEDE_ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeyParam);

			// Encrypt.
			cipherText = cipher.doFinal(bytes);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipherText;
	}

	private byte[] decrypt3DES(byte[] bytes, SecretKey key) {
		byte[] cipherText = null;
		// Expand a 16-byte double-length key to 24 bytes (K1 K2 K1), as encrypt3DES does
		byte[] keyarr = Arrays.copyOf(key.getEncoded(), 24);
		if (key.getEncoded().length == 16) {
			System.arraycopy(keyarr, 0, keyarr, 16, 8);
		}
		try {

			// get a DES-EDE(3DES) cipher engine and configure it.
			final Cipher cipher = Cipher.getInstance(DESEDE_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyarr, "DESede"));

			// Decrypt.
			cipherText = cipher.doFinal(bytes);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipherText;
	}

	/**
	 * Long.toHexString drops leading zeros, so the result is left-padded to eight digits. Example:
	 * a CRC of 0x1a2b3 gives "1a2b3", which becomes "0001a2b3". The output is lowercase, and
	 * callers uppercase it.
	 */
	public String getCrc32(byte[] encoded) {
		CRC32 crc32 = new CRC32();
		crc32.update(encoded);
		String hexString = Long.toHexString(crc32.getValue());
		String p = "00000000";
		return p.substring(0, 8 - hexString.length()) + hexString;
	}

	private SecretKey getRandomKey_24() throws NoSuchAlgorithmException {
		SecureRandom sr = new SecureRandom();
		KeyGenerator kg = KeyGenerator.getInstance("DESede");
		kg.init(sr);
		SecretKey sk = kg.generateKey();
		return sk;
	}
	
	/**
	 * Wraps 16 SecureRandom bytes directly, without setting DES parity bits. The 16-byte length is
	 * what triggers the K1K2K1 expansion in encrypt3DES and decrypt3DES.
	 */
	protected  SecretKey getRandomKey() throws NoSuchAlgorithmException {
		SecureRandom sr = new SecureRandom();
		byte[] bytes = new byte[16];
		sr.nextBytes(bytes);
		SecretKeySpec secretKeySpec = new SecretKeySpec(bytes,"DESede");
		return secretKeySpec;
	}

	/**
	 * testKey chooses the development or production pair. Non-hex text makes the BigInteger
	 * constructor throw NumberFormatException.
	 */
	private PublicKey genPublicKey() throws InvalidKeySpecException, NoSuchAlgorithmException {
		String binaryKey = testKey ? DEV_PUB_KEY : PROD_PUB_KEY;
		String exponent = testKey ? DEV_EXPONENT : PROD_EXPONENT;

		// Create BigInteger Binary Key
		BigInteger modulus = new BigInteger(binaryKey, 16);

		// Create BigInteger Public Exponent
		BigInteger pubExp = new BigInteger(exponent, 16);

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(modulus, pubExp);
		RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
		return key;
	}

	/**
	 * Returns null if the cipher cannot be created or used. PKCS#1 padding allows at most the
	 * modulus size minus 11 bytes of input, which the 16-byte key fits.
	 */
	private static byte[] encryptRSA(byte[] text, PublicKey key) {
		byte[] cipherText = null;
		try {
			// get an RSA cipher object with PKCS1 padding
			final Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);

			// encrypt the plain text using the public key
			cipher.init(Cipher.ENCRYPT_MODE, key);
			cipherText = cipher.doFinal(text);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cipherText;
	}


	/**
	 * Passes the KSN and the stored key to DUKPT.GetDataKey and decrypts the data with the key it
	 * returns. A failed loadKey becomes a RuntimeException rather than a null result.
	 */
	public byte[] decryptDukpt(byte[] ksnBytes, byte[] data) {
		byte[] loadKey = loadKey();
		if(loadKey == null)
			throw new RuntimeException("No key registered!");
		byte[] dataKey = DUKPT.GetDataKey(ksnBytes, loadKey);
		byte[] result = DUKPT.TDES_DecBamboo(data, dataKey);
		return result;
	}
	
	/**
	 * Same as decryptDukpt, except the key comes from DUKPT.GetDataKeyPin.
	 */
	public byte[] decryptDukptPin(byte[] ksnBytes, byte[] data) {
		byte[] loadKey = loadKey();
		if(loadKey == null)
			throw new RuntimeException("No key registered!");
		
		byte[] pinKey = DUKPT.GetDataKeyPin(ksnBytes, loadKey);		

		byte[] result = DUKPT.TDES_DecBamboo(data, pinKey);
		return result;
	}
	
	/**
	 * Encrypts locally with TdesEncBancomer instead of a DUKPT helper. Unlike encrypt3DES, its
	 * failures propagate as RuntimeException.
	 */
	public byte[] encryptDukpt(byte[] ksnBytes, byte[] data) {
		byte[] loadKey = loadKey();
		if(loadKey == null)
			throw new RuntimeException("No key registered!");
		
		byte[] dataKey = DUKPT.GetDataKey(ksnBytes, loadKey);
		
		/* 3DES Encryption */
		byte[] result = TdesEncBancomer(data,dataKey);
		
		return result;
	}

	
	
	/**
	 * Encrypts data with 3DES/ECB using a 16-byte key expanded to 24 bytes
	 * @param data
	 * @param key
	 * @return
	 */
	
	private static byte[] TdesEncBancomer(byte[] data,byte[] key)
	{
	    try
	    {
	        // The first 16 key bytes plus bytes 0 to 7 again form K1K2K1. A key shorter than 16
	        // bytes makes arraycopy throw.
	        byte[] desKey = new byte[24];
	        System.arraycopy(key, 0, desKey, 0, 16);
	        System.arraycopy(key, 0, desKey, 16, 8);
	 
	        DESedeKeySpec keySpec = new  DESedeKeySpec(desKey);
	        SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
	 
	        Cipher ecipher = Cipher.getInstance(DESEDE_ALGORITHM);
	        ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
	 
	        byte[] encryptedData = ecipher.doFinal(data);	         
	        return encryptedData;
	    } catch (Exception e)
	    {
	        throw new RuntimeException(e);
	    }
	}
	

	private void saveKey( byte[] keyToInsert) 
	{
		// The key is wrapped with SAVE_KEY and stored as hex. Any exception, including a null
		// Global.cardType, is printed and nothing is saved.
		try {
			//Encrypt Key			
			String newKey = new String(Hex.encodeHex(encrypt3DES( keyToInsert, Hex.decodeHex(SAVE_KEY.toCharArray()) )) );	
						
			
			SharedPreferences prefs = context.getSharedPreferences(
			          "mpos.pinpad.preferences", Context.MODE_PRIVATE);			
			SharedPreferences.Editor editor = prefs.edit();
			
			String keyName = "";
			// Only "NORMAL" and "DEPARTAMENTAL" select a name. loadKey uses the same mapping, so a
			// key saved under one card type is read back only while that type is current.
			if (Global.cardType.equals("NORMAL"))
				keyName = "randomKey";
			if (Global.cardType.equals("DEPARTAMENTAL"))
				keyName = "randomKeyMerchant";
			
			Log.d("PINPAD_KEYS","Save (v1.4.6) ---> keyName: "+keyName);
				
			editor.putString(keyName, newKey);					
			editor.commit();
			
					
		} catch (Exception e) {	
			e.printStackTrace();
		}			
	}

	/**
	 * Reverses saveKey: it reads the hex entry for the current card type and decrypts it with
	 * SAVE_KEY. Any exception returns null, which the DUKPT methods turn into "No key
	 * registered!".
	 */
	private byte[] loadKey() 
	{
		
		
		try {
			
			//Load encrypted key
	
			Log.d("PINPAD","Tipo de Tarjeta: "+Global.cardType);
			
			SharedPreferences prefs = context.getSharedPreferences(
			          "mpos.pinpad.preferences", Context.MODE_PRIVATE);			
			
			String keyName ="";
			if (Global.cardType.equals("NORMAL"))
				keyName = "randomKey";
			if (Global.cardType.equals("DEPARTAMENTAL"))
				keyName = "randomKeyMerchant";
			
			Log.d("PINPAD_KEYS","Load (v1.4.6)---> keyName: "+keyName);
			
			String hexEnc = prefs.getString(keyName,""); 
			
			byte[] key = Hex.decodeHex(SAVE_KEY.toCharArray());		
			byte[] decrypt3des = decrypt3DES(Hex.decodeHex(hexEnc.toCharArray()), new SecretKeySpec(key, "DESede"));
			
			return decrypt3des;
						
		} catch (Exception e) {	
			e.printStackTrace();
		}
		return null;
		 
	}


	/**
	 * Saves a fixed key with saveKey, replacing the stored key for the current card type, then
	 * decrypts fixed data with decryptDukpt and prints the result as text.
	 */
	public void TEST(String[] args) throws Exception {
		System.out.println("--- TEST ---");
		byte[] ipek = Hex.decodeHex("6ac292faa1315b4d858ab3a3d7d5933a".toCharArray());
		saveKey(ipek);
		
		byte[] ksnBytes = Hex.decodeHex("FFFF9876543210E00002".toCharArray());
		byte[] data = Hex.decodeHex("042299A36F8571D34F4DBA5C8C4DADEEF224C89545749D4C952EAF18C7008F037D7ECA912772B7C877FD162AB81B9DB69B5FD57BD1DC075B8CD4C716524E04C64288A43E469727B9FC302B8087B5384D872FC978FA964323CB5520BD4D1CF6D4E5DCFCFDCC910D26EA6EEE201C20F053DD8CE8EF22".toCharArray());  	
		byte[] decryptDukpt = decryptDukpt(ksnBytes , data);
		System.out.println(new String(decryptDukpt));

	}


}
