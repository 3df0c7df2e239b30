/*
 * Unit tests that pin down how RESTService turns each request into a response object: which input
 * checks it runs and in what precedence, which collaborator it calls with which arguments, and
 * which constructor builds the result. Each test records expectations on PowerMock/EasyMock mocks,
 * switches all mocks to replay, calls one RESTService method, and asserts that the returned object
 * is the very mock handed back from an intercepted constructor. It then verifies that every
 * recorded call happened. Every mock here, instance or static, rejects calls that were not
 * recorded, so a test also fails if the service reads a getter or runs a validation that its path
 * does not script. Validation failures show up as constructors taking an ErrorCode or a
 * Response.Status, so each test reads as one branch of one service method.
 */
package com.weldenor.gdserver.rest;

import static org.junit.Assert.assertEquals;

import com.weldenor.gdserver.GDServer;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.LoggerConfigurationStatus;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.model.SetUpUpnpForwardingResult;
import com.weldenor.gdserver.rest.response.AddDomainNameResponse;
import com.weldenor.gdserver.rest.response.CommandResult;
import com.weldenor.gdserver.rest.response.ConfigureLoggerResponse;
import com.weldenor.gdserver.rest.response.CreateTcpProxyResponse;
import com.weldenor.gdserver.rest.response.DiscoverCameraIpAddressResponse;
import com.weldenor.gdserver.rest.response.ExecuteCommandResponse;
import com.weldenor.gdserver.rest.response.ExecuteHttpCommandResponse;
import com.weldenor.gdserver.rest.response.ForceUpgradeResponse;
import com.weldenor.gdserver.rest.response.GetDeviceResponse;
import com.weldenor.gdserver.rest.response.GetDeviceServerUrlResponse;
import com.weldenor.gdserver.rest.response.GetDomainNameResponse;
import com.weldenor.gdserver.rest.response.GetVersionResponse;
import com.weldenor.gdserver.rest.response.HTTPClientServiceResult;
import com.weldenor.gdserver.rest.response.RemoveDomainNameResponse;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.rest.response.SearchCandidatesResponse;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.CameraDiscoveryService;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.TestService;
import com.weldenor.gdserver.service.VivotekCameraIpAddressDiscoveryService;
import com.weldenor.gdserver.service.impl.DomainNameValue;
import com.weldenor.gdserver.service.impl.UpnpPortForwardingServiceImpl;
import com.weldenor.gdserver.util.Utils;

import belrabex.GatewayDevice;
import belrabex.GatewayDeviceConnection;
import belrabex.HTTPClient.HTTPClientService;
import belrabex.ICETransport.Candidates;
import belrabex.ICETransport.IceTransportService;
import belrabex.TCPProxy.TCPProxy;
import belrabex.TCPProxy.TCPProxyApp;
import belrabex.execcmd.CmdResult;
import belrabex.execcmd.ExecCmdService;
import belrabex.logs.LoggerConfiguratorService;
import belrabex.tcpclient.TCPClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.easymock.EasyMock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.easymock.PowerMock;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

@RunWith(PowerMockRunner.class)
@PrepareForTest({RESTService.class, Utils.class, GetDeviceResponse.class, GetDeviceServerUrlResponse.class,
        ForceUpgradeResponse.class, ExecuteCommandResponse.class, CommandResult.class, SearchCandidatesResponse.class,
        URL.class, ExecuteHttpCommandResponse.class, Base64.class, ConfigureLoggerResponse.class,
        DiscoverCameraIpAddressResponse.class, DiscoverDeviceResponse.class, Make.class,
        SetUpUpnpForwardingResponse.class, SetRegisteredResponse.class, AddDomainNameResponse.class,
        GetDomainNameResponse.class, DomainName.class, RemoveDomainNameResponse.class, GetVersionResponse.class,
        GDServer.class})
public class RESTServiceTest {

    // Service under test, rebuilt in setUp before every test, so expectations and state never
    // carry over from one test to the next.
    private RESTService restService;
    private TestService testService;
    private GatewayDeviceConnection gatewayDeviceConnection;
    // The service passes this instance into the HTTPClientService and TCPProxyApp constructors.
    // Those expectNew calls match on this exact object, so the service must use the injected proxy
    // rather than obtain another one.
    private TCPProxy tcpProxy;
    // Used by the service only for the TCP_CLIENT connection type, where it is passed to the
    // HTTPClientService constructor in place of tcpProxy.
    private TCPClient tcpClient;
    private ServiceFactory serviceFactory;
    private DaoFactory daoFactory;
    // Injected directly through the setter, so setRegistered reaches this mock even though no test
    // except testInitialize calls initialize.
    private SessionDao sessionDao;
    private DomainNameService domainNameService;
    private AppServerConnector appServerConnector;

    // Runs before each test. It creates default mocks for every collaborator and injects each one
    // through its RESTService setter. No expectations are recorded here, so any collaborator that
    // a test records nothing for must not be touched by the service on that path. PowerMock tracks
    // every mock made with createMock, so replayAll and verifyAll in the tests cover these as
    // well.
    @Before
    public void setUp() {
        restService = new RESTService();
        testService = PowerMock.createMock(TestService.class);
        restService.setTestService(testService);
        gatewayDeviceConnection = PowerMock.createMock(GatewayDeviceConnection.class);
        restService.setGatewayDeviceConnection(gatewayDeviceConnection);
        tcpProxy = PowerMock.createMock(TCPProxy.class);
        restService.setTcpProxy(tcpProxy);
        tcpClient = PowerMock.createMock(TCPClient.class);
        restService.setTcpClient(tcpClient);
        serviceFactory = PowerMock.createMock(ServiceFactory.class);
        restService.setServiceFactory(serviceFactory);
        daoFactory = PowerMock.createMock(DaoFactory.class);
        restService.setDaoFactory(daoFactory);
        sessionDao = PowerMock.createMock(SessionDao.class);
        restService.setSessionDao(sessionDao);
        domainNameService = PowerMock.createMock(DomainNameService.class);
        restService.setDomainNameService(domainNameService);
        appServerConnector = PowerMock.createMock(AppServerConnector.class);
        restService.setAppServerConnector(appServerConnector);
        // With Utils mocked, isBlank returns only what each test scripts, and the string passed in
        // matters only as the argument EasyMock matches. That is why a test can pass " " and
        // script true. An isBlank call on an unscripted argument fails the test, so the isBlank
        // expectations in a test list exactly which fields the service checks on that path.
        PowerMock.mockStatic(Utils.class);
        // Mocked so the POST tests can script decodeBase64 and then check that the returned array
        // is the one handed to HTTPClientService.post.
        PowerMock.mockStatic(Base64.class);
        // Mocked so Make.parse can be scripted to return a make constant or null in the discovery
        // tests.
        PowerMock.mockStatic(Make.class);
    }

    // initialize must fetch the session DAO from daoFactory exactly once. What it does with the
    // returned object is not asserted here.
    @Test
    public void testInitialize() {
        // when
        EasyMock.expect(daoFactory.getSessionDao()).andReturn(sessionDao);

        // test
        PowerMock.replayAll();
        restService.initialize();
        // Fails if any recorded expectation, on an instance mock or a static one, was not met the
        // recorded number of times.
        PowerMock.verifyAll();
    }

