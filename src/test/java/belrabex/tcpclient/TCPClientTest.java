/*
 * Drives one TCPClient through three sessions in turn: one to a port nobody listens on, one ended
 * straight after connect, and one to a local ServerSocket that is sent a large buffer. The handler
 * records only the accepted and closed callbacks in a queue, and the test polls that queue in
 * order, so each step expects its own event at the head.
 */
package belrabex.tcpclient;

import static org.junit.Assert.assertEquals;

import belrabex.GDErrorCode;
import belrabex.TCPProxy.TCPProxyResponseInterface;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.weldenor.gdserver.GDServerFixture;

import standin.DeviceStandIn;

/**
 * Sessions of the direct TCP client that fail, end early or carry more than a socket buffer.
 */
public class TCPClientTest {

    /**
     * Callbacks can arrive on the client's network thread, so a blocking queue hands them over; a
     * poll that times out returns null and fails the assertion instead of hanging.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    /**
     * Received, error and deviceDisconnected put nothing in the queue, so none of them can disturb
     * the order of events the test polls.
     */
    private final TCPProxyResponseInterface handler = new TCPProxyResponseInterface() {
        public void received(long sessionId, byte[] data) {
        }

        public void accepted(long sessionId) {
            events.add("accepted " + sessionId);
        }

        public void error(long sessionId) {
        }

        public void closed(long sessionId) {
            events.add("closed " + sessionId);
        }

        public void deviceDisconnected(long sessionId) {
        }
    };

    @Test
    public void sessions() throws Exception {
        TCPClient client = new TCPClient(new SessionNoGen());
        // freePort closes its socket before returning, so nothing listens here and the connect is
        // expected to end in closed, never accepted.
        int nobody = GDServerFixture.freePort();
        long refused = client.connect("dev", "127.0.0.1", nobody, handler);
        assertEquals("closed " + refused, events.poll(5, TimeUnit.SECONDS));
        // Ended before the network thread has taken it up.
        long early = client.connect("dev", "127.0.0.1", nobody, handler);
        assertEquals(GDErrorCode.NoError, client.disconnect(early));
        assertEquals("closed " + early, events.poll(5, TimeUnit.SECONDS));
        // The network thread still serves new sessions, and a large send arrives whole.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        long session = client.connect("dev", "127.0.0.1", server.getLocalPort(), handler);
        assertEquals("accepted " + session, events.poll(5, TimeUnit.SECONDS));
        Socket peer = server.accept();
        // A one-element array lets the reader lambda store a count that the test thread reads
        // after join.
        int[] received = new int[1];
        Thread reader = new Thread(() -> {
            try {
                received[0] = DeviceStandIn.readAll(peer.getInputStream()).length;
            } catch (Exception e) {
            }
        });
        reader.start();
        // 8 << 20 is 8,388,608 bytes, far more than one socket write takes, so all of it must
        // still reach the peer.
        assertEquals(GDErrorCode.NoError, client.send(session, new byte[8 << 20]));
        // The reader counts until end of stream, so the total only comes to 8 << 20 if the queued
        // data goes out before the close.
        client.disconnect(session);
        reader.join(10000);
        assertEquals(8 << 20, received[0]);
        server.close();
        // Stops the client's network thread once every session is done.
        client.beanDestroyed();
    }
}
