/*
 * Serves JSON endpoints that act on gateway devices connected to this server or to others in its
 * cluster. It covers device lookup, forced upgrade, remote commands, ICE candidate search, relayed
 * HTTP, TCP proxies, device logging, camera discovery and UPnP forwarding, plus registration
 * flags, domain names and diagnostics. Each handler logs its arguments, checks them in a fixed
 * order and returns a response holding the first error code it finds, then hands the work to an
 * injected collaborator and wraps what comes back. Spring fills the collaborators through setters,
 * and initialize then takes the session DAO from daoFactory. Handlers share only these injected
 * references and keep no per-request state in fields.
 */
package com.weldenor.gdserver.rest;

import com.google.gson.Gson;
import com.weldenor.gdserver.GDServer;
import com.weldenor.gdserver.connector.AppServerConnector;
import com.weldenor.gdserver.db.dao.DaoFactory;
import com.weldenor.gdserver.db.dao.SessionDao;
import com.weldenor.gdserver.db.entity.SessionEntity;
import com.weldenor.gdserver.rest.model.DiscoverDeviceResponse;
import com.weldenor.gdserver.rest.model.DomainName;
import com.weldenor.gdserver.rest.model.HttpCommand;
import com.weldenor.gdserver.rest.model.HttpCommand.ConnectionType;
import com.weldenor.gdserver.rest.model.HttpCommand.SendMethod;
import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.rest.model.RegisteredBatch;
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
import com.weldenor.gdserver.rest.response.Response.Status;
import com.weldenor.gdserver.rest.response.SearchCandidatesResponse;
import com.weldenor.gdserver.rest.response.SetRegisteredResponse;
import com.weldenor.gdserver.rest.response.SetUpUpnpForwardingResponse;
import com.weldenor.gdserver.service.CameraDiscoveryService;
import com.weldenor.gdserver.service.DomainNameService;
import com.weldenor.gdserver.service.ServiceFactory;
import com.weldenor.gdserver.service.TestService;
import com.weldenor.gdserver.service.VivotekCameraIpAddressDiscoveryService;
import com.weldenor.gdserver.service.impl.ConnectionCallbacks;
import com.weldenor.gdserver.service.impl.DomainNameValue;
import com.weldenor.gdserver.service.impl.SetUpForwardingException;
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
import java.util.Collection;
import java.util.Map.Entry;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Every method path below is relative to the root path declared here, and each handler's response
 * object is written as JSON. The Spring service annotation makes the container create this bean
 * and call the autowired setters.
 */
@Path("/")
@Produces({ MediaType.APPLICATION_JSON })
@Service
public class RESTService {

    // One static logger is shared by all requests; most handlers write their raw arguments to it
    // at debug level before any validation.
    private static Logger log = Logger.getLogger(RESTService.class);

    private TestService testService;
    private GatewayDeviceConnection gatewayDeviceConnection;
    private TCPProxy tcpProxy;
    private TCPClient tcpClient;
    private ServiceFactory serviceFactory;
    private DaoFactory daoFactory;
    // Stays null until initialize runs after injection or setSessionDao is called; the
    // registration and session endpoints use it without a null check.
    private SessionDao sessionDao;
    private DomainNameService domainNameService;
    private AppServerConnector appServerConnector;
    // Package-private rather than private; only the two test endpoints at the end of the class use
    // it.
    ConnectionCallbacks connectionCallbacks;
    // Comes from the GDConnection.restUrl property via setServerUrl and is only passed on to the
    // connection callbacks in the test endpoints.
    private String restUrl;

    // The setters marked autowired and required are how the container supplies each collaborator;
    // the handlers assume all of them are set before the first request.
    @Autowired
    @Required
    public void setTestService(TestService testService) {
        this.testService = testService;
    }

    @Autowired
    @Required
    public void setGatewayDeviceConnection(GatewayDeviceConnection gatewayDeviceConnection) {
        this.gatewayDeviceConnection = gatewayDeviceConnection;
    }

    @Autowired
    @Required
    public void setTcpProxy(TCPProxy tcpProxy) {
        this.tcpProxy = tcpProxy;
    }

    @Autowired
    @Required
    public void setTcpClient(TCPClient tcpClient) {
        this.tcpClient = tcpClient;
    }

    @Autowired
    @Required
    public void setServiceFactory(ServiceFactory serviceFactory) {
        this.serviceFactory = serviceFactory;
    }

