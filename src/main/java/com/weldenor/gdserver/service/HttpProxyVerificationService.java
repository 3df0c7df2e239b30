/*
 * Declares a single verify call taking device, session and gateway ids plus a gateway device
 * connection.
 */
package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

public interface HttpProxyVerificationService {
	
	void verify(String deviceId, long gcSessionId, String gcId, String ldId, String sessionId, GatewayDeviceConnection gatewayDeviceConnection);

}
