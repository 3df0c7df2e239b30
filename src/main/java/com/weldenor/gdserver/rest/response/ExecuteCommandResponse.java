/*
 * The response to running a command on a device. It is either a failure for missing input, a bare
 * status, or a status together with the command's output and exit code.
 */
package com.weldenor.gdserver.rest.response;

public class ExecuteCommandResponse extends Response {

    public enum ErrorCode {
        NO_DEVICE_ID, NO_COMMAND
    }

    public ExecuteCommandResponse(ErrorCode errorCode) {
        super(Status.FAILURE, errorCode.name());
    }

    public ExecuteCommandResponse(Status status) {
        super(status);
    }
    /**
     * Null unless the two-argument constructor is used.
     */
    private CommandResult result;

    public ExecuteCommandResponse(Status status, CommandResult result) {
        super(status);
        this.result = result;
    }

    public CommandResult getResult() {
        return result;
    }
}