    // The service delegates to testService.testhttpClient. Only the call itself is checked; the
    // returned string is never compared.
    @Test
    public void testTestHttpClinet() {
        // when
        EasyMock.expect(testService.testhttpClient()).andReturn("testResponse");
        
        // then
        PowerMock.replayAll();
        restService.testhttpClient();
        PowerMock.verifyAll();
    }

    // proxy forwards both strings unchanged to testService.proxy. EasyMock matches the arguments
    // with equals, so swapping them in the service would fail verification.
    @Test
    public void testProxy() {
        // given
        String mac = "testMac";
        String url = "testUrl";
        
        // when
        EasyMock.expect(testService.proxy(mac, url)).andReturn("testResponse");
        
        // then
        PowerMock.replayAll();
        restService.proxy(mac, url);
        
        PowerMock.verifyAll();
        
    }

    // Success path of getDevice. A non-blank id finds a live device, every field of that device is
    // copied into a freshly constructed response-model GatewayDevice, and the model is wrapped in
    // GetDeviceResponse.
    @Test
    public void testGetDeviceSuccessfully() throws Exception {
        // given
        String deviceId = "testDeviceId";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        // Library-side device returned by the connection. Each of its fourteen getters is expected
        // exactly once, so the service reading a field twice or skipping one breaks verifyAll.
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(deviceId)).andReturn(device);

        // Two GatewayDevice types meet here: the library one read from the connection, and the
        // REST model that is written into. The model is fully qualified because the simple name is
        // already imported. It comes from an intercepted no-argument constructor, so the service
        // must create it with new.
        com.weldenor.gdserver.rest.response.GatewayDevice model = PowerMock.createMock(com.weldenor.gdserver.rest.response.GatewayDevice.class);
        PowerMock.expectNew(com.weldenor.gdserver.rest.response.GatewayDevice.class).andReturn(model);

        String mac = "testMac";
        String publicIpAddress = "testPublicIpAddress";
        String localIpAddress = "testLocalIpAddress";
        int versionMajor = 1;
        int versionMinor = 2;
        int buildNo = 123;
        int deviceType = 3;
        long lastAlive = 12345;
        Date connectedDate = new Date();
        boolean encryptedControlConnection = true;
        boolean isGateway = false;
        boolean isEmbedded = true;
        boolean isNAS = false;
        boolean isStargate = false;
        // Each getter and setter pair records one copy step. The library mock returns the value,
        // and the following void call on the model records that the same value must be set. These
        // default mocks enforce that each call happens once with that value, not the order of the
        // pairs.
        EasyMock.expect(device.getMac()).andReturn(mac);
        model.setMac(mac);
        EasyMock.expect(device.getPublicIpAddress()).andReturn(publicIpAddress);
        model.setPublicIpAddress(publicIpAddress);
        EasyMock.expect(device.getLocalIpAddress()).andReturn(localIpAddress);
        model.setLocalIpAddress(localIpAddress);
        EasyMock.expect(device.getVersionMajor()).andReturn(versionMajor);
        model.setVersionMajor(versionMajor);
        EasyMock.expect(device.getVersionMinor()).andReturn(versionMinor);
        model.setVersionMinor(versionMinor);
        EasyMock.expect(device.getBuildNo()).andReturn(buildNo);
        model.setBuildNo(buildNo);
        EasyMock.expect(device.getDeviceType()).andReturn(deviceType);
        model.setDeviceType(deviceType);
        EasyMock.expect(device.getLastAlive()).andReturn(lastAlive);
        model.setLastAlive(lastAlive);
        EasyMock.expect(device.getConnectedDate()).andReturn(connectedDate);
        model.setConnectedDate(connectedDate);
        EasyMock.expect(device.isEncryptedControlConnection()).andReturn(encryptedControlConnection);
        model.setEncryptedControlConnection(encryptedControlConnection);
        EasyMock.expect(device.isGateway()).andReturn(isGateway);
        model.setGateway(isGateway);
        EasyMock.expect(device.isEmbedded()).andReturn(isEmbedded);
        model.setEmbedded(isEmbedded);
        EasyMock.expect(device.isNAS()).andReturn(isNAS);
        // The library flag isNAS lands in the model setter setNas. The spellings differ, so a
        // rename on either side has to be mirrored here.
        model.setNas(isNAS);
        EasyMock.expect(device.isStargate()).andReturn(isStargate);
        model.setStargate(isStargate);

