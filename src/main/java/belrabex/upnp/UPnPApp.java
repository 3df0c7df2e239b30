/*
 * Runs UPnP port-forwarding requests for gateway devices, pairing each request's UPnPAppHandler
 * with a Handle and a gateway session. The Handle is both the handler's callback and its
 * transmitter, so outgoing data goes through sendData to the gateway connection. Incoming data
 * reaches receivedData, which finds the Handle by session id in the shared handles map. When the
 * handler reports that it is finished, the session is closed and unregistered. Results reach the
 * registered Callback as id, local IP, status code and a success flag.
 */
package belrabex.upnp;

import com.weldenor.gdserver.service.impl.HttpProxySessions;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.log4j.Logger;

public class UPnPApp extends Application implements SenderInterface {

	private static Logger log = Logger.getLogger(UPnPApp.class);

	public interface Callback {
		void forwardingStatus(String id, String ipAddress, int statusCode, boolean works);
	}

	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		synchronized (handles) {
			// Only the map entry is removed and the handler is not told, so data that arrives
			// later for this id is logged as an invalid session.
			handles.remove(sessionId);
		}
	}

	public void receivedData(String deviceId, int tag, long serviceId, byte[] data) {
		Handle handle = null;

		synchronized (handles) {
			handle = handles.get(serviceId);
		}

		if (handle == null) {
			log.error("Got data with invalid session id!");
		} else {
			// The handler runs outside the lock. It returns true once a result has been delivered,
			// and false while a verification thread still owns the session and will close it
			// itself.
			if (handle.getHandler().receivedData(tag, data)) {
				closeSession(serviceId);
			}
		}
	}

	public void registerCallback(Callback callback) {
		// A Handle copies this value when it is created, so it must be set before setupForwarding;
		// a later change reaches only new requests.
		this.callback = callback;
	}

	/**
	 * Ties one handler to its gateway session id, forwards the handler's calls to the enclosing
	 * UPnPApp and turns the handler's state into the Callback's four values.
	 */
	public class Handle implements UPnPAppCallback, UPnPAppTransmitter {

		Handle(UPnPApp.Callback cb) {
			callback = cb;
		}

		UPnPAppHandler getHandler() {
			return handler;
		}

		void setHandler(UPnPAppHandler handler) {
			this.handler = handler;
		}

		private UPnPAppHandler handler;

		UPnPApp.Callback getCallback() {
			return callback;
		}

		private UPnPApp.Callback callback;

		long getSessionId() {
			return sessionId;
		}

		void setSessionId(long sessionId) {
			this.sessionId = sessionId;
		}

		private long sessionId;

		public int getStatusCode() {
			return handler.getStatusCode();
		}

		public boolean getForwardStatus() {
			return handler.getForwardStatus();
		}

		public short getTestedPort() {
			return handler.getTestedPort();
		}

		public String getLocalIp() {
			return handler.getLocalIp();
		}

		public String getId() {
			return handler.getId();
		}

		public void forwardingStatus(UPnPAppHandler handler, boolean works) {
			log.debug("forwarding status: id=" + getId() + ", localIp=" + getLocalIp() + ", statusCode=" + getStatusCode() + ", works=" + works);
			callback.forwardingStatus(getId(), getLocalIp(), getStatusCode(), works);
		}

		public boolean setupForwarding(short port) {
			return UPnPApp.this.setupForwarding(this, port);
		}

		public boolean forwardingWorks(String id, short port) {
			return handler.forwardingWorks(id, port);
		}

		public void sendData(UPnPAppHandler handler, int tag, byte[] data) throws SendException {
			UPnPApp.this.sendData(this, tag, data);
		}

		@Override
		public void closeSession() {
			UPnPApp.this.closeSession(getSessionId());
		}
	}

	/**
	 * The handle is dropped first so late data for this id is rejected, then the gateway session
	 * is destroyed and the id is removed from the inherited session records.
	 */
	private void closeSession(long serviceId) {
		synchronized (handles) {
			handles.remove(serviceId);
		}

		gdc.destroySession(serviceId);
		sessionDelete(serviceId);
	}

	boolean setupForwarding(Handle handle, short port) {
		// The gateway returns 0 when it could make no session; nothing is registered yet, so there
		// is nothing to undo.
		long sessionId = gdc.createSession(handle.getId(), this);
		if (sessionId == 0) {
			return false;
		}

		try {
			handle.setSessionId(sessionId);
			// Registered before the request goes out, since the answer may come at once.
			synchronized (handles) {
				handles.put(sessionId, handle);
			}
			sessionAdd(handle.getId(), sessionId);
			handle.getHandler().setupForwarding(port);
		} catch (UPnPAppTransmitter.SendException e) {
			// Every step taken above is undone, so a failed send leaves no handle or session
			// behind.
			synchronized (handles) {
				handles.remove(sessionId);
			}
			sessionDelete(sessionId);
			gdc.destroySession(sessionId);
			return false;
		}

		return true;
	}

	public boolean setupForwarding(String id, short port) {
		// The public IP comes from the device record that gdc.findById returns for this id.
		Handle handle = new Handle(callback);
		handle.setHandler(new UPnPAppHandler(handle, handle, client, id, gdc.findById(id)
			.publicIpAddress, skipVerification,httpProxySessions));

		return handle.setupForwarding(port);
	}

	public boolean forwardingWorks(String id, short port) {
		// Only the synchronous HTTP check runs here, with no gateway session, so no callback is
		// needed.
		Handle handle = new Handle(null);
		handle.setHandler(new UPnPAppHandler(handle, handle, client, id, gdc.findById(id)
			.publicIpAddress, skipVerification,httpProxySessions));

		return handle.forwardingWorks(id, port);
	}

	void sendData(Handle handle, int tag, byte[] data) throws UPnPAppTransmitter.SendException {
		// Any result other than NoError becomes a SendException, which setupForwarding uses to
		// roll back.
		if (gdc.send(tag, handle.getSessionId(), data) != GDErrorCode.NoError) {
			throw new UPnPAppTransmitter.SendException();
		}
	}
	
	public UPnPApp() {
	}

	public UPnPApp(GatewayDeviceConnectionInterface gdc, HttpClient client, boolean skipVerification, HttpProxySessions httpProxySessions) {
		this.gdc = gdc;
		this.client = client;
		this.skipVerification = skipVerification;
		this.httpProxySessions = httpProxySessions;
	}

	private Callback callback;

	/**
	 * Maps session id to Handle; every access holds the map's lock.
	 */
	private Map<Long, Handle> handles = new HashMap<Long, Handle>();

	private GatewayDeviceConnectionInterface gdc = null;
	
	private boolean skipVerification=false;
	private HttpProxySessions httpProxySessions;
	
	private HttpClient client = null;

}
