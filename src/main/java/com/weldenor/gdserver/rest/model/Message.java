/*
 * An event about one device: its type, its MAC, the time it was created and a map of optional
 * parameters keyed by Param.
 */
package com.weldenor.gdserver.rest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An event about one device, queued for the app server.
 */
public class Message {

    public enum Type {
        CONNECTED, DISCONNECTED, LOGS, UPNP_STATUS
    }

    public enum Param {
        PUBLIC_IP_ADDRESS, LOCAL_IP_ADDRESS, REST_URL, REGISTERED, REASON, VALUE
    }

    private Type type;
    private String mac;
    private long timestamp;
    private Map<Param, String> params = new HashMap<Param, String>();

    public Message(Type type, String mac) {
        this.type = type;
        this.mac = mac;
        // Stamped at construction in epoch milliseconds, so it records when the event was created,
        // not when it is sent.
        this.timestamp = System.currentTimeMillis();
    }

    public void setParam(Param param, String value) {
        // A repeated param overwrites the earlier value. getParams returns this same map, not a
        // copy.
        params.put(param, value);
    }

    public Type getType() {
        return type;
    }

    public String getMac() {
        return mac;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<Param, String> getParams() {
        return params;
    }
}
