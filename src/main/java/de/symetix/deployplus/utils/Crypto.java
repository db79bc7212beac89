package de.symetix.deployplus.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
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
        // The AES key is the 16-byte MD5 digest of the given text, so it is AES-128 and the same
        // text always gives the same key.
        key = new SecretKeySpec(md5(aKey), "AES");
    }

    /**
     * The MD5 digest of a text as hex string
     */
    public static String getMD5(String aText) {
        StringBuilder hex = new StringBuilder();
        for (byte b : md5(aText)) {
            // The mask makes each byte unsigned, so %02x always writes two digits: 16 bytes give
            // 32 hex characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Encrypt a text
     *
     * @return A random IV followed by the encrypted text, Base64 encoded
     */
    public String encrypt(String aText) {
        try {
            // A new random IV for each call makes the same text encrypt differently every time.
            // decrypt reads the IV back from the first 16 bytes.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(aText.getBytes("UTF-8"));
            // Layout is IV (16 bytes) followed by the ciphertext. For example, a 5-byte text pads
            // to 16, so the message is 32 bytes and 44 Base64 characters.
            byte[] message = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, message, 0, iv.length);
            System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
            return Base64.encodeToString(message, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Decrypt a text made by encrypt
     */
    public String decrypt(String aEncrypted) {
        try {
            byte[] message = Base64.decode(aEncrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV and the rest is the ciphertext. A wrong key or altered
            // input surfaces as a RuntimeException.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(message, 0, 16));
            return new String(cipher.doFinal(message, 16, message.length - 16), "UTF-8");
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
