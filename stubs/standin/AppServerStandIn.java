/*
 * Stand-in for the app server that GDServer reports to (another program), at
 * GDConnection.appServerRestUrl on 127.0.0.1: it takes message batches, answers REST proxy
 * requests with a body made from what it got, and verifies proxy sessions against the JSESSIONID
 * it was started with.
 *
 *   java -cp target/gdserver-3.1.6.jar standin.AppServerStandIn [--port 8090] [--session JSESSIONID]
 *        [--proxy-address 127.0.0.1] [--proxy-port 8443]
 */
package standin;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpServer;

public class AppServerStandIn {

	private final Options options;
	private final PrintStream out;
	private final Gson gson = new Gson();
	private HttpServer http;
	/** Every message received, in order. */
	public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<Map<String, Object>>();

	public AppServerStandIn(String[] args, PrintStream out) {
		this.options = new Options(args);
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		new AppServerStandIn(args, System.out).start();
	}

	public void start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", options.getInt("port", 8090)), 0);
		http.createContext("/internal/gd/batch", exchange -> {
			Map<String, List<Map<String, Object>>> batch = gson.fromJson(new String(DeviceStandIn.readAll(
					exchange.getRequestBody()), StandardCharsets.UTF_8), new TypeToken<Map<String, List<Map<String, Object>>>>() {
					}.getType());
			for (Map<String, Object> message : batch.get("messages")) {
				out.println("MESSAGE " + message.get("type") + " " + message.get("mac") + " " + message.get("params"));
				messages.add(message);
			}
			CameraStandIn.respond(exchange, 200, "{\"status\":\"SUCCESS\"}");
		});
		http.createContext("/internal/gd/restproxy", exchange -> {
			CameraStandIn.respond(exchange, 200, "restproxy path=" + exchange.getRequestURI().getPath().substring(22) + " query="
					+ exchange.getRequestURI().getRawQuery());
		});
		http.createContext("/internal/gd/ld/verifyproxy", exchange -> {
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			boolean known = cookie != null && cookie.equals("JSESSIONID=" + options.get("session", "app-session"));
			out.println("verifyproxy " + exchange.getRequestURI().getRawQuery() + " " + cookie + ": " + known);
			CameraStandIn.respond(exchange, 200, known ? "{\"status\":\"SUCCESS\",\"verificationStatus\":\"SUCCESS\",\"address\":\""
					+ options.get("proxy-address", "127.0.0.1") + "\",\"port\":" + options.getInt("proxy-port", 8443) + "}"
					: "{\"status\":\"SUCCESS\",\"verificationStatus\":\"FAILURE\"}");
		});
		http.start();
		out.println("App server on 127.0.0.1:" + http.getAddress().getPort());
	}

	public void stop() {
		http.stop(0);
	}
}
