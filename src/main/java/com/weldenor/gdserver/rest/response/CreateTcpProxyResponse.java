/*
 * The response to creating a TCP proxy: a failure that names the missing input, or a success
 * carrying the local port.
 */
package com.weldenor.gdserver.rest.response;

public class CreateTcpProxyResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_LOCAL_PORT, NO_DST_ADDRESS, NO_DST_PORT
    }

    public CreateTcpProxyResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    /**
     * Null on the failure path.
     */
    private Integer localPort;

    public CreateTcpProxyResponse(Integer localPort) {
        super(Status.SUCCESS);
        this.localPort = localPort;
    }

    public Integer getLocalPort() {
        return localPort;
    }
}
