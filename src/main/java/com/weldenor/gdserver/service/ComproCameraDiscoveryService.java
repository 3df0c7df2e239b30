/*
 * Sets up the shared SSDP discovery for Compro cameras. Descriptors must name the manufacturer
 * exactly "Compro", the MAC is read from the serialNumber element, and the search targets the
 * basic-service schema. Each bean lookup yields a new instance.
 */
package com.weldenor.gdserver.service;

import belrabex.UDPProxy.UDPProxyInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class ComproCameraDiscoveryService extends SsdpCameraDiscoveryService {
	
	@Autowired
	public ComproCameraDiscoveryService(UDPProxyInterface udpProxy) {
		super(udpProxy);
	}

	@Override
	protected String getXmlTagNameWithMacAddress() {
		return "serialNumber";
	}

	@Override
	protected String getManufacturer() {
		return "Compro";
	}

	@Override
	protected String getUpnpDeviceTypeSchema() {
		return UPNP_SCHEMA_DEVICE_TYPE_BASIC;
	}

}
