/*
 * Runs a Vivotek camera discovery through the UDP proxy and blocks the caller until the discoverer
 * reports it finished or failed, then returns the devices reported in between. discover clears the
 * device list, creates a one-count latch and starts discovery with this object as the listener.
 * foundNewLANDevice appends to the list, and discoveryFinished or discoveryError releases the
 * waiting caller.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.UDPProxy.LANDeviceDiscoveryNotification;
import belrabex.UDPProxy.UDPProxyInterface;
import belrabex.UDPProxy.VivotekCameraDiscovery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.jws.WebParam;
import javax.jws.WebResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class VivotekCameraDiscoveryService implements CameraDiscoveryService, LANDeviceDiscoveryNotification {

    private UDPProxyInterface udpProxy;

    private CountDownLatch latch;
    private ArrayList<DiscoveredLanDevice> devices = new ArrayList<>();

    @Autowired
    public VivotekCameraDiscoveryService(UDPProxyInterface udpProxy) {
        this.udpProxy = udpProxy;
    }

    @Override
    @WebResult(name = "devices")
    public List<DiscoveredLanDevice> discover(@WebParam(name="id") String deviceId) {
        devices.clear();
        VivotekCameraDiscovery discoverer = new VivotekCameraDiscovery(udpProxy, this);
        // The latch is created before discovery starts, so a callback that arrives early counts
        // down this call's latch and not a stale one.
        latch = new CountDownLatch(1);
        discoverer.discover(deviceId);
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag; the caller still gets whatever devices arrived before
            // the interrupt.
            Thread.currentThread().interrupt();
        }
        return devices;
    }

    @Override
    public void foundNewLANDevice(DiscoveredLanDevice dev) {
        devices.add(dev);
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
