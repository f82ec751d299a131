/*
 * Runs a card read on a Bluetooth pinpad for a given amount, by chip or by swipe, and reports the
 * outcome to a MpospinpadListener. Read stores the slot and transaction type in Global, then EMV
 * or MSR sends a command through BlueToothService and registers local broadcast receivers that
 * wait for card data or an error. Card data is decrypted with EglobalFacade and checked against
 * the BIN list from binlist.properties; whether a match accepts or rejects the card depends on the
 * card type, NORMAL or DEPARTAMENTAL. A chip read attempted more than maxIntentos times falls back
 * to MSR, and a swiped card whose service code shows a chip is sent back to EMV unless the read is
 * already a fallback. The intentos counter, the receiver fields and several Global flags are
 * shared between these paths.
 */
package mx.com.evvelor.mpospinpad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Map;
import java.util.Properties;

import mx.com.evvelor.blueadquira.BlueToothService;
import mx.com.evvelor.blueadquira.global.Global;
import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.BADisplay;
import mx.com.evvelor.blueadquira.primitives.EMV;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.primitives.MSRE;
import mx.com.evvelor.blueadquira.util.AssetsPropertyReader;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Although it extends Application, it is built directly with a listener and a Context, and all
 * broadcast and asset access goes through that passed context.
 */
public class Read  extends Application {

    @SuppressWarnings("unused")
    private AssetsPropertyReader assetsPropertyReader;
    @SuppressWarnings("unused")
    private String cardType;
    /**
     * Loaded once in the constructor from binlist.properties and read by searchBin on every card;
     * entries are keyed by the integers "0", "1", and so on.
     */
    private Properties p;
    /**
     * Receives every result: ReadEMVResponse on the chip path, including the multi-application
     * case, and ReadMSREResponse on the swipe path.
     */
    MpospinpadListener listener;
    private final Context context;
    /**
     * These fields hold the receivers registered by the latest EMV or MSR call;
     * broadcastReceiverError is reassigned by both methods.
     */
    private BroadcastReceiver broadcastReceiverPayment, paymentBroadcastReceiver, broadcastReceiverError;

    /**
     * intentos counts EMV calls since the last reset. With maxIntentos at 2, calls one and two
     * read the chip, and call three resets the counter, sets Global.fallback and switches to MSR.
     */
    private int maxIntentos = 2, intentos;

    /**
     * Holds the chip data from the latest payment broadcast; the listener receives this object
     * once it has been checked.
     */
    private EMV myEMV;
    
    LocalBroadcastManager lbmDest;
    
    /**
     * Passed as the first constructor argument to every EglobalFacade this class builds.
     */
    boolean isTestKeyRequest = true;
    
    public Read(MpospinpadListener listener, Context context) {
        super();
        this.listener = listener;
        this.context = context;
        // Registration, unregistration and delivery all use this single LocalBroadcastManager
        // instance, so the receivers only see broadcasts sent inside this app's process.
        lbmDest = LocalBroadcastManager.getInstance(this.context);
       
        assetsPropertyReader = new AssetsPropertyReader(context);
        p = assetsPropertyReader.getProperties("binlist.properties");
    }

    /**
     * The slot, TransactionType and methodType values must be non-null, because they are compared
     * with equals. A methodType other than CHIP or BANDA does nothing and calls no listener
     * method.
     */
    public void Read(float importe, String slot, String TransactionType, String methodType) throws IOException {
        this.cardType = slot;
        Global.cardType = slot;
        Global.TransactionType = TransactionType;

        // NORMAL maps to "1" and DEPARTAMENTAL to "2". Any other slot leaves Global.slot at
        // whatever value the previous read set.
        if (slot.equals("NORMAL")) {
            Global.slot = "1";
        }else if (slot.equals("DEPARTAMENTAL")) {
            Global.slot = "2";
        }


        // When Global.btConnected is false, the device is never contacted, and the listener
        // immediately gets null data with status code 1.
        if (methodType.equals("CHIP")) {
            if (Global.btConnected) {
                EMV(importe);
            }else {
                Status myStatus = new Status();
                myStatus.setStatusCode(1);
                myStatus.setStatusMessage("Pinpad desconectada");
                listener.ReadEMVResponse(null, myStatus);
            }
        }else if (methodType.equals("BANDA")) {
            if (Global.btConnected) {
                MSR(importe);
            }else {
                Status myStatus = new Status();
                myStatus.setStatusCode(1);
                myStatus.setStatusMessage("Pinpad desconectada");
                listener.ReadMSREResponse(null, myStatus);
            }
        }

    }

