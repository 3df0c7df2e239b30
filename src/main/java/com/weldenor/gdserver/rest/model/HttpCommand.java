/*
 * A mutable bean describing an HTTP request for a device to make: the URL, GET or POST, a TCP
 * client or TCP proxy connection, the headers, a Base64 body and an optional timeout. It holds
 * only getters and setters and checks none of the values.
 */
package com.weldenor.gdserver.rest.model;

import java.util.Map;

/**
 * An HTTP request to make through a device, read from JSON. The body is Base64 encoded.
 */
public class HttpCommand {

    public enum SendMethod {
        GET, POST
    }

    public enum ConnectionType {
        TCP_CLIENT, TCP_PROXY
    }

    private String url;
    private SendMethod method;
    private ConnectionType connectionType;
    /**
     * Kept as the Base64 text it arrived as; nothing here decodes it.
     */
    private String body;
    private Map<String, String> headers;
    /**
     * Boxed so that an absent value stays null and can be told apart from zero; no unit is fixed
     * here.
     */
    private Integer timeout;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public SendMethod getMethod() {
        return method;
    }

    public void setMethod(SendMethod method) {
        this.method = method;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * Leaves out the body and headers, so logging the command does not print the payload or the
     * header values.
     */
    @Override
    public String toString() {
        return "HttpCommand [url=" + url + ", method=" + method + ", connectionType=" + connectionType + ", timeout="
                + timeout + "]";
    }
}
