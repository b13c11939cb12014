/*
 * A serializable value holder that groups file details (identifiers, path, name, sizes, part
 * counters, a byte payload, device and receiver details, phone number) behind plain getters and
 * setters. Nothing is validated or derived: each setter stores what it is given and each getter
 * returns it. toString is the only method with logic, building a one-line summary that prints the
 * payload's length instead of its bytes.
 */
package net.telrovex.file;

import java.io.Serializable;
import java.math.BigDecimal;

public final class MyFile implements Serializable {
    /**
     * Fixed so the class keeps the same serialization identity while it is recompiled; Java
     * serialization refuses to read a stream whose UID differs from this value.
     */
    private static final long serialVersionUID = 1L;
    private String fileId;
    private String path;
    private String fileName;
    private double size;
    private double totalSize;
    private int elements;
    private long part;
    private long parts;
    /**
     * Holds the very array passed to setData, and getData hands back that same reference; neither
     * copies it, so a caller that changes the array changes this object too.
     */
    private byte[] data;
    private String deviceId;
    private String deviceName;
    private String receiverIp;
    private int element;
    private String phoneNumber;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getElements() {
        return elements;
    }

    public void setElements(int elements) {
        this.elements = elements;
    }

    public long getPart() {
        return part;
    }

    public void setPart(long part) {
        this.part = part;
    }

    public long getParts() {
        return parts;
    }

    public void setParts(long parts) {
        this.parts = parts;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(double totalSize) {
        this.totalSize = totalSize;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getReceiverIp() {
        return receiverIp;
    }

    public void setReceiverIp(String receiverIp) {
        this.receiverIp = receiverIp;
    }

    public int getElement() {
        return element;
    }

    public void setElement(int element) {
        this.element = element;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Builds a brace-wrapped list of name and value pairs separated by " | ". Null String fields
     * print as "null" through StringBuilder.append.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("fileId").append(": ").append(getFileId()).append(" | ");
        sb.append("path").append(": ").append(getPath()).append(" | ");
        sb.append("fileName").append(": ").append(getFileName()).append(" | ");
        sb.append("element").append(": ").append(getElement()).append(" | ");
        sb.append("elements").append(": ").append(getElements()).append(" | ");
        sb.append("part").append(": ").append(getPart()).append(" | ");
        sb.append("parts").append(": ").append(getParts()).append(" | ");
        // new BigDecimal(double) keeps the exact binary value, then stripTrailingZeros and
        // toPlainString drop zero decimals without scientific notation: 2.0 prints "2", 1000.0
        // prints "1000" rather than "1E+3", and 0.1 prints its full binary expansion. A NaN or
        // infinite value makes the BigDecimal constructor throw NumberFormatException.
        sb.append("size").append(": ").append(new BigDecimal(getSize()).stripTrailingZeros().toPlainString()).append(" | ");
        sb.append("totalSize").append(": ").append(new BigDecimal(getTotalSize()).stripTrailingZeros().toPlainString()).append(" | ");
        // A null payload prints 0, so toString works before setData has been called.
        sb.append("dataLength").append(": ").append(data == null ? 0 : getData().length).append(" | ");
        sb.append("deviceId").append(": ").append(getDeviceId()).append(" | ");
        sb.append("deviceName").append(": ").append(getDeviceName()).append(" | ");
        sb.append("receiverIp").append(": ").append(getReceiverIp()).append(" | ");
        sb.append("phoneNumber").append(": ").append(getPhoneNumber());
        sb.append("}");
        return sb.toString();
    }

}
