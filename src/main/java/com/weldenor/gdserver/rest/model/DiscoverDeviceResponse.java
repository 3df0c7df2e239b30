/*
 * The result of a LAN camera discovery. It is either a failure built from an ErrorCode, whose name
 * becomes the error text, or a success that carries the list of devices found.
 */
package com.weldenor.gdserver.rest.model;

import com.weldenor.gdserver.rest.response.Response;

import java.util.List;

/**
 * The devices a camera discovery found on a device's LAN.
 */
public class DiscoverDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_MAKE, INVALID_MAKE, ERROR
    }

    /**
     * Stays null on the failure path, because only the list constructor sets it.
     */
    private List<DiscoveredLanDevice> devices;

    public DiscoverDeviceResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public DiscoverDeviceResponse(List<DiscoveredLanDevice> devices) {
        super(Status.SUCCESS);
        this.devices = devices;
    }

    public List<DiscoveredLanDevice> getDevices() {
        return devices;
    }
}
