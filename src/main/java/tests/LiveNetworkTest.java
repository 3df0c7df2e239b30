/*
 * Interactive console driver that reads commands from standard input and runs one of several
 * device test applications against each target address, all through one shared gateway device
 * connection. The constructor builds that connection and a ServerBackend and links them, so it
 * must finish before start launches the input thread. The input thread loops reading an address
 * spec, a repetition count, an app name and that app's parameters. getAddresses expands the
 * address spec into a list, the per-app objects are built once, and the app then runs once per
 * address per repetition. Results arrive through callbacks that print to standard output.
 */
package tests;

import com.weldenor.gdserver.rest.model.DiscoveredLanDevice;

import belrabex.Echo.EchoApplication;
import belrabex.Echo.SequentialEchoApp;
import belrabex.GatewayDeviceConnection;
import belrabex.HTTPClient.HTTPClient;
import belrabex.HTTPClient.HTTPClientResult;
import belrabex.ServerBackend;
import belrabex.TCPProxy.TCPProxy;
import belrabex.TCPProxy.TCPProxyApp;
import belrabex.TCPProxy.TCPProxyNotification;
import belrabex.UDPProxy.LANDeviceDiscoveryNotification;
import belrabex.UDPProxy.UDPProxy;
import belrabex.UDPProxy.UDPProxyNetworkTest;
import belrabex.UDPProxy.VivotekCameraDiscovery;
import belrabex.execcmd.ExecCmdApp;
import belrabex.upnp.UPnPApp;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;

import org.apache.http.impl.client.DefaultHttpClient;

public class LiveNetworkTest {
	/**
	 * Shared by every app the input thread creates; it is set in the constructor, which runs
	 * before the thread can start.
	 */
	GatewayDeviceConnection gdc;
	/**
	 * Assigned in the constructor and registered with gdc there.
	 */
	ServerBackend serverBackend;

	/**
	 * Splits on ';'. An entry without '-' is added unchanged and unvalidated. An entry "start-end"
	 * has both ends parsed into four integer octets and is expanded in ascending order. Duplicates
	 * across entries are kept. A reversed range yields no addresses. A non-numeric octet makes
	 * parseInt throw, which ends the input thread.
	 */
	private List<String> getAddresses(String ip) {
		List<String> finalAddresses = new ArrayList<String>();
        String [] ipRanges = ip.split(";");
        for(String ipRange : ipRanges) {
        	String boundaries[] = ipRange.split("-");
        	if(boundaries.length == 1) {
        		finalAddresses.add(boundaries[0]);
        		continue;
        	}
        	// Row 0 holds the start octets and row 1 the end octets.
        	int intArrays[][] = new int [2][4];
        	for(int addressIndex = 0; addressIndex < 2; ++addressIndex) {
        		String[] stringIPArray = boundaries[addressIndex].split("\\.");
        		for(int j = 0; j < 4; ++j)
        			intArrays[addressIndex][j] = Integer.parseInt(stringIPArray[j]);
        	}
        	// An inner octet starts (or ends) at the bound only while the outer octets are on the
        	// start (or end) address.
        	for(int a = intArrays[0][0]; a <= intArrays[1][0]; ++a) {
        		int begB = (a == intArrays[0][0]) ? intArrays[0][1] : 0;
        		int endB = (a == intArrays[1][0]) ? intArrays[1][1] : 255;
        		for(int b = begB; b <= endB; ++b) {
            		int begC = (a == intArrays[0][0] && b == intArrays[0][1]) ? intArrays[0][2] : 0;
            		int endC = (a == intArrays[1][0] && b == intArrays[1][1]) ? intArrays[1][2] : 255;
        			for(int c = begC; c <= endC; ++c) {
                		int begD = (a == intArrays[0][0] && b == intArrays[0][1] && c == intArrays[0][2]) ? intArrays[0][3] : 0;
                		int endD = (a == intArrays[1][0] && b == intArrays[1][1] && c == intArrays[1][2]) ? intArrays[1][3] : 254;
        				for(int d = begD; d <= endD; ++d) {
        					finalAddresses.add(a + "." +  b + "." + c + "." + d); 
        				}
        			}
        		}
        	}

        }
		return finalAddresses;
	}
	
