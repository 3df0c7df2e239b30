package com.weldenor.gdserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weldenor.gdserver.GDServerFixture.Lines;

/**
 * The REST jobs that reach a connected device, called as a user calls them, with the device, the
 * cameras and the app server played by the stand-ins.
 */
public class DeviceJobsTest {

    /**
     * Set in start from GDServerFixture.get, which creates the server only for the first caller
     * and returns that same instance afterwards.
     */
    private static GDServerFixture server;
    /**
     * Base REST path of the device the fixture connected in its constructor.
     */
    private static String device = "/device/" + GDServerFixture.DEVICE;

    @BeforeClass
    public static void start() throws Exception {
        server = GDServerFixture.get();
    }

    @Test
    public void deviceDetailsAndServerUrl() throws Exception {
        String details = server.get(device);
        // The fields are matched as one run in the order the server writes them, so the test fails
        // if that order changes even when the values stay right.
        assertTrue(details, details.contains("\"mac\":\"AA:BB:CC:DD:EE:01\",\"publicIpAddress\":\"127.0.0.1\","
                + "\"localIpAddress\":\"127.0.0.1\",\"versionMajor\":3,\"versionMinor\":9"));
        assertTrue(details.contains("\"gateway\":true"));
        assertTrue(server.get(device + "/serverUrl").contains("\"serverUrl\":\"" + server.url + "\""));
        // The CONNECTED message may have been printed well before this test; await searches every
        // line not yet claimed, not only new ones.
        server.appServerOutput.await("MESSAGE CONNECTED " + GDServerFixture.DEVICE);
    }

    @Test
    public void executeCommand() throws Exception {
        // The output keeps the command's trailing newline, escaped as \n inside the JSON string,
        // and a zero status.
        assertTrue(server.get(device + "/executeCommand?command=echo%20hi").endsWith("\"result\":{\"output\":\"hi\\n\",\"statusCode\":0}}"));
        assertTrue(server.get(device + "/executeCommand?command=exit%203").contains("\"statusCode\":3"));
        // Without a command parameter the job answers with an error code rather than a result.
        assertTrue(server.get(device + "/executeCommand").contains("\"errorCode\":\"NO_COMMAND\""));
    }

    @Test
    public void candidates() throws Exception {
        String query = "/candidates?stunAddr=127.0.0.1&stunPort=3478&turnAddr=127.0.0.2&turnPort=3479&turnUser=u&turnPass=p";
        String found = server.get(device + query + "&candidates=remote1");
        assertTrue(found, found.contains("srflx 127.0.0.1:3478;relay 127.0.0.2:3479;user u;for remote1"));
        assertTrue(found.matches(".*\"portRangeStart\":(\\d+),\"portRangeEnd\":\\d+.*"));
        // The same query without the candidates parameter yields this error code instead of a
        // result.
        assertTrue(server.get(device + query).contains("\"errorCode\":\"NO_CONDIDATES\""));
    }

    @Test
    public void httpClientOverProxyAndClient() throws Exception {
        String appServer = server.settings.getProperty("GDConnection.appServerRestUrl");
        for (String type : new String[] { "TCP_PROXY", "TCP_CLIENT" }) {
            String get = server.request("POST", device + "/httpclient", "{\"url\":\"" + appServer
                    + "/internal/gd/restproxy/a?b=1\",\"method\":\"GET\",\"connectionType\":\"" + type + "\"}");
            assertTrue(get, get.contains("\"bodyAsText\":\"restproxy path=/a query=b=1\""));
            String post = server.request("POST", device + "/httpclient", "{\"url\":\"" + appServer
                    + "/internal/gd/restproxy/p\",\"method\":\"POST\",\"body\":\"aGk=\",\"connectionType\":\"" + type + "\"}");
            assertTrue(post, post.contains("\"result\":\"OK\",\"statusCode\":200"));
        }
        // A url that cannot be parsed yields MALFORMED_URL for the whole request.
        assertTrue(server.request("POST", device + "/httpclient", "{\"url\":\"nothing\",\"method\":\"GET\","
                + "\"connectionType\":\"TCP_PROXY\"}").contains("MALFORMED_URL"));
    }

