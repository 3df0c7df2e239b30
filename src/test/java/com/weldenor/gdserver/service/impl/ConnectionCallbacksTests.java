/*
 * Unit tests that pin down, call by call, how ConnectionCallbacks reacts to gateway device events.
 * setUp wires the object to mocks of its DAO factory, device connection, app-server connector and
 * task executor. Each test records the calls it expects, switches every mock to replay, runs one
 * method and verifies that every recorded call happened. The public event methods are expected
 * only to hand a Runnable to the executor. The handle* methods do the real work: they store or
 * update sessions through the session DAO and, depending on registration state, queue a Message
 * for the app server.
 */
package com.weldenor.gdserver.service.impl;

import static org.easymock.EasyMock.anyObject;
import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.expectNew;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * PowerMockRunner with PrepareForTest instruments ConnectionCallbacks and Utils so that
 * constructor calls made inside them can be intercepted by expectNew.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({ConnectionCallbacks.class, Utils.class})
public class ConnectionCallbacksTests {

    private ConnectionCallbacks callbacks;
    private DaoFactory daoFactory;
    // setUp leaves this null; each test that uses it assigns a fresh mock before recording
    // expectations.
    private SessionDao sessionDao;
    private GatewayDeviceConnection connection;
    private AppServerConnector appServerConnector;
    private ThreadPoolTaskExecutor taskExecutor;

    // Mocks start in record state. Each test must call replayAll before exercising the object, and
    // any call made afterwards that was not recorded fails the test.
    @Before
    public void setUp() {
        // The object is built by hand rather than by Spring, so its dependencies are set through
        // setters here, and tests that need the session DAO call initialize explicitly.
        callbacks = new ConnectionCallbacks();

        daoFactory = createMock(DaoFactory.class);
        callbacks.setDaoFactory(daoFactory);

        connection = createMock(GatewayDeviceConnection.class);
        callbacks.setConnection(connection);

        appServerConnector = createMock(AppServerConnector.class);
        callbacks.setAppServerConnector(appServerConnector);

        taskExecutor = createMock(ThreadPoolTaskExecutor.class);
        callbacks.setTaskExecutor(taskExecutor);
    }

    // initialize is expected to fetch the session DAO once and register the callbacks object as a
    // listener on the connection, with no other interaction.
    @Test
    public void testInitializeBatchDisabled() {
        SessionDao sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        // Calling a void method on a mock in record state records it as an expected call.
        connection.addListener(callbacks);

        replayAll();
        callbacks.initialize();
        verifyAll();
    }

    // connected is expected to do no session work itself, only to submit one Runnable. The
    // executor is a mock, so that Runnable never runs.
    @Test
    public void testConnected() throws Exception {
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String localIpAddress = "192.168.21.127";
        String restUrl = "http://cs1.server.example";

        // anyObject matches whichever Runnable is submitted.
        taskExecutor.execute(anyObject(Runnable.class));

        replayAll();
        callbacks.connected(mac, publicIpAddress, localIpAddress, restUrl);
        verifyAll();
    }

    // First connection of a device: it is looked up by MAC and a new session is filled from its
    // addresses and the given URL with registered left null. The session is stored under the MAC,
    // and a CONNECTED message with both IPs and the URL, but no REGISTERED param, is queued.
    @Test
    public void testHandleConnectedWithoutPreviousSession() throws Exception {
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String localIpAddress = "192.168.21.127";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        GatewayDevice device = createMock(GatewayDevice.class);
        // The session's MAC and addresses are expected to be read from this device mock through
        // its getters.
        expect(connection.findById(mac)).andReturn(device);

        // A null from the DAO is what marks this as a connection with no previous session.
        expect(sessionDao.get(mac)).andReturn(null);

        // create session
        SessionEntity session = createMock(SessionEntity.class);
        // The next `new SessionEntity()` executed inside ConnectionCallbacks returns this mock, so
        // the setter calls recorded below can be checked.
        expectNew(SessionEntity.class).andReturn(session);

        expect(device.getMac()).andReturn(mac);
        expect(device.getPublicIpAddress()).andReturn(publicIpAddress);
        session.setPublicIp(publicIpAddress);
        expect(device.getLocalIpAddress()).andReturn(localIpAddress);
        session.setLocalIp(localIpAddress);
        session.setServerUrl(restUrl);
        // With no previous session, the registration status starts as null.
        session.setRegistered(null);
        sessionDao.store(mac, session);

        // send message
        Message msg = createMock(Message.class);
        // This matches only a Message constructed with type CONNECTED and this MAC.
        expectNew(Message.class, Message.Type.CONNECTED, mac).andReturn(msg);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.LOCAL_IP_ADDRESS, localIpAddress);
        msg.setParam(Message.Param.REST_URL, restUrl);
        appServerConnector.addMessage(msg);

