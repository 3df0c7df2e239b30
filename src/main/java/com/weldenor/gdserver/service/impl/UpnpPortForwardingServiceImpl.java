/*
 * Sets up UPnP port forwarding for connected gateway devices, tracks each attempt and reports
 * every final outcome to the app server. setUpForwarding reports a configured static port for
 * devices without an IGD; otherwise it asks the UPnP app to try a mapping and returns a Checking
 * result. The app answers later through forwardingStatus, which records success, reports a
 * failure, or moves to the next port in the configured pool and tries again. The walk's position
 * is kept on the GatewayDevice (its port and old-port flag), and answers reach this instance only
 * after initialize has registered it as the callback. Final outcomes pass through
 * forwardingStatusSave, which sends them to the app server on the task executor.
 */
package com.weldenor.gdserver.service.impl;

import com.google.gson.Gson;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.UpnpPortForwardingService;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.upnp.UPnPApp;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Each prototype instance registers itself with UPnPApp in initialize, so the instance that starts
 * a walk is also one that receives its answers.
 */
@Service
@Scope("prototype")
public class UpnpPortForwardingServiceImpl implements UpnpPortForwardingService, UPnPApp.Callback {

    private static Logger log = Logger.getLogger(UpnpPortForwardingServiceImpl.class);

    /**
     * Convention:
     * <ul>
     * <li> GatewayDevice.upnpPort - current forwarding port, 0 if there is no forwarding </li>
     * <li> GatewayDevice.upnpLastCheck - time when last check was executed </li>
     * <li> GatewayDevice.upnpOldPort - flag whether the previously used port is to be checked </li>
     * </ul>
     */

    private UPnPApp upnpApp;
    /**
     * Port reported as working for devices whose gateway has no UPnP IGD; it is unboxed with
     * shortValue, so it must be configured before such a device asks for forwarding.
     */
    private Integer staticExternalPort;

    private GatewayDeviceConnection gatewayDeviceConnection;
    private AppServerConnector appServerConnector;
    private boolean upnpEnabled;

    /**
     * Inclusive bounds of the pool that is walked when a mapping is refused; the defaults 15800 to
     * 15899 give 100 ports, and both bounds are tried.
     */
    private short portPoolBegin;
    private short portPoolEnd;
    /**
     * Null when the configured text is blank or unknown; every comparison is against ASC, so null
     * follows the descending path.
     */
    private Order poolCheckOrder;

    private ThreadPoolTaskExecutor taskExecutor;

