package com.weldenor.gdserver.rest.response;

import com.weldenor.gdserver.rest.model.DomainName;

public class GetDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME
    }

    public GetDomainNameResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    private DomainName domainName;

    public GetDomainNameResponse(Status status, DomainName domainName) {
        super(status);
        this.domainName = domainName;
    }

    public DomainName getDomainName() {
        return domainName;
    }
}
