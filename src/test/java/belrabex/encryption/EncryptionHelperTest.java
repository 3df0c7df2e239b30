package belrabex.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import belrabex.GDErrorCode;
import belrabex.GatewayDeviceConnection;
import belrabex.ServerBackendInterface;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;

/**
 * The key requests a device sends, answered on the session they came on.
 */
public class EncryptionHelperTest {

    private GatewayDeviceConnection connection;
    private EncryptionHelper helper;

    @Before
    public void setUp() {
        connection = EasyMock.createMock(GatewayDeviceConnection.class);
        helper = new EncryptionHelper(connection, "keys/key.x509", "keys/key.cert", "keys/ca.cert");
    }

    @Test
    public void diffieHellmanSecretIsTheDevicesToo() {
        // p = 23, g = 5, the device's secret 6 gives 5^6 mod 23 = 8.
        byte[] request = ByteBuffer.allocate(9).putShort((short) 1).put((byte) 23).putShort((short) 1).put((byte) 5)
                .putShort((short) 1).put((byte) 8).array();
        Capture<byte[]> answer = Capture.newInstance();
        EasyMock.expect(connection.sendSimple(EasyMock.eq(GatewayDeviceConnection.KeyDhmCalcSecretResponse), EasyMock.eq("dev"),
                EasyMock.eq("5"), EasyMock.capture(answer))).andReturn(GDErrorCode.NoError);
        EasyMock.replay(connection);
        helper.receivedData("dev", GatewayDeviceConnection.KeyDhmCalcSecretRequest, 5, request);
        ByteBuffer numbers = ByteBuffer.wrap(answer.getValue());
        byte[] gx = new byte[numbers.getShort()];
        numbers.get(gx);
        byte[] secret = new byte[numbers.getShort()];
        numbers.get(secret);
        assertEquals(new BigInteger(1, gx).modPow(BigInteger.valueOf(6), BigInteger.valueOf(23)), new BigInteger(1, secret));
    }

    @Test
    public void undecryptableRequestIsRefused() {
        EasyMock.expect(connection.sendSimple(EasyMock.eq(GatewayDeviceConnection.StatusTag), EasyMock.eq("dev"), EasyMock.eq("9"),
                EasyMock.aryEq(new byte[] { 1 }))).andReturn(GDErrorCode.NoError);
        EasyMock.replay(connection);
        helper.receivedData("dev", GatewayDeviceConnection.KeyDecryptRequest, 9, new byte[] { 1, 2, 3 });
        EasyMock.verify(connection);
    }

    @Test
    public void encryptionRequestIsAnswered() throws Exception {
        GatewayDeviceConnection devices = new GatewayDeviceConnection(helper);
        ServerBackendInterface backend = EasyMock.createMock(ServerBackendInterface.class);
        CountDownLatch answered = new CountDownLatch(1);
        backend.send(EasyMock.eq("7"), EasyMock.anyObject(byte[].class));
        EasyMock.expectLastCall().andAnswer(() -> {
            answered.countDown();
            return null;
        });
        EasyMock.replay(backend);
        devices.setServerBackend(backend);
        // An EncryptionRequest with the device's X25519 public key, here the base point 9.
        byte[] request = new byte[8 + 32];
        request[0] = GatewayDeviceConnection.Cookie;
        request[1] = (byte) GatewayDeviceConnection.EncryptionRequestTag;
        request[3] = 32;
        request[8] = 9;
        devices.receivedData("127.0.0.1", "7", ByteBuffer.wrap(request).compact());
        assertTrue(answered.await(5, TimeUnit.SECONDS));
    }

    @Test(expected = IllegalStateException.class)
    public void missingKeyStopsTheStart() {
        new EncryptionHelper(connection, "keys/none", "keys/key.cert", "keys/ca.cert");
    }
}
