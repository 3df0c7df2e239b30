package com.weldenor.gdserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.weldenor.gdserver.GDServerFixture.Lines;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.service.impl.StartupDoneServiceImpl;

import standin.DeviceStandIn;

/**
 * The jobs of the device connection and of the parts beside it, with device stand-ins sending
 * what a device sends.
 */
public class DeviceConnectionTest {

    private static GDServerFixture server;

    @BeforeClass
    public static void start() throws Exception {
        server = GDServerFixture.get();
    }

    @Test
    public void connectsTheEncryptedWays() throws Exception {
        for (String mode : new String[] { "tls", "encrypt" }) {
            Lines output = new Lines();
            String mac = mode.equals("tls") ? "AA:BB:CC:DD:EE:11" : "AA:BB:CC:DD:EE:12";
            DeviceStandIn device = server.connect(output, "--mac", mac, "--mode", mode);
            String verified = output.await("checks out");
            assertTrue(verified, verified.endsWith("checks out: true"));
            // The address it reports in its salt is kept the HelloTls way too.
            String details = server.get("/device/" + mac);
            assertTrue(details, details.contains("\"publicIpAddress\":\"127.0.0.1\"") && details.contains("\"encryptedControlConnection\":true"));
            // Frames both ways now travel AES encrypted.
            assertTrue(server.get("/device/" + mac + "/executeCommand?command=echo%20" + mode).contains("\"output\":\"" + mode));
            output.await("KeepAliveResponse");
            device.close();
        }
    }

    @Test
    public void silentDeviceIsPurgedAndReported() throws Exception {
        Lines output = new Lines();
        String mac = "AA:BB:CC:DD:EE:13";
        server.connect(output, "--mac", mac, "--keepalive", "0");
        server.appServerOutput.await("MESSAGE CONNECTED " + mac);
        assertTrue(server.request("PUT", "/device/" + mac + "/registered?registered=true", null).contains("SUCCESS"));
        // Two check periods of 2 s without a keepalive.
        assertTrue(server.appServerOutput.await("MESSAGE DISCONNECTED " + mac).contains("REASON=TIMEOUT"));
        output.await("Connection closed by the server");
        assertEquals("{\"status\":\"CLUSTER_NOT_CONNECTED\"}", server.get("/device/" + mac));
    }

    @Test
    public void olderFirmwareIsToldToUpgrade() throws Exception {
        Lines output = new Lines();
        new DeviceStandIn(new String[] { "--server", "127.0.0.1:" + server.settings.getProperty("GDConnection.listenPort"),
                "--mac", "AA:BB:CC:DD:EE:14", "--version", "3.8" }, output.stream).connect();
        output.await("Force upgrade requested");
    }

    @Test
    public void logsAndRestProxyRequestsReachTheAppServer() throws Exception {
        server.device.command("logs boot finished");
        server.appServerOutput.await("MESSAGE LOGS " + GDServerFixture.DEVICE + " {VALUE=boot finished}");
        // The device's own mac replaces any it names.
        server.device.command("restproxy /status?x=1&mac=other");
        assertTrue(server.deviceOutput.await("RestProxyResponse").endsWith("restproxy path=/status query=x=1&mac=AA%3ABB%3ACC%3ADD%3AEE%3A01"));
        server.device.command("restproxy http://127.0.0.2/elsewhere");
        assertTrue(server.deviceOutput.await("RestProxyResponse").matches("RestProxyResponse \\d+: "));
    }

    @Test
    public void sessionVerification() throws Exception {
        Lines output = new Lines();
        DeviceStandIn device = server.connect(output, "--mac", "AA:BB:CC:DD:EE:15", "--https-keystore", "keys/device.p12");
        server.get("/device/AA:BB:CC:DD:EE:15/setUpForwarding");
        output.await("Forwarding check: JSESSIONID=");
        // The id the forwarding check sent is good once, here; the app server knows its own.
        device.command("verifysession last");
        assertEquals("VerifySessionResponse: success 0.0.0.0:0", output.await("VerifySessionResponse"));
        device.command("verifysession last");
        assertEquals("VerifySessionResponse: failure", output.await("VerifySessionResponse"));
        device.command("verifysession " + GDServerFixture.APP_SESSION);
        assertEquals("VerifySessionResponse: success 127.0.0.1:8443", output.await("VerifySessionResponse"));
        device.command("verifysession unknown");
        assertEquals("VerifySessionResponse: failure", output.await("VerifySessionResponse"));
    }

    @Test
    public void keyRequests() throws Exception {
        server.device.command("keysign to be signed");
        assertEquals("KeySignResponse: signature checks out: true", server.deviceOutput.await("KeySignResponse"));
        server.device.command("keydecrypt premaster");
        assertEquals("KeyDecryptResponse: premaster", server.deviceOutput.await("KeyDecryptResponse"));
        server.device.command("keydhm");
        assertEquals("KeyDhmCalcSecretResponse: shared secret matches: true", server.deviceOutput.await("KeyDhmCalcSecretResponse"));
    }

