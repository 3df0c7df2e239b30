/*
 * Drives one discovery run against strict mocks and checks three things. It must open a proxy
 * session and send the discovery datagram on each broadcast. It must report the device in the
 * response only once, although the same response arrives three times. On stop it must close the
 * session and then signal completion.
 */
package tests;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.GDErrorCode;
import belrabex.UDPProxy.LANDeviceDiscoveryNotification;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.VivotekCameraDiscovery;

import org.easymock.EasyMock;
import org.easymock.IMocksControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VivotekCameraDiscoveryTest {
	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	@Test
	public void testDiscoverOneCamera() {
		final String deviceId = "11:22:33:44:55:66";
		final long sessionId = 1234;
		final byte discoverDatagram[] = { 0x01, 0x5e, 0x01, 0x1c, 0x01 };
		final byte responseDatagram[] = { 0x02, 0x5e, 0x01, 0x1c, 0x01, 0x02, 0x06, (byte) 0xa1, (byte) 0xb2, (byte) 0xc3, (byte) 0xd4, (byte) 0xe5, (byte) 0xf6, 0x03, 0x04,
				(byte) 0xc0, (byte) 0xa8, 0x01, 0x02, 0x01, 0x04, 0x54, 0x65, 0x73, 0x74 };

		final IMocksControl ctrl = EasyMock.createStrictControl();
		// With order checking on, the first send must follow createSession and the device
		// notification must come before the later sends, so any reordering fails during replay.
		ctrl.checkOrder(true);

		final UDPProxyInterface udpProxy = ctrl.createMock(UDPProxyInterface.class);
		final LANDeviceDiscoveryNotification notification = ctrl.createMock(LANDeviceDiscoveryNotification.class);
		final VivotekCameraDiscovery discovery = new VivotekCameraDiscovery(udpProxy, notification, true);

		// Begin discovery
		EasyMock.expect(udpProxy.createSession(deviceId, discovery)).andReturn(sessionId);
		// The -1L and 10000 arguments are matched exactly, so changing them in the discovery's
		// send call breaks this expectation.
		EasyMock.expect(udpProxy.send(EasyMock.eq(sessionId), EasyMock.eq(-1L), EasyMock.eq(10000), EasyMock.aryEq(discoverDatagram))).andReturn(GDErrorCode.NoError);

		// Receive a response
		final DiscoveredLanDevice lanDevice = new DiscoveredLanDevice("A1:B2:C3:D4:E5:F6", "192.168.1.2", "Test", 80);
		lanDevice.setDeviceDriver("CameraVivotekGeneric");
		// cmpEq matches through Comparable.compareTo, so this check relies on
		// DiscoveredLanDevice's compareTo and not on equals.
		notification.foundNewLANDevice(EasyMock.cmpEq(lanDevice));
		// Exactly one call is allowed even though three identical responses are delivered, so
		// repeats of a known device must be suppressed.
		EasyMock.expectLastCall().times(1);

		// Further broadcasts
		EasyMock.expect(udpProxy.send(EasyMock.eq(sessionId), EasyMock.eq(-1L), EasyMock.eq(10000), EasyMock.aryEq(discoverDatagram))).andReturn(GDErrorCode.NoError).times(2);

		// Stop discovery
		EasyMock.expect(udpProxy.close(sessionId)).andReturn(GDErrorCode.NoError);
		notification.discoveryFinished();
		EasyMock.expectLastCall().times(1);

		ctrl.replay();
		discovery.discover(deviceId);
		discovery.sendBroadcast();
		// A response follows each broadcast, and only the first of them may trigger
		// foundNewLANDevice.
		discovery.received(-1062731519, 1234, responseDatagram);
		discovery.sendBroadcast();
		discovery.received(-1062731519, 1234, responseDatagram);
		discovery.sendBroadcast();
		discovery.received(-1062731519, 1234, responseDatagram);
		discovery.stopWaiting();
		ctrl.verify();
	}

}