    /**
     * Loops forever; only the "exit" token leaves, through System.exit. Tokens come from
     * Scanner.next, so a command's parameters may span several lines.
     */
    Thread inputThread = new Thread() {
		@Override
		public void run() {
	        Scanner scanner = new Scanner(System.in);
            while(true) {
                // The raw address spec is passed as the device id to chat, seqecho, upnp, execcmd,
                // tcpoverudp, reset and forceupgrade, so with a multi-address spec those apps
                // receive the whole spec string.
                String id = scanner.next();
                if(id.equals("exit"))
                	System.exit(0);
                List<String> finalAddresses = getAddresses(id);
                // A non-numeric count makes nextInt throw, which ends the thread.
                int repetitions = scanner.nextInt();
                String appName = scanner.next();
                String message = "test";
                // udp proxy
                UDPProxy udpProxy = null;
                // tcp proxy
                TCPProxy tcpProxy = null;
                // These defaults are overwritten only by the matching app branch below and are
                // read only by that app's case in the loop.
                int tcpLocalPort = 0;
                String tcpIp = null;
                int tcpPort = 0;
                int echoRepets = 0;
                HTTPClient httpClient = null;
                String httpClientUrl = "";
                String udpIp = null;
                int udpPort = 0;
                int udpInterval = 0;
                int udpLimit = 0;

                // UPnP Port Forwarding test
                int upnpPort = 0;
                UPnPApp upnpApp = null;
                
                String execCommand = null;
                ExecCmdApp execCmdApp = null;
                
               // Each app consumes exactly its own parameters here. An unknown app name reads
               // nothing and matches no case in the loop, so the command does nothing.
               if(appName.equalsIgnoreCase("chat") || appName.equalsIgnoreCase("seqecho")) {
                    message = scanner.next();
                    // Tokens are joined with single spaces until one ends with a quote, and then
                    // both quotes are removed. For example, "hello, little, device" read as
                    // separate tokens becomes hello little device; runs of spaces collapse to one.
                    if(message.startsWith("\"")) {
                    	while(!message.endsWith("\"")) {
                    		message += " " + scanner.next();
                     	}
                    	message = message.substring(1, message.length() - 1);
                    }
                    if(appName.equalsIgnoreCase("seqecho"))
                    	echoRepets = scanner.nextInt();
                } else if(appName.equalsIgnoreCase("discover_vivotek"))
                	udpProxy = new UDPProxy(gdc);
               else if(appName.equalsIgnoreCase("tcpproxy")) {
                	tcpProxy = new TCPProxy(gdc);
                	tcpLocalPort = scanner.nextInt();
                	tcpIp = scanner.next();
                	tcpPort = scanner.nextInt();
                } else if(appName.equalsIgnoreCase("httpclient")) {
                	// One TCP proxy is shared by the HTTPClient created for each address.
                	tcpProxy = new TCPProxy(gdc);
                	httpClientUrl = scanner.next();
                } else if(appName.equalsIgnoreCase("upnp")) {
                	upnpPort = scanner.nextInt();
                	// The callback is registered once, so it prints for every forwarding result of
                	// this command.
                	upnpApp = new UPnPApp(gdc, new DefaultHttpClient(), true, null);
                	upnpApp.registerCallback(new UPnPApp.Callback() {
						@Override
						public void forwardingStatus(String id, String localIp, int statusCode, boolean success) {
							System.out.println("UPnP: works: " + success + " status: " + statusCode);
						}
					});
                } else if(appName.equalsIgnoreCase("execcmd")) {
                	execCmdApp = new ExecCmdApp(gdc);
                	execCommand = scanner.next();
                    if(execCommand.startsWith("\"")) {
                    	while(!execCommand.endsWith("\"")) {
                    		execCommand += " " + scanner.next();
                     	}
                    	execCommand = execCommand.substring(1, execCommand.length() - 1);
                    }
                } else if(appName.equalsIgnoreCase("udpproxynettest")) {
                	udpProxy = new UDPProxy(gdc);
                	udpIp = scanner.next();
                	udpPort = scanner.nextInt();
                	udpInterval = scanner.nextInt();
                	udpLimit = scanner.nextInt();
                }
                
                // A repetition count of zero or less runs nothing.
                for(int i = 0; i < repetitions; ++i)
                    for(final String deviceIP : finalAddresses) {
                        if(appName.equalsIgnoreCase("chat")) {
                            EchoApplication echo = new EchoApplication(id, deviceIP, message, gdc);
                            echo.sendEchoRequest();
                        } else if(appName.equalsIgnoreCase("discover_vivotek")) {
                        	// The address is captured so that each callback line names the device
                        	// it reports on.
                        	final String currentDevice = deviceIP;
                        	VivotekCameraDiscovery discover = new VivotekCameraDiscovery(udpProxy, new LANDeviceDiscoveryNotification() {
								
								@Override
								public void foundNewLANDevice(DiscoveredLanDevice dev) {
									System.out.println(currentDevice + ": Found camera: MAC: " + dev.getMac() + ", IP: " + dev.getIpAddress() + ", Name: " + dev.getName());
								}
								
								@Override
								public void discoveryFinished() {
									System.out.println(currentDevice + ": Vivotek camera discovery finished OK");
								}
								
								@Override
								public void discoveryError() {
									System.out.println(currentDevice + ": Vivotek camera discovery finished with error");
								}
							});
                        	discover.discover(deviceIP);
                        } else if(appName.equalsIgnoreCase("tcpproxy")) {
                        	TCPProxyApp tcpApp = new TCPProxyApp(tcpLocalPort, deviceIP, tcpIp, tcpPort, tcpProxy, new TCPProxyNotification() {
								
								@Override
								public void serverStarted() {
									System.out.println("TCP Proxy server started");
								}
								
								@Override
								public void error() {
									System.out.println("Device connection error");
								}
								
								@Override
								public void deviceDisconnected() {
									System.out.println("Device disconnected");
								}
								
								@Override
								public void connectionAccepted(String dstIp) {
									System.out.println("Connection with device " + dstIp + " estabilished");
								}
								
								@Override
								public void closed() {
									System.out.println("Connection with device closed");
								}
								
								@Override
								public void clientDisconnected(String ip) {
									System.out.println("Disconnected client from IP: " + ip);
								}
								
								@Override
								public void clientConnected(String ip) {
									System.out.println("Connected client from IP: " + ip);
								}
							});
                        	// An IllegalStateException from start is printed so the loop goes on
                        	// to the next address; any other exception ends the thread.
                        	try {
                        		tcpApp.start();
                        	} catch (IllegalStateException e) {
                        		System.out.println(e.getMessage());
                        	}
                        } else if(appName.equalsIgnoreCase("seqecho")) {
                            SequentialEchoApp echo = new SequentialEchoApp(id, deviceIP, message, gdc, echoRepets);
                            echo.sendEchoRequest();
                        } else if(appName.equalsIgnoreCase("httpclient")) {
                        	httpClient = new HTTPClient(tcpProxy, new HTTPClientResult() {
								@Override
								public void onNoAccessError() {
									System.out.println("HTTPClient: NOACCESS");
								}
								@Override
								public void onHttpError(int urlConnectionResponseCode, byte[] errorResponse) {
									System.out.println("HTTPClient: HTTP-ERROR: " + urlConnectionResponseCode);
								}
								@Override
								public void onError(byte[] errorResponse) {
									System.out.println("HTTPClient: ERROR");
								}
								@Override
								public void onGotHeaders(HashMap<String, String> headers) {
									System.out.println("HTTPClient: got headers");
								}
								@Override
								public void onRequestComplete(int urlConnectionResponseCode, byte[] responseData) {
									System.out.println("HTTPClient: response:");
									// Decodes the response body with the platform default charset.
									System.out.println(new String(responseData));
								}
							});
                        	try {
								// The URL is rebuilt for each address, so a bad URL prints its
								// error once per address and repetition.
								httpClient.get(deviceIP, new URL(httpClientUrl));
							} catch (MalformedURLException e) {
								System.out.println("HTTPClient: bad url:" + httpClientUrl);
							}
                        } else if(appName.equalsIgnoreCase("upnp")) {
                        	// The int port is narrowed to short, keeping its low 16 bits.
                        	upnpApp.setupForwarding(id, (short)upnpPort);
                        } else if(appName.equalsIgnoreCase("execcmd")) {
                        	execCmdApp.executeCommand(id, execCommand, new ExecCmdApp.Callback() {
								
								@Override
								public void execCmdError(String mac) {
									System.out.println("ExecCmd Error");
								}
								
								@Override
								public void execCmdEffect(String mac, String result,
										int callId) {
									System.out.println("ExecCmd [" + callId + "] :");
									System.out.println(result);
								}
							});
                        } else if(appName.equalsIgnoreCase("ice")) {
                        	// "ice" is accepted but does nothing
                        } else if(appName.equalsIgnoreCase("tcpoverudp")) {
                        	TCPOverUDPTestApp tcpOverUdp = new TCPOverUDPTestApp(gdc, id);
                        	tcpOverUdp.start();
                        } else if(appName.equalsIgnoreCase("udpproxynettest")) {
                        	UDPProxyNetworkTest nettest  = new UDPProxyNetworkTest(udpProxy, deviceIP, udpIp, udpPort);
                        	nettest.start(udpInterval, udpLimit);
                        } else if(appName.equalsIgnoreCase("reset")) {
                        	gdc.restartDevice(id);
                        } else if(appName.equalsIgnoreCase("forceupgrade")) {
                        	gdc.forceUpgrade(id);
                        }
                    }  
            }
		}
    };
	
    
	/**
	 * setServerBackend makes gdc and the backend refer to each other; the apps later use gdc
	 * through this link.
	 */
	public LiveNetworkTest(String ip, int port) throws URISyntaxException {

		// Credentials and the REST URL are fixed here; only the address and port the device port
		// listens on come from the command line.
		gdc = new GatewayDeviceConnection("/Users/exampleuser/remotenas_keys/key.x509", "/Users/exampleuser/remotenas_keys/key.cert",
				"/Users/exampleuser/remotenas_keys/ca.cert", "//192.168.21.164:8080");

		serverBackend = new ServerBackend(ip, port, gdc, 1024, 60);
		gdc.setServerBackend(serverBackend);
	}

	public void start() {
		inputThread.start();
	}
	
	/**
	 * A non-numeric port makes parseInt throw out of main. After start, main returns, but the
	 * input thread is non-daemon and keeps the JVM running.
	 */
	public static void main(String[] args) throws NumberFormatException, URISyntaxException {
        if(args.length < 2) {
            System.out.println("Usage: LiveNetworkTest [address] [port]");
            return;
        }
        LiveNetworkTest test = new LiveNetworkTest(args[0], Integer.parseInt(args[1]));
        System.out.println("Enter IP address of device, number of repetitions, application and its parameters, then press return.");
        System.out.println("If message contains spaces ( ), surround it with quotation marks.");
        System.out.println("You can use semicolon (;) to specify multiple IP addresses,. ");
        System.out.println("or dash (-) to specify a range of addresses.");
        System.out.println("Type 'exit' to close the application.\n");
        System.out.println("Examples:");
        System.out.println("> 192.168.1.123;192.168.1.126-192.168.1.140 3 chat \"hello little device\"");
        System.out.println("> 192.168.1.123;192.168.1.126-192.168.1.140 3 discover_vivotek");
        System.out.println("> 192.168.1.117 1 tcpproxy 234 192.168.21.156 80\n");
        
        test.start();
	}
}
