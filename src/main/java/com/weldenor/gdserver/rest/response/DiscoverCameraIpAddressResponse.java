/*
 * The response to finding a camera's IP address: a failure when the device ID or MAC is missing,
 * or a success carrying the address.
 */
package com.weldenor.gdserver.rest.response;

public class DiscoverCameraIpAddressResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_MAC
    }

    public DiscoverCameraIpAddressResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    /**
     * Null when the response is built from an ErrorCode.
     */
    private String ipAddress;

    public DiscoverCameraIpAddressResponse(String ipAddress) {
        super(Status.SUCCESS);
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
