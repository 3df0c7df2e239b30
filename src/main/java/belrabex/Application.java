/*
 * Base class that records which session ids belong to which device, in two maps kept in step under
 * the deviceSessions lock. Subclasses register and drop sessions with sessionAdd and
 * sessionDelete. deviceDisconnected removes all of a device's sessions and calls the overridable
 * sessionDisconnected hook for each one.
 */
package belrabex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Application implements SenderInterface {

	private HashMap<String, Set<Long>> deviceSessions = new HashMap<String, Set<Long>>();
	private HashMap<Long, String> allSessions = new HashMap<Long, String>();

	public Application() {
	}

	public void receivedData(String deviceId, int tag, long serviceId,
			byte[] data) {
	}

	public final void deviceDisconnected(String deviceId) {
		Set<Long> sessions;
		synchronized (deviceSessions) {
			sessions = deviceSessions.remove(deviceId);
			if (sessions == null) {
				return;
			}
			for (Long sessionId : sessions) {
				allSessions.remove(sessionId);
				// The hook runs while deviceSessions is still locked, after the id has left
				// allSessions.
				sessionDisconnected(deviceId, sessionId);
			}
		}
	}

	protected void sessionDisconnected(String deviceId, Long sessionId) {
	}

	protected void sessionAdd(String deviceId, Long sessionId) {
		synchronized (deviceSessions) {
			Set<Long> sessions = deviceSessions.get(deviceId);
			if (sessions == null) {
				sessions = new HashSet<Long>();
				sessions.add(sessionId);
				deviceSessions.put(deviceId, sessions);
			} else {
				sessions.add(sessionId);
			}
			// The reverse map lets sessionDelete find the owning device from the id alone.
			allSessions.put(sessionId, deviceId);
		}
	}

	protected void sessionDelete(Long sessionId) {
		synchronized (deviceSessions) {
			String deviceId = allSessions.remove(sessionId);
			if (deviceId == null) {
				return;
			}
			Set<Long> sessions = deviceSessions.get(deviceId);
			if (sessions != null) {
				sessions.remove(sessionId);
				// Empty sets are dropped, so a device keeps an entry only while it holds sessions.
				if (sessions.isEmpty()) {
					deviceSessions.remove(deviceId);
				}
			}
		}
	}
}
