package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;

public class SetUpUpnpForwardingResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, FORWARDING_DISABLED, DEVICE_NOT_CONNECTED
    }

    public SetUpUpnpForwardingResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    private SetUpUpnpForwardingResult result;

    public SetUpUpnpForwardingResponse(SetUpUpnpForwardingResult result) {
        super(Status.SUCCESS);
        this.result = result;
    }

    public SetUpUpnpForwardingResult getResult() {
        return result;
    }
}
