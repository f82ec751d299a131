/*
 * Derives 16-byte two-key triple-DES keys from a base key and a key serial number, and runs the
 * DES and triple-DES ciphers they need. GenerateIPEK turns the base key and the serial number's
 * first 8 bytes into an initial key. GetDUKPTKey then walks the 21-bit transaction counter in the
 * serial number and calls NRKGP once per set bit, changing a copy of that key in place.
 * GetDataKeyVariant, GetDataKeyPin and GetDataKey flip fixed bytes of the result to make keys for
 * separate uses, and TDES_Dec or TDES_DecBamboo decrypt with one. Every cipher helper wraps
 * checked exceptions in RuntimeException.
 */
package mx.com.evvelor.blueadquira.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class DUKPT {

    /**
     * An odd-length or non-hex serial number raises DecoderException here.
     */
    private static byte[] GenerateIPEK(String ksn, byte[] bdk) throws DecoderException
    {
        return GenerateIPEK(Hex.decodeHex(ksn.toCharArray()), bdk);
    }


    public static byte[] GenerateIPEK(byte[] ksn, byte[] DK)
    {

        // Arrays.copyOf pads with zeros or truncates, so the key is exactly 16 bytes and only the
        // first 8 serial bytes take part.
        byte[] keyTemp = Arrays.copyOf(DK, 16);
        byte[] temp = Arrays.copyOf(ksn, 8);
        byte[] temp2 = TDES_Enc(temp, keyTemp);
        byte[] result = Arrays.copyOf(temp2, 8);

        // XORing 0xC0 into bytes 0-3 of each 8-byte half makes a second key, and encrypting the
        // same 8 bytes under it gives the right half.
        keyTemp[0] ^= (byte)0xC0;
        keyTemp[1] ^= 0xC0;
        keyTemp[2] ^= 0xC0;
        keyTemp[3] ^= 0xC0;
        keyTemp[8] ^= 0xC0;
        keyTemp[9] ^= 0xC0;
        keyTemp[10] ^= 0xC0;
        keyTemp[11] ^= 0xC0;
        temp2 = TDES_Enc(temp, keyTemp);

        result = Arrays.copyOf(result, 16);
        Copy(temp2, 0, result, 8, 8);


        return result;
    }



    public static byte[] GetDataKey(byte[] ksn, byte[] ipek)
    {
        byte[] variant = GetDataKeyVariant(ksn, ipek);
        // The 16-byte variant is encrypted as two ECB blocks, with the variant itself as the key.
        return TDES_Enc(variant, Arrays.copyOf(variant, 16));
    }

    public static byte[] GetDataKeyVariant(byte[] ksn, byte[] ipek)
    {
        byte[] key = GetDUKPTKey(ksn, ipek);
        // Flips every bit of byte 5 in each half, e.g. 0x3A becomes 0xC5, working on the fresh
        // copy from GetDUKPTKey so ipek is untouched.
        key[5] ^= (byte)0xFF;
        key[13] ^= (byte)0xFF;
        return key;
    }

    public static byte[] GetDataKeyPin(byte[]ksn, byte[] ipek)
    {
        byte[] key = GetDUKPTKey(ksn, ipek);
        key[7] ^= 0xFF;
        key[15] ^= 0xFF;
        return key;
    }
    public static byte[] GetDUKPTKey(byte[] ksn, byte[] ipek)
    {
        byte[] key = Arrays.copyOf(ipek, 16);
        byte[] temp = new byte[8];
        byte[] cnt = new byte[3];
        // The counter is the low 5 bits of byte 7 plus bytes 8 and 9, so ksn needs at least 10
        // bytes.
        cnt[0] = (byte) (ksn[7] & 0x1f);
        cnt[1] = ksn[8];
        cnt[2] = ksn[9];
        // Copies ksn bytes 2-7 into temp 0-5, then clears the counter bits; temp[6] and temp[7]
        // start at zero.
        DUKPT.Copy(ksn, 2, temp, 0, 6);
        temp[5] &= 0xe0;
        // Bits are added to temp from the highest to the lowest, with one NRKGP after each, e.g.
        // counter 5 sets temp[7] to 0x04 and then 0x05, giving two derivations.
        short shift = 0x10;
        while (shift > 0)
        {
            if ((cnt[0] & shift) > 0)
            {
                temp[5] |= (byte) shift;
                DUKPT.NRKGP(key, temp);
            }
            shift >>= 1;
        }
        shift = 0x80;
        while (shift > 0)
        {
            if ((cnt[1] & shift) > 0)
            {
                temp[6] |= (byte) shift;
                DUKPT.NRKGP(key, temp);
            }
            shift >>= 1;
        }
        shift = 0x80;
        while (shift > 0)
        {
            if ((cnt[2] & shift) > 0)
            {
                temp[7] |= (byte) shift;
                DUKPT.NRKGP(key, temp);
            }
            shift >>= 1;
        }
        return key;
    }
    /**
     * Rewrites the 16-byte key in place from the 8-byte register; the right half is computed first
     * because the later step alters key[8..11].
     */
    private static void NRKGP(byte[] key, byte[] ksn)
    {
        byte[] temp = new byte[8];
        byte[] key_temp = Arrays.copyOf(key, 8);
        int i;
        for (i = 0; i < 8; i++)
        {
            // Right half: the register XOR the old right half, DES-encrypted under the old left
            // half, then XORed with the old right half again.
            temp[i] = (byte)(ksn[i] ^ key[8 + i]);
        }

        byte[] key_r = DES_Enc(temp, key_temp);
        for (i = 0; i < 8; i++)
        {
            key_r[i] = (byte)(key_r[i] ^ key[8 + i]);
        }

        // The XORs on key[8..11] change the caller's array, and the Copy at the end overwrites
        // them with the saved right half.
        key_temp[0] ^= 0xC0;
        key_temp[1] ^= 0xC0;
        key_temp[2] ^= 0xC0;
        key_temp[3] ^= 0xC0;
        key[8] ^= 0xC0;
        key[9] ^= 0xC0;
        key[10] ^= 0xC0;
        key[11] ^= 0xC0;
        for (i = 0; i < 8; i++)
        {
            temp[i] = (byte)(ksn[i] ^ key[8 + i]);
        }
        byte[] key_l = DES_Enc(temp, key_temp);
        for (i = 0; i < 8; i++)
        {
            key[i] = (byte)(key_l[i] ^ key[8 + i]);
        }
        Copy(key_r, 0, key, 8, 8);

    }
    /**
     * Copies len bytes from in[inIndex] to out[outIndex], stopping early at the end of in.
     */
    private static void Copy(byte[] in, int inIndex, byte[] out, int outIndex, int len)
    {
        for (int i = 0; i < in.length; i++) {
            if ((i - inIndex) >= len) break;
            if (i >= inIndex) out[i - inIndex + outIndex] = in[i];
        }
    }

    private static byte[] DES_Enc(byte[] data, byte[] key) {
        try {

            // DESKeySpec reads only the first 8 bytes of key, and data must be a multiple of 8
            // bytes because there is no padding.
            DESKeySpec keySpec = new DESKeySpec(key);
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encryptedData = cipher.doFinal(data);


            return encryptedData;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] TDES_DecBamboo(byte[] data, byte[] key) {
        try {

            // Builds the 24-byte key as halves 1, 2, 1 of the 16-byte key.
            byte[] desKey = new byte[24];
            System.arraycopy(key, 0, desKey, 0, 16);
            System.arraycopy(key, 0, desKey, 16, 8);

            DESedeKeySpec keySpec = new DESedeKeySpec(desKey);
            SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

            Cipher ecipher = Cipher.getInstance("DESede/CBC/NoPadding");

            // CBC with an all-zero IV; the output is complete only after close runs the final
            // step.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte [8]);

            ecipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CipherOutputStream outputStream = new CipherOutputStream(out, ecipher);
            outputStream.write(data);
            outputStream.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static byte[] TDES_Dec(byte[] data, byte[] key) {
        try {

            byte[] desKey = new byte[24];
            System.arraycopy(key, 0, desKey, 0, 16);
            System.arraycopy(key, 0, desKey, 16, 8);


            DESedeKeySpec keySpec = new DESedeKeySpec(desKey);
            SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);

            Cipher ecipher = Cipher.getInstance("DESede/CBC/NoPadding");

            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte [8]);


            ecipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] encryptedData = ecipher.doFinal(data);
            return encryptedData;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static short toUnsigned(byte b){
        // Masks off sign extension, e.g. byte -1 gives 255.
        return (short) (b & 0xff);
    }

    private static byte[] TDES_Enc(byte[] data, byte[] key) {
        try {

            byte[] desKey = new byte[24];
            System.arraycopy(key, 0, desKey, 0, 16);
            System.arraycopy(key, 0, desKey, 16, 8);

            DESedeKeySpec keySpec = new DESedeKeySpec(desKey);

            SecretKey secretKey = SecretKeyFactory.getInstance("DESede").generateSecret(keySpec);
            Cipher ecipher = Cipher.getInstance("DESede/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] encryptedData = ecipher.doFinal(data);
            return encryptedData;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
