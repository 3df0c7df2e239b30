/*
 * The response to an HTTP command run through a device: an ErrorCode failure for missing or bad
 * input, or a success carrying the HTTP client result.
 */
package com.weldenor.gdserver.rest.response;

public class ExecuteHttpCommandResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_COMMAND, NO_METHOD, NO_CONNECTION_TYPE, NO_URL, NO_BODY, MALFORMED_URL, ERROR
    }

    public ExecuteHttpCommandResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    private HTTPClientServiceResult result;

    /**
     * Sets the status to SUCCESS whatever the carried result contains.
     */
    public ExecuteHttpCommandResponse(HTTPClientServiceResult result) {
        super(Status.SUCCESS);
        this.result = result;
    }

    public HTTPClientServiceResult getResult() {
        return result;
    }
}
