package com.weldenor.gdserver.rest.response;

import java.nio.charset.StandardCharsets;

/**
 * How an HTTP request made through a device ended: OK unless an error or a missing answer set
 * another result, with the status code and body the server sent.
 */
public class HTTPClientServiceResult {

    public enum Result {
        OK, NOANSWER, NOACCESS, ERROR
    }

    private Result result = Result.OK;
    private int statusCode;
    private byte[] body;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public String getBodyAsText() {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }
}
