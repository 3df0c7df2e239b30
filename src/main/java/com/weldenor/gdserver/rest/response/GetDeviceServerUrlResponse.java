package com.weldenor.gdserver.rest.response;

public class GetDeviceServerUrlResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID
    }

    public GetDeviceServerUrlResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public GetDeviceServerUrlResponse(Status status) {
        super(status);
    }
    public GetDeviceServerUrlResponse(String serverUrl) {
        super(Status.SUCCESS);
        setServerUrl(serverUrl);
    }
}
