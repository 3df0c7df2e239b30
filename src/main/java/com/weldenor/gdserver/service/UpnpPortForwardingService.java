package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;

/**
 * This interface defines the method that could be called
 *
 */
public interface UpnpPortForwardingService {
	
	/**
	 * Use this method to set up port forwarding for external access 
	 * @param port port to be forwarded
	 * @param gatewayClientMac MAC address of the gateway controller
	 * @return SetUpUpnpForwardingResult object with status of requested operation
	 */
	SetUpUpnpForwardingResult setUpForwarding(String gatewayClientMac, Integer port);
	
	/**
	 * This method should be called by gateway controller to inform server about port forwarding state
	 * @param gatewayClientMac
	 * @param status 
	 */
	void forwardingStatus(String gatewayClientMac, String forwardingId, int status, boolean active);

}