    @Test
    public void updateServerNamesTheFirmware() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        socket.setSoTimeout(5000);
        byte[] request = { (byte) 0xAA, (byte) 0xBB, 0, 0, 0, 1, 3, 9, 1, 1 };
        int port = Integer.parseInt(server.settings.getProperty("UpdateServer.listenPort"));
        socket.send(new DatagramPacket(request, 9, InetAddress.getByName("127.0.0.1"), port));
        socket.send(new DatagramPacket(request, 10, InetAddress.getByName("127.0.0.1"), port));
        DatagramPacket answer = new DatagramPacket(new byte[200], 200);
        socket.receive(answer);
        socket.close();
        // The short request goes unanswered, so this is the answer to the full one.
        assertEquals(134, answer.getLength());
        assertTrue(new String(answer.getData(), 0, 128, StandardCharsets.US_ASCII).startsWith("gdclient-firmware.bin\u0000"));
        assertTrue(Arrays.equals(new byte[] { 127, 0, 0, 1, 0, 69 }, Arrays.copyOfRange(answer.getData(), 128, 134)));
    }

    @Test
    public void registeredDevicesForwardingIsRecheckedOnSchedule() throws Exception {
        Lines output = new Lines();
        String mac = "AA:BB:CC:DD:EE:16";
        // Its public address answers no check, so no port works.
        DeviceStandIn device = server.connect(output, "--mac", mac, "--public-ip", "127.0.0.16");
        server.appServerOutput.await("MESSAGE CONNECTED " + mac);
        server.request("PUT", "/device/" + mac + "/registered?registered=true", null);
        // Nobody asks: the schedule finds no working forwarding and sets one up, then walks the pool.
        output.await("Forwarding port 15800");
        output.await("Forwarding port 15802");
        device.close();
    }

    @Test
    public void startupMarksThisNodesSessionsDisconnected() throws Exception {
        // As a node at 127.0.0.3 starts, so that this node's live sessions stay as they are.
        SessionDao sessions = server.context.getBean(DaoFactory.class).getSessionDao();
        sessions.store("AA:BB:CC:DD:EE:17", new SessionEntity("127.0.0.1", "127.0.0.1", "http://127.0.0.3:8080", true));
        sessions.store("AA:BB:CC:DD:EE:18", new SessionEntity("127.0.0.1", "127.0.0.1", "http://127.0.0.2:8080", true));
        StartupDoneServiceImpl startup = new StartupDoneServiceImpl();
        startup.setDaoFactory(server.context.getBean(DaoFactory.class));
        startup.setServerUrl("http://127.0.0.3:8080");
        startup.updateSessions();
        assertNull(sessions.get("AA:BB:CC:DD:EE:17").getServerUrl());
        assertEquals("http://127.0.0.2:8080", sessions.get("AA:BB:CC:DD:EE:18").getServerUrl());
        // A URL without a port or a scheme takes the defaults; one that cannot be parsed is refused.
        assertEquals("https://127.0.0.1:443", new SessionEntity(null, null, "https://127.0.0.1", true).getServerUrl());
        assertEquals("http://127.0.0.1:8080", new SessionEntity(null, null, "//127.0.0.1:8080", true).getServerUrl());
        try {
            new SessionEntity(null, null, "http://127.0.0.1:8080/a b", true);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void sqlSessionEngine() throws Exception {
        javax.sql.DataSource dataSource = server.context.getBean(javax.sql.DataSource.class);
        java.sql.Connection connection = dataSource.getConnection();
        connection.createStatement().execute(new String(DeviceStandIn.readAll(new java.io.FileInputStream("schema.sql")),
                StandardCharsets.US_ASCII));
        connection.close();
        DaoFactory factory = new DaoFactory();
        factory.setApplicationContext(server.context);
        factory.setPersistanceEngine("sql");
        SessionDao sessions = factory.getSessionDao();
        String mac = "AA:BB:CC:DD:EE:19";
        assertFalse(sessions.isDeviceRegistered(mac));
        sessions.store(mac, new SessionEntity("127.0.0.1", "127.0.0.1", server.url, false));
        sessions.registered(mac, true);
        assertTrue(sessions.isDeviceRegistered(mac));
        sessions.store(mac, new SessionEntity("127.0.0.3", "127.0.0.1", server.url, true));
        assertEquals("127.0.0.3", sessions.get(mac).getPublicIp());
        assertEquals(1, sessions.getSessions().size());
        sessions.remove(mac);
        assertNull(sessions.get(mac));
    }
}
