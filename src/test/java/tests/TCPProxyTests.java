/*
 * Drives TCPProxy over a mocked GatewayDeviceConnection and a mocked response listener, checking
 * which typed frames the proxy sends for a session and which callbacks it makes. Each proxy test
 * records the expected gdc.send calls by message type and session id, switches both mocks to
 * replay, then plays the device side by feeding frames into receivedData, and verifies at the end
 * that every recorded call happened. The shared sequence is connect, then device accept, then
 * optional sends with status frames, then close or error. After any of these endings, send must
 * return WrongSessionID. One test instead runs TCPProxyApp against real local sockets and a device
 * mock.
 */
package tests;

import belrabex.GDErrorCode;
import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.TCPProxy.TCPProxy;
import belrabex.TCPProxy.TCPProxyApp;
import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;
import belrabex.Utility;

import java.net.Socket;
import java.util.Arrays;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TCPProxyTests {

	public TCPProxyTests() {
		super();
		// Holds the parts of destip followed by port in two bytes, high byte first; connect must
		// send exactly this as its type 128 frame in every proxy test.
		byte[] onecon = { 10, 10, 10, 10, 0, 123 };
		this.connectMsg = onecon;
		// One zero byte, passed as the body of every type 0 frame the tests feed back after a
		// proxy send.
		this.statusOK = new byte[1];
		// The id the createSession mock returns; every expectation and proxy call below uses it.
		this.sessionId = 1234;
	}
	private GatewayDeviceConnection gdc;
	private TCPProxyResponseInterface tcpResponse;
	private TCPProxy proxy;

	@Before
	public void setUp() {
		// Plain mocks, not strict ones: verify checks that each expected call happened the
		// expected number of times, not the order of calls across methods.
		gdc = EasyMock.createMock(GatewayDeviceConnection.class);
		// The proxy is built on the mock, so all its outgoing frames show up as gdc.send calls;
		// the proxy itself is also the listener passed to createSession, which is why the
		// expectations match on proxy.
		proxy = new TCPProxy(gdc);
		tcpResponse = EasyMock.createMock(TCPProxyResponseInterface.class);
	}

	@After
	public void tearDown() {
		tcpResponse = null;
		proxy = null;
		gdc = null;
	}
	
	String mac = "fe:fe:fe:fe:fe:fe";
	String destip = "10.10.10.10";
	byte port = 123;
	byte[] connectMsg;
	byte[] statusOK;
	long sessionId;
	
	@Test
	public void testTCPSessionWithAcks() {
		// The %1$60s format left-pads the text with spaces to a width of 60, so each string is
		// exactly as long as its name says before it is turned into bytes.
		byte[] request60bytes = Utility.stringToByteArray(String.format("%1$60s", "60 bytes message"));
		byte[] request1000bytes = Utility.stringToByteArray(String.format("%1$1000s", "1000 bytes message"));
		byte[] request1188bytes = Utility.stringToByteArray(String.format("%1$1188s", "1188 bytes message"));
		byte[] request10000bytes = Utility.stringToByteArray(String.format("%1$10000s", "10000 bytes message"));
		byte[] response100bytes = Utility.stringToByteArray(String.format("%1$100s", "100 bytes test message"));
		byte[] response1000bytes = Utility.stringToByteArray(String.format("%1$1000s", "1000 bytes test message"));
		// Acks carry the received length in two bytes, high byte first: 100 gives {0, 100}, and
		// for 1000 the pair is 1000/256 = 3 and 1000%256 = 232.
		byte[] ackResponse100bytes = { 0, (byte)response100bytes.length };
		byte[] ackResponse1000bytes = { (byte)(response1000bytes.length / 256), 
										(byte)(response1000bytes.length % 256) };

		// Returned by findBySessionId when a response arrives; with this three-argument device the
		// proxy is expected to answer each response with a type 135 ack.
		GatewayDevice gd = new GatewayDevice("mac", "publicIpAddress", "localIpAddress");
		
		// Connect
		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(128),
								 EasyMock.eq(sessionId), EasyMock.aryEq(connectMsg))).andReturn(GDErrorCode.NoError);
		// The device's type 129 frame after connect must produce exactly one accepted callback.
		tcpResponse.accepted(sessionId);
		EasyMock.expectLastCall().times(1);
		
		// Send 60 bytes
		EasyMock.expect(gdc.send(EasyMock.eq(131),
								 EasyMock.eq(sessionId), EasyMock.aryEq(request60bytes))).andReturn(GDErrorCode.NoError);
		// Looked up once per type 130 response, so this expectation is repeated for each of the
		// two responses.
		EasyMock.expect(gdc.findBySessionId(sessionId)).andReturn(gd);
		// receive response
		tcpResponse.received(sessionId, response100bytes);
		EasyMock.expectLastCall().times(1);
		// send Ack
		EasyMock.expect(gdc.send(EasyMock.eq(135),
								 EasyMock.eq(sessionId), EasyMock.aryEq(ackResponse100bytes))).andReturn(GDErrorCode.NoError);
		
		// Send 1000 bytes
		EasyMock.expect(gdc.send(EasyMock.eq(131),
				 				 EasyMock.eq(sessionId), EasyMock.aryEq(request1000bytes))).andReturn(GDErrorCode.NoError);
		EasyMock.expect(gdc.findBySessionId(sessionId)).andReturn(gd);
		// receive response
		tcpResponse.received(sessionId, response1000bytes);
		EasyMock.expectLastCall().times(1);
		// send Ack
		EasyMock.expect(gdc.send(EasyMock.eq(135),
								 EasyMock.eq(sessionId), EasyMock.aryEq(ackResponse1000bytes))).andReturn(GDErrorCode.NoError);

		// Send 1188 bytes
		EasyMock.expect(gdc.send(EasyMock.eq(131),
	 			 		 EasyMock.eq(sessionId), EasyMock.aryEq(request1188bytes))).andReturn(GDErrorCode.NoError);

		// Send 10000 bytes
		int i;
		// 10000 / 1188 = 8 full chunks, covering bytes 0 to 9503; the send after the loop expects
		// the remaining 496 bytes, from index 9504 to the end.
		for(i = 0; i < (request10000bytes.length / 1188); i++) {
			EasyMock.expect(gdc.send(EasyMock.eq(131),
 				 		 EasyMock.eq(sessionId), EasyMock.aryEq(Arrays.copyOfRange(request10000bytes, i * 1188, (i + 1) * 1188)))).andReturn(GDErrorCode.NoError);
		}
			// i is 8 here, left over from the loop.
			EasyMock.expect(gdc.send(EasyMock.eq(131),
		 		 		 					 EasyMock.eq(sessionId), EasyMock.aryEq(Arrays.copyOfRange(request10000bytes, i * 1188, request10000bytes.length)))).andReturn(GDErrorCode.NoError);

		// Close
		EasyMock.expect(gdc.send(EasyMock.eq(134), 
								 EasyMock.eq(sessionId), 
								 (byte[])EasyMock.isNull(null))).andReturn(GDErrorCode.NoError);
		
		// Up to here the mocks only record; after replay they answer and count calls.
		EasyMock.replay(gdc);
		EasyMock.replay(tcpResponse);
		// Connect
		Assert.assertEquals(sessionId, proxy.connect(mac, destip, port, tcpResponse));
		// Frames are fed in the order a device would send them: the accept, then a status frame
		// after each proxy send, then any response.
		proxy.receivedData(mac, 129,
				   											   	   sessionId, null);
		// Send 60 bytes
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, request60bytes));
		proxy.receivedData(mac, 0,
				   											   	   sessionId, statusOK);
		// A type 130 frame passes response100bytes to received and leads to the lookup and the 135
		// ack recorded above.
		proxy.receivedData(mac, 130,
				   sessionId, response100bytes);
		// Send 1000 bytes
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, request1000bytes));
		proxy.receivedData(mac, 0,
				   					sessionId, statusOK);
		proxy.receivedData(mac, 130,
				   sessionId, response1000bytes);
		
		// Send 1188 bytes
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, request1188bytes));
		// 1188 bytes fit in a single chunk, so one status frame covers this send and no response
		// follows.
		proxy.receivedData(mac, 0,
   					sessionId, statusOK);

		// Send 10000 bytes
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, request10000bytes));
		// One status frame per chunk: the 8 full chunks plus the 496-byte tail make 9.
		for(int j = 0; j < ((request10000bytes.length / 1188) + 1); j++) {
			proxy.receivedData(mac, 0,
		   					sessionId, statusOK);
			
		}
		// Close
		Assert.assertEquals(GDErrorCode.NoError, proxy.disconnect(sessionId));
		// After disconnect has sent type 134 with a null body and the device has answered with
		// 133, the session no longer exists, so send returns WrongSessionID even with a null body.
		proxy.receivedData(mac, 133,
   									sessionId, null);
		Assert.assertEquals(GDErrorCode.WrongSessionID, proxy.send(sessionId, null));

		// Fails if any recorded call, including every chunk send and ack, was not made.
		EasyMock.verify(gdc);
		EasyMock.verify(tcpResponse);
	}
	
	@Test
	public void testTCPSessionWithoutAcks() {

		byte[] data = Utility.stringToByteArray("test message 1");
		byte[] data2 = Utility.stringToByteArray("test message 2");
		// Unlike the other test, this device is built with the extra constructor arguments; with
		// it no type 135 ack is expected after the response, and findBySessionId is expected once.
		GatewayDevice gd = new GatewayDevice("mac", "publicIpAddress", "localIpAddress",
				(byte)0, (byte)0, (short)0, (byte)1, (byte)0, (byte)0);
		
		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(128),
								 EasyMock.eq(sessionId), EasyMock.aryEq(connectMsg))).andReturn(GDErrorCode.NoError);
		tcpResponse.accepted(sessionId);
		EasyMock.expectLastCall().times(1);
		EasyMock.expect(gdc.findBySessionId(sessionId)).andReturn(gd);
		// request
		EasyMock.expect(gdc.send(EasyMock.eq(131),
				EasyMock.eq(sessionId), EasyMock.aryEq(data))).andReturn(GDErrorCode.NoError);
		// response
		tcpResponse.received(sessionId, data2);
		EasyMock.expect(gdc.send(EasyMock.eq(134), 
				 EasyMock.eq(sessionId), 
				 (byte[])EasyMock.isNull(null))).andReturn(GDErrorCode.NoError);
		
		EasyMock.replay(gdc);
		EasyMock.replay(tcpResponse);
		
		Assert.assertEquals(sessionId, proxy.connect(mac, destip, port, tcpResponse));
		proxy.receivedData(mac, 129,
				   											   	   sessionId, null);
		// data is 14 bytes, below 1188, so it goes out as a single type 131 frame; no status frame
		// is fed before the response here.
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, data));
		proxy.receivedData(mac, 130,
				   sessionId, data2);
		
		Assert.assertEquals(GDErrorCode.NoError, proxy.disconnect(sessionId));
		proxy.receivedData(mac, 133,
				   			sessionId, null);
		Assert.assertEquals(GDErrorCode.WrongSessionID, proxy.send(sessionId, null));

		EasyMock.verify(gdc);
		EasyMock.verify(tcpResponse);

	}
	
	@Test
	public void testClosed() {
		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(128),
								 EasyMock.eq(sessionId), EasyMock.aryEq(connectMsg))).andReturn(GDErrorCode.NoError);
		// No accepted callback is recorded: the device answers connect with 133 straight away,
		// which must be reported as closed instead.
		tcpResponse.closed(sessionId);

		EasyMock.replay(gdc);
		EasyMock.replay(tcpResponse);

		// Connect
		Assert.assertEquals(sessionId, proxy.connect(mac, destip, port, tcpResponse));
		// A close from the device side must not make the proxy send a type 134 frame, since none
		// is expected.
		proxy.receivedData(mac, 133,
   				sessionId, null);
		Assert.assertEquals(GDErrorCode.WrongSessionID, proxy.send(sessionId, null));

		EasyMock.verify(gdc);
		EasyMock.verify(tcpResponse);
	}
	
	@Test
	public void testSilentSessionIsReported() {
		// 2000 bytes split into a full 1188-byte chunk and an 812-byte rest.
		byte[] request = new byte[2000];
		Arrays.fill(request, (byte) 1);
		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(128),
								 EasyMock.eq(sessionId), EasyMock.aryEq(connectMsg))).andReturn(GDErrorCode.NoError);
		// Both chunk expectations are copied from the array while it still holds ones.
		EasyMock.expect(gdc.send(EasyMock.eq(131), EasyMock.eq(sessionId), EasyMock.aryEq(Arrays.copyOf(request, 1188)))).andReturn(GDErrorCode.NoError);
		EasyMock.expect(gdc.send(EasyMock.eq(131), EasyMock.eq(sessionId), EasyMock.aryEq(Arrays.copyOf(request, 812)))).andReturn(GDErrorCode.NoError);
		EasyMock.expect(gdc.send(EasyMock.eq(134), EasyMock.eq(sessionId), (byte[])EasyMock.isNull())).andReturn(GDErrorCode.NoError);
		tcpResponse.error(sessionId);

		EasyMock.replay(gdc);
		EasyMock.replay(tcpResponse);

		Assert.assertEquals(sessionId, proxy.connect(mac, destip, port, tcpResponse));
		// The part that waits for the device's status is not kept in the caller's array.
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, request));
		// Overwrites the caller's array before the status frame for the first chunk; the 812-byte
		// expectation still compares against ones.
		Arrays.fill(request, (byte) 2);
		// Status for the first chunk, after which the remaining 812 bytes are sent.
		proxy.receivedData(mac, 0, sessionId, statusOK);
		// Two keepalive checks without a frame from the device.
		proxy.removeDeadSessions();
		// After the second check with no frame in between, the test expects the error callback and
		// one type 134 frame with a null body.
		proxy.removeDeadSessions();

		EasyMock.verify(gdc);
		EasyMock.verify(tcpResponse);
	}

	@Test
	public void testProxyAppClients() throws Exception {
		// A nice mock returns default values for calls not recorded, so only connect needs a
		// setup.
		TCPProxyInterface device = EasyMock.createNiceMock(TCPProxyInterface.class);
		// The third client's device connection fails.
		EasyMock.expect(device.connect(EasyMock.eq(mac), EasyMock.eq(destip), EasyMock.eq(123),
				EasyMock.anyObject(TCPProxyResponseInterface.class))).andReturn(1L).andReturn(2L).andReturn(0L);
		EasyMock.replay(device);
		// Device connect calls get 1, 2 and then 0 in call order, so the third accepted socket
		// gets the failed connect.
		TCPProxyApp app = new TCPProxyApp(0, mac, destip, 123, device, null);
		app.start();
		Socket[] clients = new Socket[3];
		for (int i = 0; i < 3; i++) {
			clients[i] = new Socket("127.0.0.1", app.getLocalPort());
			// A read that gets no answer fails with a timeout after five seconds instead of
			// hanging the test.
			clients[i].setSoTimeout(5000);
		}
		// -1 is end of stream: the app has closed the third socket after connect returned 0.
		Assert.assertEquals(-1, clients[2].getInputStream().read());
		// Answers for a client that is gone already.
		app.accepted(9);
		// Session 9 was never returned by connect; these calls must not throw.
		app.closed(9);
		app.stop();
		// Stopping the app closes the two connected clients, so each read ends with -1.
		Assert.assertEquals(-1, clients[0].getInputStream().read());
		Assert.assertEquals(-1, clients[1].getInputStream().read());
	}

	@Test
	public void testError() {
		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(128),
								 EasyMock.eq(sessionId), EasyMock.aryEq(connectMsg))).andReturn(GDErrorCode.NoError);
		tcpResponse.error(sessionId);

		EasyMock.replay(gdc);
		EasyMock.replay(tcpResponse);

		// Connect
		Assert.assertEquals(sessionId, proxy.connect(mac, destip, port, tcpResponse));
		// A 132 frame from the device must report error to the listener and end the session.
		proxy.receivedData(mac, 132,
							   				sessionId, null);
		Assert.assertEquals(GDErrorCode.WrongSessionID, proxy.send(sessionId, null));

		EasyMock.verify(gdc);
		EasyMock.verify(tcpResponse);
	}
	
}
