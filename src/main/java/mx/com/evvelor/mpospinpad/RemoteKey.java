/*
 * Runs the key exchange and the two-round key injection for the pinpad and reports each outcome
 * through MpospinpadListener. RequestPublicKey returns a key-exchange object from an EglobalFacade
 * that is chosen by card type. InjectKey gets the key from the facade, keeps it with the KSN and
 * type in static fields, and starts RequestPublicKey_Bamboo with usage 1. That method asks
 * KeyInjectionService for the device RSA public key and waits for a FRAME_KEY broadcast. The
 * stored key is encrypted with that public key and sent by InjectKey_Bamboo, which waits on
 * FRAME_KEY again. A successful usage 1 round repeats the cycle with usage 0, and the usage 0
 * result goes to InjectKeyResponse.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyExchange;
import mx.com.evvelor.blueadquira.primitives.EglobalKeyInjection;
import mx.com.evvelor.blueadquira.primitives.KeyInjection;
import mx.com.evvelor.blueadquira.primitives.KeyInjectionService;
import mx.com.evvelor.blueadquira.util.EncryptionUtil;
import mx.com.evvelor.blueadquira.util.StringUtil;

public class RemoteKey extends Application{
    MpospinpadListener listener;
    private final Context context;
    private LocalBroadcastManager lbmDest;
    /**
     * Always true here; it is passed as the first argument of every EglobalFacade this class
     * builds.
     */
    boolean isTestKeyRequest = true;
    /**
     * Static state shared with the FRAME_KEY receivers: the facade key in hex, its KSN and the
     * card type. The Bamboo methods read these fields, so InjectKey must run first.
     */
    static String eglobal_facade_key = "";
    static String ksn = "";
    static String type = "";
    /**
     * Merchant RSA key material, passed to EglobalFacade only when the type is DEPARTAMENTAL.
     */
    private static String MERCHANT_PROD_PUB_KEY = "6876C617EE775676560B1C6A18D7E383E52FA7BF036D8072E1EA3206303E8061B0E1293E1ADC8CE1AEED2F5F32CA925A73779C3FAC43946E7BAAC6382BFED8504D61167C14910D1D87F8803166A2A17176E92AE67D200852D3F88EC1F50E546D0E31561B9142061480820F935343B4271897A1A49038D36B3DB68159A8614154EFD8C6BB05369A66A7335954AA378F03D3CE0E6519D9DD639BC78D8DAF91A7F5DFFA9BF05267C0486E056155760E5206E41BF801CED9BB3DB5DE2AF1C9D9EC1609223D5BFAC5DFBCBD45014AACD9688912F616CB6B619023A8275312A55C8286DDED1F73086406BB2820BCFBDF66DAEB19DDB6C59AF388BFBAA218B0A4C2189B";
    private static String MERCHANT_PROD_EXPONENT = "010001";
    private static String RSA_NAME = "CARSO001";

    public RemoteKey(MpospinpadListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        lbmDest = LocalBroadcastManager.getInstance(context);
    }

    public void RequestPublicKey(String type) {
        Status myStatus = new Status();
        EglobalFacade eglobalFacade = null;
        // Global.cardType is set for the whole application before key generation, even if
        // generation then fails.
        Global.cardType = type;
        // Only NORMAL and DEPARTAMENTAL build a facade, and NORMAL passes empty key strings. Any
        // other type leaves eglobalFacade null when generateKey is called.
        if (type.equals("NORMAL")) {
            eglobalFacade = new EglobalFacade(isTestKeyRequest, this.context, "", "", "");
        }
        else if(type.equals("DEPARTAMENTAL")){
            eglobalFacade = new EglobalFacade(isTestKeyRequest, this.context, MERCHANT_PROD_PUB_KEY , MERCHANT_PROD_EXPONENT, RSA_NAME);
        }
        try{
        EglobalKeyExchange eglobalKeyExchange = eglobalFacade.generateKey();
        listener.RequestPublicKeyResponse(eglobalKeyExchange,myStatus);
        }
        catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            myStatus.setStatusCode(1);
            myStatus.setStatusMessage("Error:"+e.getMessage());
            listener.RequestPublicKeyResponse(null,myStatus);
        }
        catch (InvalidKeySpecException e){
            e.printStackTrace();
            myStatus.setStatusCode(1);
            myStatus.setStatusMessage("Error:"+e.getMessage());
            listener.RequestPublicKeyResponse(null,myStatus);
        }
    }
    public void InjectKey(String key, String ksn, String checkValue, String status, String crc32, String type) {

        Status myStatus = new Status();
        // Stored statically because the FRAME_KEY receivers read these values later.
        RemoteKey.type = type;
        RemoteKey.ksn = ksn;
        EglobalFacade eglobalFacade = null;
        Global.cardType = type;
        if (type.equals("NORMAL")) {
            eglobalFacade = new EglobalFacade(isTestKeyRequest, this.context, "", "", "");
        }
        else if(type.equals("DEPARTAMENTAL")){
            eglobalFacade = new EglobalFacade(isTestKeyRequest, this.context, MERCHANT_PROD_PUB_KEY , MERCHANT_PROD_EXPONENT, RSA_NAME);
        }
        // The key, CRC32 and check value arrive as hex and are decoded to bytes; ksn and status
        // are passed as strings.
        EglobalKeyInjection eglobalKeyInjection = new EglobalKeyInjection(StringUtil.hexStringToBytes(key), ksn, status, StringUtil.hexStringToBytes(crc32), StringUtil.hexStringToBytes(checkValue));
        eglobal_facade_key = eglobalFacade.injectKey(eglobalKeyInjection);
        // injectKey returns either the key in hex or a two-character error code. Anything longer
        // than two characters is treated as the key and starts the usage 1 round.
        if(eglobal_facade_key.length() > 2) {
            RequestPublicKey_Bamboo((byte)1);
        }
        else{
            // Codes 01, 02 and 03 get a message; any other short code still reports status 1, with
            // no message set.
            if(eglobal_facade_key.equals("01")){
                myStatus.setStatusMessage("Error proveniente de Eglobal");
            }
            else if(eglobal_facade_key.equals("02")){
                myStatus.setStatusMessage("CRC32 No coincide");
            }
            else if(eglobal_facade_key.equals("03")){
                myStatus.setStatusMessage("CheckValue No coincide");
            }
            myStatus.setStatusCode(1);
            listener.InjectKeyResponse(myStatus);
        }

    }
    public void RequestPublicKey_Bamboo(final byte usage) {
        KeyInjectionService keyInjectionService = new KeyInjectionService(this.context);
        // SLOT_DUKPT is a static on KeyInjectionService, so slot 1 for NORMAL or slot 2 for
        // DEPARTAMENTAL stays in effect for later calls. Other types keep the previous value.
        if(type.equals("NORMAL")) {
            KeyInjectionService.SLOT_DUKPT = 1;
        }
        else if(type.equals("DEPARTAMENTAL")){
           KeyInjectionService.SLOT_DUKPT = 2;
        }
        try {
            keyInjectionService.ApiRequestPublicKey(getSlot(KeyInjectionService.SLOT_DUKPT,usage));
        } catch (Exception e) {
            e.printStackTrace();
            injectionFailed();
            return;
        }
        BroadcastReceiver receiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any exception while encrypting or sending reports failure and unregisters, so
                // each request handles one FRAME_KEY broadcast.
                try {
                    KeyInjection keyInjection = (KeyInjection) intent.getSerializableExtra("KeyInjection");
                    byte[] encripted_key = EncryptKeys(keyInjection, RemoteKey.eglobal_facade_key);
                    // InjectKey_Bamboo registers its own FRAME_KEY receiver before this one is
                    // unregistered.
                    InjectKey_Bamboo(encripted_key, RemoteKey.ksn, RemoteKey.type,usage);
                    lbmDest.unregisterReceiver(this);
                } catch (Exception e) {
                    injectionFailed();
                    RemoteKey.this.lbmDest.unregisterReceiver(this);
                }

            }
        };
        this.lbmDest.registerReceiver(receiver, new IntentFilter("FRAME_KEY"));

    }
    /**
     * Shared failure report: status code 1 with a fixed message sent to InjectKeyResponse.
     */
    private void injectionFailed() {
        Status myStatus = new Status();
        myStatus.setStatusCode(1);
        myStatus.setStatusMessage("Error al Inyectar Llave");
        listener.InjectKeyResponse(myStatus);
    }
    private byte getSlot(byte slotDukpt, byte usage) {
        byte slot = 0x00;

        if(usage == 0x01){
            slot = slotDukpt;
        }
        else{
            slot = slotDukpt;
        }
        return  slot;
    }
    public void InjectKey_Bamboo(byte[] key, String ksn, String type, final byte usage){

        KeyInjectionService keyInjectionService = new KeyInjectionService(this.context);
        if(type.equals("NORMAL")) {
            KeyInjectionService.SLOT_DUKPT = 1;
        }
        else if(type.equals("DEPARTAMENTAL")){
            KeyInjectionService.SLOT_DUKPT = 2;
        }
        Log.d("IAP","Inject key-> ksn:"+ksn+" type:"+type+" usage:"+usage);
        try {
            // Sends the encrypted key with the slot, the KSN decoded from hex, the usage and a
            // final zero byte.
            keyInjectionService.ApiSendNewKey(key, getSlot(KeyInjectionService.SLOT_DUKPT,usage), StringUtil.hexStringToBytes(ksn), usage, (byte) 00);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(context, "Error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
            injectionFailed();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Error:"+e.getMessage(), Toast.LENGTH_SHORT).show();
            injectionFailed();
            return;
        }
        BroadcastReceiver receiver  = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Status myStatus = new Status();
                KeyInjection response = (KeyInjection) intent.getSerializableExtra("KeyInjection");
                Toast.makeText(context, "Response:"+response.getResultCode(), Toast.LENGTH_SHORT).show();
                Log.d("RVC_MERCHANT", "Respuesta de la Inyeccion de la Bamboo usage->" + usage +":"+response.getResultCode());
                // Any positive result code is reported as a failure at once. A code of zero or
                // less with usage 0 falls through and reports myStatus as constructed.
                if (response.getResultCode() > 0) {
                    myStatus.setStatusCode(1);
                    myStatus.setStatusMessage("Error al Inyectar Llave");
                } else if (usage == 0x01) {
                    // Tras inyectar con usage 1, se inyecta la llave con usage 0; solo esa responde
                    RequestPublicKey_Bamboo((byte)0x00);
                    RemoteKey.this.lbmDest.unregisterReceiver(this);
                    return;
                }
                listener.InjectKeyResponse(myStatus);
                RemoteKey.this.lbmDest.unregisterReceiver(this);
            }
        };
        this.lbmDest.registerReceiver(receiver, new IntentFilter("FRAME_KEY"));

    }
    /**
     * Decodes the stored hex key and RSA-encrypts it with the public key built from the pinpad
     * reply. On either caught exception it prints the trace and returns null.
     */
    public byte[] EncryptKeys(KeyInjection requestPublicKey,String eglobalKey){
        byte[] newKey = StringUtil.hexStringToBytes(eglobalKey);
        byte[] encrypt = null;
        try {
            encrypt = EncryptionUtil.encrypt(newKey, genPublicKey(requestPublicKey));
            Log.d("KeyInjection","new encrypted key -> "+ StringUtil.toHexString(encrypt));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return encrypt;

    }
    public PublicKey genPublicKey(final KeyInjection requestPublicKey) throws InvalidKeySpecException, NoSuchAlgorithmException {
        //genera objeto de llave publica
        String modulus = StringUtil.toHexString(requestPublicKey.getKey(), false);
        Log.d("KeyInjection","modulus-->"+modulus);
        BigInteger mod = new BigInteger(modulus,16);
        BigInteger pubExp = new BigInteger("010001",16);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(mod,pubExp);
        RSAPublicKey pubKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
        return pubKey;
    }
}
