package de.symetix.deployplus.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts with a key derived from a given one
 *
 */
public class Crypto {

    private SecretKeySpec key;

    /**
     * Constructor
     *
     * @param aKey
     *          The key the cipher key is derived from
     */
    public Crypto(String aKey) {
        key = new SecretKeySpec(md5(aKey), "AES");
    }

    /**
     * The MD5 digest of a text as hex string
     */
    public static String getMD5(String aText) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(aText)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Encrypt a text
     *
     * @return The encrypted text, Base64 encoded
     */
    public String encrypt(String aText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.encodeToString(cipher.doFinal(aText.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt a text made by encrypt
     */
    public String decrypt(String aEncrypted) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(aEncrypted, Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] md5(String aText) {
        try {
            return MessageDigest.getInstance("MD5").digest(aText.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
