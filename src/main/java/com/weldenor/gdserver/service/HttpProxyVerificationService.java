package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

public interface HttpProxyVerificationService {
	
	void verify(String gatewayClientMac, long connectionId, String host, String httpContent, String expectedContent, GatewayDeviceConnection deviceConnection);

}
