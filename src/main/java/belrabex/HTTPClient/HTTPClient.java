/*
 * An asynchronous HTTP/1.1 client that runs over a TCP proxy session. get or post records the
 * request, builds the request line and headers, and asks the proxy to connect. The proxy then
 * calls accepted, which writes the request, and received, which collects reply bytes up to the
 * blank line, parses the status and headers, and buffers the body until Content-Length bytes
 * arrive or closed is called; results go to HTTPClientResult. A 401 with WWW-Authenticate causes
 * one retry with Basic or Digest credentials on a new session, and a second 401 reports no access.
 * Every proxy callback is ignored unless its session id matches sessionId, which disconnect sets
 * to 0.
 */
package belrabex.HTTPClient;

import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;
import belrabex.Utility;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class HTTPClient implements TCPProxyResponseInterface {
    private enum SendMethod {
        GET,
        POST
    }

    private static Logger log = Logger.getLogger(HTTPClient.class);
    private TCPProxyInterface tcpProxy;
    /**
     * Id returned by tcpProxy.connect for the current request; 0 means there is no live session.
     */
    private long sessionId;
    private String requestLine;
    /**
     * Kept across the authentication retry, so the Authorization header put by handle is still
     * present when get or post rebuilds the request.
     */
    private HashMap<String,String> requestHeaders = new HashMap<>();
    /**
     * Keys are lowercased by extractResponseHeaders, so lookups use names such as "content-length"
     * and "www-authenticate".
     */
    private HashMap<String,String> responseHeaders = new HashMap<>();
    private int statusCode;
    /**
     * Body bytes that follow the header block; handle resets it before a retry.
     */
    private ByteArrayOutputStream contentBuffer = new ByteArrayOutputStream();
    /**
     * Reply text collected until the blank line ending the headers; sendRequest empties it for
     * each new request.
     */
    private StringBuilder headerBuffer = new StringBuilder();
    /**
     * Set once credentials have been resent, so a second 401 ends with onNoAccessError instead of
     * another retry.
     */
    private boolean sentAuthentication = false;
    private boolean gotHeaders = false;
    private String sep = "\r\n";
    private String sepOnlyN = "\n";
    private String username = "";
    private String password = "";
    private HTTPClientResult resultCallback;
    /**
     * -1 means no Content-Length was seen, so the body is complete only when the session closes.
     */
    private int responseContentLength = -1;
    /**
     * received and closed can both reach completion; this flag keeps onRequestComplete to a single
     * call.
     */
    private boolean onRequestCompleteCalled = false;
    /**
     * Incremented for each Digest header built and sent as the eight-digit nc value.
     */
    private int nonceCount = 0;
    private URL url = null;
    private RandomGenerator randomGenerator;
    private String deviceId;
    /**
     * Stays null until a 401 challenge is parsed; afterwards it holds the lowercased scheme, and
     * get and post no longer add Basic credentials up front.
     */
    private String authType = null;
    private String authParams;
    private SendMethod sendMethod;
    private Map<String,String> additionalRequestHeaders;
    private byte[] postBody;


    public HTTPClient(TCPProxyInterface tcpProxy, HTTPClientResult result) {
        this.tcpProxy = tcpProxy;
        this.resultCallback = result;
    }

    /**
     * Sets up the request and starts the connection, returning true only if connect gave a nonzero
     * session id. The response comes later through the proxy callbacks. User info "u:p" gives
     * username "u" and password "p"; with no colon only the username is set.
     */
    public boolean get(String deviceId, URL url) {
        log.debug("get(deviceId=" + deviceId + ", url=" + url + ")");
        this.url = url;
        this.deviceId = deviceId;
        this.sendMethod = SendMethod.GET;
        
        if (url.getUserInfo() != null) {
            String[] userInfo = url.getUserInfo().split(":");
            if(userInfo.length >0) {
                username = userInfo[0];
            }
            if(userInfo.length > 1) {
                password = userInfo[1];
            }
        }

        requestLine = "GET " + requestTarget() + " HTTP/1.1";
        requestHeaders.put("Host", url.getHost());
        requestHeaders.put("Connection", "close");

        // Basic credentials are sent up front only before any challenge; on a retry handle has
        // already put the header the server asked for.
        if (authType == null && !username.equals("")) {
            addBasicAuth();
        }

        log.trace("authType: " + authType);
        log.trace("authParams: " + authParams);
        log.trace("nonceCount: " + nonceCount);

        if (tcpProxy == null) {
            log.error("HTTPClient.get(): tcpProxy == null");
            return false;
        }

        // getPort is -1 when the URL names no port, so the scheme's default is used, for example
        // 80 for http.
        sessionId = tcpProxy.connect(deviceId, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), this);
        log.debug("HTTPClient: sessionId: " + sessionId + ", sending: " + requestLine);
        // A session id of 0 from connect counts as a failed connection.
        if (sessionId == 0) {
            log.debug("SessionId is 0. Returning false value!");
            return false;
        }
        return true;
    }

    /**
     * Works like get, but body must not be null because its length fills Content-Length. The
     * additional headers are put after Host, Connection and Content-Length, so they replace any of
     * those with the same name.
     */
    public boolean post(String deviceId, URL url, Map<String,String> additionalRequestHeaders, byte[] body) {
        log.debug("post(deviceId=" + deviceId + ", url=" + url + ", additionalRequestHeaders=" + additionalRequestHeaders + ", body=" + body + ")");
        this.url = url;
        this.deviceId = deviceId;
        this.sendMethod = SendMethod.POST;
        this.additionalRequestHeaders = additionalRequestHeaders;
        this.postBody = body;

        if (url.getUserInfo() != null) {
            String[] userInfo = url.getUserInfo().split(":");
            if(userInfo.length >0) {
                username = userInfo[0];
            }
            if(userInfo.length > 1) {
                password = userInfo[1];
            }
        }

        requestLine = "POST " + requestTarget() + " HTTP/1.1";
        requestHeaders.put("Host", url.getHost());
        requestHeaders.put("Connection", "close");
        requestHeaders.put("Content-Length", String.valueOf(body.length));

        if(additionalRequestHeaders != null) {
            requestHeaders.putAll(additionalRequestHeaders);
        }
        if (authType == null && !username.equals("")) {
            addBasicAuth();
        }

        log.trace("authType: " + authType);
        log.trace("authParams: " + authParams);
        log.trace("nonceCount: " + nonceCount);

        if (tcpProxy == null) {
            log.error("HTTPClient.post(): tcpProxy == null");
            return false;
        }

        sessionId = tcpProxy.connect(deviceId, url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort(), this);
        log.debug("HTTPClient: sessionId: " + sessionId + ", sending: " + requestLine);
        if (sessionId == 0) {
            log.debug("SessionId is 0. Returning false value!");
            return false;
        }
        return true;
    }

    /**
     * The path, "/" when the URL has none, and the query, if any.
     */
    private String requestTarget() {
        return (url.getPath().isEmpty() ? "/" : url.getPath()) + (url.getQuery() != null ? "?" + url.getQuery() : "");
    }

    private void addBasicAuth() {
        log.trace("start addBasicAuth");
        // The Basic token is the Base64 of "username:password", with bytes in the platform default
        // charset.
        String token = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
        requestHeaders.put("Authorization", "Basic " + token);
    }

    /**
     * Pads the count to eight integer digits with no decimal part, so 1 becomes "00000001".
     */
    private String formatNonceCount(int nonceCount) {
        DecimalFormat nonceCountFormat = new DecimalFormat("#0000.###");
        nonceCountFormat.setMinimumIntegerDigits(8);
        nonceCountFormat.setDecimalSeparatorAlwaysShown(false);
        return nonceCountFormat.format(nonceCount);
    }

    /**
     * Builds a Digest Authorization header from the challenge parameters, with a fresh cnonce and
     * the next nonce count. setRandomGenerator must have been called first, because the cnonce
     * comes from randomGenerator.
     */
    private void addDigestAuth(String paramsText) {
        log.trace("start addDigestAuth(" + paramsText + ")");

        Map<String,String> params = parseAuthenticateParams(paramsText);
        // When the challenge asks for auth-int, this empty string is the body that gets hashed.
        String entityBody = "";
        String cnonce = randomGenerator.generate();
        nonceCount++;
        String nc = formatNonceCount(nonceCount);
        String uri = requestTarget();

        String token = generateDigestAuthHTTPToken(username, password,
                params.get("realm"), params.get("nonce"),
                cnonce, nc, uri, params.get("qop"), entityBody);

        StringBuilder response = new StringBuilder();
        response.append("Digest username=\"" + username + "\",");
        response.append("realm=\"" + params.get("realm") + "\",");
        response.append("nonce=\"" + params.get("nonce") + "\",");
        response.append("uri=\"" + uri + "\",");
        response.append("qop=" + params.get("qop") + ",");
        response.append("nc=" + nc + ",");
        response.append("cnonce=\"" + cnonce + "\",");
        response.append("response=\"" + token + "\"");
        // opaque is echoed back only when the challenge supplied one.
        if(params.containsKey("opaque")) {
            response.append(",opaque=\"" + params.get("opaque") + "\"");
        }
        log.trace("Created digest token: " + response.toString());
        requestHeaders.put("Authorization", response.toString());
    }

    /**
     * Splits the challenge on commas and each piece on "=". Only pieces that give exactly two
     * parts are kept, with trimmed lowercase keys and quote-free values. Example: realm="x",
     * nonce="y" gives realm to x and nonce to y.
     */
    private Map<String,String> parseAuthenticateParams(String paramsText) {
        Map<String,String> result = new HashMap<>();
        String[] params = paramsText.split(",");
        for(int i=0; i<params.length; i++) {
            String[] paramValue = params[i].split("=");
            if(paramValue.length == 2) {
                String key = paramValue[0].trim().toLowerCase();
                String value = paramValue[1].replace("\"", "").trim();
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Computes the Digest response with Utility.generateMD5: HA1 over user:realm:password, HA2
     * over method:uri, then a hash of HA1:nonce:nc:cnonce:qop:HA2 when qop is present, or of
     * HA1:nonce:HA2 when it is not.
     */
    private String generateDigestAuthHTTPToken(String username, String password, String realm,
                                               String nonce, String cnonce, String nc,
                                               String uri, String qop, String entityBody) {
        String HA1data = username + ':' + realm + ':' + password;
        String HA1 = Utility.generateMD5(HA1data);

        // HA2 = MD5(method:uri). For auth-int the entity hash is appended with no separator.
        String HA2data = sendMethod.name() + ":" + uri;
        if (qop != null && qop.equals("auth-int")) {
            HA2data += Utility.generateMD5(entityBody);
        }
        String HA2 = Utility.generateMD5(HA2data);

        String responseData = null;
        if (qop != null && !qop.equals("") && qop.length() != 0) {
            responseData = HA1 + ':' + nonce + ':' + nc + ':' + cnonce + ':' + qop + ':' + HA2;
        } else {
            responseData = HA1 + ':' + nonce + ':' + HA2;
        }

        return Utility.generateMD5(responseData);
    }

    /**
     * Writes the request line, one "Key: value" CRLF line per header in HashMap order, and a blank
     * line; for POST the body bytes follow. It then clears the header-parsing state so the reply
     * on this session is parsed from the start.
     */
    private void sendRequest() {
        log.trace("start sendRequest");
        StringBuilder request = new StringBuilder(requestLine);
        request.append(sep);
        for (Map.Entry<String, String> entry : requestHeaders.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            request.append(key + ": " + value + sep);
        }
        request.append(sep);
        log.debug("sendRequest: " + requestLine);

        if (sendMethod == SendMethod.GET) {
            tcpProxy.send(sessionId, request.toString().getBytes());
        } else {
        	ByteArrayOutputStream postBodyStream = new ByteArrayOutputStream();
        	byte[] req = request.toString().getBytes();
        	postBodyStream.write(req, 0, req.length);
        	postBodyStream.write(postBody, 0, postBody.length);
            log.trace("request length: " + postBodyStream.size());
            tcpProxy.send(sessionId, postBodyStream.toByteArray());
        }
        gotHeaders = false;
        headerBuffer = new StringBuilder();
    }

    private void extractResponseHeaders(String headersBuffer) {
        // The header block is split on CRLF; lines without a colon are skipped, and earlier
        // response headers are cleared first.
        String[] headerLines = headersBuffer.split(sep);
        responseHeaders.clear();
        for(int i=0; i<headerLines.length; i++) {
            // Split at the first colon only, so a value with its own colon, such as a time, is kept.
            String[] headerLine = headerLines[i].split(":\\s*", 2);
            if(headerLine.length == 2) {
                responseHeaders.put(headerLine[0].toLowerCase(), headerLine[1]);
            }
        }
    }

    /**
     * Returns true when the response is not a 401 challenge, so the caller goes on. Returns false
     * when handle has taken over: on a repeated 401 it reports no access and disconnects, and on a
     * first 401 it adds credentials and resends.
     */
    private boolean handle() {
        if (statusCode == 401 && responseHeaders.get("www-authenticate") != null) {
            log.trace("Authorization required");

            if (sentAuthentication) {
                if(resultCallback != null) {
                    resultCallback.onNoAccessError();
                }
                log.trace("disconnect");
                disconnect();
                return false;
            }

            String auth = responseHeaders.get("www-authenticate");
            // Example: `Digest realm="x", nonce="y"` gives authType "digest" and authParams
            // `realm="x", nonce="y"`.
            int spacePos = auth.indexOf(' ');
            authType = auth.substring(0, spacePos).toLowerCase();
            authParams = auth.substring(spacePos + 1);

            // Any scheme other than basic is answered as Digest.
            if(authType.equals("basic")) {
                log.trace("Authorization type: basic");
                addBasicAuth();
            } else {
                log.trace("Authorization type: digest");
                addDigestAuth(authParams);
            }
            log.trace("Sending auth request");

            // The old session is closed and the same request is reissued on a new session.
            // contentBuffer and the length are reset so the challenge does not mix into the next
            // reply.
            disconnect();

            contentBuffer.reset();
            responseContentLength = -1;
            boolean resent;
            if(sendMethod == SendMethod.GET) {
                // Reconnects through get or post. Because authType is now set, the Authorization
                // header just built is not replaced by Basic credentials.
                resent = get(deviceId, url);
            } else {
                resent = post(deviceId, url, additionalRequestHeaders, postBody);
            }
            if (!resent && resultCallback != null) {
                resultCallback.onError(contentBuffer.toByteArray());
            }
            sentAuthentication = true;
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ignores data for other sessions. Before the headers are complete, text is added to
     * headerBuffer; once the blank line is found, it parses the status line and headers, moves the
     * remaining bytes of the chunk into contentBuffer, and routes 401, non-2xx and 2xx replies.
     * After that, chunks go straight to the body, and completion is checked against
     * Content-Length.
     */
    @Override
    public void received(long sessionId, byte[] data) {
        log.trace("start received " + data.length + " bytes for sessionId=" + sessionId + ")");

        if(this.sessionId != sessionId) {
            return;
        }
        
        if (gotHeaders) {
            contentBuffer.write(data, 0, data.length);
        } else {
            // Length before this chunk, used to map the header end found in headerBuffer back into
            // data.
            int prevHeaderBufferSize = headerBuffer.length();
            headerBuffer.append(new String(data));

            // CRLF CRLF is tried first, then a bare LF LF.
            int headersEnd = headerBuffer.indexOf(sep + sep);
            if(headersEnd < 0) {
                headersEnd = headerBuffer.indexOf(sepOnlyN + sepOnlyN);
            }
            // position of the header end relative to the current data chunk
            int headersEndData = headersEnd - prevHeaderBufferSize;
            if (headersEnd > 0) {
                log.trace("headerBuffer: " + headerBuffer.toString());

                int responseLineEnd = headerBuffer.indexOf(sep);
                String responseLine = headerBuffer.substring(0, responseLineEnd);
                String[] responseLineParts = responseLine.split(" ");
                // The status line needs at least two space-separated parts: "HTTP/1.1 200 OK"
                // gives "200". A code that is not a number makes parseInt throw out of received.
                if (responseLineParts.length < 2) {
                    if(resultCallback != null) {
                        resultCallback.onError(contentBuffer.toByteArray());
                    }
                    disconnect();
                    return;
                }

                String statusCodeStr = responseLineParts[1];
                statusCode = Integer.parseInt(statusCodeStr);

                int endOfHeaders = headerBuffer.indexOf(sep + sep);
                int sepLength = sep.length();
                if(endOfHeaders < 0) {
                    endOfHeaders = headerBuffer.indexOf(sepOnlyN + sepOnlyN);
                    sepLength = sepOnlyN.length();
                }

                int startOfHeaders = responseLineEnd + sepLength;
                // With no header lines between the status line and the blank line, header parsing
                // is skipped.
                if (startOfHeaders < endOfHeaders) {
                    String headersBuffer = headerBuffer.substring(startOfHeaders, endOfHeaders);
                    log.trace("got headers: " + headersBuffer);
                    extractResponseHeaders(headersBuffer);
                    if (responseHeaders.containsKey("content-length")) {
                        responseContentLength = Integer.parseInt(responseHeaders.get("content-length"));
                    }
                }

                gotHeaders = true;

                log.trace("end of headers: " + (headersEndData + sepLength * 2));
                // Only bytes of this chunk past the blank line belong to the body.
                if (headersEndData + sepLength * 2 < data.length) {
                    contentBuffer.write(data, headersEndData + sepLength * 2, data.length - headersEndData - sepLength * 2);
                }

                // A 401 waits until the whole challenge body has arrived before handle runs. With
                // no Content-Length, the length is -1, so handle runs at once.
                if (statusCode == 401) {
                    if(contentBuffer.size() < responseContentLength) {
                        return;
                    } else {
                        if(!handle()) {
                            return;
                        }
                    }
                }

                // A status outside 200–299 ends the request here, including a 401 without
                // WWW-Authenticate.
                if (statusCode < 200 || statusCode >= 300) {
                    if(resultCallback != null) {
                        resultCallback.onHttpError(statusCode, contentBuffer.toByteArray());
                    }
                    disconnect();
                    return;
                }

                if(resultCallback != null) {
                    resultCallback.onGotHeaders(responseHeaders);
                }
            }
        }

        // Body complete by Content-Length. For a 2xx reply handle returns true, so this goes
        // straight on to onRequestComplete.
        if (responseContentLength != -1 && contentBuffer.size() >= responseContentLength) {
            if(!sentAuthentication) {
                if(!handle()) {
                    return;
                }
            }
            if(!onRequestCompleteCalled && resultCallback != null) {
                log.debug("calling onRequestComplete (contentLength)");
                resultCallback.onRequestComplete(statusCode, contentBuffer.toByteArray());
                onRequestCompleteCalled = true;
            }
            disconnect();
        }
    }

    @Override
    public void accepted(long sessionId) {
        log.debug("start accepted(" + sessionId + ")");

        if(this.sessionId != sessionId) {
            return;
        }
        
        sendRequest();
    }

    @Override
    public void error(long sessionId) {
        log.debug("start error(" + sessionId + ")");

        if(this.sessionId != sessionId) {
            return;
        }

        if(resultCallback != null) {
            resultCallback.onError(contentBuffer.toByteArray());
        }
    }

    @Override
    public void closed(long sessionId) {
        log.debug("start closed(" + sessionId + ")");

        if(this.sessionId != sessionId) {
            return;
        }

        if(gotHeaders) {
            if(!onRequestCompleteCalled && resultCallback != null) {
                log.debug("calling onRequestComplete (closed)");
                resultCallback.onRequestComplete(statusCode, contentBuffer.toByteArray());
                onRequestCompleteCalled = true;
            }
            this.sessionId = 0;
        } else {
            if(resultCallback != null) {
                resultCallback.onError(contentBuffer.toByteArray());
            }
        }
    }

    @Override
    public void deviceDisconnected(long sessionId) {
        log.debug("start deviceDisconnected(" + sessionId + ")");

        if(this.sessionId != sessionId) {
            return;
        }

        if(resultCallback != null) {
            resultCallback.onError(contentBuffer.toByteArray());
        }
    }

    /**
     * Must be called before a Digest challenge is handled; HTTPClientService sets a new one before
     * each request.
     */
    public void setRandomGenerator(RandomGenerator randomGenerator) {
        this.randomGenerator = randomGenerator;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Closes the session; any later events for it fail the session id check and are ignored.
     */
    public void cancel() {
        disconnect();
    }

    /**
     * Ends the current session. Events that follow for it, such as the closed() a TCPClient
     * reports from its own disconnect, then fail the id check.
     */
    private void disconnect() {
        long session = sessionId;
        sessionId = 0;
        tcpProxy.disconnect(session);
    }
}
