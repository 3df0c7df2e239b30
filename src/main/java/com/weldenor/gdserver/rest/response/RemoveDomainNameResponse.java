package com.weldenor.gdserver.rest.response;

public class RemoveDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME
    }

    public RemoveDomainNameResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public RemoveDomainNameResponse(Status status) {
        super(status);
    }}
