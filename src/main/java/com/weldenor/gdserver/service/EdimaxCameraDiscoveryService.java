/*
 * Sets up the shared SSDP discovery for Edimax cameras. Descriptors must name the manufacturer
 * exactly "EDIMAX", in capitals, the MAC is read from the devicemac element, and the search
 * targets the basic-service schema.
 */
package com.weldenor.gdserver.service;

import belrabex.UDPProxy.UDPProxyInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class EdimaxCameraDiscoveryService extends SsdpCameraDiscoveryService {

	@Autowired
	public EdimaxCameraDiscoveryService(UDPProxyInterface udpProxy) {
		super(udpProxy);
	}

	@Override
	protected String getXmlTagNameWithMacAddress() {
		return "devicemac";
	}

	@Override
	protected String getManufacturer() {
		return "EDIMAX";
	}

	@Override
	protected String getUpnpDeviceTypeSchema() {
		return UPNP_SCHEMA_DEVICE_TYPE_BASIC;
	}

}
