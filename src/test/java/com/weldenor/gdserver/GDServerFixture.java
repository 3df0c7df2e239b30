package com.weldenor.gdserver;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.powermock.reflect.Whitebox;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import standin.AppServerStandIn;
import standin.CameraStandIn;
import standin.DeviceStandIn;

/**
 * Starts, once per test run, GDServer as its README does (Main's classes, web.xml,
 * applicationContext.xml) on a test settings file with free 127.0.0.1 ports and the HAZELCAST
 * engine, beside the app server and camera stand-ins, and one device stand-in connected to it.
 */
public class GDServerFixture {

    public static final String DEVICE = "AA:BB:CC:DD:EE:01";
    public static final String APP_SESSION = "app-session";

    /**
     * Shared by every test class in the JVM; created only in get.
     */
    private static GDServerFixture instance;

    /**
     * Loaded from settings.properties and then overridden, so the test values always take
     * precedence over the file.
     */
    public final Properties settings = new Properties();
    /**
     * The server's REST base, equal to GDConnection.restUrl.
     */
    public final String url;
    public AppServerStandIn appServer;
    public Lines appServerOutput = new Lines();
    public Lines cameraOutput = new Lines();
    /** Address and port of the cameras' web server. */
    public String cameraHttp;
    public DeviceStandIn device;
    public Lines deviceOutput;
    /**
     * Stays null until the polling loop in the constructor finds Jetty started, and that loop runs
     * until it is set.
     */
    public ApplicationContext context;

    /**
     * Synchronized so that test classes calling it at the same time still share one server.
     */
    public static synchronized GDServerFixture get() throws Exception {
        if (instance == null) {
            instance = new GDServerFixture();
        }
        return instance;
    }

