/*
 * Declares two operations that return strings, one taking a gateway MAC and a path.
 */
package com.weldenor.gdserver.service;

public interface TestService {

	String testhttpClient();
	
	String proxy(String gatewayClientMac, String path);
}
