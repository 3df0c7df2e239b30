/*
 * Keeps sessions, keyed by MAC, in a ConcurrentMap named "sessions" that is taken from
 * SharedCache. Spring must inject the cache before initialize runs, and every other method depends
 * on the map that initialize obtains. Methods that change a session fetch it, modify it and put it
 * back.
 */
package com.weldenor.gdserver.db.dao;

import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.util.SharedCache;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.stereotype.Repository;

@Repository
public class SharedSessionDao implements SessionDao {
	private static Logger log = Logger.getLogger(SharedSessionDao.class);
	private SharedCache sharedCache;
	private ConcurrentMap<String, SessionEntity> sessions;

	@Autowired
	@Required
	public void setSharedCache(SharedCache sharedCache) {
		this.sharedCache = sharedCache;
	}

	@PostConstruct
	public void initialize() {
		this.sessions = this.sharedCache.getMap("sessions");
	}

	@Override
	public void store(String mac, SessionEntity session) {
		log.trace("start store(mac=" + mac + "session=" + session + ")");
		sessions.put(mac, session);
	}
	
	@Override
	public SessionEntity get(String mac) {
		SessionEntity session = sessions.get(mac);
		log.trace("get(mac=" + mac + ") -> " + session);
		return session;
	}

	@Override
	public void disconnected(String mac, String serverUrl) {
		log.debug("start disconnected(" + mac + ", " + serverUrl + ")");
		SessionEntity session = sessions.get(mac);
		// Only a session bound to the given server is marked. A session on server A stays
		// connected when server B reports a disconnect, and a null server URL changes nothing.
		if (session == null 
				|| serverUrl == null 
				|| !serverUrl.equals(session.getServerUrl())) {
			return;
		}
		log.debug("setting disconnected to true");
		session.setConnected(false);
		// Writing the entity back stores the change, rather than relying on the fetched object
		// being the one the map holds.
		sessions.put(mac, session);
	}
	
	@Override
	public void disconnected(String serverUrl) {
		log.debug("start disconnected(" + serverUrl + ")");
		// Applies the per-MAC check to every key, so only sessions whose server URL matches are
		// marked disconnected.
		for (String mac : sessions.keySet()) {
			disconnected(mac, serverUrl);
		}
	}

	@Override
	public void registered(String mac, boolean registered) {
		log.trace("start registered(mac=" + mac + ", registered=" + registered + ")");
		SessionEntity session = sessions.get(mac);
		// An unknown MAC is only logged; no session is created for it.
		if (session == null) {
			log.warn("Trying to set registered=" + registered + " for non-existent device with mac=" + mac);
			return;
		}
		session.setRegistered(registered);
		sessions.put(mac, session);
	}

	@Override
	public boolean isDeviceRegistered(String mac) {
		SessionEntity session = sessions.get(mac);
		return session != null && session.isRegistered();
	}

	@Override
	public void remove(String mac) {
		log.trace("start remove(mac=" + mac + ")");
		sessions.remove(mac);
	}

	@Override
	public Collection<SessionEntity> getSessions() {
		log.trace("start getSessions()");
		return sessions.values();
	}
}