    private GDServerFixture() throws Exception {
        settings.load(new FileInputStream("settings.properties"));
        int appPort = freePort();
        settings.setProperty("WebServer.listenPort", String.valueOf(freePort()));
        settings.setProperty("GDConnection.listenPort", String.valueOf(freePort()));
        settings.setProperty("UpdateServer.listenPort", String.valueOf(freePort()));
        settings.setProperty("SharedCache.port", String.valueOf(freePort()));
        settings.setProperty("GDConnection.restUrl", "http://127.0.0.1:" + settings.getProperty("WebServer.listenPort"));
        settings.setProperty("GDConnection.appServerRestUrl", "http://127.0.0.1:" + appPort);
        // Short periods so that timeouts and scheduled rechecks show up within the 20 s that
        // Lines.await waits.
        settings.setProperty("GDConnection.checkPeriodSeconds", "2");
        settings.setProperty("GDConnection.firmwareVersion", "3.9");
        settings.setProperty("UpnpPortForwarding.recheckSecs", "2");
        settings.setProperty("UpnpPortForwarding.checkPeriod[ms]", "1000");
        settings.setProperty("httpClientService.timeout", "5");
        settings.setProperty("dataSource.driverClassName", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while no connection is open, so
        // schema and rows survive between connections.
        settings.setProperty("dataSource.url", "jdbc:h2:mem:gdserver;MODE=PostgreSQL;DB_CLOSE_DELAY=-1");
        File file = File.createTempFile("gdserver-test", ".properties");
        file.deleteOnExit();
        // GDServer reads its settings from a file, so the changed properties are written to a
        // temporary one whose path goes in the system property below.
        settings.store(new FileOutputStream(file), null);
        url = settings.getProperty("GDConnection.restUrl");

        System.setProperty("com.weldenor.gdserver.settings", file.getAbsolutePath());
        // The JVM-wide trust store applies to every HTTPS connection made in this process.
        System.setProperty("javax.net.ssl.trustStore", "keys/device-trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        appServer = new AppServerStandIn(new String[] { "--port", String.valueOf(appPort), "--session", APP_SESSION,
                "--proxy-port", "8443" }, appServerOutput.stream);
        appServer.start();
        new CameraStandIn(new String[] { "--http-port", "0", "VIVOTEK,00:02:D1:00:00:01,127.0.0.1,Lobby",
                "TRENDNET,00:14:D1:00:00:02,127.0.0.1,Garage", "COMPRO,00:0E:22:00:00:03,127.0.0.1,Door",
                "EDIMAX,80:1F:02:00:00:04,127.0.0.1,Yard" }, cameraOutput.stream).start();
        cameraHttp = "127.0.0.1:" + cameraOutput.await("HTTP port").replaceAll(".* ", "");

        final GDServer server = new GDServer(new Settings());
        // start runs on its own thread, and the loop below polls for readiness instead of waiting
        // on it.
        Thread thread = new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "gdserver");
        // A daemon thread does not keep the JVM alive after the tests finish.
        thread.setDaemon(true);
        thread.start();
        // Gives up after 60 s, checking every 200 ms.
        long end = System.currentTimeMillis() + 60000;
        while (context == null) {
            if (System.currentTimeMillis() > end) {
                fail("GDServer did not start");
            }
            Thread.sleep(200);
            // Reflection reads the private field server of the object in server.server; both stay
            // null until start has created them.
            Server jetty = server.server == null ? null : Whitebox.<Server>getInternalState(server.server, "server");
            if (jetty != null && jetty.isStarted()) {
                // Assumes the Jetty handler is the WebAppContext, and takes the Spring context
                // from its servlet context.
                context = WebApplicationContextUtils.getWebApplicationContext(((WebAppContext) jetty.getHandler()).getServletContext());
            }
        }
        deviceOutput = new Lines();
        // The default device, verified, with keepalives and an HTTPS keystore.
        device = connect(deviceOutput, "--mac", DEVICE, "--https-keystore", "keys/device.p12");
    }

    /** A device stand-in connected to the server, verified, with keepalives every second. */
    public DeviceStandIn connect(Lines output, String... options) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("--server");
        args.add("127.0.0.1:" + settings.getProperty("GDConnection.listenPort"));
        args.add("--cert");
        args.add("keys/key.cert");
        args.add("--keepalive");
        // Keepalive every second, ahead of the caller's options, so a later --keepalive in options
        // follows it.
        args.add("1");
        for (String option : options) {
            args.add(option);
        }
        DeviceStandIn device = new DeviceStandIn(args.toArray(new String[0]), output.stream);
        device.connect();
        // For the line Verified as AA:BB:CC:DD:EE:15, split on spaces gives Verified, as and the
        // mac, so index 2 is the mac.
        String mac = output.await("Verified as").split(" ")[2];
        // The device printed that line as it sent its answer; wait until the server took it.
        for (int i = 0; i < 100 && !get("/device/" + mac).contains("\"device\":"); i++) {
            Thread.sleep(50);
        }
        return device;
    }

    public String get(String path) throws Exception {
        return request("GET", path, null);
    }

    /** The body of an HTTP request to this server's REST API; a body given is sent as JSON. */
    public String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + path).openConnection();
        connection.setRequestMethod(method);
        // A 30 s read timeout on each request.
        connection.setReadTimeout(30000);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // For 400 and above the body comes from the error stream, since getInputStream would throw
        // an exception.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(DeviceStandIn.readAll(in), StandardCharsets.UTF_8).trim();
    }

    /**
     * Binding port 0 lets the OS choose; the socket is closed so that the server can bind that
     * port later.
     */
    public static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** The lines a stand-in printed, to wait on. */
    public static class Lines {
        /**
         * Also serves as the lock and the monitor that writers notify and await waits on.
         */
        private final List<String> lines = new ArrayList<String>();
        private final StringBuilder current = new StringBuilder();
        /**
         * Indexes into lines that await has already returned, so no line is handed out twice.
         */
        private final java.util.Set<Integer> awaited = new java.util.HashSet<Integer>();
        /**
         * Each byte written becomes one char; a newline closes the current line, adds it and wakes
         * every waiter.
         */
        public final PrintStream stream = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (lines) {
                    if (b == '\n') {
                        lines.add(current.toString());
                        current.setLength(0);
                        lines.notifyAll();
                    } else {
                        current.append((char) b);
                    }
                }
            }
        }, true);

        /** The first line not awaited before that contains text. */
        public String await(String text) throws InterruptedException {
            // The deadline covers the whole call, not each wait.
            long end = System.currentTimeMillis() + 20000;
            synchronized (lines) {
                while (true) {
                    for (int i = 0; i < lines.size(); i++) {
                        // Scans from the oldest line, so for two lines containing the same text,
                        // successive calls return them in the order they were printed.
                        if (!awaited.contains(i) && lines.get(i).contains(text)) {
                            awaited.add(i);
                            return lines.get(i);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        fail("No line with '" + text + "' in " + lines);
                    }
                    // wait releases the lock so writers can add lines; a wakeup from notifyAll or
                    // the timeout leads to a full rescan.
                    lines.wait(left);
                }
            }
        }
    }
}
