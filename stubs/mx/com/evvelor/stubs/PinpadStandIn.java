/*
 * Emulates the card pinpad on the Robolectric Bluetooth socket: attach starts a daemon thread that
 * reads the app's bytes, cuts frames from 0xC0 to 0xC1, unpacks them with PocketPos and answers by
 * type with display acknowledgements, plain or DUKPT-encrypted tracks, PIN blocks, EMV XML
 * responses, print and status replies, and RSA key injection. Test threads set the card, keypad
 * digits and fault fields and read the recorded displays, prints, EMV commands and frame types,
 * hence the concurrent lists. One counter advances the KSN for every encrypted answer, whatever
 * the slot, and a successful injection resets it and makes the new key the default.
 */
package mx.com.evvelor.stubs;

import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import mx.com.evvelor.blueadquira.pockdata.PocketPos;
import mx.com.evvelor.blueadquira.primitives.EglobalFacade;
import mx.com.evvelor.blueadquira.util.DUKPT;
import mx.com.evvelor.blueadquira.util.StringUtil;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the Bluetooth card pinpad with its printer, a device that is not rebuilt here. It
 * sits on the RFCOMM socket that BlueToothService opens (a Robolectric ShadowBluetoothSocket),
 * cuts the app's bytes into frames with the project's PocketPos and answers each one from its
 * input: the card the run hands it, the digits entered on its keypad and its own keys (DUKPT
 * IPEKs by slot, an RSA key pair for key injection).
 */
public class PinpadStandIn {

    /** A card presented to the pinpad: its tracks (without start sentinels) and chip data. */
    public static class Card {
        public String track1, track2, track3, name;
        public boolean online = true;
        public List<String> applications = new ArrayList<>();
        public String refusedCode;

        public Card(String track1, String track2, String name) {
            this.track1 = track1;
            this.track2 = track2;
            this.name = name;
        }

        public String pan() {
            return track2.split("=")[0];
        }

        String expiry() {
            return track2.split("=")[1].substring(0, 4);
        }
    }

    public final String name, mac;
    public Card card;
    /** What the holder types on the keypad for a PIN or CVV request; null: nothing entered. */
    public String keypadDigits;
    public String terminalId = "TERM0001";
    public String serialNumber = "BB-SN-00421";
    /** A printer fault code (1-127) to report on the next print, 0 for none. */
    public int printerFault;
    /** Result the next key injection answers with, 0 for success. */
    public byte injectionResult;

    // read by the run's thread while the stand-in's thread writes them
    public final List<String> displayed = new CopyOnWriteArrayList<>();
    public final List<byte[]> printed = new CopyOnWriteArrayList<>();
    public final List<String> emvCommands = new CopyOnWriteArrayList<>();
    public final List<Byte> frameTypes = new CopyOnWriteArrayList<>();
    public final Map<Integer, byte[]> ipeks = new ConcurrentHashMap<>();
    public final Map<Integer, byte[]> ksns = new ConcurrentHashMap<>();

    private byte[] lastKey;
    private byte[] lastKsn;
    private int counter;
    private int pendingStatus;
    private int transactionCounter;
    private String selectedApplication;
    private String pendingAuthorize;
    private final KeyPair rsa;
    private OutputStream toApp;
    private InputStream fromApp;

