/*
 * Keeps one-time session ids. generate stores a random UUID string in a synchronized set and
 * returns it. authorize accepts an id only once, because it removes the id when found, and it
 * rejects blank or unknown ids.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.util.Utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class HttpProxySessions {
	private Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	
	public String generate() {
		String sessionId = UUID.randomUUID().toString();
		sessions.add(sessionId);
		return sessionId;
	}
	
	public boolean authorize(String sessionId) {
		if (Utils.isBlank(sessionId)) {
			return false;
		}
		// Removing a matched id stops it from being authorized a second time.
		if (sessions.contains(sessionId)) {
			sessions.remove(sessionId);
			return true;
		}
		return false;
	}
}