    @Autowired
    @Required
    public void setDaoFactory(DaoFactory daoFactory) {
        this.daoFactory = daoFactory;
    }

    @Autowired
    @Required
    public void setDomainNameService(DomainNameService domainNameService) {
        this.domainNameService = domainNameService;
    }

    @Autowired
    @Required
    public void setAppServerConnector(AppServerConnector appServerConnector) {
        this.appServerConnector = appServerConnector;
    }

    // Runs after all setters, so daoFactory is already set when the session DAO is fetched; the
    // session endpoints would hit a null DAO without this step.
    @PostConstruct
    public void initialize() {
        sessionDao = daoFactory.getSessionDao();
    }

    // Not autowired. If it is called before initialize runs, initialize overwrites the value with
    // the DAO from daoFactory.
    public void setSessionDao(SessionDao sessionDao) {
        this.sessionDao = sessionDao;
    }

    // Passes the call straight to the test service and returns its string unchanged.
    @Path("/httpclienttest")
    @GET
    public String testhttpClient() {
        return testService.testhttpClient();
    }

    // Hands the MAC from the path and the url query value to the test service as they are, with no
    // blank checks; a missing url arrives as null.
    @GET
    @Path("/proxy/{gcMac}")
    public String proxy(
            @PathParam("gcMac") String gcMac,
            @QueryParam("url") String strUrl
    ) {
        log.debug("start proxy(gcMac=" + gcMac + ", url=" + strUrl + ")");
        return testService.proxy(gcMac, strUrl);
    }

    // Has three outcomes. A device found on this server is copied into the REST model. If it is
    // not found, the server URL is looked up: null gives CLUSTER_NOT_CONNECTED, and any other
    // value is returned in place of device data. For example, an id held by another node yields a
    // response carrying that node's URL rather than an error.
    @GET
    @Path("/device/{deviceId}")
    public GetDeviceResponse getDevice(@PathParam("deviceId") String deviceId) {

        log.debug("start getDevice(id=" + deviceId + ")");

        if (Utils.isBlank(deviceId)) {
            return new GetDeviceResponse(GetDeviceResponse.ErrorCode.NO_DEVICE_ID);
        }

        GatewayDevice device = gatewayDeviceConnection.findById(deviceId);
        if (null == device) {
            String serverUrl = gatewayDeviceConnection.getServerUrl(deviceId);
            if (null == serverUrl) {
                return new GetDeviceResponse(Status.CLUSTER_NOT_CONNECTED);
            } else {
                return new GetDeviceResponse(serverUrl);
            }
        }

        return new GetDeviceResponse(toModel(device));

    }

    // Does the same server URL lookup as getDevice but skips the local device check, so a device
    // connected here is also answered with a URL. A null URL maps to CLUSTER_NOT_CONNECTED.
    @GET
    @Path("/device/{deviceId}/serverUrl")
    public GetDeviceServerUrlResponse getDeviceServerUrl(
            @PathParam("deviceId") String deviceId
    ) {
        log.debug("start getDeviceServerUrl(deviceId=" + deviceId + ")");
        if (Utils.isBlank(deviceId)) {
            return new GetDeviceServerUrlResponse(GetDeviceServerUrlResponse.ErrorCode.NO_DEVICE_ID);
        }

        String serverUrl = gatewayDeviceConnection.getServerUrl(deviceId);
        if (null == serverUrl) {
            return new GetDeviceServerUrlResponse(Status.CLUSTER_NOT_CONNECTED);
        }
        return new GetDeviceServerUrlResponse(serverUrl);
    }

    // Copies each field one to one into the REST model, which shares the simple name
    // GatewayDevice, hence the fully qualified type. A null device gives null, though getDevice
    // only calls it after a non-null check.
    private com.weldenor.gdserver.rest.response.GatewayDevice toModel(GatewayDevice device) {
        if (null == device)
            return null;

        com.weldenor.gdserver.rest.response.GatewayDevice model = new com.weldenor.gdserver.rest.response.GatewayDevice();

        model.setMac(device.getMac());
        model.setPublicIpAddress(device.getPublicIpAddress());
        model.setLocalIpAddress(device.getLocalIpAddress());
        model.setVersionMajor(device.getVersionMajor());
        model.setVersionMinor(device.getVersionMinor());
        model.setBuildNo(device.getBuildNo());
        model.setDeviceType(device.getDeviceType());
        model.setLastAlive(device.getLastAlive());
        model.setConnectedDate(device.getConnectedDate());
        model.setEncryptedControlConnection(device.isEncryptedControlConnection());
        model.setGateway(device.isGateway());
        model.setEmbedded(device.isEmbedded());
        model.setNas(device.isNAS());
        model.setStargate(device.isStargate());

        return model;
    }

