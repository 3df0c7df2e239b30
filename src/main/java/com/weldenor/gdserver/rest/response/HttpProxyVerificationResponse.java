package com.weldenor.gdserver.rest.response;

/**
 * The app server's answer to a proxy session check: on success, the address and port the device
 * lets the session through to. Read from JSON by Gson, so the fields keep their JSON names.
 */
public class HttpProxyVerificationResponse extends Response {

    public enum VerificationStatus {
        SUCCESS, FAILURE
    }

    public VerificationStatus verificationStatus;
    public String address;
    public short port;

    public HttpProxyVerificationResponse() {
        super(Status.SUCCESS);
    }

    /**
     * A session verified by this server itself.
     */
    public HttpProxyVerificationResponse(String address, short port) {
        super(Status.SUCCESS);
        this.verificationStatus = VerificationStatus.SUCCESS;
        this.address = address;
        this.port = port;
    }
}
