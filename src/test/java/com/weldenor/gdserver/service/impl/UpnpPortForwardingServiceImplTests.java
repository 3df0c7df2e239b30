/*
 * Tests for UpnpPortForwardingServiceImpl that lay down, call by call, how it drives a gateway
 * device through UPnP port forwarding. Each test records expected calls on EasyMock/PowerMock
 * mocks of the device registry, the UPnP client, the task executor and the app server connector.
 * It then switches them to replay, invokes one service method and verifies that every recorded
 * call happened. The setUpForwarding tests cover port choice and request validation, and the
 * forwardingStatus tests cover how a reported check becomes a state, a retry on the next pool port
 * or an end-of-pool reset. The last test covers how a status is serialized and queued for the app
 * server.
 */
package com.weldenor.gdserver.service.impl;

import com.google.gson.Gson;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.model.UpnpForwardingState;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.util.ExceptionsTrigger;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.upnp.UPnPApp;

import org.apache.http.entity.StringEntity;
import org.easymock.EasyMock;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@RunWith(PowerMockRunner.class)
@PrepareForTest({UpnpPortForwardingServiceImpl.class, Utils.class, SetUpUpnpForwardingResult.class, Gson.class, StringEntity.class, ExceptionsTrigger.class, SetUpForwardingException.class, System.class})
public class UpnpPortForwardingServiceImplTests {
    // The service is real and only its collaborators are mocked, so each test exercises the
    // service's own branching.
    private UpnpPortForwardingServiceImpl upnpService;
    // Registry mock: findById(mac) returns a GatewayDevice mock on the normal paths, or null to
    // drive the not-connected branch.
    private GatewayDeviceConnection gatewayDeviceConnection;
    private UPnPApp upnpApp;
    // Fallback port for devices without a UPnP IGD. The no-IGD test expects it stored on the
    // device as a short and returned in the result as an Integer, 443 in both.
    private Integer staticExternalPort = 443;
    private AppServerConnector appServerConnector;
    // Pool bounds 15800 to 15899, 100 ports. Tests expect an ascending walk to restart at 15800
    // and a descending one at 15899, and reaching the far end gives EndOfPool.
    private short portPoolBegin = 15800;
    private short portPoolEnd = 15899;
    // Handed to setPoolCheckOrder as a string. The forwardingStatus tests overwrite the field with
    // an Order enum through Whitebox, so in those tests the order comes from the test itself and
    // not from this value.
    private String portPoolOrder = "asc";
    // Executor mock: final states are expected to be pushed as a single execute(any Runnable)
    // call. The mock never runs the Runnable, so updateStatusOnAppServer is not reached from those
    // tests and is covered on its own at the end.
    private ThreadPoolTaskExecutor taskExecutor;

    @Before
    public void setUp() {
        // A new service and new mocks for every test keep the device port, old-port flag and pool
        // order set by one test out of the next.
        upnpService = new UpnpPortForwardingServiceImpl();

        // PowerMock.createMock gives default mocks, not strict ones. Call order is not checked,
        // but each recorded call must happen as many times as recorded, once unless .times() says
        // otherwise. Any unrecorded call throws an AssertionError as soon as the service makes it.
        gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnection.class);
        upnpService.setGatewayDeviceConnection(gatewayDeviceConnection);
        upnpApp = PowerMock.createMock(UPnPApp.class);
        upnpService.setUpnpApp(upnpApp);
        appServerConnector = PowerMock.createMock(AppServerConnector.class);
        upnpService.setAppServerConnector(appServerConnector);

        // Pool and fallback settings are plain values rather than mocks, so the service reads them
        // directly during the call and no expectation is needed for them.
        upnpService.setStaticExternalPort(staticExternalPort);
        upnpService.setPortPoolBegin(portPoolBegin);
        upnpService.setPortPoolEnd(portPoolEnd);
        upnpService.setPoolCheckOrder(portPoolOrder);
        taskExecutor = PowerMock.createMock(ThreadPoolTaskExecutor.class);
        upnpService.setTaskExecutor(taskExecutor);

