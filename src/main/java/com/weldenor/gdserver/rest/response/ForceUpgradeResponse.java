/*
 * The response to forcing a device upgrade: a failure for a missing ID or a disconnected device,
 * or a status given by the caller.
 */
package com.weldenor.gdserver.rest.response;

public class ForceUpgradeResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, DEVICE_NOT_CONNECTED
    }

    public ForceUpgradeResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public ForceUpgradeResponse(Status status) {
        super(status);
    }}