    @Test
    public void httpClientAnswersCameraDigestChallenge() throws Exception {
        String camera = server.cameraHttp;
        for (String type : new String[] { "TCP_PROXY", "TCP_CLIENT" }) {
            // The credentials travel in the URL's user-info part, and the job must use them to
            // answer the camera's digest challenge.
            String page = server.request("POST", device + "/httpclient", "{\"url\":\"http://admin:secret@" + camera
                    + "/protected\",\"method\":\"GET\",\"connectionType\":\"" + type + "\"}");
            assertTrue(page, page.contains("\"statusCode\":200") && page.contains("protected page of Lobby"));
            String refused = server.request("POST", device + "/httpclient", "{\"url\":\"http://admin:wrong@" + camera
                    + "/protected\",\"method\":\"GET\",\"connectionType\":\"" + type + "\"}");
            // Refused again after the digest answer: NOACCESS, or the 401 itself when its body comes apart.
            assertTrue(refused, refused.contains("\"result\":\"NOACCESS\"") || refused.contains("\"statusCode\":401"));
            // Whichever of the two refusals comes back, the protected body must not appear in it.
            assertTrue(refused, !refused.contains("protected page"));
        }
        // A POST answers with its own method and keeps its query.
        String posted = server.request("POST", device + "/httpclient", "{\"url\":\"http://admin:secret@" + camera
                + "/protected?x=1\",\"method\":\"POST\",\"body\":\"aGk=\",\"connectionType\":\"TCP_PROXY\"}");
        // The query stays on the protected path, and the digest exchange repeats the request as a
        // POST.
        assertTrue(posted, posted.contains("protected page of Lobby"));
        // A URL without a path asks for "/", which this server answers with its status line.
        assertTrue(server.request("POST", device + "/httpclient", "{\"url\":\"" + server.url
                + "\",\"method\":\"GET\",\"connectionType\":\"TCP_PROXY\"}").contains("\"statusCode\":405"));
    }

    @Test
    public void proxyAndHttpClientTest() throws Exception {
        // The url parameter is percent-encoded so that q=1 arrives as the query of /z at the app
        // server, not as a parameter of /proxy.
        assertEquals("restproxy path=/z query=q=1", server.get("/proxy/" + GDServerFixture.DEVICE + "?url="
                + server.settings.getProperty("GDConnection.appServerRestUrl") + "/internal/gd/restproxy/z%3Fq%3D1"));
        // This job is expected to answer with exactly the body of /version.
        assertEquals(server.get("/version"), server.get("/httpclienttest"));
    }

