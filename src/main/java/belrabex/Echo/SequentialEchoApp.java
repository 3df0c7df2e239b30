/*
 * Sends the same echo message to one device a set number of times, one request at a time. Each
 * request opens its own session, and the next is sent only after the previous reply has closed it.
 * An outside call to sendEchoRequest starts the chain, and receivedData continues it.
 */
package belrabex.Echo;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnectionInterface;
import belrabex.SenderInterface;
import belrabex.Utility;

public class SequentialEchoApp implements SenderInterface {

	private GatewayDeviceConnectionInterface gatewayDeviceConnection;
	private String mac;
	private String ip;
	private String message;
	private int repetitions;
	private int currRepetition = 0;
	
	public SequentialEchoApp(String mac, String ip, String message, GatewayDeviceConnectionInterface gatewayDeviceConnection, int repetitions)
	{
		this.gatewayDeviceConnection = gatewayDeviceConnection;
		this.mac = mac;
		this.ip = ip;
		this.message = message;
		this.repetitions = repetitions;
	}
	
	@Override
	public void receivedData(String deviceId, int tag, long sessionId, byte[] data) 
	{
		// A status-OK reply neither closes the session nor counts as a repetition.
		if (tag == 0 && data[0] == 0) // STATUS_OK
			return;
		if (tag == 0 && data[0] == 1) // STATUS_ERROR
		{
			System.out.println("Error: device sent STATUS error message.");
		}
			else
				System.out.println("Received echo response for session: " + sessionId + " message: \t" + Utility.byteArrayASCIIToString(data));
		
		gatewayDeviceConnection.destroySession(sessionId);
		// Counts completed replies. With repetitions 3, the first call plus two resends here makes
		// three requests; repetitions of 0 or 1 send only the first.
		if (++currRepetition < repetitions)
			sendEchoRequest();
	}

	public void sendEchoRequest()
	{
		long sessionId = gatewayDeviceConnection.createSession(this.mac, this);
		// No retry follows a zero session, so the chain stops here.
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