    /**
     * Returns as soon as the receivers are registered; results arrive later through broadcasts.
     * Each call builds a fresh Global.globalEMV that carries the amount.
     */
    private void EMV(float importe) throws IOException {
        intentos++;
        // Trace with maxIntentos 2: the first and second calls set intentos to 1 and 2 and
        // proceed. The third call makes it 3, which exceeds 2, so the method resets it to 0 and
        // starts a swipe read flagged as fallback.
        if(intentos > maxIntentos) {
            Global.fallback = true;
            intentos = 0;            
            MSR(importe);
            return;
        }
        
        int state;
        String Command="";
        Global.globalEMV = new EMV();

        state = 60;
        Global.chooseState = state;

        // A NumberFormatException here is swallowed, and the command is still sent.
        try {
            Global.globalEMV.setAmount(importe);
        } catch (NumberFormatException e) {

        }

        Command = "Command=GetTerminalID";
        Global.emvState = 65;
        byte[] emv = Command.getBytes();
        try {
            // The command text is framed in full, from offset 0 to its length. Any exception from
            // framing or sending is swallowed, and the receivers below are still registered.
            byte[] frame = PocketPos.FramePack((byte) 0x45, emv, 0,
                    emv.length);
            BlueToothService.sendSocketMsg(frame);
        } catch (Exception ex) {

        }        
        
        // The payment receiver acts only on a broadcast that follows a card insertion. It accepts
        // or rejects the card by BIN and reports through ReadEMVResponse.
        broadcastReceiverPayment = new BroadcastReceiver() {

            String Singlepan = "", trackII = "", emvNeedTag;
            @Override
            public void onReceive(Context context, Intent intent) {
                final Status myStatus = new Status();                    
                // Only a broadcast that follows a card insertion is processed, and the flag is
                // cleared right away; this read's receivers are then done. A broadcast without a
                // new insertion unregisters this receiver only.
                if (Global.insertedCard) {                        
                    lbmDest.unregisterReceiver(this);
                    lbmDest.unregisterReceiver(broadcastReceiverError);
                    myEMV = (EMV) intent.getSerializableExtra("mx.com.evvelor.blueadquira.primitives.EMV");
                    Global.insertedCard = false;
                    emvNeedTag = myEMV.getTLV();

                    trackII = myEMV.getTrackII();

                    // TrackII is a hex string here, so half its length is its byte count; for
                    // example, 48 hex characters give 24. fixTrack2EMV later replaces this length
                    // with the clear track length.
                    myEMV.setTrackIILength(trackII.length() / 2);
                    Singlepan = myEMV.getFirstsixPAN();
                    Singlepan += myEMV.getLastFourPAN();

                    EglobalFacade eglobalFacade = new EglobalFacade( isTestKeyRequest, context, "","","");
                    // This must run before the CRC32 below, because it replaces TrackII with the
                    // re-encrypted, padded block, and the checksum is taken over that new block.
                    fixTrack2EMV(myEMV, eglobalFacade);
                    String crc32 = eglobalFacade.getCrc32(
                            myEMV.getTrackII().getBytes()).toUpperCase();
                    myEMV.setCrc32(crc32);
                    
                     byte[] ksnBytes = null;
                     byte[] track2EncryptedData = null;
                     byte[] track2Dec = null;
                     // If the KSN is not valid hex, ksnBytes stays null and is passed to
                     // decryptDukpt as is.
                     try {
                         ksnBytes = Hex.decodeHex(myEMV.getKSN().toLowerCase().toCharArray());
                     } catch (DecoderException e) {
                         e.printStackTrace();
                     }
                     try {
                         // The value from getPan is hex-decoded and decrypted to recover the full
                         // PAN, which is then stored as the unmasked PAN.
                         track2EncryptedData = Hex.decodeHex(myEMV.getPan().toCharArray());
                     } catch (DecoderException e) {
                         e.printStackTrace();
                     }
                    if (Global.cardType.equals("NORMAL")) {
                        track2Dec = eglobalFacade.decryptDukpt(ksnBytes,
                                track2EncryptedData);
                    }else if (Global.cardType.equals("DEPARTAMENTAL")) {
                        track2Dec = eglobalFacade.decryptDukpt(ksnBytes,
                                track2EncryptedData);
                    }
                    // Upper-casing and then removing every F strips the padding. For example,
                    // "1234567890123456FF" becomes "1234567890123456".
                    myEMV.setUnMaskedPan(new String(track2Dec).toUpperCase().replace("F", ""));
                        
                    boolean foundBin = searchBin(myEMV.getUnMaskedPan());

                    // NORMAL cards are accepted only when their BIN is not listed, and
                    // DEPARTAMENTAL cards only when it is. A rejection sends null with status code
                    // 1, and a rejected DEPARTAMENTAL card also triggers Mpospinpad.Decline. An
                    // accepted card gets a new Status with default values.
                    if(!foundBin) { // Note the negation
                        if (Global.cardType.equals("NORMAL")) {
                             listener.ReadEMVResponse(myEMV, myStatus);
                        } else if(Global.cardType.equals("DEPARTAMENTAL")) {
                            Mpospinpad mpospinpad =  new Mpospinpad(context);
                            mpospinpad.Decline();
                            
                            myStatus.setStatusCode(1);
                            myStatus.setStatusMessage("Tarjeta no v\u00c3\u0192\u00c2\u00a1lida");
                            listener.ReadEMVResponse(null, myStatus);
                                                        
                        }

                    } else { // Found bin
                        if (Global.cardType.equals("NORMAL")) {

                            myStatus.setStatusCode(1);
                            myStatus.setStatusMessage("Tarjeta no v\u00c3\u0192\u00c2\u00a1lida");
                            listener.ReadEMVResponse(null, myStatus);                            
                            
                        } else if(Global.cardType.equals("DEPARTAMENTAL")) {
                            listener.ReadEMVResponse(myEMV, myStatus);                            
                        }                    	
                    }
                } else {
                        // Without a new insertion, only this receiver is removed; the error
                        // receiver stays registered.
                        lbmDest.unregisterReceiver(this);
                }
            }

        };            
        
        // Reports device errors for the chip read, which arrive as bbErrorCode and bbErrorMessage
        // extras on BBACTION broadcasts.
        broadcastReceiverError = new BroadcastReceiver() {

            String errCode  = "", errMessage = "";
            @Override
            public void onReceive(Context context, Intent intent) {
                    final Status myStatus = new Status();                    
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                            errCode     = bundle.getString("bbErrorCode");
                            errMessage  = bundle.getString("bbErrorMessage");

                            Log.i("Read", "errCode:" + errCode);

                            // For code 333, errMessage is parsed into the applications map of a
                            // new EMV, which is sent with status 333. Only this error receiver is
                            // unregistered, so the payment receiver keeps waiting for the chosen
                            // application's data.
                            if(errCode.equals("333")) {
                                // Handle multiapp situation...
                                myStatus.setStatusCode(333);
                                myStatus.setStatusMessage("Seleccione aplicación");
                                final EMV emv = new EMV();
                                Map<Integer, String>  apps = emv.getApplications();
                                Read.fillMultiAppMap(errMessage, apps);
                                Log.i("Read", "MultiApp!:" + errMessage + " --> " + apps);
                                listener.ReadEMVResponse(emv, myStatus);
                                lbmDest.unregisterReceiver(this);
                            } else {
                                // Codes 00, 99 and 41 are ignored, and the receiver stays
                                // registered. Every other code reports a generic read error with
                                // status code 1.
                                if (!(errCode.equals("00") || errCode.equals("99") || errCode.equals("41"))) {
                                    myStatus.setStatusCode(1);
                                    myStatus.setStatusMessage("Error al realizar lectura");
                                    listener.ReadEMVResponse(null, myStatus);
                                    lbmDest.unregisterReceiver(this);
                                }
                            }
                        }
            }
        };        
                       