    @Test
    public void tcpProxy() throws Exception {
        // localPort=0 lets the server pick the listening port; the port it chose is read back from
        // the localPort field of the answer.
        String created = server.get(device + "/tcpProxy?localPort=0&dstAddress=127.0.0.1&dstPort="
                + server.settings.getProperty("WebServer.listenPort"));
        // The greedy pattern matches the whole body and keeps only the captured digits; without a
        // localPort field the body stays as it is and parseInt throws.
        int port = Integer.parseInt(created.replaceAll(".*\"localPort\":(\\d+).*", "$1"));
        Socket client = new Socket("127.0.0.1", port);
        client.setSoTimeout(20000);
        OutputStream out = client.getOutputStream();
        // The connection stays open, so the answer has to come without a close to push it.
        out.write("GET /version HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        InputStream in = client.getInputStream();
        StringBuilder answer = new StringBuilder();
        // Reads one byte at a time until the text ends with the closing brace of the /version
        // body; the 20 s socket timeout bounds each read.
        while (!answer.toString().endsWith("}")) {
            answer.append((char) in.read());
        }
        client.close();
        assertTrue(answer.toString(), answer.toString().startsWith("HTTP/1.1 200") && answer.toString().endsWith("\"version\":\"3.1.6\"}"));
        // A port in use gives no proxy.
        assertFalse(server.get(device + "/tcpProxy?localPort=" + port + "&dstAddress=127.0.0.1&dstPort=1").contains("SUCCESS"));
        // dstPort is required; leaving it out yields NO_DST_PORT.
        assertTrue(server.get(device + "/tcpProxy?localPort=0&dstAddress=127.0.0.1").contains("NO_DST_PORT"));
    }

    @Test
    public void configureLogger() throws Exception {
        assertTrue(server.request("POST", device + "/log", "log4j.rootLogger=DEBUG").contains("\"loggerStatus\":\"SUCCESS\""));
        server.deviceOutput.await("Logger configuration: log4j.rootLogger=DEBUG");
        // A null body sends no content, which counts as having no configuration.
        assertTrue(server.request("POST", device + "/log", null).contains("NO_LOGGER_CONFIGURATION"));
    }

    @Test
    public void discoverEachMake() throws Exception {
        // Both a lowercase and an uppercase make are accepted here, and each must list its own
        // camera with its driver name.
        assertTrue(server.get(device + "/discover?make=vivotek").contains("{\"mac\":\"00:02:D1:00:00:01\",\"ipAddress\":"
                + "\"127.0.0.1\",\"name\":\"Lobby\",\"port\":80,\"deviceDriver\":\"CameraVivotekGeneric\"}"));
        assertTrue(server.get(device + "/discover?make=TRENDNET").contains("{\"mac\":\"00:14:D1:00:00:02\",\"ipAddress\":"
                + "\"127.0.0.1\",\"name\":\"Garage\",\"port\":80,\"deviceDriver\":\"CameraNipcaGeneric\"}"));
        String compro = server.get(device + "/discover?make=COMPRO");
        // COMPRO and EDIMAX are checked against each other, so each answer must hold its own
        // camera and leave out the other's.
        assertTrue(compro, compro.contains("\"mac\":\"00:0E:22:00:00:03\"") && !compro.contains("80:1F:02"));
        String edimax = server.get(device + "/discover?make=EDIMAX");
        assertTrue(edimax, edimax.contains("\"mac\":\"80:1F:02:00:00:04\"") && !edimax.contains("00:0E:22"));
        assertTrue(server.get(device + "/discover?make=FOO").contains("INVALID_MAKE"));
        assertTrue(server.get(device + "/discoverCameraIp?mac=00:02:D1:00:00:01").contains("\"ipAddress\":\"127.0.0.1\""));
    }

    @Test
    public void setUpForwardingIsCheckedAndReported() throws Exception {
        // The job answers at once with Checking; the result arrives later as an UPNP_STATUS
        // message to the app server.
        assertTrue(server.get(device + "/setUpForwarding").contains("\"state\":\"Checking\""));
        server.deviceOutput.await("Forwarding check: JSESSIONID=");
        // The first pool port, or a later one where another device stand-in holds it.
        String status = server.appServerOutput.await("MESSAGE UPNP_STATUS " + GDServerFixture.DEVICE);
        // The pattern accepts any port from 15800 to 15899 as long as the state is Works.
        assertTrue(status, status.matches(".*\"upnpPort\":158\\d\\d,\"state\":\"Works\".*"));
        // A mac with no connected device gets CLUSTER_NOT_CONNECTED instead of a check.
        assertTrue(server.get("/device/AA:BB:CC:DD:EE:7C/setUpForwarding").contains("CLUSTER_NOT_CONNECTED"));
    }

    @Test
    public void forceUpgrade() throws Exception {
        Lines output = new Lines();
        server.connect(output, "--mac", "AA:BB:CC:DD:EE:02", "--mode", "tls");
        String upgrade = server.get("/device/AA:BB:CC:DD:EE:02/forceUpgrade");
        assertTrue(upgrade, upgrade.contains("\"status\":\"SUCCESS\""));
        output.await("Force upgrade requested");
        // Once the upgrade is requested the server drops the device, so its details are no longer
        // found.
        assertEquals("{\"status\":\"CLUSTER_NOT_CONNECTED\"}", server.get("/device/AA:BB:CC:DD:EE:02"));
    }
}
