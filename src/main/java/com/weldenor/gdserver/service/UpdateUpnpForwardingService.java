package com.weldenor.gdserver.service;

public interface UpdateUpnpForwardingService {
	
	/**
	 * Call this method when state of any forwarding rule is updated
	 */
	void updateForwardingState();

}
