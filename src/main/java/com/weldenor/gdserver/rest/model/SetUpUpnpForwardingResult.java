/*
 * A plain mutable holder for the outcome of setting up UPnP forwarding. It keeps the port, a state
 * from UpnpForwardingState, a numeric status code, a reason text and the public IP.
 */
package com.weldenor.gdserver.rest.model;

/**
 * The state of a device's UPnP port forwarding, as returned to the caller and sent to the app
 * server.
 */
public class SetUpUpnpForwardingResult {

    /**
     * 0 until setUpnpPort is called, since primitive int fields default to zero; statusCode
     * behaves the same way.
     */
    private int upnpPort;
    /**
     * Null until set. The reason and publicIp strings likewise stay null when unset.
     */
    private UpnpForwardingState state;
    private int statusCode;
    private String reason;
    private String publicIp;

    public int getUpnpPort() {
        return upnpPort;
    }

    public void setUpnpPort(int upnpPort) {
        this.upnpPort = upnpPort;
    }

    public UpnpForwardingState getState() {
        return state;
    }

    public void setState(UpnpForwardingState state) {
        this.state = state;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    @Override
    public String toString() {
        return "SetUpUpnpForwardingResult [upnpPort=" + upnpPort + ", state=" + state + ", statusCode=" + statusCode
                + ", reason=" + reason + ", publicIp=" + publicIp + "]";
    }
}
