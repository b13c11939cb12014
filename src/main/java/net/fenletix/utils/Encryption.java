package net.fenletix.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class Encryption {

    public static final int TO_ENCRYPT = 1;
    public static final int TO_DECRYPT = 2;

    private Cipher cipher;
    CipherOutputStream cipherOutputStream;
    CipherInputStream cipherInputStream;
    int type;

    private final String className = getClass().getName();

    /**
     *
     * @param encryptkey can't be blank
     * @param type is the encryption, you must use
     * {@link Encryption#TO_ENCRYPT} or {@link Encryption#TO_DECRYPT}
     * @param algo name of the {@link SecretKeyFactory} algorithm
     * @throws GenericException
     */
    public Encryption(String encryptkey, int type, String algo) throws GenericException {

        try {

            if ((type != TO_ENCRYPT && type != TO_DECRYPT)) {
                throw new Exception("error on type: "
                        + type
                        + ". Possible values are Encryption.TO_ENCRYPT or Encryption.TO_DECRYPT");
            }

            this.type = type;

            if (Miscellaneous.isEmpty(encryptkey)) {
                throw new Exception("error on encryption key: can't be null or blank");
            }

            // 8-byte salt, taken from the key and padded when the key is short
            byte[] salt = new byte[8];
            int max = encryptkey.length() - 1;
            for (int i = 0; i < 8; i++) {
                if (i >= max) {
                    salt[i] = (byte)0x9B;
                } else {
                    salt[i] = (byte)encryptkey.charAt(i);
                }
            }

            // Iteration count
            int iterationCount = Math.max(1, 3 * max);

            // Create the PBE parameter set
            PBEKeySpec pbeKeySpec;

            pbeKeySpec = new PBEKeySpec(encryptkey.toCharArray(), salt, iterationCount);

            // Generate (PBE) key
            SecretKeyFactory keyFact = SecretKeyFactory.getInstance(algo);
            SecretKey key = keyFact.generateSecret(pbeKeySpec);
            cipher = Cipher.getInstance(key.getAlgorithm());

            // Initialize it
            AlgorithmParameterSpec pbeParamSpec = new PBEParameterSpec(salt, 19);
            cipher.init(type, key, pbeParamSpec);

        } catch (Throwable t) {
            MyLog.e(className, "constructor", t);
            throw new GenericException(t.toString());
        }
    }

    /**
     *
     * @param encryptkey can't be blank
     * @param type is the encryption, you must use
     * {@link Encryption#TO_ENCRYPT} or {@link Encryption#TO_DECRYPT}
     * @throws GenericException
     */
    public Encryption(String encryptkey, int type) throws GenericException {
        this(encryptkey, type, "PBEWithMD5AndDES");
    }

    /**
     * @param input can't be null
     * @return the encryption or decryption of input based on {@link Encryption#getType()}
     *
     * @throws GenericException
     */
    public byte[] get(byte[] input) throws GenericException {

        // Encrypt or decrypt
        byte[] output = null;
        try {
            output = cipher.doFinal(input);
        } catch (Throwable t) {
            MyLog.e(className, "get", t);
            throw new GenericException(t.getMessage());
        }
        return output;
    }

    /**
     * @return type of setted
     */
    public int getType() {
        return type;
    }

    public synchronized CipherOutputStream getOutputStream(OutputStream streamToWrappe) {
        cipherOutputStream = new CipherOutputStream(streamToWrappe, cipher);
        return cipherOutputStream;
    }

    public synchronized CipherInputStream getInputStream(InputStream streamToWrappe) {
        cipherInputStream = new CipherInputStream(streamToWrappe, cipher);
        return cipherInputStream;
    }

}