    // Requires the device to be connected to this server. findById runs first, so an id that is
    // unknown here, including one held by another cluster node, returns DEVICE_NOT_CONNECTED and
    // forceUpgrade is never called.
    @GET
    @Path("/device/{deviceId}/forceUpgrade")
    public ForceUpgradeResponse forceUpgrade(@PathParam("deviceId") String deviceId) {

        log.debug("start forceUpgrade(deviceId=" + deviceId + ")");

        if (Utils.isBlank(deviceId)) {
            return new ForceUpgradeResponse(ForceUpgradeResponse.ErrorCode.NO_DEVICE_ID);
        }

        GatewayDevice device = gatewayDeviceConnection.findById(deviceId);
        if (null == device) {
            return new ForceUpgradeResponse(ForceUpgradeResponse.ErrorCode.DEVICE_NOT_CONNECTED);
        }

        gatewayDeviceConnection.forceUpgrade(deviceId);

        return new ForceUpgradeResponse(Status.SUCCESS);
    }

    // The timeout query value may be absent and is passed to the factory as null. A null CmdResult
    // becomes FAILURE; otherwise the device output and its status code are wrapped together with
    // SUCCESS.
    @GET
    @Path("/device/{deviceId}/executeCommand")
    public ExecuteCommandResponse executeCmd(@PathParam("deviceId") String deviceId, @QueryParam("command") String command,
            @QueryParam("timeout") Long timeout) {

        log.debug("start executeCmd(deviceId=" + deviceId + ", command=" + command + ", timeout=" + timeout + ")");

        if (Utils.isBlank(deviceId)) {
            return new ExecuteCommandResponse(ExecuteCommandResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(command)) {
            return new ExecuteCommandResponse(ExecuteCommandResponse.ErrorCode.NO_COMMAND);
        }

        ExecCmdService service = serviceFactory.getExecCmdService(timeout);
        CmdResult result = service.executeCommand(deviceId, command);

        if (null == result) {
            return new ExecuteCommandResponse(Status.FAILURE);
        }

        return new ExecuteCommandResponse(Status.SUCCESS, toCommandResult(result));
    }

    // Keeps only the output and status code of the library result. The null guard returns null,
    // but executeCmd has already ruled out null before calling.
    private CommandResult toCommandResult(CmdResult cmdResult) {
        if (null == cmdResult)
            return null;

        return new CommandResult(cmdResult.getOutput(), cmdResult.getStatusCode());
    }

    // Runs validation first and stops at the first missing parameter. The TURN password is logged
    // as "***" when present and as null when absent, so it never reaches the log. A null result
    // from the ICE service maps to ERROR; otherwise the candidates and port range are returned.
    @GET
    @Path("/device/{deviceId}/candidates")
    public SearchCandidatesResponse searchCandidates(@PathParam("deviceId") String deviceId, @QueryParam("stunAddr") String stunAddr,
            @QueryParam("stunPort") Integer stunPort, @QueryParam("turnAddr") String turnAddr,
            @QueryParam("turnPort") Integer turnPort, @QueryParam("turnUser") String turnUser,
            @QueryParam("turnPass") String turnPass, @QueryParam("candidates") String candidates) {

        log.debug("start searchCandidates(deviceId=" + deviceId + ", stunAddr=" + stunAddr + ", stunPort=" + stunPort
                + ", turnAddr=" + turnAddr + ", turnPort=" + turnPort + ", turnUser=" + turnUser + ", turnPass="
                + (turnPass == null ? null : "***")
                + ", candidates=" + candidates + ")");

        SearchCandidatesResponse.ErrorCode errorCode = validateSearchCandidates(deviceId, stunAddr,
                stunPort, turnAddr, turnPort, turnUser, turnPass, candidates);

        if (null != errorCode) {
            return new SearchCandidatesResponse(errorCode);
        }

        IceTransportService service = serviceFactory.getIceTransportService();
        Candidates foundCandidates = service.execute(deviceId, stunAddr, stunPort, turnAddr, turnPort,
                turnUser, turnPass, candidates);

        if (null == foundCandidates) {
            return new SearchCandidatesResponse(SearchCandidatesResponse.ErrorCode.ERROR);
        }

        return new SearchCandidatesResponse(foundCandidates.getCandidates(), foundCandidates.getPortRangeStart(),
                foundCandidates.getPortRangeEnd());

    }

    // Checks run in parameter order and the first failure wins. Device id, STUN address and
    // candidates must be non-blank, but the TURN fields are only null-checked. For example,
    // turnUser="" passes while an absent turnUser gives NO_TURN_USER. A null return means every
    // check passed.
    private SearchCandidatesResponse.ErrorCode validateSearchCandidates(String deviceId, String stunAddr,
            Integer stunPort, String turnAddr, Integer turnPort, String turnUser, String turnPass, String candidates) {
        if (Utils.isBlank(deviceId)) {
            return SearchCandidatesResponse.ErrorCode.NO_DEVICE_ID;
        }

        if (Utils.isBlank(stunAddr)) {
            return SearchCandidatesResponse.ErrorCode.NO_STUN_ADDR;
        }

        if (null == stunPort) {
            return SearchCandidatesResponse.ErrorCode.NO_STUN_PORT;
        }

        if (null == turnAddr) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_ADDR;
        }

        if (null == turnPort) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_PORT;
        }

