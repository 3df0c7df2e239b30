package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.rest.model.DomainName;

import java.io.Serializable;

/**
 * The device and address type a DNS name points at. Kept in a cluster map, so it is serializable.
 */
public class DomainNameValue implements Serializable {

    private static final long serialVersionUID = 2311454066208766937L;

    private String mac;
    private DomainName.AddressType type;

    public DomainNameValue(String mac, DomainName.AddressType type) {
        this.mac = mac;
        this.type = type;
    }

    public String getMac() {
        return mac;
    }

    public DomainName.AddressType getType() {
        return type;
    }
}
