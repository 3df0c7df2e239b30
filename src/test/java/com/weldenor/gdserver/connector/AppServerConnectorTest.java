package com.weldenor.gdserver.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class AppServerConnectorTest {

    @Test
    public void selfSignedModeStillChecksTheHostName() throws Exception {
        // An app server with the device's self-signed certificate, made for 127.0.0.1 alone.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream("keys/device.p12"), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("answer".getBytes());
            exchange.close();
        });
        server.start();
        AppServerConnector connector = new AppServerConnector();
        connector.setAllowSelfSignedCertificates(true);
        connector.setTryCount(1);
        connector.setServerUrl("https://127.0.0.1:" + server.getAddress().getPort());
        assertEquals("answer", connector.getRaw("/x"));
        connector.setServerUrl("https://localhost:" + server.getAddress().getPort());
        assertNull(connector.getRaw("/x"));
        server.stop(0);
    }

    @Test
    public void workersEndWithTheExecutor() throws Exception {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.initialize();
        AppServerConnector connector = new AppServerConnector();
        connector.setTaskExecutor(executor);
        connector.setWorkersCount(1);
        connector.setWorkerSleepTime(100);
        connector.initialize();
        executor.shutdown();
        assertTrue(executor.getThreadPoolExecutor().awaitTermination(5, TimeUnit.SECONDS));
    }
}
