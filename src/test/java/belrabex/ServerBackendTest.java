package belrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.powermock.reflect.Whitebox;

import com.weldenor.gdserver.GDServerFixture;

import standin.DeviceStandIn;

/**
 * The device port's own rules: whose connection a disconnect ends, what a close still delivers,
 * and that the purge goes on.
 */
public class ServerBackendTest {

    private final BlockingQueue<String> ids = new LinkedBlockingQueue<String>();
    private final List<String> disconnected = new CopyOnWriteArrayList<String>();
    private final AtomicInteger purges = new AtomicInteger();

    private final ServerBackendReceiverInterface receiver = new ServerBackendReceiverInterface() {
        public void deviceDisconnected(String deviceId) {
            disconnected.add(deviceId);
        }

        public void receivedData(String publicIpAddress, String deviceId, ByteBuffer buffer) {
            ids.add(deviceId);
        }

        public void purgeDeadDevices(long timeoutSeconds) {
            if (purges.incrementAndGet() == 1) {
                throw new IllegalStateException("the first purge fails");
            }
        }
    };

    /** A connection that has sent a byte and is verified as id. */
    private Socket connect(ServerBackend backend, int port, String id) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(0);
        backend.deviceVerified(ids.poll(5, TimeUnit.SECONDS), id);
        return socket;
    }

    @Test
    public void connectionsOfOneDevice() throws Exception {
        int port = GDServerFixture.freePort();
        ServerBackend backend = new ServerBackend("127.0.0.1", port, receiver, 10, 1);
        Thread.sleep(500);
        Socket stale = connect(backend, port, "dev");
        Socket live = connect(backend, port, "dev");
        // The stale connection breaks after the device has come back on the live one.
        stale.setSoLinger(true, 0);
        stale.close();
        Thread.sleep(500);
        assertTrue(disconnected.isEmpty());
        // What was queued before a close still arrives, then the connection ends.
        backend.send("dev", new byte[4 << 20]);
        backend.send("dev", new byte[] { 1, 2, 3 });
        backend.close("dev");
        byte[] received = DeviceStandIn.readAll(live.getInputStream());
        assertEquals((4 << 20) + 3, received.length);
        assertEquals(3, received[received.length - 1]);
        // A device that leaves by itself takes its queue along.
        Socket leaving = connect(backend, port, "dev2");
        backend.send("dev2", new byte[] { 7 });
        InputStream in = leaving.getInputStream();
        assertEquals(7, in.read());
        leaving.close();
        Thread.sleep(500);
        assertEquals("[dev2]", disconnected.toString());
        assertTrue(Whitebox.<Map<?, ?>>getInternalState(backend, "pendingData").isEmpty());
        // The purge that failed first was tried again.
        assertTrue(purges.get() >= 2);
        backend.beanDestroyed();
    }
}
