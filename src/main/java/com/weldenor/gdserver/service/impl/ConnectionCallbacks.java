/*
 * Listens for gateway device connection events and turns them into session records and app-server
 * messages. After injection, initialize gets the session DAO and registers this object as a
 * listener on the connection. Each connected, disconnected and log event is handed to the task
 * executor, so the listener thread returns at once while the database and message work runs on
 * pool threads. Connect handling stores a fresh session that keeps any known registration state.
 * Disconnect handling notifies the app server only for registered devices and then marks the
 * session disconnected.
 */
package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.Message;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.GatewayDeviceConnectionListener;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class ConnectionCallbacks implements GatewayDeviceConnectionListener {

    private static Logger log = Logger.getLogger(ConnectionCallbacks.class);
    /**
     * A named logger that keeps a separate record of connects and disconnects, apart from this
     * class's debug logging.
     */
    private static Logger connectionsLog = Logger.getLogger("connectionsLog");

    private DaoFactory daoFactory;

    private SessionDao sessionDao;
    private GatewayDeviceConnection connection;
    private AppServerConnector appServerConnector;
    private ThreadPoolTaskExecutor taskExecutor;

    @Autowired
    @Required
    public void setDaoFactory(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @Autowired
    @Required
    public void setConnection(GatewayDeviceConnection connection) {
        this.connection = connection;
    }

    @Autowired
    @Required
    public void setAppServerConnector(AppServerConnector appServerConnector) {
        this.appServerConnector = appServerConnector;
    }

    @Autowired
    @Required
    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    /**
     * Runs after all the required setters, so the DAO factory and connection are set. Handlers use
     * sessionDao, so the listener is registered only after sessionDao has been assigned.
     */
    @PostConstruct
    public void initialize() {
        sessionDao = daoFactory.getSessionDao();
        connection.addListener(this);
    }

    @Override
    public void connected(final String mac, final String publicIpAddress, final String localIpAddress, final String restUrl) {
        log.debug("start connected(mac="+mac + ", publicIpAddress=" + publicIpAddress
                + ", localIpAddress=" + localIpAddress + ", restUrl=" + restUrl + ")");
        connectionsLog.info("Device "+mac + "/" + publicIpAddress + " connected.");
        // The parameters are final so that the anonymous task can capture them; the connectionsLog
        // line above is written on the caller's thread before the task is queued.
        taskExecutor.execute(new Runnable() {
            public void run() {
                handleConnected(mac, publicIpAddress, localIpAddress, restUrl);
            }
        });
    }

    void handleConnected(String mac, String publicIpAddress, String localIpAddress, String restUrl) {
        log.debug("start handleConnected(mac="+mac + ", publicIpAddress=" + publicIpAddress
                + ", localIpAddress=" + localIpAddress + ", restUrl=" + restUrl + ")");
        GatewayDevice device = connection.findById(mac);
        // If the connection no longer knows this MAC when the task runs, nothing is stored or
        // sent.
        if (device == null) return;

        SessionEntity session = sessionDao.get(mac);
        log.trace("session: " + session);
        if(session == null) {
            storeSession(device, restUrl, true, null);
            // send connected message without registered field since registration state is unknown
            appServerConnector.addMessage(getConnectedMsg(mac, publicIpAddress, localIpAddress, restUrl, null));
        } else {
            // For example, a stored registered value of FALSE is kept and no message is sent. A
            // null value sends CONNECTED without the REGISTERED parameter. TRUE sends CONNECTED
            // with REGISTERED set to "true".
            storeSession(device, restUrl, true, session.getRegistered());
            // send connected unless the device is known to be unregistered
            if ((session.getRegistered() == null) || session.isRegistered()) {
                log.debug("Device " + mac + " is registered. Sending connected message...");
                appServerConnector.addMessage(getConnectedMsg(mac, publicIpAddress, localIpAddress, restUrl, session.getRegistered()));
            } else {
                log.debug("Device " + mac + " is not registered. Connected message will not be send...");
            }
        }
    }

    private Message getConnectedMsg(String mac, String publicIpAddress, String localIpAddress, String restUrl, Boolean registered) {
        Message msg = new Message(Message.Type.CONNECTED, mac);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.LOCAL_IP_ADDRESS, localIpAddress);
        msg.setParam(Message.Param.REST_URL, restUrl);
        // A null value means the registration state is unknown, so the parameter is left out
        // instead of being sent as a string.
        if(registered != null) {
            msg.setParam(Message.Param.REGISTERED, registered.toString());
        }
        return msg;
    }

    private void storeSession(GatewayDevice device, String restUrl, boolean connected, Boolean registered) {
        // The entity is built from the device's current addresses as held by the connection, not
        // from the event arguments, and is stored under the device's MAC.
        SessionEntity session = new SessionEntity();
        session.setPublicIp(device.getPublicIpAddress());
        session.setLocalIp(device.getLocalIpAddress());
        session.setServerUrl(restUrl);
        session.setRegistered(registered);
        sessionDao.store(device.getMac(), session);
    }

    @Override
    public void disconnected(final String mac, final String publicIpAddress, final String reason, final String restUrl) {
        connectionsLog.info("Device "+mac + "/" + publicIpAddress + " disconnected ("+reason+")");
        taskExecutor.execute(new Runnable() {
            public void run() {
                handleDisconnected(mac, publicIpAddress, reason, restUrl);
            }
        });
    }

    void handleDisconnected(String mac, String publicIpAddress, String reason, String restUrl) {
        log.trace("start handleDisconnected(mac="+mac + ", publicIpAddress=" + publicIpAddress
                + ", reason=" + reason + ", restUrl=" + restUrl + ")");
        SessionEntity session = sessionDao.get(mac);
        // Only a session known to be registered triggers the DISCONNECTED message. The DAO is
        // still told about the disconnect even when no session exists or the device is not
        // registered.
        if((session != null) && session.isRegistered()) {
            appServerConnector.addMessage(getDisconnectedMsg(mac, publicIpAddress, reason, restUrl));
        }
        sessionDao.disconnected(mac, restUrl);
    }

    private Message getDisconnectedMsg(String mac, String publicIpAddress, String reason, String restUrl) {
        Message msg = new Message(Message.Type.DISCONNECTED, mac);
        msg.setParam(Message.Param.PUBLIC_IP_ADDRESS, publicIpAddress);
        msg.setParam(Message.Param.REASON, reason);
        msg.setParam(Message.Param.REST_URL, restUrl);
        return msg;
    }

    /**
     * Keep-alives are accepted and ignored; they store nothing and send no message.
     */
    @Override
    public void keepAliveReceived(String mac) {
    }

    @Override
    public void receivedLogs(final String mac, final String logs) {
        // Log uploads are forwarded unchanged on a pool thread as a LOGS message, with the text in
        // the VALUE parameter.
        taskExecutor.execute(new Runnable() {
            public void run() {
                handleReceivedLogs(mac, logs);
            }
        });
    }

    void handleReceivedLogs(String mac, String logs) {
        appServerConnector.addMessage(getLogMsg(mac, logs));
    }

    private Message getLogMsg(String mac, String logs) {
        Message msg = new Message(Message.Type.LOGS, mac);
        msg.setParam(Message.Param.VALUE, logs);
        return msg;
    }
}
