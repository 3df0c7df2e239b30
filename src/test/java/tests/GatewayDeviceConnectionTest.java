/*
 * Exercises GatewayDeviceConnection against PowerMock mocks of its backend, encryption helper,
 * listeners and senders, feeding it hand-built byte frames through receivedData and driving its
 * public calls directly. Each test records the calls it expects on the mocks, switches them to
 * replay, runs the connection, then verifies that the recorded calls happened; default mocks also
 * fail on any call that was not recorded. The frames share an eight-byte header: a -105 start
 * byte, a kind byte, the payload length in byte 3 with byte 2 left zero, and four bytes that carry
 * the session id in echo frames. Devices become known either through the handshake frames or
 * directly through addVerifiedDevice, and createSession then binds a mac to a sender.
 */
package tests;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionListener;
import belrabex.SenderInterface;
import belrabex.ServerBackendInterface;
import belrabex.Utility;
import belrabex.encryption.EncryptionHelper;

import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Random;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/***
 * Tests the correctness of the GatewayDeviceConnection class
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({GatewayDeviceConnection.class})
public class GatewayDeviceConnectionTest {
    ServerBackendInterface serverBackendMockup;
    // Created during field initialisation, so each test instance gets its own mock; the handshake
    // test expects it to be asked to sign the client's salt.
    EncryptionHelper encryptionHelperMock = PowerMock.createMock(EncryptionHelper.class);
    // JUnit builds a new test instance for every test method, so sessions and verified devices
    // never carry over from one test to the next.
    GatewayDeviceConnection gdc = new GatewayDeviceConnection(encryptionHelperMock);
    // The first mac matches the six 0xFE address bytes of the hello frame in testHandshake, which
    // is why the connected callbacks there expect it.
    String mac = "FE:FE:FE:FE:FE:FE";
    String mac2 = "ED:ED:ED:ED:ED:ED";
    String ip = "192.168.1.1";
    String ip2 = "192.168.1.2";
    String localip = "192.168.1.254";
    SenderInterface sender;
    SenderInterface sender2;
    private GatewayDeviceConnectionListener gdcListener1;
    private GatewayDeviceConnectionListener gdcListener2;
    // Every listener callback receives this value, so each expectation below repeats it.
    private String restUrl = "thisNodeRestUrl";

    @Before
    public void setUp() throws URISyntaxException {
        // Both listeners are registered with the connection, so each notification is recorded
        // twice, once per listener.
        gdcListener1 = PowerMock.createMock(GatewayDeviceConnectionListener.class);
        gdcListener2 = PowerMock.createMock(GatewayDeviceConnectionListener.class);
        serverBackendMockup = PowerMock.createMock(ServerBackendInterface.class);
        sender = PowerMock.createMock(SenderInterface.class);
        sender2 = PowerMock.createMock(SenderInterface.class);
        gdc.addListener(gdcListener1);
        gdc.addListener(gdcListener2);
        gdc.setRestUrl(restUrl);
    }

    /***
     * Tests correct handshake between client and server
     * <p/>
     * msg from client received, reply msg to client,verify device,ack msg from client
     */
    @Test
    public void testHandshake() {
        // client hello message
        byte[] helloMessage = new byte[44];
        // Builds the 44-byte hello frame: 8 header bytes plus the 36-byte payload declared in byte
        // 3.
        int offset = 0;
        // Byte 0 is the start byte; kind 1 marks the client hello.
        helloMessage[offset] = -105;
        helloMessage[offset + 1] = 1;
        helloMessage[offset + 2] = 0;
        helloMessage[offset + 3] = 36;
        offset += 4 + 0;
        // Bytes 4 to 7 stay zero because no session exists yet.
        for (int i = 0; i < 4; i++) {
            helloMessage[offset + i] = (byte) 0x00;
        }
        offset += 4;
        // Bytes 8 to 13 form the device address; six 0xFE bytes give the mac FE:FE:FE:FE:FE:FE
        // that the connected callbacks expect.
        for (int i = 0; i < 6; i++) {
            helloMessage[offset + i] = (byte) 0xFE; // UINT48 address...
        }
        offset += 6;
        for (int i = 0; i < 4; i++) {
            helloMessage[offset + i] = (byte) 0x0A;
        }
        offset += 4;
        helloMessage[offset] = (byte) 0x00; // dummy
        offset += 1;
        for (int i = 0; i < 3; i++) {
            helloMessage[offset + i] = (byte) 0xFF;
        }
        offset += 3;
        // The 16-byte salt fills bytes 22 to 37; the encryption mock returns it unchanged as the
        // signature, so the same bytes reappear in the reply.
        byte[] salt =
                {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        System.arraycopy(salt, 0, helloMessage, offset, 16);
        offset += 16;

        // The last six bytes, 38 to 43, bring offset to exactly 44, the array length.
        helloMessage[offset + 0] = 3;
        helloMessage[offset + 1] = 8;
        offset += 2;
        helloMessage[offset + 0] = 12;
        helloMessage[offset + 1] = 34;
        offset += 2;
        helloMessage[offset] = 1;
        offset += 1;
        helloMessage[offset] = 4;
        offset += 1;
        String tempDeviceId = new String("1234");
        // The backend is set before any frame arrives, so the expected send and deviceVerified
        // calls land on the mock.
        gdc.setServerBackend(serverBackendMockup);

        // The reply sent to the client
        byte[] replyMsg = new byte[4 + 4 + 16];
        // Expected reply: kind 2, payload length 16, four zero bytes, then the signed salt, which
        // the mock returns as the values 0 to 15.
        replyMsg[0] = -105;
        replyMsg[1] = 2;
        replyMsg[2] = 0;
        replyMsg[3] = 16;
        replyMsg[4] = 0;
        replyMsg[5] = 0;
        replyMsg[6] = 0;
        replyMsg[7] = 0;
        for (int i = 0; i < 16; i++) {
            replyMsg[8 + i] = (byte) i;
        }
        // Calling a void method on a mock in record state registers it as an expected call for the
        // replay phase.
        serverBackendMockup.send(EasyMock.eq(tempDeviceId), EasyMock.aryEq(replyMsg));

        // aryEq requires the helper to receive exactly the salt bytes.
        EasyMock.expect(encryptionHelperMock.encryption_sign_message(EasyMock.aryEq(salt))).andReturn(salt);

        // Default mocks do not check order, so these callbacks and the reply send may happen in
        // any sequence across the two frames.
        gdcListener1.connected(mac, ip, "10.10.10.10", restUrl);
        gdcListener2.connected(mac, ip, "10.10.10.10", restUrl);
        serverBackendMockup.deviceVerified(EasyMock.eq(tempDeviceId), EasyMock.eq(mac));

        // The reply of client
        byte[] vrMessage = new byte[4 + 4];
        // The client's acknowledgement is kind 3 with an empty payload, eight bytes in all.
        vrMessage[0] = -105;
        vrMessage[1] = 3;
        vrMessage[2] = 0;
        vrMessage[3] = 0;
        for (int i = 0; i < 4; i++) {
            vrMessage[4 + i] = (byte) 0;
        }
        PowerMock.replayAll();
        // finally call the method of sut
        gdc.receivedData(ip, tempDeviceId, ByteBuffer.wrap(helloMessage).compact());
        gdc.receivedData(ip, tempDeviceId, ByteBuffer.wrap(vrMessage).compact());
        PowerMock.verifyAll();
    }

    /***
     * Bad handshake attempt
     * <p/>
     * 1. client send random message,server close connection
     */
    @Test
    public void testBadHandshake() {
        // Unseeded, so each run feeds different bytes and a failure may not repeat.
        Random rd = new Random();
        String devId = "1234";
        gdc.setServerBackend(serverBackendMockup);

        for (int tries = 0; tries < 1; tries++) {
            for (int len = 8; len < 100; len++) { // random message sizes from 8 to 99
                // For each length the test expects the device to be closed and to receive an
                // eight-byte kind-6 frame whose other bytes are all zero.
                serverBackendMockup.close(devId);
                byte[] replyMsg = new byte[8];
                replyMsg[0] = -105;
                replyMsg[1] = 6;
                for (int i = 2; i < 8; i++) {
                    replyMsg[i] = 0; // in device reset msg all data bytes are zero
                }
                serverBackendMockup.send(EasyMock.eq(devId), EasyMock.aryEq(replyMsg));
                // Replay happens inside the loop because resetAll at the end of each pass puts
                // every mock back into record state.
                PowerMock.replayAll();
                byte[] msg = new byte[len];
                for (int b = 0; b < msg.length; b++) {
                    // Rerolling any -105 means no start byte occurs anywhere, so no frame header
                    // can be found in the buffer.
                    do {
                        msg[b] = (byte) rd.nextInt(256);
                    } while (msg[b] == -105); // never produce the -105 start byte
                }
                // finally call the method of sut
                gdc.receivedData(ip, devId, ByteBuffer.wrap(msg).compact());
                PowerMock.verifyAll();
                PowerMock.resetAll();
            }
        }
    }

    /***
     * Tries to create a session with client with same mac and ip
     */
    @Test
    public void testCreateSession() {
        // Replaying with nothing recorded makes any mock call fail, so registering a device and
        // creating a session must not touch the sender, listeners or backend.
        PowerMock.replayAll();

        gdc.addVerifiedDevice(mac, ip, localip);
        long serviceId = gdc.createSession(mac, sender);
        // A nonzero id means success; zero is the failure value checked next.
        Assert.assertFalse(serviceId == 0L);

        // Test wrong macaddr
        serviceId = gdc.createSession("test", sender);
        // The mac "test" was never passed to addVerifiedDevice, so the expected result is 0.
        Assert.assertEquals(0L, serviceId);

        PowerMock.verifyAll();
    }

    /***
     * Tests if packets from multiple sources are directed to correct senders
     */
    @Test
    public void testTwoDevicesTwoSessions() {
        // Sessions are set up while the mocks are still recording; replay starts only after the
        // expected deliveries are recorded.
        gdc.addVerifiedDevice(mac, ip, localip);
        gdc.addVerifiedDevice(mac2, ip2, localip);
        long sess1 = gdc.createSession(mac, sender);
        long sess2 = gdc.createSession(mac2, sender2);
        String mess1 = "hello one";
        String mess2 = "hello two";
        // Each frame carries its own session id in bytes 4 to 7; the expectations below require
        // each payload to reach only the sender bound to that session.
        byte[] echoMessage1 = createEchoMessage(sess1, mess1);
        byte[] echoMessage2 = createEchoMessage(sess2, mess2);

        // The sender is expected to receive the mac, kind -2, the session id and exactly the
        // payload bytes.
        sender.receivedData(EasyMock.eq(mac), EasyMock.eq(-2), EasyMock.eq(sess1),
                            EasyMock.aryEq(mess1.getBytes()));
        sender2.receivedData(EasyMock.eq(mac2), EasyMock.eq(-2), EasyMock.eq(sess2),
                             EasyMock.aryEq(mess2.getBytes()));

        PowerMock.replayAll();
        // Here the device id argument is the mac itself, whereas the handshake test used a
        // separate id.
        gdc.receivedData(ip, mac, ByteBuffer.wrap(echoMessage1).compact());
        gdc.receivedData(ip2, mac2, ByteBuffer.wrap(echoMessage2).compact());
        PowerMock.verifyAll();
    }

    // Builds an echo frame of kind -2 with the payload length in byte 3, the session id in bytes 4
    // to 7 and then the message bytes. The (int) cast keeps only the low 32 bits of the session id
    // and the (byte) cast keeps only the low 8 bits of the length, so both values must fit in
    // those widths. For "hello one" the frame is 8 + 9 = 17 bytes.
    private byte[] createEchoMessage(long sess1, String message) {
        byte[] echoMessage = new byte[8 + message.length()];
        echoMessage[0] = -105;
        echoMessage[1] = -2;
        echoMessage[2] = 0;
        echoMessage[3] = (byte) message.length();
        byte[] sessionIdArray = Utility.intToByteArray((int) sess1);
        for (int i = 0; i < 4; i++) {
            echoMessage[4 + i] = sessionIdArray[i];
        }
        byte[] messageArray = Utility.stringToByteArray(message);
        // Copies exactly message.length() bytes, the room left after the 8-byte header.
        System.arraycopy(messageArray, 0, echoMessage, 8, echoMessage.length - 8);
        return echoMessage;
    }

    /***
     * Tests if senders are notified if device disconnects
     */
    @Test
    public void testDisconnect() {
        // Disconnecting a device that has a live session is expected to notify both listeners with
        // GDCLIENT_CLOSED, close the device on the backend and tell the bound sender.
        gdcListener1.disconnected(mac, ip, "GDCLIENT_CLOSED", restUrl);
        gdcListener2.disconnected(mac, ip, "GDCLIENT_CLOSED", restUrl);
        serverBackendMockup.close(mac);
        sender.deviceDisconnected(mac);

        PowerMock.replayAll();
        // The connection itself is not a mock, so configuring it after replayAll records nothing.
        gdc.setServerBackend(serverBackendMockup);
        gdc.addVerifiedDevice(mac, ip, localip);
        final long sessionId = gdc.createSession(mac, sender);
        Assert.assertTrue(sessionId != 0L);
        gdc.deviceDisconnected(mac);
        // Sending on the old session after the disconnect must yield WrongSessionID, which shows
        // the session was dropped.
        Assert.assertEquals(GDErrorCode.WrongSessionID, gdc.send(0x80, sessionId, null));
        PowerMock.verifyAll();
    }

    /***
     * Tests if packet is received in parts
     */
    @Test
    public void testReceiveIncompleteMessage() {
        gdc.addVerifiedDevice(mac, ip, localip);
        final long sessionId = gdc.createSession(mac, sender);
        Assert.assertTrue(sessionId != 0L);

        // Replay with nothing expected: a frame cut short must not reach the sender yet.
        PowerMock.replayAll();
        // Ten bytes hold the 8-byte header plus the first 2 of the 5 payload bytes, "he".
        byte[] echoMessage = new byte[10]; // only part of packet
        echoMessage[0] = -105;
        echoMessage[1] = -2;
        echoMessage[2] = 0;
        String message = "hello";
        echoMessage[3] = (byte) message.length();
        byte[] sessionIdArray = Utility.intToByteArray((int) sessionId);
        for (int i = 0; i < 4; i++) {
            echoMessage[4 + i] = sessionIdArray[i];
        }
        byte[] messageArray = Utility.stringToByteArray(message);
        System.arraycopy(messageArray, 0, echoMessage, 8, echoMessage.length - 8); // only part of data

        gdc.receivedData(ip, mac, ByteBuffer.wrap(echoMessage).compact());
        PowerMock.verifyAll();

        // resetAll clears only the mocks; the test relies on the connection still holding its
        // session and the partial frame between the two calls.
        PowerMock.resetAll();
        sender.receivedData(EasyMock.eq(mac), EasyMock.eq(-2), EasyMock.eq(sessionId),
                            EasyMock.aryEq(message.getBytes()));

        PowerMock.replayAll();
        // 5 - 10 + 8 = 3 bytes remain; they are copied from payload offset 2, giving "llo".
        final int remainingSize = message.length() - echoMessage.length + 8;
        byte[] remainingMessage = new byte[remainingSize];
        System.arraycopy(messageArray, echoMessage.length - 8, remainingMessage, 0, remainingSize);

        // Only after this second chunk is the full five-byte payload expected at the sender.
        gdc.receivedData(ip, mac, ByteBuffer.wrap(remainingMessage).compact());

        PowerMock.verifyAll();
    }

    /***
     * Same as above just that when message starts it has some garbage on its beginning
     */
    @Test
    public void testReceivePartOfMessage() {
        // The expectations here are a reset: bytes before the start byte are expected to make the
        // connection send a kind-6 frame, close the device, notify both listeners with
        // RESTART_REQUESTED and tell the sender.
        gdcListener1.disconnected(mac, ip, "RESTART_REQUESTED", restUrl);
        gdcListener2.disconnected(mac, ip, "RESTART_REQUESTED", restUrl);

        gdc.setServerBackend(serverBackendMockup);

        gdc.addVerifiedDevice(mac, ip, localip);

        final long sessionId = gdc.createSession(mac, sender);
        Assert.assertTrue(sessionId != 0L);

        byte[] replyMsg = new byte[8];
        replyMsg[0] = -105;
        replyMsg[1] = 6;
        replyMsg[2] = 0;
        replyMsg[3] = 0;
        replyMsg[4] = 0;
        replyMsg[5] = 0;
        replyMsg[6] = 0;
        replyMsg[7] = 0;
        serverBackendMockup.send(EasyMock.eq(mac), EasyMock.aryEq(replyMsg));

        serverBackendMockup.close(EasyMock.eq(mac));
        sender.deviceDisconnected(EasyMock.eq(mac));

        PowerMock.replayAll();
        int invDataOffset = 5;
        // 15 bytes: 5 leading bytes, the 8-byte header at offset 5, and only 2 of the 11 payload
        // bytes.
        byte[] echoMessage = new byte[10 + invDataOffset]; // part of packet
        for (int i = 0; i < invDataOffset; i++) {
            // Values 0 to 4 never equal -105, so the first start byte sits at offset 5.
            echoMessage[i] = (byte) i; // Put some random non SOF byte to data
        }
        echoMessage[0 + invDataOffset] = -105;
        echoMessage[0 + invDataOffset + 1] = -2;
        echoMessage[0 + invDataOffset + 2] = 0;
        String message = "hello there";
        echoMessage[0 + invDataOffset + 2 + 1] = (byte) message.length();
        byte[] sessionIdArray = Utility.intToByteArray((int) sessionId);
        for (int i = 0; i < 4; i++) {
            echoMessage[4 + invDataOffset + i] = sessionIdArray[i];
        }

        byte[] messageArray = Utility.stringToByteArray(message);
        System.arraycopy(messageArray, 0, echoMessage, 8 + invDataOffset, echoMessage.length - 8 - invDataOffset);

        gdc.receivedData(ip, mac, ByteBuffer.wrap(echoMessage).compact());

        PowerMock.verifyAll();
    }

    /***
     * Tests if device reset is triggered
     */
    @Test
    public void testRestart() {
        gdc.addVerifiedDevice(mac, ip, localip);
        gdc.setServerBackend(serverBackendMockup);

        // restartDevice needs no session; it is expected to send the all-zero kind-6 frame, close
        // the device on the backend and notify both listeners with RESTART_REQUESTED.
        gdcListener1.disconnected(mac, ip, "RESTART_REQUESTED", restUrl);
        gdcListener2.disconnected(mac, ip, "RESTART_REQUESTED", restUrl);

        byte[] replyMsg = new byte[8];
        replyMsg[0] = -105;
        replyMsg[1] = 6;
        replyMsg[2] = 0;
        replyMsg[3] = 0;
        replyMsg[4] = 0;
        replyMsg[5] = 0;
        replyMsg[6] = 0;
        replyMsg[7] = 0;
        serverBackendMockup.send(EasyMock.eq(mac), EasyMock.aryEq(replyMsg));

        serverBackendMockup.close(EasyMock.eq(mac));

        PowerMock.replayAll();
        gdc.restartDevice(mac);
        PowerMock.verifyAll();
    }

    /***
     * Tests if forced upgrade is triggered
     */
    @Test
    public void testForceUpgrade() {
        gdc.addVerifiedDevice(mac, ip, localip);
        gdc.setServerBackend(serverBackendMockup);

        // Same pattern as testRestart, but with kind 7 and the reason UPGRADE_REQUESTED.
        gdcListener1.disconnected(mac, ip, "UPGRADE_REQUESTED", restUrl);
        gdcListener2.disconnected(mac, ip, "UPGRADE_REQUESTED", restUrl);

        byte[] replyMsg = new byte[8];
        replyMsg[0] = -105;
        replyMsg[1] = 7;
        replyMsg[2] = 0;
        replyMsg[3] = 0;
        replyMsg[4] = 0;
        replyMsg[5] = 0;
        replyMsg[6] = 0;
        replyMsg[7] = 0;
        serverBackendMockup.send(EasyMock.eq(mac), EasyMock.aryEq(replyMsg));

        serverBackendMockup.close(EasyMock.eq(mac));

        PowerMock.replayAll();
        gdc.forceUpgrade(mac);
        PowerMock.verifyAll();
    }

    @Test
    public void testReceiveLogs() {
        String message = "[test log string]";

        // A kind 0x14 frame whose payload is the log text; bytes 4 to 7 stay zero and no device
        // was added, yet both listeners are expected to get the text along with the mac passed to
        // receivedData.
        byte[] logMessage = new byte[8 + message.length()];
        logMessage[0] = -105;
        logMessage[1] = (byte) 0x14;
        logMessage[2] = 0;
        logMessage[3] = (byte) message.length();

        byte[] messageArray = Utility.stringToByteArray(message);
        System.arraycopy(messageArray, 0, logMessage, 8, logMessage.length - 8);

        gdcListener1.receivedLogs(mac, message);
        gdcListener2.receivedLogs(mac, message);

        PowerMock.replayAll();
        gdc.receivedData(ip, mac, ByteBuffer.wrap(logMessage).compact());
        PowerMock.verifyAll();
    }
}
