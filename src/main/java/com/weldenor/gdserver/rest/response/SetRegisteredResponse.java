package com.weldenor.gdserver.rest.response;

public class SetRegisteredResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_REGISTERED_STATUS
    }

    public SetRegisteredResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public SetRegisteredResponse() {
        super(Status.SUCCESS);
    }
}
