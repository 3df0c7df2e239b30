/*
 * A value object for a device found on the LAN, ordered over all five of its fields so it can be
 * sorted. Port stays 0 and deviceDriver stays null until their setters run.
 */
package com.weldenor.gdserver.rest.model;

/**
 * A device found on a gateway's LAN. Two are equal in order when every field is.
 */
public class DiscoveredLanDevice implements Comparable<DiscoveredLanDevice> {

    private String mac;
    private String ipAddress;
    private String name;
    /**
     * 0 after the three-argument constructor until setPort is called.
     */
    private int port;
    private String deviceDriver;

    public DiscoveredLanDevice(String mac, String ipAddress, String name) {
        this.mac = mac;
        this.ipAddress = ipAddress;
        this.name = name;
    }

    public DiscoveredLanDevice(String mac, String ipAddress, String name, int port) {
        this(mac, ipAddress, name);
        this.port = port;
    }

    public String getMac() {
        return mac;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDeviceDriver() {
        return deviceDriver;
    }

    public void setDeviceDriver(String deviceDriver) {
        this.deviceDriver = deviceDriver;
    }

    @Override
    public int compareTo(DiscoveredLanDevice other) {
        int result = compare(mac, other.mac);
        if (result == 0) {
            result = compare(ipAddress, other.ipAddress);
        }
        if (result == 0) {
            result = compare(name, other.name);
        }
        if (result == 0) {
            result = Integer.compare(port, other.port);
        }
        if (result == 0) {
            result = compare(deviceDriver, other.deviceDriver);
        }
        return result;
    }

    /**
     * Orders strings while allowing null: null sorts before any non-null value and two nulls are
     * equal, so compareTo does not throw on unset fields.
     */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    @Override
    public String toString() {
        return "DiscoveredLanDevice [mac=" + mac + ", ipAddress=" + ipAddress + ", name=" + name + ", port=" + port
                + ", deviceDriver=" + deviceDriver + "]";
    }
}
