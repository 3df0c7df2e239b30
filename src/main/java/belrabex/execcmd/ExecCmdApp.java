package belrabex.execcmd;

import belrabex.Application;
import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.Utility;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Runs a shell command on a device. The command goes out in one ExecCmdTag frame; the device answers
 * on the same session with its output in ExecOutputTag frames and then its exit status, a 4-byte
 * int, in one ExecStatusTag frame.
 */
public class ExecCmdApp extends Application {

	private static Logger log = Logger.getLogger(ExecCmdApp.class);

	public interface Callback {
		/**
		 * The whole output of call callId, once the device reported the exit status.
		 */
		void execCmdEffect(String mac, String result, int callId);

		/**
		 * The device refused the command or disconnected before it ended.
		 */
		void execCmdError(String mac);

		/**
		 * The exit status of call callId, reported just before its output.
		 */
		default void execCmdStatus(String mac, int statusCode, int callId) {
		}
	}

	private static class Call {
		Callback callback;
		int callId;
		StringBuilder output = new StringBuilder();

		Call(Callback callback, int callId) {
			this.callback = callback;
			this.callId = callId;
		}
	}

	private GatewayDeviceConnectionInterface connection;
	private HashMap<Long, Call> calls = new HashMap<Long, Call>();
	private int lastCallId = 0;

	public ExecCmdApp(GatewayDeviceConnectionInterface connection) {
		this.connection = connection;
	}

	/**
	 * Sends the command; false when the device is not connected or the frame could not be sent.
	 */
	public boolean executeCommand(String deviceId, String command, Callback callback) {
		long sessionId = connection.createSession(deviceId, this);
		if (sessionId == 0) {
			log.warn("Cannot execute command, device " + deviceId + " is not connected");
			return false;
		}
		synchronized (calls) {
			calls.put(sessionId, new Call(callback, ++lastCallId));
		}
		sessionAdd(deviceId, sessionId);
		if (connection.send(GatewayDeviceConnection.ExecCmdTag, sessionId, Utility.stringToByteArray(command)) != GDErrorCode.NoError) {
			endCall(sessionId);
			return false;
		}
		return true;
	}

	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) {
		Call call;
		synchronized (calls) {
			call = calls.get(sessionId);
		}
		if (call == null) {
			log.warn("ExecCmdApp: received tag " + tag + " for session " + sessionId + " closed already");
			return;
		}
		switch (tag) {
		case GatewayDeviceConnection.StatusTag:
			if (data[0] != 0) {
				log.warn("ExecCmdApp got Status Error (" + data[0] + ") from GD.");
				endCall(sessionId);
				call.callback.execCmdError(deviceId);
			}
			break;
		case GatewayDeviceConnection.ExecOutputTag:
			call.output.append(new String(data, StandardCharsets.UTF_8));
			break;
		case GatewayDeviceConnection.ExecStatusTag:
			endCall(sessionId);
			call.callback.execCmdStatus(deviceId, Utility.byteArrayToInt(data, 0, 4), call.callId);
			call.callback.execCmdEffect(deviceId, call.output.toString(), call.callId);
			break;
		default:
			log.warn("Received unknown identifier: " + tag + ".");
		}
	}

	@Override
	protected void sessionDisconnected(String deviceId, Long sessionId) {
		Call call;
		synchronized (calls) {
			call = calls.remove(sessionId);
		}
		if (call != null) {
			call.callback.execCmdError(deviceId);
		}
	}

	private void endCall(long sessionId) {
		synchronized (calls) {
			calls.remove(sessionId);
		}
		sessionDelete(sessionId);
		connection.destroySession(sessionId);
	}
}
