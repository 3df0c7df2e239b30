/*
 * Checks that the finder refuses to send before a session exists. Once createSession ties a device
 * to a receiver, it must pass an address to the connection's send as bytes and relay received data
 * to the receiver as text.
 */
package tests;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.wififinder.WifiFinder;
import belrabex.wififinder.WifiReceiverInterface;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class WifiFinderTests {

	private long sessionID  = 123;		// just an example
	private String ipAddress = "192.168.1.1";
	private String deviceId = "fakeDeviceId";
	private byte[] responseData = "fakeResponse".getBytes();
	private GatewayDeviceConnection connection ;
	private WifiReceiverInterface receiver ;
	private WifiFinder wifiFinder;
	
	@Before
	public void setUp() {
		connection = EasyMock.createMock(GatewayDeviceConnection.class);
		receiver = EasyMock.createMock(WifiReceiverInterface.class);
		wifiFinder = new WifiFinder(connection);
	}
	
	@Test
	public void testCallSend() {
		EasyMock.expect(connection.createSession(deviceId, wifiFinder)).andReturn(sessionID);
		// This call runs before any session is created, so the finder must answer WrongSessionID
		// here.
		Assert.assertEquals(GDErrorCode.WrongSessionID, wifiFinder.send(1, ipAddress));
		
		byte[] payload = {(byte) 0xC0, (byte)0xA8, 1, 1};
		EasyMock.expect(connection.send(EasyMock.eq(18), EasyMock.eq(sessionID), EasyMock.aryEq(payload))).andReturn(GDErrorCode.NoError);
		EasyMock.replay(connection);
		wifiFinder.createSession(deviceId, receiver);
		wifiFinder.send(sessionID, ipAddress);
		
		// These calls are recorded as expectations: byte data must reach the receiver as its
		// string, and null data must be passed on as null rather than dropped.
		receiver.received("fakeResponse");
		receiver.received(null);
		EasyMock.replay(receiver);
		wifiFinder.receivedData(deviceId, 19, sessionID, responseData);
		wifiFinder.receivedData(deviceId, 19, sessionID, null);
		EasyMock.verify(connection);
		EasyMock.verify(receiver);
	}

}
