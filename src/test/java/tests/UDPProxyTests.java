/*
 * Tests UDPProxy and UDPProxyNetworkTest against EasyMock mocks. One test runs the network test
 * and counts the datagrams it hands to a mocked UDPProxyInterface. The other opens a proxy
 * session, sends one payload, feeds one hundred device frames back through receivedData and
 * closes, checking the frames the proxy sends through a mocked GatewayDeviceConnection and the
 * payloads passed to the listener.
 */
package tests;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.UDPProxy.UDPProxy;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.UDPProxyNetworkTest;
import belrabex.UDPProxy.UDPProxyResponseInterface;

import java.util.concurrent.atomic.AtomicInteger;

import org.easymock.EasyMock;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class UDPProxyTests {
	public UDPProxyTests() {
		super();
		// The expected type 64 frame: eight leading bytes, then the five bytes of
		// testRequestPayload.
		byte[] _testRequestDatagram = { (byte)0xc0, (byte)0xa8, 1, 1,
				9, 0x29, 0, 0, 1, 0x5e, 1, 0x1c, 1 };
		this.testRequestDatagram = _testRequestDatagram;
		byte[] _testRequestPayload = { 1, 0x5e, 1, 0x1c, 1 };
		this.testRequestPayload = _testRequestPayload;
		// The first four bytes equal srcAddress 0xc0a80101, and the next two give 9*256+0x29 =
		// 2345 = srcPort; the last five are testResponsePayload.
		byte[] _testResponseDatagram = { (byte)0xc0, (byte)0xa8, 1, 1,
				9, 0x29, 1, 0x5e, 1, 0x1c, 1 };
		this.testResponseDatagram = _testResponseDatagram;
		byte[] _testResponsePayload = { 1, 0x5e, 1, 0x1c, 1 };
		this.testResponsePayload = _testResponsePayload;
		this.netmask = "255.255.255.0";
	}

	private GatewayDeviceConnection gdc;
	private UDPProxyResponseInterface udpResponse;
	private UDPProxy proxy;

	@Before
	public void setUp() {
		gdc = EasyMock.createMock(GatewayDeviceConnection.class);
		proxy = new UDPProxy(gdc);
		udpResponse = EasyMock.createMock(UDPProxyResponseInterface.class);
	}

	@Test
	public void testNetworkTestStopsAtItsLimit() throws Exception {
		UDPProxyInterface udp = EasyMock.createMock(UDPProxyInterface.class);
		UDPProxyNetworkTest networkTest = new UDPProxyNetworkTest(udp, "mac", "127.0.0.1", 9);
		AtomicInteger sent = new AtomicInteger();
		EasyMock.expect(udp.createSession("mac", networkTest)).andReturn(1L);
		// anyTimes lets any number of sends pass, so the counter, not the mock, checks the count;
		// an AtomicInteger keeps it visible to the test thread if the sends run on another one.
		EasyMock.expect(udp.send(EasyMock.eq(1L), EasyMock.anyLong(), EasyMock.eq(9), EasyMock.anyObject(byte[].class))).andAnswer(() -> {
			sent.incrementAndGet();
			return GDErrorCode.NoError;
		}).anyTimes();
		EasyMock.replay(udp);
		// More datagrams than a byte counts.
		networkTest.start(0, 200);
		// Gives the sends a second; the assert then expects exactly 200, so both too few and too
		// many fail.
		Thread.sleep(1000);
		Assert.assertEquals(200, sent.get());
	}

	@After
	public void tearDown() {
		udpResponse = null;
		proxy = null;
		gdc = null;
	}

	String mac = "fe:fe:fe:fe:fe:fe";
	int dstAddress = 0xc0a80101;
	int dstPort = 2345;
	int srcAddress = 0xc0a80101;
	int srcPort = 2345;
	byte[] testRequestDatagram;
	byte[] testRequestPayload;
	byte[] testResponseDatagram;
	byte[] testResponsePayload;
	String netmask;

	@Test
	public void testUDPSessionWithoutBind() {
	
		long sessionId = 12345;

		EasyMock.expect(gdc.createSession(mac, proxy)).andReturn(sessionId);
		EasyMock.expect(gdc.send(EasyMock.eq(64), EasyMock.eq(sessionId), EasyMock.aryEq(testRequestDatagram))).andReturn(GDErrorCode.NoError);
		udpResponse.received(EasyMock.eq(srcAddress), EasyMock.eq(srcPort), EasyMock.aryEq(testResponsePayload));
		// Every one of the 100 response frames must reach received with the same source and
		// payload.
		EasyMock.expectLastCall().times(100);
		// close sends type 66 with an empty array rather than null; the session is gone
		// afterwards, so the following send returns WrongSessionID.
		EasyMock.expect(gdc.send(EasyMock.eq(66), EasyMock.eq(sessionId), EasyMock.aryEq(new byte[0]))).andReturn(GDErrorCode.NoError);
		
		EasyMock.replay(gdc);
		EasyMock.replay(udpResponse);

		Assert.assertEquals(sessionId, proxy.createSession(mac, udpResponse));
		Assert.assertEquals(GDErrorCode.NoError, proxy.send(sessionId, dstAddress, dstPort, testRequestPayload));
		for(int i = 0; i < 100; i++)
			proxy.receivedData(mac, 65, sessionId, testResponseDatagram);
		Assert.assertEquals(GDErrorCode.NoError, proxy.close(sessionId));
		Assert.assertEquals(GDErrorCode.WrongSessionID, proxy.send(sessionId, dstAddress, dstPort, testRequestPayload));
		
		EasyMock.verify(gdc);
		EasyMock.verify(udpResponse);
		
	}

}