        // mockStatic turns every static method of Utils into a mock, so each static call the
        // service makes must be recorded. That is why every setUpForwarding test records
        // Utils.isBlank(mac).
        PowerMock.mockStatic(Utils.class);
        // Calls to System statics made from the prepared service class are redirected to the mock.
        // This lets the forwardingStatus tests fix currentTimeMillis() at 1234 and expect that
        // exact value in setUpnpLastCheck.
        PowerMock.mockStatic(System.class);
    }

    // Port 0 means pick from the pool. The device must get portPoolBegin (15800) and be flagged as
    // not an old port, and forwarding is requested for the port read back from the device. A true
    // result from setupForwarding gives a Checking result and no executor push, since the outcome
    // is not yet known.
    @Test
    public void testSetUpForwardingWithPort0Checking() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = 0;
        // Calling the static in record state registers the expectation. Returning false lets the
        // service pass the device-id check and go on to the lookup.
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(true);
        // Void calls on a mock in record state register expectations with these exact arguments,
        // so the service must store 15800 and clear the old-port flag.
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        // The port passed to setupForwarding is expected to come from reading the device back.
        // That read is why this getter is recorded, and the read must happen exactly once here.
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        EasyMock.expect(upnpApp.setupForwarding(mac, portPoolBegin)).andReturn(true);

        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        // Intercepts the service's `new SetUpUpnpForwardingResult()` so that it yields this mock.
        // Because a mock's equals compares identity, assertEquals(result, actual) below passes
        // only if the service returns that very instance.
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        // The result carries port 0 while the check is pending, even though 15800 was requested
        // from the router.
        result.setUpnpPort(0);
        result.setState(UpnpForwardingState.Checking);
        result.setStatusCode(0);
        result.setReason("Checking...");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);

        // replayAll switches every mock, including the static mocks and the expectNew
        // interception, from recording to checking.
        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        // The try/catch turns a SetUpForwardingException into its error code, so success and
        // failure tests share one assertion shape; a null code means nothing was thrown.
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        // verifyAll fails if any recorded call, such as setUpnpOldPort(false) or the isBlank
        // check, was never made.
        PowerMock.verifyAll();
    }

    // Same pool start as the Checking case, but setupForwarding returns false. Tests expect the
    // stored port cleared to 0, a CommunicationProblem result with port 0, and a status push keyed
    // by the device's MAC.
    @Test
    public void testSetUpForwardingWithPort0CommunicationProblem() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = 0;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(true);
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        EasyMock.expect(upnpApp.setupForwarding(mac, portPoolBegin)).andReturn(false);
        // Both setUpnpPort(15800) and setUpnpPort(0) are required. Since mocks are not
        // order-checked, the test proves both calls happen but not which comes first.
        device.setUpnpPort((short) 0);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(0);
        result.setState(UpnpForwardingState.CommunicationProblem);
        result.setStatusCode(0);
        result.setReason("Communication Problem");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        // getMac supplies the key for the pushed status, and the Runnable itself is matched by
        // anyObject, so only one submission is checked and not its contents.
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        PowerMock.verifyAll();
    }

    // A non-zero requested port, 15801, is used as given: stored through shortValue(), flagged as
    // an old port and passed straight to setupForwarding. No getUpnpPort call is recorded, so
    // reading the device back on this path would fail the test.
    @Test
    public void testSetUpForwardingWithNon0PortChecking() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = 15801;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(true);
        device.setUpnpPort(upnpPort.shortValue());
        // The old-port flag marks a caller-supplied port. The forwardingStatus tests read it back
        // through isUpnpOldPort() to decide whether to restart at the pool edge.
        device.setUpnpOldPort(true);
        EasyMock.expect(upnpApp.setupForwarding(mac, upnpPort.shortValue())).andReturn(true);

        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(0);
        result.setState(UpnpForwardingState.Checking);
        result.setStatusCode(0);
        result.setReason("Checking...");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        PowerMock.verifyAll();
    }

    // Failure with a caller-supplied port takes the same clear-to-0 and push path as the pool
    // case.
    @Test
    public void testSetUpForwardingWithNon0PortCommunicationProblem() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = 15801;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(true);
        device.setUpnpPort(upnpPort.shortValue());
        device.setUpnpOldPort(true);
        EasyMock.expect(upnpApp.setupForwarding(mac, upnpPort.shortValue())).andReturn(false);
        device.setUpnpPort((short) 0);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(0);
        result.setState(UpnpForwardingState.CommunicationProblem);
        result.setStatusCode(0);
        result.setReason("Communication Problem");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        PowerMock.verifyAll();
    }

    // A null port takes exactly the same path as port 0: pool start, flag cleared, and a Checking
    // result on success.
    @Test
    public void testSetUpForwardingWithNullPort() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = null;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(true);
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        EasyMock.expect(upnpApp.setupForwarding(mac, portPoolBegin)).andReturn(true);

        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(0);
        result.setState(UpnpForwardingState.Checking);
        result.setStatusCode(0);
        result.setReason("Checking...");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        PowerMock.verifyAll();
    }

    // When hasUpnpIgd() is false, setupForwarding and setUpnpOldPort are not recorded, so no
    // forwarding may be attempted. The device gets the static port 443, and a Works/Success result
    // with port 443 is returned and pushed like the other final states.
    @Test
    public void testSetUpForwardingWithHasNotUpmpIgd() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = null;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        EasyMock.expect(device.hasUpnpIgd()).andReturn(false);
        device.setUpnpPort(staticExternalPort.shortValue());

        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(staticExternalPort);
        result.setState(UpnpForwardingState.Works);
        result.setStatusCode(0);
        result.setReason("Success");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        SetUpUpnpForwardingResult actual = null;
        try {
            actual = upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertNull(errorCode);
        Assert.assertEquals(result, actual);

        PowerMock.verifyAll();
    }

    @Test
    public void testSetUpForwardingDeviceNotConnected() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "testMac";
        Integer upnpPort = null;
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);

        // A null device must surface as DEVICE_NOT_CONNECTED. No expectNew is recorded, so
        // building a result first would also fail the test.
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(null);

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        try {
            upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(SetUpUpnpForwardingResponse.ErrorCode.DEVICE_NOT_CONNECTED, errorCode);

        PowerMock.verifyAll();
    }

    @Test
    public void testSetUpForwardingNoDeviceId() throws Exception {
        upnpService.setUpnpEnabled(true); //For setUpForwarding
        String mac = "";
        Integer upnpPort = null;
        // The mocked isBlank returning true decides this branch, not the string itself. findById
        // is not recorded, so the service must throw NO_DEVICE_ID before any lookup.
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);

        PowerMock.replayAll();

        SetUpUpnpForwardingResponse.ErrorCode errorCode = null;
        try {
            upnpService.setUpForwarding(mac, upnpPort);
        } catch (SetUpForwardingException ex) {
            errorCode = ex.getErrorCode();
        }

        Assert.assertEquals(SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID, errorCode);

        PowerMock.verifyAll();
    }

    // With works=true the service stamps the last-check time and the local IP, sets the current
    // port back on the device unchanged, and builds a Works/Success result carrying that port
    // (15801), which is then pushed through the executor.
    @Test
    public void testForwardingStatusWorks() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 0; //SUCCESS
        boolean works = true;
        short port = 15801;
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        // Fixing the clock at 1234 lets setUpnpLastCheck be matched with an exact value.
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        device.setLocalIpAddress(localIp);
        EasyMock.expect(device.getUpnpPort()).andReturn(port);
        device.setUpnpPort(port);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(new Integer(port));
        result.setState(UpnpForwardingState.Works); //!!!Works
        result.setStatusCode(0);
        result.setReason("Success");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));

        PowerMock.replayAll();

        // forwardingStatus returns nothing the test inspects, so the recorded expectations checked
        // by verifyAll are the whole assertion.
        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // With works=false and a negative code, the port is cleared to 0 and a CommunicationProblem
    // result with port 0 is pushed, with no pool advance. setLocalIpAddress is not recorded, so
    // the local IP must not be stored in this case.
    @Test
    public void testForwardingStatusNotWorksAndStatusCodeLowerThan0() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = -1;
        boolean works = false;
        short port = 0;
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        device.setUpnpPort((short) 0);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(new Integer(port));
        result.setState(UpnpForwardingState.CommunicationProblem); //!!!CommunicationProblem
        // The result carries status code 0 even though -1 was reported, so the incoming code is
        // not copied into it on this path.
        result.setStatusCode(0);
        result.setReason("Communication Problem");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // With works=false, status 0 and an old port, in ascending order, the service restarts at
    // 15800 and clears the flag. It then steps one port to 15801 and requests forwarding for that
    // port. No result is built and nothing is pushed, because the retry is still pending.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode0Ascending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 0;
        boolean works = false;
        // Whitebox writes the private poolCheckOrder field directly, fixing ascending order for
        // this test whatever setUp passed to the string setter.
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.ASC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        // Same-argument calls consume recorded returns in order: 15800 first, then 15801 twice,
        // then 15801 once more below. That makes four getUpnpPort reads in all, and any other
        // count fails the test.
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1)).times(2);
        device.setUpnpPort((short) (portPoolBegin+1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1));
        // The retry's forwarding call must target 15801. Nothing is recorded after it, so its true
        // return must end the path.
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolBegin+1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Descending mirror of the ascending case: restart at portPoolEnd 15899, then step down to
    // 15898 and retry there.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode0Descending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 0;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.DESC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolEnd);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolEnd);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1)).times(2);
        device.setUpnpPort((short) (portPoolEnd-1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1));
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolEnd-1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Status 718 is expected to take exactly the same restart-and-step path as status 0.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode718Ascending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 718;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.ASC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1)).times(2);
        device.setUpnpPort((short) (portPoolBegin+1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1));
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolBegin+1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Status 718 in descending order: restart at 15899 and retry at 15898, as with status 0.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode718Descending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 718;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.DESC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolEnd);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolEnd);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1)).times(2);
        device.setUpnpPort((short) (portPoolEnd-1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1));
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolEnd-1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Status 402 is also expected to restart and step, giving a retry at 15801 in ascending order.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode402Ascending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 402;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.ASC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolBegin);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1)).times(2);
        device.setUpnpPort((short) (portPoolBegin+1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolBegin+1));
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolBegin+1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Status 402 in descending order gives a retry at 15898, matching the other retryable codes.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode402Descending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 402;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.DESC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(true);
        device.setUpnpPort(portPoolEnd);
        device.setUpnpOldPort(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolEnd);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1)).times(2);
        device.setUpnpPort((short) (portPoolEnd-1));
        EasyMock.expect(device.getMac()).andReturn(mac);
        EasyMock.expect(device.getUpnpPort()).andReturn((short) (portPoolEnd-1));
        EasyMock.expect(upnpApp.setupForwarding(mac, (short) (portPoolEnd-1))).andReturn(true);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // Not an old port and already at 15899 in ascending order, so no port is left to try. The port
    // is cleared to 0 and an EndOfPool "All ports busy" result with port 0 is pushed. The device
    // is then set to 15800 so a later attempt starts the pool again.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode0AndEndOfPoolAscending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 0;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.ASC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolEnd);
        device.setUpnpPort((short) 0);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(new Integer(0));
        result.setState(UpnpForwardingState.EndOfPool);
        result.setStatusCode(0);
        result.setReason("All ports busy");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));
        // The reset to 15800 and the earlier clear to 0 are both required, but without strict
        // mocks this test does not fix their order.
        device.setUpnpPort(portPoolBegin);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // In descending order, sitting at 15800 means the walk is exhausted. After the EndOfPool push,
    // the device is reset to the top of the pool, 15899.
    @Test
    public void testForwardingStatusNotWorksAndStatusCode0AndEndOfPoolDescending() throws Exception {
        String mac = "testMac";
        String localIp = "testLocalIp";
        int statusCode = 0;
        boolean works = false;
        Whitebox.setInternalState(upnpService, "poolCheckOrder", UpnpPortForwardingServiceImpl.Order.DESC);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(mac)).andReturn(device);
        Long now = new Long(1234);
        EasyMock.expect(System.currentTimeMillis()).andReturn(now);
        device.setUpnpLastCheck(now);
        EasyMock.expect(device.isUpnpOldPort()).andReturn(false);
        EasyMock.expect(device.getUpnpPort()).andReturn(portPoolBegin);
        device.setUpnpPort((short) 0);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        PowerMock.expectNew(SetUpUpnpForwardingResult.class).andReturn(result);
        result.setUpnpPort(new Integer(0));
        result.setState(UpnpForwardingState.EndOfPool);
        result.setStatusCode(0);
        result.setReason("All ports busy");
        String publicIp = "testPublicIp";
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIp);
        result.setPublicIp(publicIp);
        EasyMock.expect(device.getMac()).andReturn(mac);
        taskExecutor.execute(EasyMock.anyObject(Runnable.class));
        device.setUpnpPort(portPoolEnd);

        PowerMock.replayAll();

        upnpService.forwardingStatus(mac, localIp, statusCode, works);

        PowerMock.verifyAll();
    }

    // updateStatusOnAppServer serializes the status with a newly constructed Gson and wraps the
    // JSON in a UPNP_STATUS Message for the given mac under Param.VALUE. It then hands the message
    // to the connector's addMessage.
    @Test
    public void testUpdateStatusOnAppServer() throws Exception {
        String mac = "testMac";
        SetUpUpnpForwardingResult status = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        Gson gson = PowerMock.createMock(Gson.class);
        // Interception works because the service class is prepared. toJson returning a fixed
        // string lets the setParam expectation match the JSON exactly.
        PowerMock.expectNew(Gson.class).andReturn(gson);

        String jsonResult = "testJsonResult";
        EasyMock.expect(gson.toJson(status)).andReturn(jsonResult);

        Message msg = PowerMock.createMock(Message.class);
        // expectNew with arguments matches only a constructor call with this type and this mac,
        // and hands back the mock so that setParam and addMessage can be checked on it.
        PowerMock.expectNew(Message.class, Message.Type.UPNP_STATUS, mac).andReturn(msg);
        msg.setParam(Message.Param.VALUE, jsonResult);
        appServerConnector.addMessage(msg);

        PowerMock.replayAll();

        upnpService.updateStatusOnAppServer(mac, status);

        PowerMock.verifyAll();
    }
}
