/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, and derives key material for it.
 * encrypt uses the Keys object's own key and IV, while decryptBytes and decrypt use its receiver
 * key and IV. secretKey derives key bytes from a password with PBKDF2, and secretKeyIV gets a
 * fresh IV from the provider. Both of those return null on failure instead of throwing.
 */
package net.telrovex.utils;

import java.security.spec.KeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.fenletix.utils.MyLog;
import net.telrovex.device.Keys;

public final class EncryptTools {

    //variables
    private static final String className = EncryptTools.class.getName();
    private static final HashMap<String, Cipher> encryptionCiphers = new HashMap<>();
    private static final HashMap<String, Cipher> decryptionCiphers = new HashMap<>();

    public static byte[] encrypt (Keys password, byte[] text) throws Exception {
        SecretKeySpec key = new SecretKeySpec(password.getMySecretKey(), "AES");
        // A new Cipher is built on each call, so calls share no cipher state. PKCS5 padding rounds
        // the output up to the next 16-byte block: 20 bytes of text give 32, and 16 bytes also
        // give 32.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(password.getMySecretKeyIV()));
        return cipher.doFinal(text);
    }

    public static byte[] decryptBytes(Keys password, byte[] text) throws Exception {
        SecretKeySpec key = new SecretKeySpec(password.getReceiverSecretKey(), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(password.getReceiverSecretKeyIV()));
        return cipher.doFinal(text);
    }

    public static String decrypt(Keys password, byte[] text) throws Exception {
        // Throws when doFinal rejects the data, for example on bad padding, but not on invalid
        // UTF-8, because new String replaces malformed sequences.
        return new String(decryptBytes(password, text), "UTF-8");
    }

    public static byte[] secretKey(String password) {
        byte [] finalSecretKey = null;
        try {
            // placeholder salt
            byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            // 1024 PBKDF2 iterations with a 128-bit length give 16 bytes, the size of an AES-128
            // key; the same password always yields the same bytes.
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, 1024, 128);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            finalSecretKey = factory.generateSecret(keySpec).getEncoded();
        } catch (Throwable t) {
            MyLog.e(className, "secretKey", t);
        }
        return finalSecretKey;
    }

    public static byte[] secretKeyIV(byte[] secretKey) {
        byte[] secretKeyIV = null;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(secretKey, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Starting CBC encryption without an IV makes the provider pick a random one, which
            // getParameters then exposes; the key is used only to start the cipher and does not
            // shape the IV.
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            secretKeyIV = aesCipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        } catch (Throwable t) {
            MyLog.e(className, "secretKeyIV", t);
        }
        return secretKeyIV;
    }

}
