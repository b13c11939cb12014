/*
 * Holds a local key string and a receiver key string together with byte keys and IVs, and is
 * Serializable so it can be stored inside MyDevice's key map. Setting the local key string derives
 * its byte key and IV straight away, while the receiver's byte key and IV come only through their
 * own setters.
 */
package net.telrovex.device;

import java.io.Serializable;

import net.fenletix.utils.Base64;
import net.telrovex.utils.EncryptTools;

public final class Keys implements Serializable {

    private static final long serialVersionUID = 1L;
    private String myKey;
    private String receiverKey;
    private byte[] mySecretKey;
    private byte[] receiverSecretKey;
    private byte[] mySecretKeyIV;
    private byte[] receiverSecretKeyIV;

    public String getMyKey() {
        return myKey;
    }

    public void setMyKey(String myKey) {
        this.myKey = myKey;
        // The byte key is derived first because the IV is computed from it; setMySecretKeyIV can
        // replace that IV later.
        mySecretKey = EncryptTools.secretKey(myKey);
        mySecretKeyIV = EncryptTools.secretKeyIV(mySecretKey);
    }

    public String getReceiverKey() {
        return receiverKey;
    }

    public void setReceiverKey(String receiverKey) {
        // Stores the string only; the receiver byte key and IV keep whatever values they had.
        this.receiverKey = receiverKey;
    }

    public byte[] getMySecretKey() {
        return mySecretKey;
    }

    public byte[] getReceiverSecretKey() {
        return receiverSecretKey;
    }

    public void setReceiverSecretKey(byte[] receiverSecretKey) {
        this.receiverSecretKey = receiverSecretKey;
    }

    public byte[] getMySecretKeyIV() {
        return mySecretKeyIV;
    }

    public void setMySecretKeyIV(byte[] mySecretKeyIV) {
        this.mySecretKeyIV = mySecretKeyIV;
    }

    public byte[] getReceiverSecretKeyIV() {
        return receiverSecretKeyIV;
    }

    public void setReceiverSecretKeyIV(byte[] receiverSecretKeyIV) {
        this.receiverSecretKeyIV = receiverSecretKeyIV;
    }

    public String toString() {
        // Prints both key strings and a Base64 form of each of the four byte arrays.
        return "{myKey: " + getMyKey() +
                " | mySecretKey: " + Base64.encodeBytes(getMySecretKey(), 8) +
                " | mySecretKeyIV: " + Base64.encodeBytes(getMySecretKeyIV(), 8) +
                " | receiverKey: " + getReceiverKey() +
                " | receiverSecretKey: " + Base64.encodeBytes(getReceiverSecretKey(), 8) +
                " | receiverSecretKeyIV: " + Base64.encodeBytes(getReceiverSecretKeyIV(), 8) + "}";

    }

}
