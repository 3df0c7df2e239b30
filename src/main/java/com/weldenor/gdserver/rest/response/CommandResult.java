package com.weldenor.gdserver.rest.response;

/**
 * What a command printed on the device and the exit status it ended with.
 */
public class CommandResult {

    private String output;
    private Integer statusCode;

    public CommandResult(String output, Integer statusCode) {
        this.output = output;
        this.statusCode = statusCode;
    }

    public String getOutput() {
        return output;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
