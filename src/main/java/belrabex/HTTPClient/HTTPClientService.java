/*
 * A blocking wrapper around HTTPClient. get and post start the asynchronous request, then wait on
 * a one-count latch until a callback records the outcome in the HTTPClientServiceResult or the
 * timeout, in seconds, runs out. Each callback sets the result kind, and where it has them the
 * status and body, then counts the latch down. A failed start, a timeout or an interrupt yields
 * NOANSWER, and the last two also cancel the client. One HTTPClient and one result object are kept
 * for the life of the service, and every call returns that same result object.
 */
package belrabex.HTTPClient;

import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;

import belrabex.TCPProxy.TCPProxyInterface;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class HTTPClientService implements HTTPClientResult {
    private static Logger log = Logger.getLogger(HTTPClientService.class);
    private HTTPClient httpClient;
    private CountDownLatch latch;
    private HTTPClientServiceResult response;
    /**
     * Seconds to wait for a callback; 10 by default.
     */
    private long timeout = 10;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public HTTPClientService(TCPProxyInterface tcpProxy) {
        log.trace("HTTPClientService tcpProxy: " + tcpProxy);
        httpClient = new HTTPClient(tcpProxy, this);
        response = new HTTPClientServiceResult();
    }

    public HTTPClientServiceResult get(String deviceId, URL url) {
        // A fresh latch for each request, created before the client starts, because the callbacks
        // count down whatever latch is current.
        latch = new CountDownLatch(1);
        // Supplies the cnonce if the server answers with a Digest challenge.
        httpClient.setRandomGenerator(new RandomGenerator());
        // false means there is no proxy or connect returned session 0, so the call returns at once
        // without waiting.
        if(!httpClient.get(deviceId, url)) {
            response.setResult(HTTPClientServiceResult.Result.NOANSWER);
            return response;
        }

        try {
            // Returns when a callback counts down or when the timeout ends; a count still above 0
            // means no callback came.
            latch.await(timeout, TimeUnit.SECONDS);
            if (latch.getCount() > 0) {
                log.debug("HTTPClientService has timed out while waiting for response from device with id = " + deviceId + " (url=" + url + ")");
                response.setResult(HTTPClientServiceResult.Result.NOANSWER);
                // The status code of the last parsed status line, 0 if none has been parsed yet.
                response.setStatusCode(httpClient.getStatusCode());
                httpClient.cancel();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers can still see it.
            Thread.currentThread().interrupt();
            response.setResult(HTTPClientServiceResult.Result.NOANSWER);
            httpClient.cancel();
        }
        return response;
    }

    public HTTPClientServiceResult post(String deviceId, URL url) {
        // Sends the URL's query string as the body, in the default charset; the URL must have a
        // query, because getQuery returns null otherwise.
        return post(deviceId, url, null, url.getQuery().getBytes());
    }

    public HTTPClientServiceResult post(String deviceId, URL url, Map<String,String> additionalRequestHeaders, byte[] body) {
        latch = new CountDownLatch(1);
        httpClient.setRandomGenerator(new RandomGenerator());
        if(!httpClient.post(deviceId, url, additionalRequestHeaders, body)) {
            response.setResult(HTTPClientServiceResult.Result.NOANSWER);
            return response;
        }

        try {
            latch.await(timeout, TimeUnit.SECONDS);
            if (latch.getCount() > 0) {
                log.debug("HTTPClientService has timed out while waiting for response from device with id = " + deviceId + " (url=" + url + ")");
                response.setResult(HTTPClientServiceResult.Result.NOANSWER);
                response.setStatusCode(httpClient.getStatusCode());
                httpClient.cancel();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            response.setResult(HTTPClientServiceResult.Result.NOANSWER);
            httpClient.cancel();
        }
        return response;
    }

    @Override
    public void onNoAccessError() {
        log.warn("HTTPClientService got no access error");
        response.setResult(HTTPClientServiceResult.Result.NOACCESS);
        // Releases the thread waiting in get or post.
        latch.countDown();
    }

    @Override
    public void onHttpError(int statusCode, byte[] content) {
        log.warn("HTTPClientService got http error: " + statusCode);
        response.setResult(HTTPClientServiceResult.Result.ERROR);
        response.setStatusCode(statusCode);
        response.setBody(content);
        latch.countDown();
    }

    @Override
    public void onError(byte[] content) {
        log.debug("HTTPClientService got other error");
        response.setResult(HTTPClientServiceResult.Result.ERROR);
        response.setBody(content);
        latch.countDown();
    }

    /**
     * Headers are not kept; only the final callbacks fill the result.
     */
    @Override
    public void onGotHeaders(HashMap<String, String> headers) {

    }

    @Override
    public void onRequestComplete(int statusCode, byte[] content) {
        // Both completion paths in HTTPClient, by Content-Length and by close, arrive here.
        response.setResult(HTTPClientServiceResult.Result.OK);
        response.setStatusCode(statusCode);
        response.setBody(content);
        latch.countDown();
    }
}
