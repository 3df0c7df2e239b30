/*
 * Runs a TrendNet lookup by handing the work to NipcaCameraDiscovery and blocking until it reports
 * an end. The discoverer calls foundNewLANDevice for each camera. It then calls discoveryFinished
 * or discoveryError, which release the latch that discover waits on. The instance list is cleared
 * at the start of each call and returned as it stands.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.UDPProxy.LANDeviceDiscoveryNotification;
import belrabex.UDPProxy.NipcaCameraDiscovery;
import belrabex.UDPProxy.UDPProxyInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("trendnetCameraDiscoveryService")
@Scope("prototype")
public class TrendNetCameraDiscoveryService implements CameraDiscoveryService, LANDeviceDiscoveryNotification {
	
	private UDPProxyInterface udpProxy;
	private CountDownLatch latch;
	private ArrayList<DiscoveredLanDevice> devices = new ArrayList<>();
	
	@Autowired
	public TrendNetCameraDiscoveryService(UDPProxyInterface udpProxy) {
		this.udpProxy = udpProxy;
	}

	@Override
	public List<DiscoveredLanDevice> discover(String deviceId) {
		devices.clear();
		NipcaCameraDiscovery discoverer = new NipcaCameraDiscovery(udpProxy, this);
		// The latch exists before discoverer.discover starts, so a finish or error callback made
		// during that call has a latch to count down.
		latch = new CountDownLatch(1);
		discoverer.discover(deviceId);
		try {
			// Waits with no time limit. An interrupt restores the thread's interrupt flag and
			// returns whatever devices were gathered so far.
			latch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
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
