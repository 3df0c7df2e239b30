package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

public interface RestProxyService {

	/**
	 * id is a Java short, so values above 32767 wrap to negative numbers.
	 */
	public void sendRequest(String mac, short id, String path, GatewayDeviceConnection gatewayDeviceConnection);

}