        // EMVACTION carries card data and BBACTION carries errors. Both receivers are registered
        // after the command has been sent.
        lbmDest.registerReceiver(broadcastReceiverPayment, new IntentFilter("mx.com.evvelor.blueadquira.EMVACTION"));
        lbmDest.registerReceiver(broadcastReceiverError, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));
         
    } // End EMV

    
    /**
     * Splits the message on '&'. For each piece that starts with AppName, the next two characters
     * become the integer key, and the text between the first and second '=' becomes the value. For
     * example, "AppName01=DEBITO&X=1" puts 1 -> "DEBITO". A non-numeric index or a piece without
     * '=' throws.
     */
    private static void fillMultiAppMap(String errMessage, Map<Integer, String> apps) {
        final String[] strArray = errMessage.split("\\&");
        final String key = "AppName";
        for(String str : strArray) {
            if(str.startsWith(key)) {
                int position = Integer.parseInt(str.substring(key.length(), key.length() + 2));
                String value = str.split("\\=")[1];
                apps.put(position, value);
            }
        }
    }

    /**
     * Clears Global.globalEMV and Global.swipedCard so that a stale chip read or swipe is not
     * picked up. It then prompts for a swipe on the device display and registers the swipe and
     * error receivers.
     */
    private  void MSR(final float importe) throws IOException {

        Global.globalEMV = null;
        Global.swipedCard = false;

        int state = 31;
        Global.chooseState = state;
        BADisplay msrMessage = new BADisplay();
        msrMessage.setLine2("Deslice tarjeta");
        msrMessage.setLine3("Importe:");
        // The pattern gives two decimals with grouping; for example, 1234.5 prints as "1,234.50"
        // and 0.5 as "0.50", using the default locale's symbols.
        final DecimalFormat myNumberFormat = new DecimalFormat("###,##0.00");
        msrMessage.setLine4(myNumberFormat.format(importe));
        Global.emsrDisplay = true;
        BlueToothService.sendSocketMsg(msrMessage.createBADisplayCommand());

        paymentBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Both receivers are removed on the first EMSRACTION broadcast, even without a
                // swipe. In that case the read ends without calling the listener.
                lbmDest.unregisterReceiver(this); //IMPORTANT!
                lbmDest.unregisterReceiver(broadcastReceiverError);
                if (Global.swipedCard) {
                    MSRE myMSRE = (MSRE) intent
                            .getSerializableExtra("mx.com.evvelor.blueadquira.primitives.MSRE");
                    // The fallback state is copied into the MSRE before the global flag and
                    // intentos are reset, so the record still shows that it came from a fallback.
                    myMSRE.setFallback(Global.fallback);
                    Global.swipedCard = false;
                    Status myStatus = new Status();
                    if(Global.fallback){
                        Global.fallback = false; // Reset fallback
                        intentos = 0; 
                        Log.i("IAP", "Reset fallback flag!");
                    }
                    EglobalFacade eglobalFacade = new EglobalFacade( isTestKeyRequest, context, "","","");                     
                    byte[] track1Dec = null;
                    byte[] ksnBytes = null;
                    try {
                        ksnBytes = Hex.decodeHex(myMSRE.getKsnData().toLowerCase().toCharArray());
                    } catch (DecoderException e) {
                        e.printStackTrace();
                    }

                    // The decrypted text holds the tracks, with track 2 after a ';'. It is parsed
                    // twice below: once with padding stripped to get the PAN, and once unchanged
                    // to get the service code.
                    track1Dec = eglobalFacade.decryptDukpt(ksnBytes,  myMSRE.getTrackData());

                    String pan = getPanFromTrack2(new String(track1Dec).toUpperCase().replace("F", ""));
                    // If the service code starts with 2 or 6 the card has a chip, so the read is retried through EMV.
                    String serviceCode = getServiceCodeFromTrack2(new String(track1Dec));
                    Log.i("IAP_CheckChip", "serviceCode=" + serviceCode );
                    Log.i("IAP_CheckChip", "hasChip=" + hasChip(serviceCode));
                    Log.i("IAP_CheckChip", "Fallback=" + myMSRE.getFallback());
                    // Not a fallback read and the card has a chip
                    if(!myMSRE.getFallback() && hasChip(serviceCode)) {
                        try {
                            Log.i("IAP_CheckChip", "Calling EMV Read....");
                            // The counter is reset so that the chip retry gets its full number of
                            // attempts before falling back again.
                            intentos = 0; // Reset counter for EMV 
                            EMV(importe);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // No listener call is made here; the receivers registered by EMV report
                        // the outcome.
                        return;
                    }
                    
                    // NORMAL cards with an unlisted BIN continue to ReadCvv.readCvv, and
                    // DEPARTAMENTAL cards with a listed BIN are re-encrypted by fixTrackMSR with
                    // an empty CVV. The other two combinations are rejected with status code 1.
                    myMSRE.setUnMaskedPan(pan);
                    boolean foundBin = searchBin(pan);
                    if(!foundBin) { // Note the negation
                        if (Global.cardType.equals("NORMAL")) {
                            ReadCvv.readCvv(context, eglobalFacade, 1, pan, listener, myMSRE, myStatus);
                        } else if(Global.cardType.equals("DEPARTAMENTAL")){
                            myStatus.setStatusCode(1);
                            myStatus.setStatusMessage("Tarjeta no v\u00c3\u0192\u00c2\u00a1lida");
                            listener.ReadMSREResponse(null, myStatus);
                        }
                    } else { // Found bin
                        if(Global.cardType.equals("NORMAL")) { 
                            myStatus.setStatusCode(1);
                            myStatus.setStatusMessage("Tarjeta no v\u00c3\u0192\u00c2\u00a1lida");
                            listener.ReadMSREResponse(null, myStatus);
                        }
                        if(Global.cardType.equals("DEPARTAMENTAL")) {                             
                            fixTrackMSR(myMSRE,eglobalFacade,""); 
                            listener.ReadMSREResponse(myMSRE, myStatus);
                        }
                        
                    }
                }
            }
            
            // An empty service code throws inside the try and yields false.
            private boolean hasChip(String serviceCode) {
                boolean ret = false;
                try {
                    if(serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6')
                        ret = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return ret;
            }
            
            // Trace: for ";1234567890123456=25121011234?", the text after the first ';' is split
            // on '='. The second part, "25121011234?", has more than 7 characters, so
            // substring(4,7) returns "101". The method returns "000" when there is no ';' segment,
            // no '=', or at most 7 characters after it, and "000" makes hasChip false.
            private String getServiceCodeFromTrack2(String tracks) {
                String ret = "000";
                try {
                                        
                    // Track 2 follows ';': <PAN>=<YYMM><service code>...
                    final String[] tracksSplit = tracks.split("\\;");
                    if(tracksSplit.length <= 1) 
                        return ret;
                    
                    final String track2 = tracksSplit[1];
                    final String[] track2Split = track2.split("=");
                    
                    if(track2Split.length <= 1 || track2Split[1].length() <= 7)
                        return ret;
    
                    final String serviceCode = track2Split[1].substring(4, 7);
                    return serviceCode;
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return ret;
            }
        };
        
        // Uses the same code filter as the chip error receiver, but reports through
        // ReadMSREResponse. It unregisters only itself, leaving the swipe receiver registered.
        broadcastReceiverError = new BroadcastReceiver() {

            Status myStatus;
            @Override
            public void onReceive(Context context, Intent intent) {
                    myStatus = new Status();                    
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                            String errCode = bundle.getString("bbErrorCode");
                            String errMessage = bundle.getString("bbErrorMessage");
                            if (!(errCode.equals("00") || errCode.equals("99") || errCode.equals("41"))) {
                                Log.d("IAP ERROR", "errCode --> " + errCode);
                                myStatus.setStatusCode(1);
                                myStatus.setStatusMessage("Error al realizar lectura");
                                listener.ReadMSREResponse(null, myStatus);
                                lbmDest.unregisterReceiver(this);
                            
                            }
                    }
            }
    };         
        
        lbmDest.registerReceiver(
                paymentBroadcastReceiver,
                new IntentFilter("mx.com.evvelor.blueadquira.EMSRACTION"));
        
        lbmDest.registerReceiver(broadcastReceiverError, new IntentFilter("mx.com.evvelor.blueadquira.BBACTION"));        
         
    } // End MSR
    
         
    /**
     * Returns true if the PAN matches a BIN (numeric prefix or regex) listed in binlist.properties.
     */
    private  boolean searchBin(String track2) {
        // Key "0" must hold the marker corp20Vent; otherwise the loop stops at once and the result
        // is false. Keys 1 to size-1 are checked in order and must all exist, because trim on a
        // missing property throws. An all-digit entry such as 5204 is a prefix test, and any other
        // entry must match the whole PAN as a regex.
        boolean res = false;

        for (int i = 0; i < p.size(); i++) {
            String binNumberRegex = p.getProperty(Integer.toString(i)).trim();
            if (i == 0 && !binNumberRegex.equals("corp20Vent")) {
                break;
            }
            if (i != 0) {

                if(binNumberRegex.matches("^[0-9]+$")) { // Plain numeric BIN prefix
                    if (track2.startsWith(binNumberRegex)) {
                        res = true;
                        break;
                    }
                }else { // String is considered to be a regex expression
                    Log.d("IAP", "Regex bin validation: " + binNumberRegex );
                    if(track2.matches(binNumberRegex)) {
                        res = true;
                        break;
                    }
                }                
                
            }
        }
        return res;
    }


    /**
     * Takes the text after the first ';', drops '?', and returns the part before '='. For example,
     * ";1234567890123456=2512101?" gives "1234567890123456". Without a ';', indexing throws and is
     * caught, and "" is returned. When the part before '=' is empty, it falls back to the text
     * before the first '^' with every 'B' removed.
     */
    public static String getPanFromTrack2(String track) {
        Log.d("RVC_CARSO",
                "String track, lectura departamental, length: " + track.length());

        final String[] splitTracks = track.split("\\;");
        if (splitTracks.length == 0) {
            Log.d("RVC_CARSO",
                    "splitTracks.length == 0 :  " + track.length());

        }
        try {
            String track2 = splitTracks[1].replace("?", "").trim();
            final String[] track2Split = track2.split("=");

            if (track2Split.length > 0 && track2Split[0].length() > 0) {
                return track2Split[0].trim();
            } else {
                final String[] splitTracks1 = track.split("\\^");

                if (splitTracks1.length > 0) {

                    return splitTracks1[0].trim().toUpperCase().replace("B", "");
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return "";
    }

    /**
     * Decrypts the swiped tracks, rewrites them into fixed-size blocks, and re-encrypts each with
     * the same KSN. It stores the blocks, the clear lengths, and CRC32 values for track 2, track 1
     * and both combined.
     */
    public static void fixTrackMSR(final MSRE myMSRE, final EglobalFacade eglobalFacade, final String cvv) {
        try {
            byte[] ksnBytes = Hex.decodeHex(myMSRE.getKsnData().toLowerCase().toCharArray());
            byte[] data = myMSRE.getTrackData();
            byte[] trackDec = eglobalFacade.decryptDukpt(ksnBytes, data);
            final String tracks = new String(trackDec);
            Log.d("IAP MSR", "Track Dec length:" + tracks.length());
            // Exactly two parts are expected. With fewer, indexing below throws
            // ArrayIndexOutOfBoundsException, which is not caught here.
            final String[] tracksSplit = tracks.split(";");

            if (tracksSplit.length != 2)
                Log.e("IAP MSR", "Track data length != 2");

            String track1 = tracksSplit[0];
            String track2 = tracksSplit[1];

            // Example: "1234567890123456=25121011234?" stays the same after the cut at the first
            // F, then '=' becomes D and '?' is removed, giving 28 hex-safe characters. Writing '='
            // as D keeps the string decodable as hex.
            track2 = track2.toUpperCase().trim().split("F")[0].replace("=", "D").replace("?","");
            track1 = track1.toUpperCase().trim().replace("%","");
            track1 = track1.replace("?","");
            Log.d("IAP MSR", "track1 length:" + track1.length());
            final int track1ClearLength = track1.length();
            // The clear length is taken before hex encoding, because encoding doubles it. For
            // example, 76 characters become 152 hex digits, which are then padded to 160.
            track1 = new String(Hex.encodeHex(track1.getBytes())).toUpperCase();
            final int track2ClearLength = track2.length();
            final int cvv2ClearLength = cvv.length();
            String cvv2 = fillRightWithF(cvv, 10);
            // Padding track 2 to 38 and the CVV to 10 gives 48 hex digits, or 24 bytes, for a
            // short track and CVV. Track 1 pads to 160 hex digits, or 80 bytes. Longer input is
            // not truncated.
            track2 = fillRightWithF(track2, 38);
            track1 = fillRightWithF(track1, 160);
            String track2Final = track2 + cvv2;
            Log.d("IAP MSR", "Track2 New length:" + track2.length());
            Log.d("IAP MSR", "cvv2 length:" + cvv2.length());
            Log.d("IAP MSR", "track1 length:" + track1.length());
            Log.d("IAP MSR", "track2Final length:" + track2Final.length());

            byte[] track2Encrypted = eglobalFacade.encryptDukpt(ksnBytes, Hex.decodeHex(track2Final.toCharArray()));
            String track2Block = new String(Hex.encodeHex(track2Encrypted)).toUpperCase().trim();
            byte[] track1Encrypted = eglobalFacade.encryptDukpt(ksnBytes, Hex.decodeHex(track1.toCharArray()));
            String track1Block = new String(Hex.encodeHex(track1Encrypted)).toUpperCase().trim();

            myMSRE.setCvvLength(cvv2ClearLength);
            myMSRE.setTrackII(track2Block);
            myMSRE.setTrackIILength(track2ClearLength);
            // Each CRC32 is computed over the bytes of the hex block string, not over the raw
            // encrypted bytes. The combined value covers track2Block followed by track1Block.
            String crc32 = eglobalFacade.getCrc32(myMSRE.getTrackII().getBytes()).toUpperCase();
            myMSRE.setTrackIICrc32(crc32);

            myMSRE.setTrackI(track1Block);
            myMSRE.setTrackILength(track1ClearLength);
            crc32 = eglobalFacade.getCrc32(myMSRE.getTrackI().getBytes()).toUpperCase();
            myMSRE.setTrackICrc32(crc32);

            final String tracksEglobal = track2Block + track1Block;
            myMSRE.setTracksEglobal(tracksEglobal);
            crc32 = eglobalFacade.getCrc32(myMSRE.getTracksEglobal().getBytes()).toUpperCase();
            myMSRE.setTracksEglobalCrc32(crc32);

            Log.d("IAP MSR", "------- Datos finales ----------------");
            Log.d("IAP MSR", "track2Block: " + track2Block);
            Log.d("IAP MSR", "track2ClearLength: " + track2ClearLength);
            Log.d("IAP MSR", "track1Block: " + track1Block);
            Log.d("IAP MSR", "track1ClearLength: " + track1ClearLength);
            Log.d("IAP MSR", "tracksEglobal: " + tracksEglobal);
            Log.d("IAP MSR", "tracksEglobal CRC32: " + crc32);
            Log.d("IAP MSR", "cvv2ClearLength:" + cvv2ClearLength);
            Log.d("IAP MSR", "---------------------------------------");
            
        }catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like fixTrackMSR, but the chip's TrackII arrives as hex, and there is no track 1 or
     * CVV. Both are sent as all-F padding, with a clear track 1 length of 0. The caller computes
     * the CRC32 afterwards.
     */
    private void fixTrack2EMV(EMV myEMV, EglobalFacade eglobalFacade) {
        try {
            byte[] ksnBytes = Hex.decodeHex(myEMV.getKSN().toLowerCase().toCharArray());
            byte[] data = Hex.decodeHex(myEMV.getTrackII().toCharArray());
            byte[] trackDec = eglobalFacade.decryptDukpt(ksnBytes, data);
            String track2 = new String(trackDec);
            Log.d("IAP", "Track2 Dec length:" + track2.length());
            // Example: "1234567890123456=2512101FFF" is cut at the first F and the '=' is
            // replaced, giving "1234567890123456D2512101". That is 24 characters, which are then
            // padded to 38.
            track2 = track2.toUpperCase().trim().split("F")[0].replace("=", "D");
            final int track2ClearLength = track2.length();
            final int track1ClearLength = 0;
            String track1 = "";

            track2 = fillRightWithF(track2, 38);
            String cvv2 = fillRightWithF("", 10);
            track1 = fillRightWithF(track1, 160);
            String track2Final = track2 + cvv2;
            Log.d("IAP", "Track2 New length:" + track2.length());
            Log.d("IAP", "cvv2:" + cvv2);
            Log.d("IAP", "track1:" + track1);
            Log.d("IAP", "track2Final length:" + track2Final.length());

            byte[] track2Encrypted = eglobalFacade.encryptDukpt(ksnBytes, Hex.decodeHex(track2Final.toCharArray()));
            String track2Block = new String(Hex.encodeHex(track2Encrypted)).toUpperCase().trim();
            byte[] track1Encrypted = eglobalFacade.encryptDukpt(ksnBytes, Hex.decodeHex(track1.toCharArray()));
            String track1Block = new String(Hex.encodeHex(track1Encrypted)).toUpperCase().trim();

            myEMV.setTrackII(track2Block);
            myEMV.setTrackIILength(track2ClearLength);

            myEMV.setTrackI(track1Block);
            myEMV.setTrackILength(track1ClearLength);

            Log.d("IAP", "------- Datos finales ----------------");
            Log.d("IAP", "track2Block: " + track2Block);
            Log.d("IAP", "track2ClearLength: " + track2ClearLength);
            Log.d("IAP", "track1Block: " + track1Block);
            Log.d("IAP", "track1ClearLength: " + track1ClearLength);
            Log.d("IAP", "---------------------------------------");

        }catch (DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends F until the length is reached and never truncates; for example, ("123", 10) gives
     * "123FFFFFFF", and a source already at or over the length is returned unchanged.
     */
    private static String fillRightWithF(final String source, final int length) {
        final StringBuilder response = new StringBuilder(source);
        while(response.length() < length)
            response.append("F");
        return response.toString();
    }
}