        if (null == turnUser) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_USER;
        }

        if (null == turnPass) {
            return SearchCandidatesResponse.ErrorCode.NO_TURN_PASS;
        }

        if (Utils.isBlank(candidates)) {
            return SearchCandidatesResponse.ErrorCode.NO_CONDIDATES;
        }

        return null;
    }

    // Validates the command first, then parses its URL, where a malformed URL returns
    // MALFORMED_URL before any service is built. It then picks a transport and dispatches on the
    // method.
    @POST
    @Path("/device/{deviceId}/httpclient")
    @Consumes(MediaType.APPLICATION_JSON)
    public ExecuteHttpCommandResponse executeHttpCommand(@PathParam("deviceId") String deviceId, HttpCommand command) {

        log.debug("start executeHttpCommand(deviceId=" + deviceId + ", command=" + command + ")");

        ExecuteHttpCommandResponse.ErrorCode errorCode = validateHttpCommand(deviceId, command);

        if (null != errorCode) {
            return new ExecuteHttpCommandResponse(errorCode);
        }

        URL url = null;

        try {
            url = new URL(command.getUrl());
        } catch (MalformedURLException e) {
            return new ExecuteHttpCommandResponse(ExecuteHttpCommandResponse.ErrorCode.MALFORMED_URL);
        }

        HTTPClientService service = getHttpClientService(command);

        HTTPClientServiceResult result = null;

        // GET sends only the URL, so any headers or body in the command are ignored. POST sends
        // the headers and the Base64-decoded body. Any other method value falls to default and
        // leaves result null.
        switch (command.getMethod()) {
        case GET:
            result = service.get(deviceId, url);
            break;
        case POST:
            byte[] body = getHttpCommandBody(command);
            result = service.post(deviceId, url, command.getHeaders(), body);
            break;
        default:
            break;
        }

        // Covers both a service call that returned null and a method the switch did not handle;
        // both are reported as ERROR.
        if (null == result) {
            log.warn("No result for http command: " + command);
            return new ExecuteHttpCommandResponse(ExecuteHttpCommandResponse.ErrorCode.ERROR);
        }

        return new ExecuteHttpCommandResponse(result);

    }

    // Checks run in this order: device id, command, method, connection type, URL. A body is
    // required only for POST, so a GET with no body is valid. A null return means the command can
    // be sent.
    private ExecuteHttpCommandResponse.ErrorCode validateHttpCommand(String deviceId, HttpCommand cmd) {
        if (Utils.isBlank(deviceId)) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_DEVICE_ID;
        }

        if (null == cmd) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_COMMAND;
        }

        if (cmd.getMethod() == null) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_METHOD;
        }

        if (cmd.getConnectionType() == null) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_CONNECTION_TYPE;
        }

        if (Utils.isBlank(cmd.getUrl())) {
            return ExecuteHttpCommandResponse.ErrorCode.NO_URL;
        }

        if (cmd.getMethod() == SendMethod.POST) {
            if (Utils.isBlank(cmd.getBody())) {
                return ExecuteHttpCommandResponse.ErrorCode.NO_BODY;
            }
        }

        return null;
    }

    // Builds a new service for each request. TCP_CLIENT selects the TCP client; every other
    // connection type selects the TCP proxy. The timeout is applied only when present, and
    // intValue converts the Long to int.
    private HTTPClientService getHttpClientService(HttpCommand command) {
        HTTPClientService service = null;

        if (command.getConnectionType() == ConnectionType.TCP_CLIENT) {
            service = new HTTPClientService(tcpClient);
        } else {
            service = new HTTPClientService(tcpProxy);
        }

        if (command.getTimeout() != null) {
            service.setTimeout(command.getTimeout().intValue());
        }

        return service;
    }

    // Expects the body as Base64 text; for example "aGk=" becomes the two bytes of "hi". A null
    // body gives null instead of an empty array.
    byte[] getHttpCommandBody(HttpCommand command) {
        return (command.getBody() == null) ? null : Base64.decodeBase64(command.getBody());
    }

    // All four parameters are required, and they are checked in order. The proxy app is started
    // before the response is built. The port in the response is read back from the app rather than
    // echoed from the request.
    @GET
    @Path("/device/{deviceId}/tcpProxy")
    public CreateTcpProxyResponse createTcpProxy(@PathParam("deviceId") String deviceId,
            @QueryParam("localPort") Integer localPort, @QueryParam("dstAddress") String dstAddress,
            @QueryParam("dstPort") Integer dstPort) {

        log.debug("start createTcpProxy(deviceId=" + deviceId + ", localPort=" + localPort + ", dstAddress=" + dstAddress
                + ", dstPort=" + dstPort + ")");

        if (Utils.isBlank(deviceId)) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (null == localPort) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_LOCAL_PORT);
        }

        if (Utils.isBlank(dstAddress)) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DST_ADDRESS);
        }

        if (null == dstPort) {
            return new CreateTcpProxyResponse(CreateTcpProxyResponse.ErrorCode.NO_DST_PORT);
        }

        TCPProxyApp proxyApp = new TCPProxyApp(localPort, deviceId, dstAddress, dstPort, tcpProxy, null);

        proxyApp.start();

        return new CreateTcpProxyResponse(proxyApp.getLocalPort());
    }

    // Takes the whole request body as the logger configuration text and returns whatever
    // configureLogs reports for that device.
    @POST
    @Path("/device/{deviceId}/log")
    public ConfigureLoggerResponse configureLogger(@PathParam("deviceId") String deviceId, String data) {
        log.debug("start configureLogger(deviceId=" + deviceId + ", data=" + data + ")");
        if (Utils.isBlank(deviceId)) {
            return new ConfigureLoggerResponse(ConfigureLoggerResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(data)) {
            return new ConfigureLoggerResponse(ConfigureLoggerResponse.ErrorCode.NO_LOGGER_CONFIGURATION);
        }

        LoggerConfiguratorService service = serviceFactory.getLoggerConfiguratorService();

        return new ConfigureLoggerResponse(service.configureLogs(deviceId, data));
    }

    // Both the device id and the camera MAC must be non-blank; the address found by the discovery
    // service is returned as it is.
    @GET
    @Path("/device/{deviceId}/discoverCameraIp")
    public DiscoverCameraIpAddressResponse discoverCameraIpAddress(@PathParam("deviceId") String deviceId,
            @QueryParam("mac") String mac) {

        log.debug("start discoverCameraIpAddress(deviceId=" + deviceId + ", mac=" + mac + ")");

        if (Utils.isBlank(deviceId)) {
            return new DiscoverCameraIpAddressResponse(DiscoverCameraIpAddressResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(mac)) {
            return new DiscoverCameraIpAddressResponse(DiscoverCameraIpAddressResponse.ErrorCode.NO_MAC);
        }

        VivotekCameraIpAddressDiscoveryService service = serviceFactory.getVivotekCameraIpAddressDiscoveryService();

        return new DiscoverCameraIpAddressResponse(service.getCameraIpAddress(deviceId, mac));
    }

    // Tells three failures apart. A blank make gives NO_MAKE. A string that Make.parse cannot map
    // gives INVALID_MAKE. A valid make for which the factory has no discovery service gives ERROR.
    @GET
    @Path("/device/{deviceId}/discover")
    public DiscoverDeviceResponse discoverDevice(@PathParam("deviceId") String deviceId,
            @QueryParam("make") String make) {

        log.debug("start discoverDevice(deviceId=" + deviceId + ", make=" + make + ")");

        if (Utils.isBlank(deviceId)) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (Utils.isBlank(make)) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.NO_MAKE);
        }

        Make cameraMake = Make.parse(make);

        if (null == cameraMake) {
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.INVALID_MAKE);
        }

        CameraDiscoveryService service = serviceFactory.getCameraDiscoveryService(cameraMake);

        if (null == service) {
            log.debug("No camera discovery service found for make=" + make + ".");
            return new DiscoverDeviceResponse(DiscoverDeviceResponse.ErrorCode.ERROR);
        }

        return new DiscoverDeviceResponse(service.discover(deviceId));
    }

    // Only the device id is checked; upnpPort may be null and is passed to the forwarding service
    // unchanged. A SetUpForwardingException is turned into a response carrying that exception's
    // own error code.
    @GET
    @Path("/device/{deviceId}/setUpForwarding")
    public SetUpUpnpForwardingResponse setUpUpnpForwarding(@PathParam("deviceId") String deviceId,
            @QueryParam("upnpPort") Integer upnpPort) {

        log.debug("start setUpUpnpForwarding(deviceId=" + deviceId + ", upnpPort=" + upnpPort + ")");

        if (Utils.isBlank(deviceId)) {
            return new SetUpUpnpForwardingResponse(SetUpUpnpForwardingResponse.ErrorCode.NO_DEVICE_ID);
        }

        try {
            SetUpUpnpForwardingResult result = serviceFactory.getUpnpPortForwardingServiceImpl()
                    .setUpForwarding(deviceId, upnpPort);

            return new SetUpUpnpForwardingResponse(result);
        }

        catch (SetUpForwardingException ex) {
            return new SetUpUpnpForwardingResponse(ex.getErrorCode());
        }
    }

    // Returns the DAO's answer as plain text instead of JSON. No blank check is made on the id.
    @GET
    @Path("/device/{deviceId}/registered")
    public String isDeviceRegistered(@PathParam("deviceId") String deviceId) {
        return "" + sessionDao.isDeviceRegistered(deviceId);
    }

    // Both the id and the flag must be present; an absent registered query value gives
    // NO_REGISTERED_STATUS rather than being read as false.
    @PUT
    @Path("/device/{deviceId}/registered")
    public SetRegisteredResponse setRegistered(@PathParam("deviceId") String deviceId,
            @QueryParam("registered") Boolean registered) {

        log.debug("start setRegistered(deviceId=" + deviceId + ", registered=" + registered + ")");

        if (Utils.isBlank(deviceId)) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.NO_DEVICE_ID);
        }

        if (null == registered) {
            return new SetRegisteredResponse(SetRegisteredResponse.ErrorCode.NO_REGISTERED_STATUS);
        }

        sessionDao.registered(deviceId, registered);
        return new SetRegisteredResponse();
    }

    // Parses the raw body with Gson and applies each entry with its own DAO call. If a call throws
    // partway, the entries already processed have already been passed to the DAO.
    @PUT
    @Path("/registered")
    public Response batchRegistered(String data) {

        log.debug("start batchRegistered(data=" + data + ")");

        Gson gson = new Gson();

        RegisteredBatch batch = gson.fromJson(data, RegisteredBatch.class);
        // An empty body gives no batch.
        if (batch == null) {
            return new Response(Status.FAILURE);
        }

        for (Entry<String, Boolean> entry : batch.getBatch().entrySet()) {
            sessionDao.registered(entry.getKey(), entry.getValue());
        }

        return new Response(Status.SUCCESS);
    }

    // Writes the session count and each session dump to the debug log and always answers "ok", so
    // the session data shows up only in the log.
    @GET
    @Path("/sessions")
    public String getSessions() {

        log.debug("start getSessions()");

        Collection<SessionEntity> sessions = sessionDao.getSessions();

        log.debug(">>> sessions count: " + sessions.size());

        for (SessionEntity session : sessions) {
            log.debug(">>> " + session.dump());
        }

        return "ok";
    }

    // Name, MAC and type are checked in that order; the first one missing decides the error code.
    // Once all three are present, add is called and SUCCESS is returned.
    @POST
    @Path("/dns")
    public AddDomainNameResponse addDomainName(DomainName data) {

        log.debug("start addDomainName(data=" + data + " )");

        if (Utils.isBlank(data.getName())) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_NAME);
        }

        if (Utils.isBlank(data.getMac())) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_MAC);
        }

        if (null == data.getType()) {
            return new AddDomainNameResponse(AddDomainNameResponse.ErrorCode.NO_TYPE);
        }

        domainNameService.add(data.getName(), data.getMac(), data.getType());

        return new AddDomainNameResponse(Status.SUCCESS);
    }

    // Reports SUCCESS even when no entry exists. In that case the domain name payload is null, so
    // callers must check it rather than the status.
    @GET
    @Path("/dns/{name}")
    public GetDomainNameResponse getDomainName(@PathParam("name") String name) {

        log.debug("start getDomainName(name=" + name + ")");

        if (Utils.isBlank(name)) {
            return new GetDomainNameResponse(GetDomainNameResponse.ErrorCode.NO_NAME);
        }

        DomainNameValue value = domainNameService.get(name);

        return new GetDomainNameResponse(Status.SUCCESS, value == null ? null : new DomainName(name, value.getMac(), value
                .getType()));
    }

    // Returns SUCCESS after calling remove whether or not the name existed; this method does not
    // check.
    @DELETE
    @Path("/dns/{name}")
    public RemoveDomainNameResponse removeDomainName(@PathParam("name") String name) {

        log.debug("start removeDomainName(name=" + name + ")");

        if (Utils.isBlank(name)) {
            return new RemoveDomainNameResponse(RemoveDomainNameResponse.ErrorCode.NO_NAME);
        }

        domainNameService.remove(name);

        return new RemoveDomainNameResponse(Status.SUCCESS);
    }

    // Reports the server's own version string, taken from the GDServer.VERSION constant.
    @GET
    @Path("/version")
    public GetVersionResponse getVersion() {
        return new GetVersionResponse(GDServer.VERSION.toString());
    }

    // Returns the connector's message count as plain text, for example "0".
    @GET
    @Path("/worker/messages/count")
    public String getWorkerMessagesCount() {
        return "" + appServerConnector.getMessagesCount();
    }

    // Returns max, total and free heap in whole mebibytes joined by "/". Integer division drops
    // the remainder; for example 4294967296, 268435456 and 100000000 bytes give "4096/256/95".
    @GET
    @Path("/sys/heapstats")
    public String getHeapStats() {

        // Java get Runtime heap stats.
        Runtime runtime = Runtime.getRuntime();
        // Number of bytes in one mebibyte (1048576), used as the divisor for all three values.
        final int mb = 1024 * 1024;
        return (runtime.maxMemory() / mb) + "/" +
                (runtime.totalMemory() / mb) + "/" +
                (runtime.freeMemory() / mb);
    }

    // Only the two test endpoints below use these callbacks.
    @Autowired
    @Required
    public void setConnectionCallbacks(ConnectionCallbacks connectionCallbacks) {
        this.connectionCallbacks = connectionCallbacks;
    }

    // Despite its name, this stores restUrl. The value comes from resolving the
    // GDConnection.restUrl placeholder.
    @Autowired
    @Required
    @Value("${GDConnection.restUrl}")
    public void setServerUrl(String restUrl) {
        this.restUrl = restUrl;
    }

    // Simulates a device connecting by marking the id verified with fixed public and local
    // addresses, then firing the connected callback with the same addresses and this server's REST
    // URL. The device is added before the callback fires.
    @GET
    @Path("/test/device/{deviceId}/connect")
    public String testConnect(@PathParam("deviceId") String deviceId) {
        gatewayDeviceConnection.addVerifiedDevice(deviceId, "203.0.113.4", "192.168.1.100");
        connectionCallbacks.connected(deviceId, "203.0.113.4", "192.168.1.100", this.restUrl);
        return "OK";
    }

    // Reverses testConnect: it removes the verified device first, then fires the disconnected
    // callback with the same fixed public address and the literal "MANUAL".
    @GET
    @Path("/test/device/{deviceId}/disconnect")
    public String testDisconnect(@PathParam("deviceId") String deviceId) {
        gatewayDeviceConnection.removeVerifiedDevice(deviceId);
        connectionCallbacks.disconnected(deviceId, "203.0.113.4", "MANUAL", this.restUrl);
        return "OK";
    }

}
