/*
 * Checks ICETransport on top of an EasyMock class mock of GatewayDeviceConnection. createSession
 * registers the transport with the connection as a sender, send turns STUN and TURN parameters
 * into a single byte payload sent with kind 32, and receivedData turns device replies into calls
 * on the receiver. Each test records the connection calls it expects, replays, drives the
 * transport and then verifies.
 */
package tests;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.ICETransport.ICETransport;
import belrabex.ICETransport.ICETransportReceiverInterface;

import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/***
 * Tests the correctness of the ICETransport class
 */
public class ICETransportTest {

    private long sessionID = 123;
    private String stunAddr = "192.168.1.1";
    private int stunPort = 9001;
    private String turnAddr = "192.168.1.2";
    private int turnPort = 9002;
    private String turnUser = "fakeUser";
    private String turnPass = "fakePass";
    private String candidates = "fake";
    private String deviceId = "fakeDeviceId";

    private GatewayDeviceConnection connectionMock;
    private ICETransportReceiverInterface receiverMock;

    private ICETransport iceTransport;
    /**
     * Reply payload for the kind-33 frame; the expectation in testCallSend requires it to be
     * decoded to 8000, 10000 and "fakeResponse".
     */
    private byte[] responseData = new byte[]{0x1f, 0x40, 0x27, 0x10, 0x66, 0x61, 0x6b, 0x65, 0x52, 0x65, 0x73, 0x70, 0x6f, 0x6e, 0x73, 0x65};

    @Before
    public void setUp() {
        connectionMock = EasyMock.createMock(GatewayDeviceConnection.class);
        receiverMock = EasyMock.createMock(ICETransportReceiverInterface.class);

        // A new transport for each test over the mocked connection; no receiver is bound until
        // createSession is called.
        iceTransport = new ICETransport(connectionMock);
    }

    @Test
    public void testCallSend() {

        // The transport is expected to pass itself as the sender, and the mock returns sessionID
        // as the new session.
        EasyMock.expect(connectionMock.createSession(deviceId, iceTransport)).andReturn(sessionID);

        // Before createSession, send with an id that has no session reports WrongSessionID; this
        // runs while the connection mock is still recording.
        Assert.assertEquals(GDErrorCode.WrongSessionID, iceTransport.send(1, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates));

        // The exact bytes the transport must produce from the fields above; aryEq compares them
        // element by element.
        byte[] payload = new byte[]{(byte)0xc0, (byte)0xa8, 1, 1, 0x23, 0x29, (byte)0xc0, (byte)0xa8, 1, 2, 0x23,
                                   0x2A, 0x66, 0x61, 0x6b, 0x65, 0x55, 0x73, 0x65, 0x72, 0, 0, 0, 0, 0, 0, 0, 0,
                                   0x66, 0x61, 0x6b, 0x65, 0x50, 0x61, 0x73, 0x73, 0, 0, 0, 0, 0, 0, 0, 0, 0x66,
                                   0x61, 0x6b, 0x65};

        EasyMock.expect(connectionMock.send(EasyMock.eq(32), EasyMock.eq(sessionID),
                                        EasyMock.aryEq(payload))).andReturn(GDErrorCode.NoError);

        EasyMock.replay(connectionMock);

        iceTransport.createSession(deviceId, receiverMock);

        //SUT called here
        iceTransport.send(sessionID, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);

        // Kind 33 with responseData must reach the receiver decoded, and kind 37 with null data
        // must reach it as zeros and null.
        receiverMock.received(8000, 10000, "fakeResponse");
        receiverMock.received(0, 0, null);

        EasyMock.replay(receiverMock);

        iceTransport.receivedData(deviceId, 33, sessionID, responseData);
        iceTransport.receivedData(deviceId,37,sessionID,null);

        // Verifying both mocks checks that createSession, send and both receiver calls each
        // happened.
        EasyMock.verify(connectionMock);
        EasyMock.verify(receiverMock);
    }

    @Test
    public void testCallSendWithTooLongUsernameAndPass() {

        EasyMock.expect(connectionMock.createSession(deviceId, iceTransport)).andReturn(sessionID);

        Assert.assertEquals(GDErrorCode.WrongSessionID, iceTransport.send(1, stunAddr, stunPort, turnAddr, turnPort, turnUser, turnPass, candidates));

        // Only the username and password differ from testCallSend, so the differences in this
        // payload fix how the longer values are encoded.
        byte[] payload = new byte[]{(byte)0xc0, (byte)0xa8, 1, 1, 0x23, 0x29, (byte)0xc0, (byte)0xa8, 1, 2, 0x23,
                                   0x2A, 0x74, 0x6F, 0x6F, 0x4C, 0x6F, 0x6E, 0x67,
                                   0x46, 0x61, 0x6B, 0x65, 0x55, 0x73, 0x65, 0x72,
                                   0x6E, 0x74, 0x6F, 0x6F, 0x4C, 0x6F, 0x6E, 0x67,
                                   0x46, 0x61, 0x6B, 0x65, 0x50, 0x61, 0x73, 0x73,
                                   0x77, 0x66, 0x61, 0x6b, 0x65};

        EasyMock.expect(connectionMock.send(EasyMock.eq(32), EasyMock.eq(sessionID),
                                        EasyMock.aryEq(payload))).andReturn(GDErrorCode.NoError);

        EasyMock.replay(connectionMock);

        iceTransport.createSession(deviceId, receiverMock);

        //SUT called here
        iceTransport.send(sessionID, stunAddr, stunPort, turnAddr, turnPort, "tooLongFakeUsername", "tooLongFakePassword", candidates);

        // Only the connection is verified; the receiver mock is never replayed.
        EasyMock.verify(connectionMock);
    }

}