    public PinpadStandIn(String name, String mac, byte[] ipek, String ksn) {
        this.name = name;
        this.mac = mac;
        this.lastKey = ipek;
        this.lastKsn = StringUtil.hexStringToBytes(ksn);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Listens on the socket from a thread of its own, which lives as long as the socket. */
    public void attach(BluetoothSocket socket) {
        final InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        this.fromApp = fromApp;
        toApp = shadowOf(socket).getInputStreamFeeder();
        Thread reader = new Thread(() -> {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            while (true) {
                int b;
                try {
                    b = fromApp.read();
                } catch (IOException e) {
                    // the app's last writing thread ended; a later one may write again
                    if (e.getMessage() != null && e.getMessage().contains("closed")) {
                        return;
                    }
                    pause();
                    continue;
                }
                if (b < 0) {
                    return;
                }
                if (b == 0xC0) {
                    frame.reset();
                }
                frame.write(b);
                if (b == 0xC1) {
                    byte[] bytes = frame.toByteArray();
                    byte[] content = PocketPos.FrameUnpack(bytes, 0, bytes.length);
                    if (content != null) {
                        answer(content[0], Arrays.copyOfRange(content, 1, content.length));
                    }
                }
            }
        }, "pinpad-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** The socket closed: both ends of its pipes close, so the app's receive thread ends. */
    public void detach() {
        try {
            toApp.close();
            fromApp.close();
        } catch (IOException e) {
            System.err.println("pinpad stand-in: " + e.getMessage());
        }
    }

    /**
     * The link drops: what the app sends fails at once; its receive thread's next read fails when
     * the thread that last wrote to it has ended, so the last byte (outside any frame) comes from
     * a thread of its own.
     */
    public void dropLink() throws Exception {
        fromApp.close();
        Thread last = new Thread(() -> {
            try {
                toApp.write(0);
            } catch (IOException e) {
                System.err.println("pinpad stand-in: " + e.getMessage());
            }
        });
        last.start();
        last.join();
    }

    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(int type, byte[] data) {
        byte[] frame = PocketPos.FramePack((byte) type, data, 0, data.length);
        try {
            toApp.write(frame);
            toApp.flush();
        } catch (IOException e) {
            System.err.println("pinpad stand-in: the app no longer reads (" + e.getMessage() + ")");
        }
    }

    private void answer(byte type, byte[] data) {
        frameTypes.add(type);
        try {
            switch (type) {
                case 79:
                    displayed.add(new String(data, 1, data.length - 1));
                    send(4, new byte[0]);
                    break;
                case 72:
                    String timeout = new String(data).replaceAll("(?s)[^0-9].*", "");
                    if (timeout.length() == data.length) {
                        send(72, plainTracks());
                    } else {
                        // MSRE fields after the timeout: scheme, algorithm, key slot, ...
                        send(0x90, encryptedTracks(data[timeout.length() + 2]));
                    }
                    break;
                case 0x4D:
                    pinEntry(data);
                    break;
                case 69:
                    emv(new String(data));
                    break;
                case 0x44:
                    print(data);
                    break;
                case 0x43:
                    send(0x43, new byte[] { (byte) pendingStatus });
                    pendingStatus = 0;
                    break;
                case 0x49:
                    keyFrame(data);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] plainTracks() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // a track the stripe doesn't hold (null) is left out
        String[] tracks = { card.track1 == null ? null : "%" + card.track1 + "?",
                card.track2 == null ? null : ";" + card.track2 + "?", card.track3 };
        for (int n = 0; n < 3; n++) {
            if (tracks[n] == null) {
                continue;
            }
            if (out.size() > 0) {
                out.write(0x0D);
            }
            out.write(n + 1);
            out.write(String.format("%04d", tracks[n].length()).getBytes());
            out.write(tracks[n].getBytes());
        }
        return out.toByteArray();
    }

    private byte[] encryptedTracks(byte slot) throws Exception {
        byte[] ksn = nextKsn(slot);
        byte[] trackData = encrypt(dataKey(slot, ksn), padded("%" + card.track1 + "?;" + card.track2 + "?"));
        String pan = card.pan();
        String clear = pan.substring(0, 6) + pan.substring(pan.length() - 4) + card.expiry();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the data length in two bytes, high byte first
        out.write(trackData.length / 256);
        out.write(trackData.length % 256);
        out.write(trackData);
        out.write(ksn.length);
        out.write(ksn);
        out.write(clear.getBytes());
        out.write(card.name.length());
        out.write(card.name.getBytes());
        return out.toByteArray();
    }

    private void pinEntry(byte[] data) throws Exception {
        int messageLength = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        int slot = data[3 + messageLength];
        String pan = data.length > 4 + messageLength
                ? new String(data, 4 + messageLength, data.length - 4 - messageLength) : card.pan();
        if (keypadDigits == null || keypadDigits.isEmpty()) {
            send(21, new byte[0]);
            return;
        }
        String pinField = StringUtil.fillZero(Integer.toHexString(keypadDigits.length()), 2) + keypadDigits;
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = StringUtil.hexStringToBytes(pinField);
        byte[] panBytes = StringUtil.hexStringToBytes(panField);
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBytes[i];
        }
        byte[] ksn = nextKsn(slot);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(encrypt(DUKPT.GetDataKeyPin(ksn, keyFor(slot)), block));
        out.write(ksn.length);
        out.write(ksn);
        send(77, out.toByteArray());
    }

    private void emv(String text) throws Exception {
        emvCommands.add(text);
        if (text.contains("<Select>")) {
            selectedApplication = text.replaceAll(".*<Select>(.*)</Select>.*", "$1");
            authorize(pendingAuthorize);
            return;
        }
        String command = parameter(text, "Command");
        if ("GetTerminalID".equals(command)) {
            respond("success", "<Result>" + terminalId + "</Result>");
        } else if ("Authorize".equals(command)) {
            if (card.applications.size() > 1 && selectedApplication == null) {
                pendingAuthorize = text;
                StringBuilder list = new StringBuilder("Command=SelectCandidateList");
                for (int i = 0; i < card.applications.size(); i++) {
                    list.append(String.format("&AppName%02d=", i + 1)).append(card.applications.get(i));
                }
                send(69, list.toString().getBytes());
            } else {
                authorize(text);
            }
        } else {
            respond("success", "");
        }
    }

    private void authorize(String command) throws Exception {
        if (card.refusedCode != null) {
            respond("fail", "<Result>" + card.refusedCode + "</Result>");
            return;
        }
        String keyIndex = parameter(command, "KeyIndex");
        if (keyIndex == null || !keyIndex.matches("[0-9]+")) {
            // no key slot to encrypt the card data with: the payment can't be processed
            respond("fail", "<Result>302</Result>");
            return;
        }
        int slot = Integer.parseInt(keyIndex);
        byte[] ksn = nextKsn(slot);
        byte[] key = dataKey(slot, ksn);
        String pan = card.pan();
        String amount = String.format("%012d", (long) Float.parseFloat(parameter(command, "Amount")));
        String date = parameter(command, "TransactionDate");
        String atc = String.format("%04X", ++transactionCounter);
        String ac = StringUtil.toHexString(encrypt(key, padded(amount + date + pan + atc)), false).substring(0, 16);
        String application = selectedApplication == null ? "" : "<ApplicationLabel>"
                + card.applications.get(Integer.parseInt(selectedApplication.trim()) - 1) + "</ApplicationLabel>";
        selectedApplication = null;
        respond("success", "<Result>" + (card.online ? "Online" : "Offline") + "</Result>"
                + "<Amount>" + amount + "</Amount><AmountOther>000000000000</AmountOther>"
                + "<TransDate>" + date.substring(2) + "</TransDate><TransType>00</TransType>"
                + "<Tcc>0484</Tcc><Tvr>0000000000</Tvr><CVR>1E0300</CVR><Atc>" + atc + "</Atc>"
                + "<Ac>" + ac + "</Ac><Cid>" + (card.online ? "80" : "40") + "</Cid>"
                + "<Iad>0110A0000" + atc + "000</Iad>"
                + "<FirstSixPan>" + pan.substring(0, 6) + "</FirstSixPan>"
                + "<LastFourPan>" + pan.substring(pan.length() - 4) + "</LastFourPan>"
                + "<ExpiredDate>" + card.expiry() + "</ExpiredDate>"
                + "<CardholderName>" + card.name.replace("&", "&amp;") + "</CardholderName>" + application
                + "<TrackII>" + StringUtil.toHexString(encrypt(key, padded(card.track2)), false) + "</TrackII>"
                + "<Pan>" + StringUtil.toHexString(encrypt(key, padded(pan)), false) + "</Pan>"
                + "<KSN>" + StringUtil.toHexString(ksn, false) + "</KSN>");
    }

    private void respond(String status, String body) {
        send(69, ("<Response status=\"" + status + "\">" + body + "</Response>").getBytes());
    }

    private static String parameter(String text, String name) {
        for (String pair : text.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    private void print(byte[] data) {
        String text = StringUtil.toHexString(data, false);
        if (text.equals("1D494468")) {
            send(0x44, serialNumber.getBytes());
        } else if (text.equals("1D78")) {
            send(0x44, mac.getBytes());
        } else if (printerFault > 0) {
            pendingStatus = printerFault;
            printerFault = 0;
            send(21, new byte[0]);
        } else {
            printed.add(data);
            send(text.startsWith("1B5831667780") ? 4 : 3, new byte[0]);
        }
    }

    private void keyFrame(byte[] data) throws Exception {
        int slot = data[1];
        if (data[0] == 1) {
            byte[] modulus = ((RSAPublicKey) rsa.getPublic()).getModulus().toByteArray();
            byte[] exponent = ((RSAPublicKey) rsa.getPublic()).getPublicExponent().toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            out.write(modulus, modulus.length - 128, 128);
            out.write(exponent.length);
            out.write(exponent);
            send(0x49, out.toByteArray());
        } else if (data[0] == 3) {
            int ksnLength = data[4];
            byte[] ksn = Arrays.copyOfRange(data, 5, 5 + ksnLength);
            int keyLength = data[5 + ksnLength] & 0xFF;
            byte[] encrypted = Arrays.copyOfRange(data, 6 + ksnLength, 6 + ksnLength + keyLength);
            Cipher cipher = Cipher.getInstance(EglobalFacade.RSA_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] key = cipher.doFinal(encrypted);
            if (injectionResult == 0) {
                ipeks.put(slot, key);
                ksns.put(slot, ksn);
                lastKey = key;
                lastKsn = ksn;
                counter = 0;
            }
            send(0x49, new byte[] { 3, injectionResult });
        }
    }

    private byte[] keyFor(int slot) {
        return ipeks.containsKey(slot) ? ipeks.get(slot) : lastKey;
    }

    /** The KSN of the slot's key with the next transaction counter in its low 21 bits. */
    private byte[] nextKsn(int slot) {
        byte[] ksn = (ksns.containsKey(slot) ? ksns.get(slot) : lastKsn).clone();
        int count = ++counter;
        ksn[7] = (byte) ((ksn[7] & 0xE0) | ((count >> 16) & 0x1F));
        ksn[8] = (byte) (count >> 8);
        ksn[9] = (byte) count;
        return ksn;
    }

    private byte[] dataKey(int slot, byte[] ksn) {
        return DUKPT.GetDataKey(ksn, keyFor(slot));
    }

    /** ASCII text padded with 'F' to whole 8-byte blocks. */
    private static byte[] padded(String text) {
        StringBuilder padded = new StringBuilder(text);
        while (padded.length() % 8 != 0) {
            padded.append('F');
        }
        return padded.toString().getBytes();
    }

    /** 3DES CBC with a zero IV, the key used as K1 K2 K1: what DUKPT.TDES_DecBamboo undoes. */
    private static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        byte[] desKey = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, desKey, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }
}