        replayAll();
        callbacks.initialize();
        callbacks.handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
        verifyAll();
    }

    // A previous session exists but its registered flag is null. The new session copies that null,
    // and the message matches the first-connection case, without REGISTERED.
    @Test
    public void testConnectedWithPreviousSessionAndUnknownRegisteredStatus() throws Exception {
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String localIpAddress = "192.168.21.127";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        GatewayDevice device = createMock(GatewayDevice.class);
        expect(connection.findById(mac)).andReturn(device);

        SessionEntity foundSession = createMock(SessionEntity.class);
        expect(sessionDao.get(mac)).andReturn(foundSession);
        // Together with the two calls recorded further down, getRegistered is expected three times
        // in all on the previous session. These mocks do not check the order of calls.
        expect(foundSession.getRegistered()).andReturn(null);


        // create session
        SessionEntity session = createMock(SessionEntity.class);
        expectNew(SessionEntity.class).andReturn(session);

        expect(device.getMac()).andReturn(mac);
        expect(device.getPublicIpAddress()).andReturn(publicIpAddress);
        session.setPublicIp(publicIpAddress);
        expect(device.getLocalIpAddress()).andReturn(localIpAddress);
        session.setLocalIp(localIpAddress);
        session.setServerUrl(restUrl);
        session.setRegistered(null);
        sessionDao.store(mac, session);

        // These two calls bring the getRegistered total to three (1 + 2).
        expect(foundSession.getRegistered()).andReturn(null).times(2);

        // send message
        Message msg = createMock(Message.class);
        expectNew(Message.class, Message.Type.CONNECTED, mac).andReturn(msg);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.LOCAL_IP_ADDRESS, localIpAddress);
        msg.setParam(Message.Param.REST_URL, restUrl);
        appServerConnector.addMessage(msg);

        replayAll();
        callbacks.initialize();
        callbacks.handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
        verifyAll();
    }

    // A previous session registered as true: the flag is carried into the new session,
    // isRegistered is consulted, and the queued message also carries REGISTERED.
    @Test
    public void testConnectedWithPreviousSessionAndRegistered() throws Exception {
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String localIpAddress = "192.168.21.127";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        GatewayDevice device = createMock(GatewayDevice.class);
        expect(connection.findById(mac)).andReturn(device);

        SessionEntity foundSession = createMock(SessionEntity.class);
        expect(sessionDao.get(mac)).andReturn(foundSession);
        expect(foundSession.getRegistered()).andReturn(true);


        // create session
        SessionEntity session = createMock(SessionEntity.class);
        expectNew(SessionEntity.class).andReturn(session);

        expect(device.getMac()).andReturn(mac);
        expect(device.getPublicIpAddress()).andReturn(publicIpAddress);
        session.setPublicIp(publicIpAddress);
        expect(device.getLocalIpAddress()).andReturn(localIpAddress);
        session.setLocalIp(localIpAddress);
        session.setServerUrl(restUrl);
        session.setRegistered(true);
        sessionDao.store(mac, session);

        expect(foundSession.getRegistered()).andReturn(true).times(2);
        // Compare the next test: when isRegistered returns false, no message is expected at all.
        expect(foundSession.isRegistered()).andReturn(true);

        // send message
        Message msg = createMock(Message.class);
        expectNew(Message.class, Message.Type.CONNECTED, mac).andReturn(msg);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.LOCAL_IP_ADDRESS, localIpAddress);
        msg.setParam(Message.Param.REST_URL, restUrl);
        // The flag travels as the string "true", not as a Boolean.
        msg.setParam(Message.Param.REGISTERED, "true");
        appServerConnector.addMessage(msg);

        replayAll();
        callbacks.initialize();
        callbacks.handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
        verifyAll();
    }

    // Here getRegistered returns true but isRegistered returns false. The new session is still
    // stored with registered true, but no Message construction or addMessage is recorded, so
    // either call would fail the test.
    @Test
    public void testConnectedWithPreviousSessionAndNotRegistered() throws Exception {
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String localIpAddress = "192.168.21.127";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        GatewayDevice device = createMock(GatewayDevice.class);
        expect(connection.findById(mac)).andReturn(device);

        SessionEntity foundSession = createMock(SessionEntity.class);
        expect(sessionDao.get(mac)).andReturn(foundSession);
        expect(foundSession.getRegistered()).andReturn(true);


        // create session
        SessionEntity session = createMock(SessionEntity.class);
        expectNew(SessionEntity.class).andReturn(session);

        expect(device.getMac()).andReturn(mac);
        expect(device.getPublicIpAddress()).andReturn(publicIpAddress);
        session.setPublicIp(publicIpAddress);
        expect(device.getLocalIpAddress()).andReturn(localIpAddress);
        session.setLocalIp(localIpAddress);
        session.setServerUrl(restUrl);
        session.setRegistered(true);
        sessionDao.store(mac, session);

        // getRegistered is expected twice in all here (1 + 1), against three times in the
        // registered case.
        expect(foundSession.getRegistered()).andReturn(true);
        expect(foundSession.isRegistered()).andReturn(false);

        replayAll();
        callbacks.initialize();
        callbacks.handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
        verifyAll();
    }

