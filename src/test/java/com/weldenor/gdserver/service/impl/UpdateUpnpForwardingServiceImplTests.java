/*
 * Unit tests drive UpdateUpnpForwardingServiceImpl through one pass of updateForwardingState
 * against mocked collaborators, with one scenario per test. Each test records the calls a branch
 * should make, switches every mock to replay, calls initialize (which is expected to fetch the
 * session DAO) and then the update. verifyAll then fails if a recorded call did not happen, and
 * replay fails any call that was not recorded. Together the tests pin the per-device decision
 * chain: UPnP enabled, device list non-null, device has an IGD, MAC registered, recheck interval
 * exceeded, then port zero or broken forwarding leads to a new forwarding set-up.
 */
package com.weldenor.gdserver.service.impl;

import static org.easymock.EasyMock.expect;
import static org.powermock.api.easymock.PowerMock.createMock;
import static org.powermock.api.easymock.PowerMock.replayAll;
import static org.powermock.api.easymock.PowerMock.verifyAll;

import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.SystemSupport;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.upnp.UPnPApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * PowerMockRunner is needed so that PowerMock's createMock, replayAll and verifyAll can track
 * every mock made during a test, including those made inside the test body after setUp.
 */
@RunWith(PowerMockRunner.class)
@PrepareForTest({UpdateUpnpForwardingServiceImpl.class, Utils.class })
public class UpdateUpnpForwardingServiceImplTests {
    // A fresh instance is made for each test, and its collaborators are injected through setters
    // rather than built by the service.
    private UpdateUpnpForwardingServiceImpl service;

    private GatewayDeviceConnection gatewayDeviceConnection;
    private UPnPApp upnpApp;
    private SystemSupport systemSupport;
    private DaoFactory daoFactory;
    private ServiceFactory serviceFactory;
    // Created inside each test rather than in setUp, and it reaches the service only through the
    // daoFactory expectation that initialize consumes.
    private SessionDao sessionDao;

    @Before
    public void setUp() {
        // All collaborator mocks exist before any expectation is recorded, so replayAll covers
        // them; a mock with nothing recorded for it must then never be called.
        service = new UpdateUpnpForwardingServiceImpl();

        gatewayDeviceConnection = createMock(GatewayDeviceConnection.class);
        service.setGatewayDeviceConnection(gatewayDeviceConnection);
        upnpApp = createMock(UPnPApp.class);
        service.setUpnpApp(upnpApp);
        systemSupport = createMock(SystemSupport.class);
        service.setSystemSupport(systemSupport);
        daoFactory = createMock(DaoFactory.class);
        service.setDaoFactory(daoFactory);
        serviceFactory = createMock(ServiceFactory.class);
        service.setServiceFactory(serviceFactory);
    }

