package com.weldenor.gdserver.rest.response;

public class GetVersionResponse extends Response {

    private String version;

    public GetVersionResponse(String version) {
        super(Status.SUCCESS);
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
