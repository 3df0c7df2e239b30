/*
 * Tests UPnPApp.setupForwarding and the handling of the device's reply, with
 * GatewayDeviceConnection, the callback, HttpClient and HttpProxySessions mocked through
 * PowerMock. setupForwarding opens a session for the device, looks the device up and sends a type
 * 48 frame holding the port in two bytes, high byte first. It returns false when createSession
 * gives 0, and also destroys the session when the send fails. A later receivedData for that
 * session reports the result through forwardingStatus and then destroys the session. replayAll and
 * verifyAll cover every mock made in setUp, so each test checks that its recorded calls, and only
 * those, happen.
 */
package tests;

import com.weldenor.gdserver.service.impl.HttpProxySessions;

import belrabex.GDErrorCode;
import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.Utility;
import belrabex.upnp.UPnPApp;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest(UPnPApp.class)
public class UPnPAppTests {
	public UPnPAppTests() {
		super();
	}

	private GatewayDeviceConnection gdc;
	private UPnPApp.Callback callback;
	private String mac;
	private HttpClient client;
	private UPnPApp upnpApp;
	private HttpProxySessions httpProxySessions;
	
	@Before
	public void setUp() {
		gdc = PowerMock.createMock(GatewayDeviceConnection.class);
		callback = PowerMock.createMock(UPnPApp.Callback.class);
		httpProxySessions = PowerMock.createMock(HttpProxySessions.class);
		mac = "00:00:00:00:00:01";
		client = PowerMock.createMock(HttpClient.class);
		upnpApp = new UPnPApp(gdc, client, true, httpProxySessions);
		// Gives the app the mock that receives forwardingStatus.
		upnpApp.registerCallback(callback);
	}

	@After
	public void tearDown() {
		gdc = null;
		callback = null;
		mac = null;
		client = null;
		// Clears the recorded state of all PowerMock mocks between tests.
		PowerMock.resetAll();
	}

	
	@Test
	public void testSetupForwardingSessionFailed() {
		// A session id of 0 counts as failure: setupForwarding returns false and no send or
		// destroySession is expected, though findById must still be called.
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(0L);
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);

		PowerMock.replayAll();

		Assert.assertFalse(upnpApp.setupForwarding(mac, (short)8000));

	    PowerMock.verifyAll();
	}
	
	@Test
	public void testSetupForwardingSendFailed() {
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(1L);
		ByteBuffer buf = ByteBuffer.allocate(2);
		// ByteBuffer writes high byte first, so 0x4000 becomes {0x40, 0x00}; for 8000 in the later
		// tests it is {0x1F, 0x40}.
		buf.putShort((short)0x4000);
		byte[] data = buf.array();
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);
		// A send error makes setupForwarding return false and destroy session 1.
		EasyMock.expect(gdc.send(EasyMock.eq(48), EasyMock.eq(1L), EasyMock.aryEq(data))).andReturn(GDErrorCode.WrongSessionID);
		gdc.destroySession(1L);

	    PowerMock.replayAll();

		Assert.assertFalse(upnpApp.setupForwarding(mac, (short)0x4000));

	    PowerMock.verifyAll();
	}

	@Test
	public void testSetupForwarding() {
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(1L);
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort((short)0x4000);
		byte[] data = buf.array();
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);
		// No destroySession here: after a good send the session stays open for the device's reply.
		EasyMock.expect(gdc.send(EasyMock.eq(48), EasyMock.eq(1L), EasyMock.aryEq(data))).andReturn(GDErrorCode.NoError);

	    PowerMock.replayAll();

		Assert.assertTrue(upnpApp.setupForwarding(mac, (short)0x4000));
		
	    PowerMock.verifyAll();
	}
	
	@Test
	public void testReceivedDataNoVerification() throws URISyntaxException, ClientProtocolException, IOException {
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(1L);
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort((short)8000);
		byte[] data = buf.array();
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		gd.localIpAddress = "1.0.0.0";
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);
		EasyMock.expect(gdc.send(EasyMock.eq(48), EasyMock.eq(1L), EasyMock.aryEq(data))).andReturn(GDErrorCode.NoError);
		callback.forwardingStatus(EasyMock.eq(mac), EasyMock.eq("1.0.0.0"), EasyMock.eq(0), EasyMock.eq(true));
		gdc.destroySession(1L);

	    PowerMock.replayAll();

		Assert.assertTrue(upnpApp.setupForwarding(mac, (short)8000));
		
		// array() shares the buffer's storage, so the puts below fill data1 after it is taken: two
		// status bytes of 0, then four address bytes, giving {0,0,1,0,0,0}.
		ByteBuffer buf1 = ByteBuffer.allocate(6);	// success response
		byte[] data1 = buf1.array();
		buf1.putShort((short)0);					// status success
		buf1.put(Utility.ipAddressToByteArray("1.0.0.0"));	// ip address
		// A type 49 reply with status 0 must report the address with 0 and true, then destroy
		// session 1.
		upnpApp.receivedData(mac, 49, 1, data1);
	    PowerMock.verifyAll();
	}
	
	@Test
	public void testAnswerBeforeSendReturns() {
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(1L);
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		gd.localIpAddress = "1.0.0.0";
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);
		// The device's success reply comes on another thread while send is still running.
		EasyMock.expect(gdc.send(EasyMock.eq(48), EasyMock.eq(1L), EasyMock.anyObject(byte[].class))).andAnswer(() -> {
			// The reply is delivered from inside send, before setupForwarding has returned; the
			// same callback and destroySession are still expected, and setupForwarding must still
			// return true.
			upnpApp.receivedData(mac, 49, 1, new byte[] { 0, 0, 1, 0, 0, 0 });
			return GDErrorCode.NoError;
		});
		callback.forwardingStatus(mac, "1.0.0.0", 0, true);
		gdc.destroySession(1L);

		PowerMock.replayAll();
		Assert.assertTrue(upnpApp.setupForwarding(mac, (short)8000));
		PowerMock.verifyAll();
	}

	@Test
	public void testReceivedDataErrorStatusInResponse() throws URISyntaxException, ClientProtocolException, IOException {
		EasyMock.expect(gdc.createSession(EasyMock.eq(mac), EasyMock.eq(upnpApp))).andReturn(1L);
		ByteBuffer buf = ByteBuffer.allocate(2);
		buf.putShort((short)8000);
		byte[] data = buf.array();
		GatewayDevice gd = new GatewayDevice(mac, "1.2.3.4", "1.2.3.1");
		gd.localIpAddress = "1.0.0.0";
		EasyMock.expect(gdc.findById(EasyMock.eq(mac))).andReturn(gd);
		EasyMock.expect(gdc.send(EasyMock.eq(48), EasyMock.eq(1L), EasyMock.aryEq(data))).andReturn(GDErrorCode.NoError);
		// A failed reply is reported with a null address, -1 and false.
		callback.forwardingStatus(mac, null, -1, false);
		gdc.destroySession(1L);

	    PowerMock.replayAll();

		Assert.assertTrue(upnpApp.setupForwarding(mac, (short)8000));
		
		ByteBuffer buf1 = ByteBuffer.allocate(1);	// error response
		byte[] data1 = buf1.array();
		buf1.put((byte)1);	// status error
		// This reply arrives as type 0 with a single status byte of 1, not as type 49.
		upnpApp.receivedData(mac, 0, 1, data1);
	    PowerMock.verifyAll();
	}

}