    @Autowired
    @Required
    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Autowired
    @Required
    public void setUpnpApp(UPnPApp upnpApp) {
        this.upnpApp = upnpApp;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnection gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Value("${gatewayClientService.upnpEnabled:true}")
    public void setUpnpEnabled(boolean upnpEnabled) {
        this.upnpEnabled = upnpEnabled;
    }
    
    @Value("${UpnpPortForwarding.staticExternalPort}")
    public void setStaticExternalPort(Integer staticExternalPort) {
        this.staticExternalPort = staticExternalPort;
    }    

    @Value("${UpnpPortForwarding.portPoolBegin:15800}")
    public void setPortPoolBegin(short portPoolBegin) {
        this.portPoolBegin = portPoolBegin;
    }

    @Value("${UpnpPortForwarding.portPoolEnd:15899}")
    public void setPortPoolEnd(short portPoolEnd) {
        this.portPoolEnd = portPoolEnd;
    }

    @Value("${UpnpPortForwarding.portPoolCheckOrder:asc}")
    public void setPoolCheckOrder(String poolCheckOrder) {
        this.poolCheckOrder = Order.parse(poolCheckOrder);
    }

    @Autowired
    @Required
    public void setAppServerConnector(AppServerConnector appServerConnector) {
        this.appServerConnector = appServerConnector;
    }

    @PostConstruct
    public void initialize() {
        // forwardingStatus receives the router's answers only after this registration.
        upnpApp.registerCallback(this);
    }


    /**
     * Checks run in order: blank mac, disabled UPnP, then a device that is not connected, each
     * raising SetUpForwardingException with its error code. A Checking result carries port 0 even
     * while an old port is being tried, because forwardingStatusSave reports a port only for
     * Works.
     */
    @Override
    public SetUpUpnpForwardingResult setUpForwarding(String mac, Integer upnpPort) {
        if (Utils.isBlank(mac)) {
            throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (!upnpEnabled) {
            log.trace("start setUpForwarding(mac=" + mac + ") - UPNP is disabled");
            throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.FORWARDING_DISABLED);
        }
        log.debug("start setUpForwarding(mac=" + mac + ")");
        GatewayDevice device = gatewayDeviceConnection.findById(mac);
        if (device == null) {
            throw new SetUpForwardingException(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED);
        }

        if (device.hasUpnpIgd()) {
            // A null or zero upnpPort means there is no previous port. For example, 15842 is tried
            // on its own first, and the old-port flag tells startUPnPCheckOnPool to restart at the
            // pool's bound if it is refused.
            short port = upnpPort != null ? upnpPort.shortValue() : (short) 0;
            if (port != 0) {
                log.debug("UPnP: checking if we can set up forwarding on old port...");
                device.setUpnpPort(port);
                device.setUpnpOldPort(true);
                if (!upnpApp.setupForwarding(mac, port)) {
                    log.debug("Failed to set up port forwarding cause commnication problem");
                    return forwardingStatusSave(device, (short) 0, UpnpForwardingState.CommunicationProblem, 0);
                }
                return forwardingStatusSave(device, port, UpnpForwardingState.Checking, 0);
            } else {
                log.debug("UPnP: setting new forwarding...");
                // ASC starts at portPoolBegin (15800 by default); DESC or null starts at
                // portPoolEnd.
                device.setUpnpPort(poolCheckOrder == Order.ASC ? portPoolBegin : portPoolEnd);
                device.setUpnpOldPort(false);
                if (!upnpApp.setupForwarding(mac, device.getUpnpPort())) {
                    return forwardingStatusSave(device, (short) 0, UpnpForwardingState.CommunicationProblem, 0);
                }
                return forwardingStatusSave(device, (short) 0, UpnpForwardingState.Checking, 0);
            }
        } else {
            // Without an IGD no mapping is attempted, and the static port is reported as working
            // at once.
            return forwardingStatusSave(device, staticExternalPort.shortValue(), UpnpForwardingState.Works, 0);
        }
    }

    /**
     * Builds the result returned to callers and sent to the app server. Only Works reports a
     * nonzero port. For every state except Checking it also overwrites the device's port (0 on
     * failure) and notifies the app server. Checking leaves the device port untouched because the
     * pool walk reads it when the answer arrives.
     */
    private SetUpUpnpForwardingResult forwardingStatusSave(GatewayDevice device, short port,
                                                           UpnpForwardingState reason, int statusCode) {

        int upnpPort = 0;
        String reasonText = null;

        if (reason == UpnpForwardingState.Works)
            upnpPort = port;

        switch (reason) {
            case Works:
                reasonText = "Success";
                break;
            case Checking:
                reasonText = "Checking...";
                break;
            case CommunicationProblem:
                reasonText = "Communication Problem";
                break;
            case EndOfPool:
                reasonText = "All ports busy";
                break;
            case UnhandledErrorCode:
                reasonText = "Unhandled Error Code: " + statusCode;
                break;
            default:
                reasonText = "unknown problem";
        }

        log.debug("UPnP: forwardingStatusSave: " + reason.name());

        if (reason != UpnpForwardingState.Checking) {
            device.setUpnpPort((short) upnpPort);
        }

        SetUpUpnpForwardingResult result = new SetUpUpnpForwardingResult();
        result.setUpnpPort(upnpPort);
        result.setState(reason);
        result.setStatusCode(statusCode);
        result.setReason(reasonText);
        result.setPublicIp(device.getPublicIpAddress());

        if (reason != UpnpForwardingState.Checking) {
            notifyAppServer(device.getMac(), result);
        }

        return result;
    }

    /**
     * Hands the update to the task executor, so neither setUpForwarding nor the router callback
     * waits on the app server.
     */
    private void notifyAppServer(final String mac, final SetUpUpnpForwardingResult status) {
        log.trace("start notifyAppServer(mac=" + mac + ", status=" + status + ")");
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                updateStatusOnAppServer(mac, status);
            }
        });
    }

    /**
     * Serialises the whole result with Gson into the VALUE parameter of a UPNP_STATUS message
     * addressed by the device's mac.
     */
    void updateStatusOnAppServer(final String mac, final SetUpUpnpForwardingResult status) {
        log.trace("start updateStatusOnAppServer(mac=" + mac + ", status=" + status + ")");
        final Gson gson = new Gson();
        final String json = gson.toJson(status);
        Message msg = new Message(Message.Type.UPNP_STATUS, mac);
        msg.setParam(Message.Param.VALUE, json);
        appServerConnector.addMessage(msg);
    }

    /**
     * Receives UPnPApp's answer to a mapping attempt. A negative status code counts as a
     * communication problem; 0, 718 and 402 move on to the next pool port; any other code is
     * reported as UnhandledErrorCode with that code.
     */
    @Override
    public void forwardingStatus(String id, String localIp, int statusCode, boolean works) {
        log.debug("start forwardingStatus(mac=" + id + ", localIp=" + localIp + ", statusCode=" + statusCode + ", works=" + works + ")");
        GatewayDevice device = gatewayDeviceConnection.findById(id);
        // The device may have disconnected before the router answered.
        if (device == null) {
            log.debug("forwardingStatus: device " + id + " is not connected");
            return;
        }
        // The time is stamped for every answer, whether the mapping works or not.
        device.setUpnpLastCheck(System.currentTimeMillis());
        if (works) {
            log.debug("forwardingStatus: works");
            device.setLocalIpAddress(localIp);
            // Reports the port that was being tried, which is still on the device because the
            // Checking state left it in place.
            forwardingStatusSave(device, device.getUpnpPort(), UpnpForwardingState.Works, 0);
        } else {
            log.debug("forwardingStatus: does not work");
            if (statusCode < 0) {
                log.debug("forwardingStatus: getStatusCode() < 0");
                forwardingStatusSave(device, (short) 0, UpnpForwardingState.CommunicationProblem, 0);
            } else {
                if (statusCode == 0) {
                    log.debug("forwardingStatus: getStatusCode() == 0");
                    startUPnPCheckOnPool(device);
                } else {
                    if ((statusCode == 718) || (statusCode == 402)) {
                        log.debug("forwardingStatus: code = " + statusCode);
                        startUPnPCheckOnPool(device);
                    } else {
                        log.debug("forwardingStatus: router problem");
                        forwardingStatusSave(device, (short) 0, UpnpForwardingState.UnhandledErrorCode, statusCode);
                    }
                }
            }
        }
    }

    /**
     * Moves the device's port one step in the pool direction and requests a mapping for it. The
     * result returns through forwardingStatus, so the walk goes one port per callback until a port
     * works, the pool ends or communication fails.
     */
    private void startUPnPCheckOnPool(GatewayDevice device) {
        if (device.isUpnpOldPort()) {
            log.debug("UPnP: starting checking on whole pool of ports...");
            device.setUpnpPort(poolCheckOrder == Order.ASC ? portPoolBegin : portPoolEnd);
            device.setUpnpOldPort(false);
        }
        // Example, ascending with defaults: 15800 is refused with 718, so 15801 is tried; when
        // 15899 is refused, port < portPoolEnd fails and EndOfPool is reported.
        if (poolCheckOrder == Order.ASC) {
            short port = device.getUpnpPort();
            if (port < portPoolEnd) {
                log.debug("forwardingStatus: upnp_port = " + device.getUpnpPort());
                // Steps from the port the bound was checked on.
                device.setUpnpPort((short) (port + 1));
                log.debug("forwardingStatus: trying upnp_port = " + device.getUpnpPort());
                if (!upnpApp.setupForwarding(device.getMac(), device.getUpnpPort())) {
                    log.debug("forwardingStatus: communication problem");
                    forwardingStatusSave(device, (short) 0, UpnpForwardingState.CommunicationProblem, 0);
                }
            } else {
                log.debug("forwardingStatus: end of pool");
                // Saving EndOfPool sets the device port to 0, so the reset to the starting bound
                // must come after it, or the bound would be overwritten.
                forwardingStatusSave(device, (short) 0, UpnpForwardingState.EndOfPool, 0);
                device.setUpnpPort(portPoolBegin);
            }
        } else {// DESC
            short port = device.getUpnpPort();
            if (port > portPoolBegin) {
                log.debug("forwardingStatus: upnp_port = " + device.getUpnpPort());
                // Steps from the port the bound was checked on.
                device.setUpnpPort((short) (port - 1));
                log.debug("forwardingStatus: trying upnp_port = " + device.getUpnpPort());
                if (!upnpApp.setupForwarding(device.getMac(), device.getUpnpPort())) {
                    log.debug("forwardingStatus: communication problem");
                    forwardingStatusSave(device, (short) 0, UpnpForwardingState.CommunicationProblem, 0);
                }
            } else {
                log.debug("forwardingStatus: end of pool");
                // Mirrors the ascending case: the save zeroes the port, and the port is then reset
                // to portPoolEnd.
                forwardingStatusSave(device, (short) 0, UpnpForwardingState.EndOfPool, 0);
                device.setUpnpPort(portPoolEnd);
            }
        }
    }

    static enum Order {
        ASC, // from lower to upper 
        DESC; // from upper to lower

        /**
         * Trims and upper-cases the text, so " desc" gives DESC; blank or unrecognised text
         * returns null instead of throwing.
         */
        public static Order parse(String text) {
            if (Utils.isBlank(text)) {
                return null;
            }
            try {
                return Order.valueOf(text.trim().toUpperCase());
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }
}
