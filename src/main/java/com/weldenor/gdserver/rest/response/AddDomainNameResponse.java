/*
 * The response to adding a DNS record: a failure that names the missing field, or a plain status
 * chosen by the caller.
 */
package com.weldenor.gdserver.rest.response;

public class AddDomainNameResponse extends Response {

    public enum ErrorCode {
        NO_NAME, NO_MAC, NO_TYPE
    }

    public AddDomainNameResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public AddDomainNameResponse(Status status) {
        super(status);
    }}
