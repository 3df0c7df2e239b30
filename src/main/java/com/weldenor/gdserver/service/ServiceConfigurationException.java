/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package com.weldenor.gdserver.service;

public class ServiceConfigurationException extends RuntimeException {
	
	private static final long serialVersionUID = -2576309565750917312L;

	public ServiceConfigurationException(String message) {
		super(message);
	}

}