        GetDeviceResponse response = PowerMock.createMock(GetDeviceResponse.class);
        // The response is expected from the one-argument constructor taking the model. Because
        // mock equality is identity, the assertEquals below proves the service returns this exact
        // object.
        PowerMock.expectNew(GetDeviceResponse.class, model).andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceResponse actual = restService.getDevice(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // When findById yields null, the service falls back to asking the connection for the device's
    // server URL. A non-null URL becomes the response through the String constructor, not an
    // error.
    @Test
    public void testGetDeviceAnotherNodeConnected() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(gatewayDeviceConnection.findById(deviceId)).andReturn(null);
        String deviceServerUrl = "testdeviceServerUrl";
        EasyMock.expect(gatewayDeviceConnection.getServerUrl(deviceId)).andReturn(deviceServerUrl);
        GetDeviceResponse response = PowerMock.createMock(GetDeviceResponse.class);
        PowerMock.expectNew(GetDeviceResponse.class, deviceServerUrl).andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceResponse actual = restService.getDevice(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Both lookups return null, so the service answers through the Status constructor with
    // CLUSTER_NOT_CONNECTED.
    @Test
    public void testGetDeviceClusterNotConnected() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(gatewayDeviceConnection.findById(deviceId)).andReturn(null);
        EasyMock.expect(gatewayDeviceConnection.getServerUrl(deviceId)).andReturn(null);
        GetDeviceResponse response = PowerMock.createMock(GetDeviceResponse.class);
        PowerMock.expectNew(GetDeviceResponse.class, Response.Status.CLUSTER_NOT_CONNECTED).andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceResponse actual = restService.getDevice(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null id with isBlank scripted true makes the service return NO_DEVICE_ID before touching
    // gatewayDeviceConnection, since nothing is recorded on that mock.
    @Test
    public void testGetDeviceNoDeviceId() throws Exception {
        // when
        String deviceId = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        GetDeviceResponse response = PowerMock.createMock(GetDeviceResponse.class);
        PowerMock.expectNew(GetDeviceResponse.class, GetDeviceResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceResponse actual = restService.getDevice(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // getDeviceServerUrl does not call findById at all, because no such call is expected. It asks
    // the connection only for the server URL and wraps it.
    @Test
    public void testGetDeviceServerUrlSuccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        String deviceServerUrl = "testDeviceServerUrl";
        EasyMock.expect(gatewayDeviceConnection.getServerUrl(deviceId)).andReturn(deviceServerUrl);
        GetDeviceServerUrlResponse response = PowerMock.createMock(GetDeviceServerUrlResponse.class);
        PowerMock.expectNew(GetDeviceServerUrlResponse.class, deviceServerUrl).andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceServerUrlResponse actual = restService.getDeviceServerUrl(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null URL maps to CLUSTER_NOT_CONNECTED, the same status getDevice uses when both of its
    // lookups fail.
    @Test
    public void testGetDeviceServerUrlClusterNotConnected() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(gatewayDeviceConnection.getServerUrl(deviceId)).andReturn(null);
        GetDeviceServerUrlResponse response = PowerMock.createMock(GetDeviceServerUrlResponse.class);
        PowerMock.expectNew(GetDeviceServerUrlResponse.class, Response.Status.CLUSTER_NOT_CONNECTED)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceServerUrlResponse actual = restService.getDeviceServerUrl(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank id returns the endpoint's own NO_DEVICE_ID code before any call on the connection.
    @Test
    public void testGetDeviceServerUrlNoDviceId() throws Exception {
        // when
        String deviceId = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        GetDeviceServerUrlResponse response = PowerMock.createMock(GetDeviceServerUrlResponse.class);
        PowerMock.expectNew(GetDeviceServerUrlResponse.class, GetDeviceServerUrlResponse.ErrorCode.NO_DEVICE_ID)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        GetDeviceServerUrlResponse actual = restService.getDeviceServerUrl(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // forceUpgrade first confirms through findById that the device is connected, and only then
    // issues the upgrade. The void forceUpgrade(deviceId) call must happen exactly once, and the
    // response carries Response.Status.SUCCESS.
    @Test
    public void testForceUpgradeSuccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        GatewayDevice device = PowerMock.createMock(GatewayDevice.class);
        EasyMock.expect(gatewayDeviceConnection.findById(deviceId)).andReturn(device);
        // Calling a void method on a mock in record state records the expectation; nothing runs
        // here.
        gatewayDeviceConnection.forceUpgrade(deviceId);
        ForceUpgradeResponse response = PowerMock.createMock(ForceUpgradeResponse.class);
        PowerMock.expectNew(ForceUpgradeResponse.class, Response.Status.SUCCESS).andReturn(response);

        // test
        PowerMock.replayAll();
        ForceUpgradeResponse actual = restService.forceUpgrade(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // With no local device, DEVICE_NOT_CONNECTED is returned. forceUpgrade is not recorded on this
    // path, so calling it would fail the test.
    @Test
    public void testForceUpgradeDeviceNotConnected() throws Exception {
        // when
        String deviceId = "testDeviceId";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(gatewayDeviceConnection.findById(deviceId)).andReturn(null);
        ForceUpgradeResponse response = PowerMock.createMock(ForceUpgradeResponse.class);
        PowerMock.expectNew(ForceUpgradeResponse.class, ForceUpgradeResponse.ErrorCode.DEVICE_NOT_CONNECTED)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ForceUpgradeResponse actual = restService.forceUpgrade(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank id short-circuits before findById, so the connection mock sees no call at all.
    @Test
    public void testForceUpgradeNoDeviceId() throws Exception {
        // when
        String deviceId = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        ForceUpgradeResponse response = PowerMock.createMock(ForceUpgradeResponse.class);
        PowerMock.expectNew(ForceUpgradeResponse.class, ForceUpgradeResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);

        // test
        PowerMock.replayAll();
        ForceUpgradeResponse actual = restService.forceUpgrade(deviceId);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // executeCmd validates deviceId and then command. It obtains an ExecCmdService from the
    // factory configured with the caller's timeout, runs the command, and turns the CmdResult into
    // a CommandResult of output and status code, wrapped with SUCCESS.
    @Test
    public void testExecuteCmdSucccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String command = "testCommand";
        Long timeout = 10000L;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(command)).andReturn(false);
        ExecCmdService cmdService = PowerMock.createMock(ExecCmdService.class);
        // The timeout, 10000 here, goes to the factory as given. The test records no other use of
        // it.
        EasyMock.expect(serviceFactory.getExecCmdService(timeout)).andReturn(cmdService);
        CmdResult cmdResult = PowerMock.createMock(CmdResult.class);
        EasyMock.expect(cmdService.executeCommand(deviceId, command)).andReturn(cmdResult);
        CommandResult commandResult = PowerMock.createMock(CommandResult.class);
        String output = "testOutput";
        EasyMock.expect(cmdResult.getOutput()).andReturn(output);
        Integer statusCode = 1;
        EasyMock.expect(cmdResult.getStatusCode()).andReturn(statusCode);
        // CommandResult is built from exactly the two values read from CmdResult, output first and
        // status code second, each read once.
        PowerMock.expectNew(CommandResult.class, output, statusCode).andReturn(commandResult);
        ExecuteCommandResponse response = PowerMock.createMock(ExecuteCommandResponse.class);
        PowerMock.expectNew(ExecuteCommandResponse.class, Response.Status.SUCCESS, commandResult).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteCommandResponse actual = restService.executeCmd(deviceId, command, timeout);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null CmdResult is treated as failure. The service returns FAILURE without reading any
    // result getter and without building a CommandResult.
    @Test
    public void testExecuteCmdFailure() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String command = "testCommand";
        Long timeout = 10000L;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(command)).andReturn(false);
        ExecCmdService cmdService = PowerMock.createMock(ExecCmdService.class);
        EasyMock.expect(serviceFactory.getExecCmdService(timeout)).andReturn(cmdService);
        EasyMock.expect(cmdService.executeCommand(deviceId, command)).andReturn(null);
        ExecuteCommandResponse response = PowerMock.createMock(ExecuteCommandResponse.class);
        PowerMock.expectNew(ExecuteCommandResponse.class, Response.Status.FAILURE).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteCommandResponse actual = restService.executeCmd(deviceId, command, timeout);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // An empty command runs both isBlank checks, deviceId first, and returns NO_COMMAND before the
    // factory is asked for a service.
    @Test
    public void testExecuteCmdBlankCommand() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String command = "";
        Long timeout = 10000L;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(command)).andReturn(true);
        ExecuteCommandResponse response = PowerMock.createMock(ExecuteCommandResponse.class);
        PowerMock.expectNew(ExecuteCommandResponse.class, ExecuteCommandResponse.ErrorCode.NO_COMMAND).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteCommandResponse actual = restService.executeCmd(deviceId, command, timeout);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // With a blank deviceId only one isBlank call is expected, so the command is never examined:
    // deviceId takes precedence over command.
    @Test
    public void testExecuteCmdBlankDeviceId() throws Exception {
        // when
        String deviceId = "";
        String command = "testCommand";
        Long timeout = 10000L;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        ExecuteCommandResponse response = PowerMock.createMock(ExecuteCommandResponse.class);
        PowerMock.expectNew(ExecuteCommandResponse.class, ExecuteCommandResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteCommandResponse actual = restService.executeCmd(deviceId, command, timeout);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // searchCandidates requires deviceId, stunAddr and candidates to pass Utils.isBlank. It checks
    // the STUN port and the four TURN parameters without isBlank, then runs the ICE transport
    // service with all eight arguments and unpacks the found candidates into the response.
    @Test
    public void testSearchCandidatesSuccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testUser";
        String turnPass = "testPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);
        EasyMock.expect(Utils.isBlank(candidates)).andReturn(false);
        IceTransportService iceTransportService = PowerMock.createMock(IceTransportService.class);
        EasyMock.expect(serviceFactory.getIceTransportService()).andReturn(iceTransportService);
        Candidates foundCandidates = PowerMock.createMock(Candidates.class);
        // execute receives the arguments in the endpoint's own order. The two ports are both
        // Integer and several parameters are String, so a swap in the service would still compile,
        // but this expectation would reject it.
        EasyMock.expect(iceTransportService.execute(deviceId, stunAddr, stunPort, turnAddr, turnPort, turnUser,
                turnPass, candidates)).andReturn(foundCandidates);

        String cand = "!@#$%^";
        Integer startPort = 1;
        Integer endPort = 9;
        // The found Candidates object is unpacked into three constructor arguments: candidate
        // string, port range start (1) and port range end (9). Nothing here checks the range.
        EasyMock.expect(foundCandidates.getCandidates()).andReturn(cand);
        EasyMock.expect(foundCandidates.getPortRangeStart()).andReturn(startPort);
        EasyMock.expect(foundCandidates.getPortRangeEnd()).andReturn(endPort);
        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, cand, startPort, endPort).andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null result from execute maps to ErrorCode.ERROR, and no Candidates getter is called.
    @Test
    public void testSearchCandidatesFailure() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testUser";
        String turnPass = "testPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);
        EasyMock.expect(Utils.isBlank(candidates)).andReturn(false);
        IceTransportService iceTransportService = PowerMock.createMock(IceTransportService.class);
        EasyMock.expect(serviceFactory.getIceTransportService()).andReturn(iceTransportService);
        EasyMock.expect(iceTransportService.execute(deviceId, stunAddr, stunPort, turnAddr, turnPort, turnUser,
                turnPass, candidates)).andReturn(null);
        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.ERROR).andReturn(
                response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // With empty candidates and every other input present, all three isBlank checks run and
    // NO_CONDIDATES is returned before the ICE service is requested.
    @Test
    public void testSearchCandidatesBlankCanidates() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testUser";
        String turnPass = "testPass";
        String candidates = "";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);
        EasyMock.expect(Utils.isBlank(candidates)).andReturn(true);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_CONDIDATES)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Only deviceId and stunAddr reach isBlank before NO_TURN_PASS comes back. The TURN password
    // is therefore checked before candidates, and its check does not go through Utils.isBlank.
    @Test
    public void testSearchCandidatesNullTurnPass() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testUser";
        String turnPass = null;
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_TURN_PASS)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Same shape as the password case for a null TURN user: NO_TURN_USER is returned and
    // candidates never reaches isBlank.
    @Test
    public void testSearchCandidatesNullTurnUser() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = null;
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_TURN_USER)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null TURN port yields NO_TURN_PORT after the two isBlank checks pass. Only the null case
    // is covered, so these expectations set no numeric bounds on the port.
    @Test
    public void testSearchCandidatesNullTurnPort() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = null;
        String turnUser = "testTurnUser";
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_TURN_PORT)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null TURN address yields NO_TURN_ADDR. Unlike stunAddr, this String is checked without
    // Utils.isBlank, since no isBlank expectation exists for it in any test.
    @Test
    public void testSearchCandidatesNullTurnAddr() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = null;
        Integer turnPort = 2;
        String turnUser = "testTurnUser";
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_TURN_ADDR)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null STUN port yields NO_STUN_PORT once deviceId and stunAddr have passed.
    @Test
    public void testSearchCandidatesNullStunPort() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = "testStunAddr";
        Integer stunPort = null;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testTurnUser";
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(false);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_STUN_PORT)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // isBlank is scripted true for the whitespace-only address, so NO_STUN_ADDR comes back and
    // neither the ports nor candidates are looked at.
    @Test
    public void testSearchCandidatesBlankStunAddr() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String stunAddr = " ";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testTurnUser";
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(stunAddr)).andReturn(true);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_STUN_ADDR).andReturn(
                response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId wins over everything else; only that one isBlank call is recorded.
    @Test
    public void testSearchCandidatesBlankDeviceId() throws Exception {
        // when
        String deviceId = "";
        String stunAddr = "testStunAddr";
        Integer stunPort = 1;
        String turnAddr = "testTurnAddr";
        Integer turnPort = 2;
        String turnUser = "testTurnUser";
        String turnPass = "testTurnPass";
        String candidates = "testCandidates";

        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);

        SearchCandidatesResponse response = PowerMock.createMock(SearchCandidatesResponse.class);
        PowerMock.expectNew(SearchCandidatesResponse.class, SearchCandidatesResponse.ErrorCode.NO_DEVICE_ID).andReturn(
                response);

        // test
        PowerMock.replayAll();
        SearchCandidatesResponse actual = restService.searchCandidates(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // GET over TCP_PROXY. After validation the service builds a java.net.URL from the command's
    // url and creates an HTTPClientService around the injected tcpProxy. It applies the command's
    // timeout, calls get(deviceId, url) for a GET, and wraps the result in
    // ExecuteHttpCommandResponse.
    @Test
    public void testExecuteGetHttpCommandViaTcpProxySuccessfully() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.GET;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        Integer timeout = 10;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        // On this path getMethod is read three times in total, two here and one more before
        // dispatch, while getConnectionType, getUrl and getTimeout are read twice each. These
        // counts mirror the service's reads exactly, so adding or dropping a getter call there
        // means updating every HTTP test.
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getUrl()).andReturn(url);
        URL urlj = PowerMock.createMock(URL.class);
        // new URL(url) inside the service is intercepted. Because the returned mock URL is the
        // object expected by get, the test proves the parsed URL reaches the client.
        PowerMock.expectNew(URL.class, url).andReturn(urlj);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
        // Transport selection: for TCP_PROXY the client must wrap this test's tcpProxy instance.
        PowerMock.expectNew(HTTPClientService.class, tcpProxy).andReturn(httpClientService);
        EasyMock.expect(command.getTimeout()).andReturn(timeout).times(2);
        // The void setTimeout call is recorded with the value 10 read from the command.
        httpClientService.setTimeout(timeout);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
        // A GET records no body, headers or Base64 decoding, so the service must not read or
        // decode a body for this method.
        EasyMock.expect(httpClientService.get(deviceId, urlj)).andReturn(result);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, result).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A POST additionally requires a non-blank body. The body is decoded from Base64, and the raw
    // bytes are sent with the command's headers through post.
    @Test
    public void testExecutePostHttpCommandViaTcpProxySuccessfully() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        Integer timeout = 10;
        String body = "testBody";
        Map<String, String> headers = PowerMock.createMock(Map.class);
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getBody()).andReturn(body);
        // The body check follows the url check and comes before the URL is parsed. GET tests
        // record no getBody at all, so the check applies only to POST.
        EasyMock.expect(Utils.isBlank(body)).andReturn(false);
        EasyMock.expect(command.getUrl()).andReturn(url);
        URL urlj = PowerMock.createMock(URL.class);
        PowerMock.expectNew(URL.class, url).andReturn(urlj);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
        PowerMock.expectNew(HTTPClientService.class, tcpProxy).andReturn(httpClientService);
        EasyMock.expect(command.getTimeout()).andReturn(timeout).times(2);
        httpClientService.setTimeout(timeout);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
        // getBody is read three times in total on a successful POST: once for the blank check and
        // twice more after the method dispatch.
        EasyMock.expect(command.getBody()).andReturn(body).times(2);
        byte[] rawBody = new byte[10];
        // decodeBase64 receives the body string. Its 10-byte result, whatever it contains, must be
        // the array passed to post.
        EasyMock.expect(Base64.decodeBase64(body)).andReturn(rawBody);
        EasyMock.expect(command.getHeaders()).andReturn(headers);
        // post takes deviceId, the parsed URL, the headers map read once from the command, and the
        // decoded bytes.
        EasyMock.expect(httpClientService.post(deviceId, urlj, headers, rawBody)).andReturn(result);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, result).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Same flow as the GET proxy case, except that TCP_CLIENT makes the HTTPClientService wrap the
    // injected tcpClient. The tcpProxy mock sees no call.
    @Test
    public void testExecuteGetHttpCommandViaTcpClientSuccessfully() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.GET;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_CLIENT;
        String url = "testUrl";
        Integer timeout = 10;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getUrl()).andReturn(url);
        URL urlj = PowerMock.createMock(URL.class);
        PowerMock.expectNew(URL.class, url).andReturn(urlj);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
        PowerMock.expectNew(HTTPClientService.class, tcpClient).andReturn(httpClientService);
        EasyMock.expect(command.getTimeout()).andReturn(timeout).times(2);
        httpClientService.setTimeout(timeout);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        HTTPClientServiceResult result = PowerMock.createMock(HTTPClientServiceResult.class);
        EasyMock.expect(httpClientService.get(deviceId, urlj)).andReturn(result);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, result).andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null return from post maps to ErrorCode.ERROR. Every earlier step still runs with the same
    // call counts as a successful POST.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyFailure() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        Integer timeout = 10;
        String body = "testBody";
        Map<String, String> headers = PowerMock.createMock(Map.class);
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getBody()).andReturn(body);
        EasyMock.expect(Utils.isBlank(body)).andReturn(false);
        EasyMock.expect(command.getUrl()).andReturn(url);
        URL urlj = PowerMock.createMock(URL.class);
        PowerMock.expectNew(URL.class, url).andReturn(urlj);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        HTTPClientService httpClientService = PowerMock.createMock(HTTPClientService.class);
        PowerMock.expectNew(HTTPClientService.class, tcpProxy).andReturn(httpClientService);
        EasyMock.expect(command.getTimeout()).andReturn(timeout).times(2);
        httpClientService.setTimeout(timeout);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        EasyMock.expect(command.getBody()).andReturn(body).times(2);
        byte[] rawBody = new byte[10];
        EasyMock.expect(Base64.decodeBase64(body)).andReturn(rawBody);
        EasyMock.expect(command.getHeaders()).andReturn(headers);
        EasyMock.expect(httpClientService.post(deviceId, urlj, headers, rawBody)).andReturn(null);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.ERROR).andReturn(
                response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // When the URL constructor throws MalformedURLException, the service returns MALFORMED_URL. No
    // HTTPClientService is created and no timeout is read, so the URL is parsed before the client
    // is built.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyMalformedUrl() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        String body = "testBody";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getBody()).andReturn(body);
        EasyMock.expect(Utils.isBlank(body)).andReturn(false);
        EasyMock.expect(command.getUrl()).andReturn(url);
        // andThrow makes the intercepted constructor raise the checked exception, so the url
        // string itself does not need to be invalid.
        PowerMock.expectNew(URL.class, url).andThrow(new MalformedURLException());
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.MALFORMED_URL)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank body on a POST returns NO_BODY before any URL parsing or client creation.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoBody() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        String body = "";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod).times(2);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(false);
        EasyMock.expect(command.getBody()).andReturn(body);
        EasyMock.expect(Utils.isBlank(body)).andReturn(true);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_BODY).andReturn(
                response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank url returns NO_URL after one getMethod read and one getConnectionType read. The
    // second getMethod read therefore comes after the url check.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoUrl() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        HttpCommand.ConnectionType connectionType = HttpCommand.ConnectionType.TCP_PROXY;
        String url = "testUrl";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        EasyMock.expect(command.getConnectionType()).andReturn(connectionType);
        EasyMock.expect(command.getUrl()).andReturn(url);
        EasyMock.expect(Utils.isBlank(url)).andReturn(true);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_URL).andReturn(
                response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null connection type returns NO_CONNECTION_TYPE. The url is never read.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoConnectionType() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        HttpCommand.SendMethod sendMethod = HttpCommand.SendMethod.POST;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(sendMethod);
        EasyMock.expect(command.getConnectionType()).andReturn(null);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_CONNECTION_TYPE)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null method returns NO_METHOD before the connection type is read.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoMethod() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        HttpCommand command = PowerMock.createMock(HttpCommand.class);
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(command.getMethod()).andReturn(null);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_METHOD).andReturn(
                response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, command);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null command returns NO_COMMAND, and only the deviceId isBlank check runs before it.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoCommand() throws Exception {
        // when
        String deviceId = "00:00:00:00:00:00";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_COMMAND)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, null);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId returns NO_DEVICE_ID even though the command is also null, so the id is
    // checked first.
    @Test
    public void testExecutePostHttpCommandViaTcpProxyNoDeviceId() throws Exception {
        // when
        String deviceId = "";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        ExecuteHttpCommandResponse response = PowerMock.createMock(ExecuteHttpCommandResponse.class);
        PowerMock.expectNew(ExecuteHttpCommandResponse.class, ExecuteHttpCommandResponse.ErrorCode.NO_DEVICE_ID)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ExecuteHttpCommandResponse actual = restService.executeHttpCommand(deviceId, null);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // createTcpProxy builds a TCPProxyApp from the local port, device id, destination address and
    // port, the injected tcpProxy and a null sixth argument. It starts the app and builds the
    // response from the port that getLocalPort returns after start.
    @Test
    public void testCreateTcpProxySuccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        Integer localPort = 1;
        String dstAddress = "testDstAddress";
        Integer dstPort = 2;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(dstAddress)).andReturn(false);
        TCPProxyApp tcpProxyApp = PowerMock.createMock(TCPProxyApp.class);
        PowerMock.expectNew(TCPProxyApp.class, localPort, deviceId, dstAddress, dstPort, tcpProxy, null).andReturn(
                tcpProxyApp);
        // The void start() call is recorded, so the service must start the app before answering.
        tcpProxyApp.start();
        EasyMock.expect(tcpProxyApp.getLocalPort()).andReturn(localPort);
        CreateTcpProxyResponse response = PowerMock.createMock(CreateTcpProxyResponse.class);
        PowerMock.expectNew(CreateTcpProxyResponse.class, localPort).andReturn(response);

        // test
        PowerMock.replayAll();
        CreateTcpProxyResponse actual = restService.createTcpProxy(deviceId, localPort, dstAddress, dstPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null dstPort returns NO_DST_PORT after deviceId and dstAddress pass. No TCPProxyApp is
    // constructed.
    @Test
    public void testCreateTcpProxyNoDstPort() throws Exception {
        // when
        String deviceId = "testDeviceId";
        Integer localPort = 1;
        String dstAddress = "testDstAddress";
        Integer dstPort = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(dstAddress)).andReturn(false);
        CreateTcpProxyResponse response = PowerMock.createMock(CreateTcpProxyResponse.class);
        PowerMock.expectNew(CreateTcpProxyResponse.class, CreateTcpProxyResponse.ErrorCode.NO_DST_PORT)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        CreateTcpProxyResponse actual = restService.createTcpProxy(deviceId, localPort, dstAddress, dstPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // An empty dstAddress returns NO_DST_ADDRESS, and dstPort is never examined.
    @Test
    public void testCreateTcpProxyNoDstAddress() throws Exception {
        // when
        String deviceId = "testDeviceId";
        Integer localPort = 1;
        String dstAddress = "";
        Integer dstPort = 2;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(dstAddress)).andReturn(true);
        CreateTcpProxyResponse response = PowerMock.createMock(CreateTcpProxyResponse.class);
        PowerMock.expectNew(CreateTcpProxyResponse.class, CreateTcpProxyResponse.ErrorCode.NO_DST_ADDRESS).andReturn(
                response);

        // test
        PowerMock.replayAll();
        CreateTcpProxyResponse actual = restService.createTcpProxy(deviceId, localPort, dstAddress, dstPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A null localPort returns NO_LOCAL_PORT. dstAddress never reaches isBlank, so the local port
    // is checked before the destination. dstPort is null here too and makes no difference.
    @Test
    public void testCreateTcpProxyNoLocalPort() throws Exception {
        // when
        String deviceId = "testDeviceId";
        Integer localPort = null;
        String dstAddress = "testDstAddress";
        Integer dstPort = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        CreateTcpProxyResponse response = PowerMock.createMock(CreateTcpProxyResponse.class);
        PowerMock.expectNew(CreateTcpProxyResponse.class, CreateTcpProxyResponse.ErrorCode.NO_LOCAL_PORT)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        CreateTcpProxyResponse actual = restService.createTcpProxy(deviceId, localPort, dstAddress, dstPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId returns NO_DEVICE_ID. localPort and dstPort are null as well but are never
    // looked at.
    @Test
    public void testCreateTcpProxyNoDeviceId() throws Exception {
        // when
        String deviceId = "";
        Integer localPort = null;
        String dstAddress = "testDstAddress";
        Integer dstPort = null;
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        CreateTcpProxyResponse response = PowerMock.createMock(CreateTcpProxyResponse.class);
        PowerMock.expectNew(CreateTcpProxyResponse.class, CreateTcpProxyResponse.ErrorCode.NO_DEVICE_ID).andReturn(
                response);

        // test
        PowerMock.replayAll();
        CreateTcpProxyResponse actual = restService.createTcpProxy(deviceId, localPort, dstAddress, dstPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // configureLogger checks deviceId and data, gets a LoggerConfiguratorService from the factory,
    // and passes the status returned by configureLogs straight into the response constructor.
    @Test
    public void testConfigureLoggerSuccessfully() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String data = "testData";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(data)).andReturn(false);
        LoggerConfiguratorService service = PowerMock.createMock(LoggerConfiguratorService.class);
        EasyMock.expect(serviceFactory.getLoggerConfiguratorService()).andReturn(service);
        // The status from configureLogs goes into ConfigureLoggerResponse unchanged, as the
        // matching expectNew argument shows.
        LoggerConfigurationStatus status = LoggerConfigurationStatus.SUCCESS;
        EasyMock.expect(service.configureLogs(deviceId, data)).andReturn(status);
        ConfigureLoggerResponse response = PowerMock.createMock(ConfigureLoggerResponse.class);
        PowerMock.expectNew(ConfigureLoggerResponse.class, status).andReturn(response);

        // test
        PowerMock.replayAll();
        ConfigureLoggerResponse actual = restService.configureLogger(deviceId, data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Blank data returns NO_LOGGER_CONFIGURATION without asking the factory for a service.
    @Test
    public void testConfigureLoggerNoConfiguration() throws Exception {
        // when
        String deviceId = "testDeviceId";
        String data = "";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(data)).andReturn(true);
        ConfigureLoggerResponse response = PowerMock.createMock(ConfigureLoggerResponse.class);
        PowerMock.expectNew(ConfigureLoggerResponse.class, ConfigureLoggerResponse.ErrorCode.NO_LOGGER_CONFIGURATION)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        ConfigureLoggerResponse actual = restService.configureLogger(deviceId, data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId returns NO_DEVICE_ID, and data is never checked.
    @Test
    public void testConfigureLoggerNoDeviceId() throws Exception {
        // when
        String deviceId = "";
        String data = "testData";
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        ConfigureLoggerResponse response = PowerMock.createMock(ConfigureLoggerResponse.class);
        PowerMock.expectNew(ConfigureLoggerResponse.class, ConfigureLoggerResponse.ErrorCode.NO_DEVICE_ID).andReturn(
                response);

        // test
        PowerMock.replayAll();
        ConfigureLoggerResponse actual = restService.configureLogger(deviceId, data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // discoverCameraIpAddress validates deviceId and then mac. It asks the factory for the camera
    // IP discovery service and wraps the returned address with the response's String constructor.
    @Test
    public void testDiscoverCameraIpAddressSuccessfully() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String mac = "testMac";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        VivotekCameraIpAddressDiscoveryService service = PowerMock.createMock(VivotekCameraIpAddressDiscoveryService.class);
        EasyMock.expect(serviceFactory.getVivotekCameraIpAddressDiscoveryService()).andReturn(service);
        String discoverdIp = "testDiscoveredIp";
        EasyMock.expect(service.getCameraIpAddress(deviceId, mac)).andReturn(discoverdIp);
        DiscoverCameraIpAddressResponse response = PowerMock.createMock(DiscoverCameraIpAddressResponse.class);
        PowerMock.expectNew(DiscoverCameraIpAddressResponse.class, discoverdIp).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverCameraIpAddressResponse actual = restService.discoverCameraIpAddress(deviceId, mac);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // An empty mac returns NO_MAC, and the factory is not consulted.
    @Test
    public void testDiscoverCameraIpNoMac() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String mac = "";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
        DiscoverCameraIpAddressResponse response = PowerMock.createMock(DiscoverCameraIpAddressResponse.class);
        PowerMock.expectNew(DiscoverCameraIpAddressResponse.class, DiscoverCameraIpAddressResponse.ErrorCode.NO_MAC)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverCameraIpAddressResponse actual = restService.discoverCameraIpAddress(deviceId, mac);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId returns NO_DEVICE_ID before the mac is examined.
    @Test
    public void testDiscoverCameraIpNoDeviceIp() throws Exception {
        // given
        String deviceId = "";
        String mac = "testMac";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        DiscoverCameraIpAddressResponse response = PowerMock.createMock(DiscoverCameraIpAddressResponse.class);
        PowerMock.expectNew(DiscoverCameraIpAddressResponse.class, DiscoverCameraIpAddressResponse.ErrorCode.NO_DEVICE_ID)
                .andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverCameraIpAddressResponse actual = restService.discoverCameraIpAddress(deviceId, mac);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // discoverDevice validates deviceId and the make text, then parses the text into a Make. It
    // asks the factory for the discovery service for that make and returns the list that service
    // discovers for deviceId.
    @Test
    public void testDiscoverDeviceSuccessfully() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String makeText = "vivotek";
        Make make = Make.VIVOTEK;

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(makeText)).andReturn(false);
        // Make.parse is a mocked static, so the text matters only as the matched argument. The
        // returned constant is what the factory lookup receives.
        EasyMock.expect(Make.parse(makeText)).andReturn(make);
        CameraDiscoveryService service = PowerMock.createMock(CameraDiscoveryService.class);
        EasyMock.expect(serviceFactory.getCameraDiscoveryService(make)).andReturn(service);
        // The list is a mock with no recorded calls, so the service may only pass it on to the
        // response constructor, never read it.
        List<DiscoveredLanDevice> devices = PowerMock.createMock(List.class);
        EasyMock.expect(service.discover(deviceId)).andReturn(devices);
        DiscoverDeviceResponse response = PowerMock.createMock(DiscoverDeviceResponse.class);
        PowerMock.expectNew(DiscoverDeviceResponse.class, devices).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverDeviceResponse actual = restService.discoverDevice(deviceId, makeText);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A factory that returns null for the make yields ErrorCode.ERROR, and no discovery runs.
    @Test
    public void testDiscoverDeviceFailure() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String makeText = "vivotek";
        Make make = Make.VIVOTEK;

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(makeText)).andReturn(false);
        EasyMock.expect(Make.parse(makeText)).andReturn(make);
        EasyMock.expect(serviceFactory.getCameraDiscoveryService(make)).andReturn(null);
        DiscoverDeviceResponse response = PowerMock.createMock(DiscoverDeviceResponse.class);
        PowerMock.expectNew(DiscoverDeviceResponse.class, DiscoverDeviceResponse.ErrorCode.ERROR).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverDeviceResponse actual = restService.discoverDevice(deviceId, makeText);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Make.parse returning null yields INVALID_MAKE before the factory is asked.
    @Test
    public void testDiscoverDeviceInvalidMake() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String makeText = "vivotek";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(makeText)).andReturn(false);
        EasyMock.expect(Make.parse(makeText)).andReturn(null);
        DiscoverDeviceResponse response = PowerMock.createMock(DiscoverDeviceResponse.class);
        PowerMock.expectNew(DiscoverDeviceResponse.class, DiscoverDeviceResponse.ErrorCode.INVALID_MAKE).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverDeviceResponse actual = restService.discoverDevice(deviceId, makeText);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // Blank make text yields NO_MAKE, and parse is never called.
    @Test
    public void testDiscoverDeviceNoMake() throws Exception {
        // given
        String deviceId = "testDeviceId";
        String makeText = "";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        EasyMock.expect(Utils.isBlank(makeText)).andReturn(true);
        DiscoverDeviceResponse response = PowerMock.createMock(DiscoverDeviceResponse.class);
        PowerMock.expectNew(DiscoverDeviceResponse.class, DiscoverDeviceResponse.ErrorCode.NO_MAKE).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverDeviceResponse actual = restService.discoverDevice(deviceId, makeText);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // A blank deviceId yields NO_DEVICE_ID, and the make text is not checked.
    @Test
    public void testDiscoverDeviceNoDeviceId() throws Exception {
        // given
        String deviceId = "";
        String makeText = "vivotek";

        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        DiscoverDeviceResponse response = PowerMock.createMock(DiscoverDeviceResponse.class);
        PowerMock.expectNew(DiscoverDeviceResponse.class, DiscoverDeviceResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);

        // test
        PowerMock.replayAll();
        DiscoverDeviceResponse actual = restService.discoverDevice(deviceId, makeText);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

    // setUpUpnpForwarding checks only deviceId. It hands deviceId and the port to the factory's
    // forwarding service and wraps the result object in the response.
    @Test
    public void testSetUpUpnpForwardingSuccessfully() throws Exception {
        // given
        String deviceId = "testDeviceId";
        // Port 0 reaches setUpForwarding unchanged. No other expectation involves it, so the
        // service applies no check of its own to the port on this path.
        Integer upnpPort = 0;
        
        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        UpnpPortForwardingServiceImpl service = PowerMock.createMock(UpnpPortForwardingServiceImpl.class);
        EasyMock.expect(serviceFactory.getUpnpPortForwardingServiceImpl()).andReturn(service);
        SetUpUpnpForwardingResult result = PowerMock.createMock(SetUpUpnpForwardingResult.class);
        EasyMock.expect(service.setUpForwarding(deviceId, upnpPort)).andReturn(result);
        SetUpUpnpForwardingResponse response = PowerMock.createMock(SetUpUpnpForwardingResponse.class);
        PowerMock.expectNew(SetUpUpnpForwardingResponse.class, result).andReturn(response);
        
        // test
        PowerMock.replayAll();
        SetUpUpnpForwardingResponse actual = restService.setUpUpnpForwarding(deviceId, upnpPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A blank deviceId yields NO_DEVICE_ID, and no forwarding service is requested.
    @Test
    public void testSetUpUpnpForwardingNoDeviceId() throws Exception {
        // given
        String deviceId = "";
        Integer upnpPort = 0;
        
        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        SetUpUpnpForwardingResponse response = PowerMock.createMock(SetUpUpnpForwardingResponse.class);
        PowerMock.expectNew(SetUpUpnpForwardingResponse.class, SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);
        
        // test
        PowerMock.replayAll();
        SetUpUpnpForwardingResponse actual = restService.setUpUpnpForwarding(deviceId, upnpPort);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // setRegistered stores the flag through sessionDao.registered and answers with the no-argument
    // response constructor. Success here carries no status argument.
    @Test
    public void testSetRegisteredSuccessfully() throws Exception {
        // given
        String deviceId = "testDeviceId";
        Boolean registered = true;
        
        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        // The void call is recorded on the sessionDao injected in setUp, with the device id and
        // the Boolean flag.
        sessionDao.registered(deviceId, registered);
        SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
        PowerMock.expectNew(SetRegisteredResponse.class).andReturn(response);
        
        // test
        PowerMock.replayAll();
        SetRegisteredResponse actual = restService.setRegistered(deviceId, registered);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A null registered flag yields NO_REGISTERED_STATUS, and the DAO is untouched.
    @Test
    public void testSetRegisteredNoRegiteredStatus() throws Exception {
        // given
        String deviceId = "testDeviceId";
        Boolean registered = null;
        
        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(false);
        SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
        PowerMock.expectNew(SetRegisteredResponse.class, SetRegisteredResponse.ErrorCode.NO_REGISTERED_STATUS).andReturn(response);
        
        // test
        PowerMock.replayAll();
        SetRegisteredResponse actual = restService.setRegistered(deviceId, registered);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A blank deviceId yields NO_DEVICE_ID before the flag is examined.
    @Test
    public void testSetRegisteredNoDeviceId() throws Exception {
        // given
        String deviceId = "";
        Boolean registered = true;
        
        // when
        EasyMock.expect(Utils.isBlank(deviceId)).andReturn(true);
        SetRegisteredResponse response = PowerMock.createMock(SetRegisteredResponse.class);
        PowerMock.expectNew(SetRegisteredResponse.class, SetRegisteredResponse.ErrorCode.NO_DEVICE_ID).andReturn(response);
        
        // test
        PowerMock.replayAll();
        SetRegisteredResponse actual = restService.setRegistered(deviceId, registered);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // addDomainName checks name, then mac, then type, passes the three values to
    // domainNameService.add, and answers with SUCCESS.
    @Test
    public void testAddDomainNameSuccessfully() throws Exception {
        // given
        DomainName data = PowerMock.createMock(DomainName.class);
        
        // when
        String name = "testName";
        String mac = "testMac";
        DomainName.AddressType addressType = DomainName.AddressType.PUBLIC;
        // Each getter is read twice on the success path but once on the failing paths, so the
        // service reads the fields again after validation to build the add call.
        EasyMock.expect(data.getName()).andReturn(name).times(2);
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        EasyMock.expect(data.getMac()).andReturn(mac).times(2);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        EasyMock.expect(data.getType()).andReturn(addressType).times(2);
        // add is a void call recorded with the same name, mac and type values the getters return.
        domainNameService.add(name, mac, addressType);
        AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
        PowerMock.expectNew(AddDomainNameResponse.class, Response.Status.SUCCESS).andReturn(response);
        
        // test
        PowerMock.replayAll();
        AddDomainNameResponse actual = restService.addDomainName(data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A null type yields NO_TYPE after name and mac pass. domainNameService is not called.
    @Test
    public void testAddDomainNameNoType() throws Exception {
        // given
        DomainName data = PowerMock.createMock(DomainName.class);
        
        // when
        String name = "testName";
        String mac = "testMac";
        DomainName.AddressType addressType = null;
        EasyMock.expect(data.getName()).andReturn(name);
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        EasyMock.expect(data.getMac()).andReturn(mac);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(false);
        EasyMock.expect(data.getType()).andReturn(addressType);
        AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
        PowerMock.expectNew(AddDomainNameResponse.class, AddDomainNameResponse.ErrorCode.NO_TYPE).andReturn(response);
        
        // test
        PowerMock.replayAll();
        AddDomainNameResponse actual = restService.addDomainName(data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // An empty mac yields NO_MAC, and type is never read.
    @Test
    public void testAddDomainNameNoMac() throws Exception {
        // given
        DomainName data = PowerMock.createMock(DomainName.class);
        
        // when
        String name = "testName";
        String mac = "";
        EasyMock.expect(data.getName()).andReturn(name);
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        EasyMock.expect(data.getMac()).andReturn(mac);
        EasyMock.expect(Utils.isBlank(mac)).andReturn(true);
        AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
        PowerMock.expectNew(AddDomainNameResponse.class, AddDomainNameResponse.ErrorCode.NO_MAC).andReturn(response);
        
        // test
        PowerMock.replayAll();
        AddDomainNameResponse actual = restService.addDomainName(data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // An empty name yields NO_NAME. mac and type are never read, and domainNameService is
    // untouched.
    @Test
    public void testAddDomainNameNoName() throws Exception {
        // given
        DomainName data = PowerMock.createMock(DomainName.class);
        
        // when
        String name = "";
        EasyMock.expect(data.getName()).andReturn(name);
        EasyMock.expect(Utils.isBlank(name)).andReturn(true);
        AddDomainNameResponse response = PowerMock.createMock(AddDomainNameResponse.class);
        PowerMock.expectNew(AddDomainNameResponse.class, AddDomainNameResponse.ErrorCode.NO_NAME).andReturn(response);
        
        // test
        PowerMock.replayAll();
        AddDomainNameResponse actual = restService.addDomainName(data);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // getDomainName looks the name up in domainNameService. When found, it builds a DomainName
    // from the request name plus the mac and type stored in the value, and returns it with
    // SUCCESS.
    @Test
    public void testGetDomainNameSuccessfully() throws Exception {
        // given
        String name = "testName";
        
        // when
        String mac = "testMac";
        DomainName.AddressType type = DomainName.AddressType.LOCAL;
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        DomainNameValue value = PowerMock.createMock(DomainNameValue.class);
        EasyMock.expect(domainNameService.get(name)).andReturn(value);
        GetDomainNameResponse response = PowerMock.createMock(GetDomainNameResponse.class);
        DomainName domainName = PowerMock.createMock(DomainName.class);
        EasyMock.expect(value.getMac()).andReturn(mac);
        EasyMock.expect(value.getType()).andReturn(type);
        // The name in the new DomainName comes from the method argument. The stored value is asked
        // only for mac and type.
        PowerMock.expectNew(DomainName.class, name, mac, type).andReturn(domainName);
        PowerMock.expectNew(GetDomainNameResponse.class, Response.Status.SUCCESS, domainName).andReturn(response);
        
        // test
        PowerMock.replayAll();
        GetDomainNameResponse actual = restService.getDomainName(name);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // An unknown name is not an error. The service still reports SUCCESS, with null in place of
    // the domain name.
    @Test
    public void testGetDomainNameNotFound() throws Exception {
        // given
        String name = "testName";
        
        // when
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        EasyMock.expect(domainNameService.get(name)).andReturn(null);
        GetDomainNameResponse response = PowerMock.createMock(GetDomainNameResponse.class);
        // The null second argument matches the two-argument constructor called with a null domain
        // name.
        PowerMock.expectNew(GetDomainNameResponse.class, Response.Status.SUCCESS, null).andReturn(response);
        
        // test
        PowerMock.replayAll();
        GetDomainNameResponse actual = restService.getDomainName(name);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A blank name yields NO_NAME without any lookup.
    @Test
    public void testGetDomainNameNoName() throws Exception {
        // given
        String name = "";
        
        // when
        EasyMock.expect(Utils.isBlank(name)).andReturn(true);
        GetDomainNameResponse response = PowerMock.createMock(GetDomainNameResponse.class);
        PowerMock.expectNew(GetDomainNameResponse.class, GetDomainNameResponse.ErrorCode.NO_NAME).andReturn(response);
        
        // test
        PowerMock.replayAll();
        GetDomainNameResponse actual = restService.getDomainName(name);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // removeDomainName calls remove once and reports SUCCESS. remove is void, so whether the name
    // existed does not affect the answer.
    @Test
    public void testRemoveDomainNameSuccessfully() throws Exception {
        // given
        String name = "testName";
        
        // when
        EasyMock.expect(Utils.isBlank(name)).andReturn(false);
        domainNameService.remove(name);
        RemoveDomainNameResponse response = PowerMock.createMock(RemoveDomainNameResponse.class);
        PowerMock.expectNew(RemoveDomainNameResponse.class, Response.Status.SUCCESS).andReturn(response);
        
        // test
        PowerMock.replayAll();
        RemoveDomainNameResponse actual = restService.removeDomainName(name);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }
    
    // A blank name yields NO_NAME, and remove is never called.
    @Test
    public void testRemoveDomainNameNoName() throws Exception {
        // given
        String name = "";
        
        // when
        EasyMock.expect(Utils.isBlank(name)).andReturn(true);
        RemoveDomainNameResponse response = PowerMock.createMock(RemoveDomainNameResponse.class);
        PowerMock.expectNew(RemoveDomainNameResponse.class, RemoveDomainNameResponse.ErrorCode.NO_NAME).andReturn(response);
        
        // test
        PowerMock.replayAll();
        RemoveDomainNameResponse actual = restService.removeDomainName(name);
        assertEquals(response, actual);
        PowerMock.verifyAll();
    }

}
