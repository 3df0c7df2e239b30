/*
 * Sends one text message to a device over a new session and prints the reply. sendEchoRequest
 * opens a session for the MAC, with this object as listener, and sends the message bytes.
 * receivedData prints the answer and destroys the session.
 */
package belrabex.Echo;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;
import belrabex.Utility;

public class EchoApplication implements SenderInterface {

	private GatewayDeviceConnectionInterface gatewayDeviceConnection;
	private String mac;
	private String ip;
	private String message;
	
	public EchoApplication(String mac, String ip, String message, GatewayDeviceConnectionInterface gatewayDeviceConnection)
	{
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		this.mac = mac;
		this.ip = ip;
		this.message = message;
	}
	
	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) 
	{
		// Tag 0 marks a status reply whose code is its first byte; OK returns before
		// destroySession, which leaves the session open.
		if (tag == 0 && data[0] == 0) // STATUS_OK
			return;
		if (tag == 0 && data[0] == 1) // STATUS_ERROR
		{
			System.out.println("Error: device sent STATUS error message.");
		}
			else
				System.out.println("Received echo response for session: " + sessionId + " message: \t" + Utility.byteArrayASCIIToString(data));
		
		// Reached for both a status error and an echo reply, so either one ends the session.
		gatewayDeviceConnection.destroySession(sessionId);
	}

	public void sendEchoRequest()
	{
		long sessionId = gatewayDeviceConnection.createSession(this.mac, this);
		// A zero from createSession is taken to mean no device is connected, so nothing is sent.
		if (sessionId == 0) {
			System.out.println("No device connected from address: " + ip);
			return;
		}
		
		GDErrorCode error = gatewayDeviceConnection.send(-2, sessionId, Utility.stringToByteArray(message));
		if (error != GDErrorCode.NoError) {
			System.out.println("Cannot send echo request to device identified by id: " + this.mac + ", with session number: " + sessionId + ". Error code: " + error.toString());
		} else {
			System.out.println("Message sent to device at " + ip + ", session number: " + sessionId);
		}
	}

	@Override
	public void deviceDisconnected(String deviceId) 
	{
		System.out.println("Device " + mac + " (deviceId: " + deviceId + ") from address " + ip + " is disconnected.");
	}

}
