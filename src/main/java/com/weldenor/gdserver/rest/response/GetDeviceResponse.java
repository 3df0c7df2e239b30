/*
 * The response to looking up a device. It is either a failure for a missing ID, a bare status, the
 * URL of the server holding the device, or a success carrying the device.
 */
package com.weldenor.gdserver.rest.response;

public class GetDeviceResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID
    }

    public GetDeviceResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public GetDeviceResponse(Status status) {
        super(status);
    }
    /**
     * The device is held by the node at serverUrl.
     */
    public GetDeviceResponse(String serverUrl) {
        super(serverUrl);
    }

    /**
     * Set only by the GatewayDevice constructor and null on every other path.
     */
    private GatewayDevice device;

    public GetDeviceResponse(GatewayDevice device) {
        super(Status.SUCCESS);
        this.device = device;
    }

    public GatewayDevice getDevice() {
        return device;
    }
}
