package com.weldenor.gdserver.service;

import belrabex.GatewayDeviceConnection;

public interface RestProxyService {

	/**
	 * port is a Java short, so values above 32767 wrap to negative numbers.
	 */
	public void sendRequest(String srvName, short port, String httpRequest, GatewayDeviceConnection deviceConnection);

}
