/*
 * A mutable bean that describes one connected device for the REST API. It holds the device's
 * public and local addresses, its version split into major, minor and build number, a numeric
 * device type, a last-alive value and a connection date. It also holds flags for an encrypted
 * control connection and for the device's kind. The class has only getters and setters, with no
 * checks and no derived values, so every field is exactly what the filling code set.
 */
package com.weldenor.gdserver.rest.response;

import java.util.Date;

/**
 * A connected device as the REST API shows it.
 */
public class GatewayDevice {

    private String mac;
    private String publicIpAddress;
    private String localIpAddress;
    /**
     * The version parts are kept separately. For example, major 2, minor 5 and build 130 stay
     * three ints, and nothing here joins them into one string.
     */
    private int versionMajor;
    private int versionMinor;
    private int buildNo;
    private int deviceType;
    /**
     * A long whose unit this class does not fix, unlike connectedDate, which is a Date.
     */
    private long lastAlive;
    private Date connectedDate;
    /**
     * Whether the control connection is encrypted. Like every boolean flag here, it defaults to
     * false when unset.
     */
    private boolean encryptedControlConnection;
    /**
     * The four kind flags are independent booleans, so nothing here prevents more than one of them
     * from being true.
     */
    private boolean gateway;
    private boolean embedded;
    private boolean nas;
    private boolean stargate;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPublicIpAddress() {
        return publicIpAddress;
    }

    public void setPublicIpAddress(String publicIpAddress) {
        this.publicIpAddress = publicIpAddress;
    }

    public String getLocalIpAddress() {
        return localIpAddress;
    }

    public void setLocalIpAddress(String localIpAddress) {
        this.localIpAddress = localIpAddress;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public void setVersionMajor(int versionMajor) {
        this.versionMajor = versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public void setVersionMinor(int versionMinor) {
        this.versionMinor = versionMinor;
    }

    public int getBuildNo() {
        return buildNo;
    }

    public void setBuildNo(int buildNo) {
        this.buildNo = buildNo;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public long getLastAlive() {
        return lastAlive;
    }

    public void setLastAlive(long lastAlive) {
        this.lastAlive = lastAlive;
    }

    public Date getConnectedDate() {
        return connectedDate;
    }

    public void setConnectedDate(Date connectedDate) {
        this.connectedDate = connectedDate;
    }

    public boolean isEncryptedControlConnection() {
        return encryptedControlConnection;
    }

    public void setEncryptedControlConnection(boolean encryptedControlConnection) {
        this.encryptedControlConnection = encryptedControlConnection;
    }

    public boolean isGateway() {
        return gateway;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }

    public boolean isNas() {
        return nas;
    }

    public void setNas(boolean nas) {
        this.nas = nas;
    }

    public boolean isStargate() {
        return stargate;
    }

    public void setStargate(boolean stargate) {
        this.stargate = stargate;
    }
}
