/*
 * A mutable bean for a DNS record. The no-argument constructor and the setters let it be filled
 * field by field, and the three-argument constructor fills it in one call.
 */
package com.weldenor.gdserver.rest.model;

/**
 * A DNS record: the name, the device it points at and which of its addresses it resolves to.
 */
public class DomainName {

    public enum AddressType {
        PUBLIC, LOCAL
    }

    private String name;
    private String mac;
    private AddressType type;

    /**
     * Leaves name, mac and type null until the setters run.
     */
    public DomainName() {
    }

    public DomainName(String name, String mac, AddressType type) {
        this.name = name;
        this.mac = mac;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public AddressType getType() {
        return type;
    }

    public void setType(AddressType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "DomainName [name=" + name + ", mac=" + mac + ", type=" + type + "]";
    }
}
