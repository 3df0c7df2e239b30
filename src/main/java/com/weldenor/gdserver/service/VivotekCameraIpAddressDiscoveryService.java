/*
 * Finds the IP address of one camera from its MAC address by running a Vivotek discovery through
 * the UDP proxy. The call blocks until a device with a matching MAC is reported or the discovery
 * ends. The target MAC is stored before discovery starts so that foundNewLANDevice can compare
 * each reported device against it.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.UDPProxy.LANDeviceDiscoveryNotification;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.VivotekCameraDiscovery;

import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class VivotekCameraIpAddressDiscoveryService implements LANDeviceDiscoveryNotification {

    private UDPProxyInterface udpProxy;

    private CountDownLatch latch;
    private String macAddress;
    private String ipAddress;

    @Autowired
    public VivotekCameraIpAddressDiscoveryService(UDPProxyInterface udpProxy) {
        this.udpProxy = udpProxy;
    }

    public String getCameraIpAddress(String deviceId, String cameraMacAddress) {
        this.macAddress = cameraMacAddress;
        VivotekCameraDiscovery discoverer = new VivotekCameraDiscovery(udpProxy, this);
        latch = new CountDownLatch(1);
        discoverer.discover(deviceId);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        // If no device matched before the discovery finished, failed or was interrupted, this is
        // the field's earlier value, which is null on a fresh instance.
        return ipAddress;
    }

    @Override
    public void foundNewLANDevice(DiscoveredLanDevice dev) {
        // The check is exact string equality, so the MAC must match the discoverer's format. After
        // a match releases the waiter, a later finished callback counts down a latch already at
        // zero, which has no effect.
        if(dev.getMac().equals(macAddress)) {
            ipAddress = dev.getIpAddress();
            latch.countDown();
        }
    }

    @Override
    public void discoveryFinished() {
        latch.countDown();
    }

    @Override
    public void discoveryError() {
        latch.countDown();
    }
}
