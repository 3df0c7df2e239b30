package com.weldenor.gdserver.service.impl;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.SystemSupport;
import com.weldenor.gdserver.service.UpdateUpnpForwardingService;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.upnp.UPnPApp;

import java.util.Collection;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Rechecks the UPnP forwarding of every registered device with an IGD once recheckSecs have passed
 * since its last check. A forwarding that no longer works, or none at all, is set up again.
 */
@Service
public class UpdateUpnpForwardingServiceImpl implements UpdateUpnpForwardingService {

    private GatewayDeviceConnection gatewayDeviceConnection;
    private UPnPApp upnpApp;
    private SystemSupport systemSupport;
    private DaoFactory daoFactory;
    private ServiceFactory serviceFactory;
    private SessionDao sessionDao;
    private boolean upnpEnabled;
    private Integer recheckSecs;

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnection gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setUpnpApp(UPnPApp upnpApp) {
        this.upnpApp = upnpApp;
    }

    @Autowired
    @Required
    public void setSystemSupport(SystemSupport systemSupport) {
        this.systemSupport = systemSupport;
    }

    @Autowired
    @Required
    public void setDaoFactory(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @Autowired
    @Required
    public void setServiceFactory(ServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @Value("${gatewayClientService.upnpEnabled:true}")
    public void setUpnpEnabled(boolean upnpEnabled) {
        this.upnpEnabled = upnpEnabled;
    }

    @Value("${UpnpPortForwarding.recheckSecs:3600}")
    public void setRecheckSecs(Integer recheckSecs) {
        this.recheckSecs = recheckSecs;
    }

    @PostConstruct
    public void initialize() {
        sessionDao = daoFactory.getSessionDao();
    }

    @Override
    public void updateForwardingState() {
        if (!upnpEnabled) {
            return;
        }
        long now = systemSupport.currentTimeMillis();
        Collection<GatewayDevice> devices = gatewayDeviceConnection.getAllDevices();
        if (devices == null) {
            return;
        }
        for (GatewayDevice device : devices) {
            if (!device.hasUpnpIgd() || !sessionDao.isDeviceRegistered(device.getMac())) {
                continue;
            }
            // Due only once more than recheckSecs have passed since the last check.
            if (now - device.getUpnpLastCheck() <= recheckSecs * 1000L) {
                continue;
            }
            boolean works = device.getUpnpPort() != 0 && upnpApp.forwardingWorks(device.getMac(), device.getUpnpPort());
            device.setUpnpLastCheck(now);
            if (!works) {
                serviceFactory.getUpnpPortForwardingServiceImpl().setUpForwarding(device.getMac(), (int) device.getUpnpPort());
            }
        }
    }
}
