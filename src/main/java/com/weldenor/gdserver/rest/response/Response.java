package com.weldenor.gdserver.rest.response;

/**
 * Base of every JSON body the REST API returns. A failure names its cause in errorCode; a device
 * held by another node is answered with that node's serverUrl.
 */
public class Response {

    public enum Status {
        SUCCESS, FAILURE, CLUSTER_NOT_CONNECTED, OTHER_NODE
    }

    private Status status;
    private String errorCode;
    private String serverUrl;

    public Response(Status status) {
        this.status = status;
    }

    /**
     * The device is (or was last) connected to the node at serverUrl.
     */
    public Response(String serverUrl) {
        this.status = Status.OTHER_NODE;
        this.serverUrl = serverUrl;
    }

    protected Response(Status status, String errorCode) {
        this.status = status;
        this.errorCode = errorCode;
    }

    public Status getStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    protected void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
