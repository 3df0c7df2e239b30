package com.weldenor.gdserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The REST jobs that need no device, called as a user calls them.
 */
public class RestApiTest {

    private static GDServerFixture server;

    @BeforeClass
    public static void start() throws Exception {
        server = GDServerFixture.get();
    }

    @Test
    public void versionHeapAndWorkerQueue() throws Exception {
        assertEquals("{\"status\":\"SUCCESS\",\"errorCode\":null,\"serverUrl\":null,\"version\":\"3.1.6\"}",
                server.get("/version"));
        assertTrue(server.get("/sys/heapstats").matches("\\d+/\\d+/\\d+"));
        assertTrue(server.get("/worker/messages/count").matches("\\d+"));
    }

    @Test
    public void dnsRecords() throws Exception {
        String record = "{\"name\":\"cam.example\",\"mac\":\"AA:BB:CC:DD:EE:77\",\"type\":\"LOCAL\"}";
        assertTrue(server.request("POST", "/dns", record).contains("\"status\":\"SUCCESS\""));
        assertTrue(server.get("/dns/cam.example").contains("\"domainName\":" + record));
        server.request("DELETE", "/dns/cam.example", null);
        assertTrue(server.get("/dns/cam.example").contains("\"domainName\":null"));
        assertTrue(server.request("POST", "/dns", "{\"mac\":\"AA\",\"type\":\"LOCAL\"}").contains("\"errorCode\":\"NO_NAME\""));
        assertTrue(server.request("POST", "/dns", "{\"name\":\"a\",\"mac\":\"AA\"}").contains("\"errorCode\":\"NO_TYPE\""));
    }

    @Test
    public void testConnectAndDisconnectReachAppServer() throws Exception {
        String mac = "AA:BB:CC:DD:EE:70";
        server.context.getBean(com.weldenor.gdserver.db.dao.DaoFactory.class).getSessionDao().store(mac,
                new com.weldenor.gdserver.db.entity.SessionEntity("127.0.0.1", "127.0.0.1", server.url, true));
        assertEquals("OK", server.get("/test/device/" + mac + "/connect"));
        assertTrue(server.appServerOutput.await("MESSAGE CONNECTED " + mac).contains("REGISTERED=true"));
        assertEquals("true", server.get("/device/" + mac + "/registered"));
        assertTrue(server.request("PUT", "/device/" + mac + "/registered", null).contains("NO_REGISTERED_STATUS"));
        // Disconnected within recheckSecs, before anything checks the made-up device's forwarding.
        assertEquals("OK", server.get("/test/device/" + mac + "/disconnect"));
        assertTrue(server.appServerOutput.await("MESSAGE DISCONNECTED " + mac).contains("REASON=MANUAL"));
        assertTrue(server.request("PUT", "/device/" + mac + "/registered?registered=false", null).contains("SUCCESS"));
        assertEquals("false", server.get("/device/" + mac + "/registered"));
        server.request("PUT", "/registered", "{\"batch\":{\"" + mac + "\":true}}");
        assertEquals("true", server.get("/device/" + mac + "/registered"));
        assertEquals("ok", server.get("/sessions"));
    }

    @Test
    public void restFilterAnswersForDevicesNotHere() throws Exception {
        assertEquals("{\"status\":\"CLUSTER_NOT_CONNECTED\"}", server.get("/device/AA:BB:CC:DD:EE:7F"));
        // A device whose session names another node is sent there; this node's own URL is not.
        server.context.getBean(com.weldenor.gdserver.db.dao.DaoFactory.class).getSessionDao().store("AA:BB:CC:DD:EE:7E",
                new com.weldenor.gdserver.db.entity.SessionEntity("127.0.0.2", "127.0.0.2", "http://127.0.0.2:8080", true));
        assertEquals("{\"status\":\"OTHER_NODE\",\"serverUrl\":\"http://127.0.0.2:8080\"}",
                server.get("/device/AA:BB:CC:DD:EE:7E/executeCommand?command=ls"));
        // serverUrl and registered are answered here whatever node holds the device.
        assertTrue(server.get("/device/AA:BB:CC:DD:EE:7E/serverUrl").contains("\"serverUrl\":\"http://127.0.0.2:8080\""));
        server.context.getBean(com.weldenor.gdserver.db.dao.DaoFactory.class).getSessionDao().store("AA:BB:CC:DD:EE:7D",
                new com.weldenor.gdserver.db.entity.SessionEntity("127.0.0.2", "127.0.0.2", server.url, true));
        assertEquals("{\"status\":\"CLUSTER_NOT_CONNECTED\"}", server.get("/device/AA:BB:CC:DD:EE:7D"));
    }
}