    @Test
    public void testUpdateForwardingStateForUpnpPort0() {
        // Recheck interval of 10 seconds. With the last check at 0 and now at 10001 ms, the
        // elapsed 10001 ms exceeds 10000 ms, so the device is due for a check.
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        expect(device.hasUpnpIgd()).andReturn(true);
        String mac = "testMac";
        // Port 0 takes the branch that skips the forwardingWorks probe and goes straight to
        // setting up forwarding.
        short upnpPort = 0;
        expect(device.getMac()).andReturn(mac);
        expect(sessionDao.isDeviceRegistered(mac)).andReturn(true);
        expect(device.getUpnpLastCheck()).andReturn(0l);
        expect(device.getUpnpPort()).andReturn(upnpPort);
        // Invoking a void method on a mock before replay records it as an expectation, which
        // requires the service to stamp the device with this same now value.
        device.setUpnpLastCheck(now);

        // getMac and getUpnpPort are expected a second time because each expect allows only one
        // call, and the set-up step reads both values again.
        expect(device.getMac()).andReturn(mac);
        expect(device.getUpnpPort()).andReturn(upnpPort);
        UpnpPortForwardingServiceImpl upnpForwardingService = createMock(UpnpPortForwardingServiceImpl.class);
        expect(serviceFactory.getUpnpPortForwardingServiceImpl()).andReturn(upnpForwardingService);
        // The result mock has no expectations, so any call the service made on it would fail; the
        // service may only receive it.
        SetUpUpnpForwardingResult result = createMock(SetUpUpnpForwardingResult.class);
        expect(upnpForwardingService.setUpForwarding(mac, 0)).andReturn(result);

        // Mocks from createMock are not strict, so the order of the recordings above is not
        // enforced, only their arguments and call counts.
        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateForCurrentUpnpNotWorking() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        expect(device.hasUpnpIgd()).andReturn(true);
        String mac = "testMac";
        // A non-zero port makes the service probe the existing forwarding with forwardingWorks
        // before it decides anything.
        short upnpPort = 1;
        expect(device.getMac()).andReturn(mac);
        expect(sessionDao.isDeviceRegistered(mac)).andReturn(true);
        expect(device.getUpnpLastCheck()).andReturn(0l);
        expect(device.getUpnpPort()).andReturn(upnpPort);

        expect(device.getMac()).andReturn(mac);
        expect(device.getUpnpPort()).andReturn(upnpPort);
        // false reports the forwarding as broken, which leads to a fresh setUpForwarding on the
        // same port, 1.
        expect(upnpApp.forwardingWorks(mac, upnpPort)).andReturn(false);

        device.setUpnpLastCheck(now);

        // Third getMac and getUpnpPort pair: the first serves the registration and port check, the
        // second the probe, and this one the set-up.
        expect(device.getMac()).andReturn(mac);
        expect(device.getUpnpPort()).andReturn(upnpPort);
        UpnpPortForwardingServiceImpl upnpForwardingService = createMock(UpnpPortForwardingServiceImpl.class);
        expect(serviceFactory.getUpnpPortForwardingServiceImpl()).andReturn(upnpForwardingService);

        SetUpUpnpForwardingResult result = createMock(SetUpUpnpForwardingResult.class);
        expect(upnpForwardingService.setUpForwarding(mac, 1)).andReturn(result);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateForCurrentUpnpWorking() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        expect(device.hasUpnpIgd()).andReturn(true);
        String mac = "testMac";
        short upnpPort = 1;
        expect(device.getMac()).andReturn(mac);
        expect(sessionDao.isDeviceRegistered(mac)).andReturn(true);
        expect(device.getUpnpLastCheck()).andReturn(0l);
        expect(device.getUpnpPort()).andReturn(upnpPort);

        expect(device.getMac()).andReturn(mac);
        expect(device.getUpnpPort()).andReturn(upnpPort);
        // true reports working forwarding, so only the last-check stamp follows and serviceFactory
        // must not be touched.
        expect(upnpApp.forwardingWorks(mac, upnpPort)).andReturn(true);

        device.setUpnpLastCheck(now);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateUpnpCheckRecently() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        // now equals exactly recheckSecs times 1000 after a last check at 0. That interval is not
        // exceeded, so the device is skipped before getUpnpPort is read or any stamp is written.
        Long now = 10000l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        expect(device.hasUpnpIgd()).andReturn(true);
        String mac = "testMac";
        expect(device.getMac()).andReturn(mac);
        expect(sessionDao.isDeviceRegistered(mac)).andReturn(true);
        expect(device.getUpnpLastCheck()).andReturn(0l);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateDeviceNotRegistered() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        expect(device.hasUpnpIgd()).andReturn(true);
        String mac = "testMac";
        expect(device.getMac()).andReturn(mac);
        // An unregistered MAC stops processing of the device before getUpnpLastCheck is read.
        expect(sessionDao.isDeviceRegistered(mac)).andReturn(false);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateDeviceHasNotUpnpIgd() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        List<GatewayDevice> devices = new ArrayList<>();
        GatewayDevice device = createMock(GatewayDevice.class);
        devices.add(device);
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(devices);
        // Without an IGD the device is skipped before its MAC is even read.
        expect(device.hasUpnpIgd()).andReturn(false);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateNullFoundDevices() {
        Integer recheckSecs = 10;
        sessionDao = createMock(SessionDao.class);
        expect(daoFactory.getSessionDao()).andReturn(sessionDao);
        service.setUpnpEnabled(true);
        service.setRecheckSecs(recheckSecs);
        Long now = 10001l;
        expect(systemSupport.currentTimeMillis()).andReturn(now);
        // A null device list ends the pass quietly, with no per-device calls.
        expect(gatewayDeviceConnection.getAllDevices()).andReturn(null);

        replayAll();
        service.initialize();
        service.updateForwardingState();
        verifyAll();
    }

    @Test
    public void testUpdateForwardingStateDisabledUpnp() {
        // With UPnP disabled, even initialize is skipped and nothing is recorded, so replay
        // rejects any call and verifyAll confirms that updateForwardingState returns before
        // touching the clock, the gateway or the factories.
        service.setUpnpEnabled(false);
        replayAll();
        service.updateForwardingState();
        verifyAll();
    }
}