// ----------------------------------------------------------------------------------------------------------------------

    @Test
    public void testDisconnected() throws Exception {
        // disconnected, like connected, is expected only to submit one Runnable to the executor.
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String reason = "disconnectedReason";
        String restUrl = "http://cs1.server.example";

        taskExecutor.execute(anyObject(Runnable.class));

        replayAll();
        callbacks.disconnected(mac, publicIpAddress, reason, restUrl);
        verifyAll();
    }

    // ----------------------------------------------------------------------------------------------------------------------

    @Test
    public void testHandleDisconnectedRegistered() throws Exception {
        // Disconnect of a registered device: the DAO is told the MAC disconnected from this REST
        // URL and the session is read back. Because isRegistered returns true, a DISCONNECTED
        // message is queued.
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String reason = "disconnectedReason";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        // Every handleDisconnected test records this DAO call, whatever state the session is in.
        sessionDao.disconnected(mac, restUrl);

        SessionEntity session = createMock(SessionEntity.class);
        expect(sessionDao.get(mac)).andReturn(session);
        expect(session.isRegistered()).andReturn(true);

        Message msg = createMock(Message.class);
        // A disconnect message carries the reason where a connect message carries the local IP;
        // the public IP and URL appear in both.
        expectNew(Message.class, Message.Type.DISCONNECTED, mac).andReturn(msg);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.REASON, reason);
        msg.setParam(Message.Param.REST_URL, restUrl);
        appServerConnector.addMessage(msg);

        replayAll();
        callbacks.initialize();
        callbacks.handleDisconnected(mac, publicIpAddress, reason, restUrl);
        verifyAll();
    }
// ----------------------------------------------------------------------------------------------------------------------

    @Test
    public void testHandleDisconnectedNotRegistered() {
        // When the session is not registered, the DAO is still updated but no message is built or
        // queued.
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String reason = "disconnectedReason";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        sessionDao.disconnected(mac, restUrl);

        SessionEntity session = createMock(SessionEntity.class);
        expect(sessionDao.get(mac)).andReturn(session);
        expect(session.isRegistered()).andReturn(false);

        replayAll();
        callbacks.initialize();
        callbacks.handleDisconnected(mac, publicIpAddress, reason, restUrl);
        verifyAll();
    }

    @Test
    public void testDisconnectedWithNoSessionAndBatchDisabled() {
        // When no session is found after the disconnect, nothing else is expected: no isRegistered
        // call and no message.
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String reason = "disconnectedReason";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        sessionDao.disconnected(mac, restUrl);

        expect(sessionDao.get(mac)).andReturn(null);

        replayAll();
        callbacks.initialize();
        callbacks.handleDisconnected(mac, publicIpAddress, reason, restUrl);
        verifyAll();
    }

    @Test
    public void testDisconnectedWithNoSessionAndBatchEnabled() {
        // These expectations are the same as in the batch-disabled case, so a missing session
        // again leads to no message.
        String mac = "00:00:00:00:00:00";
        String publicIpAddress = "203.0.113.10";
        String reason = "disconnectedReason";
        String restUrl = "http://cs1.server.example";

        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        connection.addListener(callbacks);
        sessionDao.disconnected(mac, restUrl);

        expect(sessionDao.get(mac)).andReturn(null);

        replayAll();
        callbacks.initialize();
        callbacks.handleDisconnected(mac, publicIpAddress, reason, restUrl);
        verifyAll();
    }

    // ----------------------------------------------------------------------------------------------------------------------

    @Test
    public void testReceivedLogs() throws Exception {
        // receivedLogs is likewise expected only to submit one Runnable.
        String mac = "00:00:00:00:00:00";
        String logs = "some logs from gatewaclient";

        taskExecutor.execute(anyObject(Runnable.class));

        replayAll();
        callbacks.receivedLogs(mac, logs);
        verifyAll();
    }

    // handleReceivedLogs needs neither initialize nor the session DAO: it builds a LOGS message
    // for the MAC, puts the log text under VALUE and queues it.
    @Test
    public void testHandleReceivedLogs() throws Exception {
        String mac = "00:00:00:00:00:00";
        String logs = "some logs from gatewaclient";

        Message msg = createMock(Message.class);
        expectNew(Message.class, Message.Type.LOGS, mac).andReturn(msg);
        msg.setParam(Message.Param.VALUE, logs);
        appServerConnector.addMessage(msg);

        replayAll();
        callbacks.handleReceivedLogs(mac, logs);
        verifyAll();
    }


}
