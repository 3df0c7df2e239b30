package belrabex.HTTPClient;

import static org.junit.Assert.assertEquals;

import belrabex.GDErrorCode;
import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult.Result;

/**
 * Requests whose replies come apart, fail, or never come, against a device that answers each
 * connection with the next reply given.
 */
public class HTTPClientServiceTest {

    private static final String CHALLENGE = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"r\", nonce=\"n\"\r\n"
            + "Content-Length: 2\r\n\r\nno";

    private final URL url;

    public HTTPClientServiceTest() throws Exception {
        url = new URL("http://admin:secret@127.0.0.1/page");
    }

    /** Refuses a connection when no reply is left; a reply of no parts is accepted and never answered. */
    static class Device implements TCPProxyInterface {
        final Queue<String[]> replies = new ConcurrentLinkedQueue<String[]>();
        final List<Long> disconnected = new CopyOnWriteArrayList<Long>();
        long sessions;

        Device(String[]... replies) {
            this.replies.addAll(Arrays.asList(replies));
        }

        public long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface handler) {
            final String[] reply = replies.poll();
            final long session = ++sessions;
            if (reply == null) {
                return 0;
            }
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                handler.accepted(session);
                for (String part : reply) {
                    handler.received(session, part.getBytes());
                }
                if (reply.length > 0) {
                    handler.closed(session);
                }
            }).start();
            return session;
        }

        public GDErrorCode send(long sessionId, byte[] data) {
            return GDErrorCode.NoError;
        }

        public GDErrorCode disconnect(long sessionId) {
            disconnected.add(sessionId);
            return GDErrorCode.NoError;
        }
    }

    private HTTPClientService service(Device device) {
        HTTPClientService service = new HTTPClientService(device);
        service.setTimeout(2);
        return service;
    }

    @Test
    public void successAfterAFailureOnTheSameService() throws Exception {
        HTTPClientService service = service(new Device(new String[] { "HTTP/1.1 404 Not Found\r\n\r\n" },
                new String[] { "HTTP/1.1 200 OK\r\n\r\nok" }));
        assertEquals(Result.ERROR, service.get("dev", url).getResult());
        assertEquals(Result.OK, service.get("dev", url).getResult());
    }

    @Test
    public void digestRetry() throws Exception {
        // The answer to the retry has no Content-Length of its own and comes in two parts.
        assertEquals("abcd", service(new Device(new String[] { CHALLENGE }, new String[] { "HTTP/1.1 200 OK\r\n\r\nab", "cd" }))
                .get("dev", url).getBodyAsText());
        // A retry that gets no session fails at once.
        assertEquals(Result.ERROR, service(new Device(new String[] { CHALLENGE })).get("dev", url).getResult());
    }

    @Test
    public void postWithoutAnswerIsCancelled() throws Exception {
        Device device = new Device(new String[0]);
        assertEquals(Result.NOANSWER, service(device).post("dev", url, null, new byte[] { 1 }).getResult());
        assertEquals("[1]", device.disconnected.toString());
    }
}
