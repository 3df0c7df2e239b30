/*
 * Contract for storing per-device session state keyed by MAC address, including registration and
 * connection flags; DaoFactory chooses between the SQL and shared-map implementations.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;

import java.util.Collection;

public interface SessionDao {

	void store(String mac, SessionEntity session);

	void disconnected(String mac, String serverUrl);
	
	void disconnected(String serverUrl);

	void registered(String mac, boolean registered);

	SessionEntity get(String mac);

	boolean isDeviceRegistered(String mac);

	void remove(String mac);

	Collection<SessionEntity> getSessions();

}
