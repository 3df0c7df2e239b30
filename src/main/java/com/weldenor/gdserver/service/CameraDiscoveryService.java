package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import java.util.List;

/**
 * Runs discovery for one camera make through the gateway identified by gatewayClientMac.
 */
public interface CameraDiscoveryService {
	
	/**
	 * 
	 * @param gatewayClientMac device ID of the system that runs discovery
	 * @return list of discovered LAN devices
	 */
	List<DiscoveredLanDevice> discover(String gatewayClientMac);

}
