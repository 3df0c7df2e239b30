/*
 * Declares one call that records an event by type and gateway id, plus enums of event kinds and
 * sources.
 */
package com.weldenor.gdserver.service;

public interface EventlogService {

	enum GCEventType {
		CONNECT, DISCONNECT, ACTIVATE, ICESETUP, CLIENTICE, VIDEOSTREAM, UPNPSETUP
	}
	
	enum EventlogSource {
		GC, LD, VIEWER
	}

	void registerEventlog(GCEventType eventType, String gcid, String eventSource, String eventTarget, String eventDetails);
}
