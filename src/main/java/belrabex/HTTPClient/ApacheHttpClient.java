/*
 * Builds an HTTP client with socket timeouts, stale-connection checking and an optional proxy, and
 * supplies a TLS socket factory that limits the sockets it makes to one cipher suite. The
 * factory's TLS context uses the platform's default trust managers. Each socket-creating override
 * passes its result through sslize, and prepareSocket covers layered sockets before their
 * handshake.
 */
package belrabex.HTTPClient;

import com.weldenor.gdserver.util.Utils;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.log4j.Logger;

public class ApacheHttpClient extends DefaultHttpClient {
	
	public static class SSLSocketFactory extends org.apache.http.conn.ssl.SSLSocketFactory {

		private String cipherSuite = null;

		/**
		 * Builds a TLS context from key and trust manager factories of the default algorithms; a
		 * null trust store makes the trust managers fall back to the platform's default trust
		 * material.
		 */
		private static SSLContext createSSLContext() {
			try {
				KeyManagerFactory kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmfactory.init(null, null);
				KeyManager[] keymanagers = kmfactory.getKeyManagers();

				TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				KeyStore truststore = null;
				tmfactory.init(truststore);
				TrustManager[] trustmanagers = tmfactory.getTrustManagers();

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(keymanagers, trustmanagers, null);

				return sslContext;
			} catch (Throwable e) {
				e.printStackTrace();
				// Any failure becomes an unchecked IllegalStateException with no message, so
				// constructing the factory fails.
				throw new IllegalStateException();
			}
		}

		SSLSocketFactory(String cipherSuite) {
			// createSSLContext runs as a super argument, before cipherSuite is set; hostnames are
			// checked with the library's browser-compatible verifier.
			super(createSSLContext(), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			this.cipherSuite = cipherSuite;
		}

		private Socket sslize(Socket s) {
			SSLSocket sock = (SSLSocket) s;
			// Restrict the socket to the single configured cipher suite;
			// a server that doesn't support it fails the handshake.
			sock.setEnabledCipherSuites(new String[] { cipherSuite });
			return sock;
		}

		/**
		 * Every creation override sends its socket through sslize, so none of them keeps the
		 * default suite list.
		 */
		@Override
		public Socket createSocket(HttpParams params) throws IOException {
			Socket s = super.createSocket(params);
			return sslize(s);
		}

		@Override
		@Deprecated
		public Socket createSocket() throws IOException {
			Socket s = super.createSocket();
			return sslize(s);
		}

		@Override
		@Deprecated
		public Socket createSocket(Socket socket, final String host, final int port, final boolean autoClose)
				throws IOException, UnknownHostException {
			Socket s = super.createSocket(socket, host, port, autoClose);
			return sslize(s);
		}

		/**
		 * Called before the handshake of a layered socket, such as one tunnelled through a proxy.
		 */
		@Override
		protected void prepareSocket(SSLSocket socket) throws IOException {
			sslize(socket);
		}

		@Override
		public Socket createLayeredSocket(final Socket socket, final String host, final int port, final boolean autoClose)
				throws IOException, UnknownHostException {
			Socket s = super.createLayeredSocket(socket, host, port, autoClose);
			return sslize(s);
		}

	}

	
	private static Logger log = Logger.getLogger(ApacheHttpClient.class);
	
	public ApacheHttpClient(ClientConnectionManager conman, String proxyAddress, Integer proxyPort) {
		super(conman);

		// Both values are in milliseconds, so reads and connects each give up after two seconds.
		HttpConnectionParams.setSoTimeout(getParams(), 2000);
		HttpConnectionParams.setConnectionTimeout(getParams(), 2000);
		HttpConnectionParams.setStaleCheckingEnabled(getParams(), true);

		if (!Utils.isBlank(proxyAddress)) {
			log.debug("Creating HttpClient with proxy: " + proxyAddress + ", " + proxyPort);
			// proxyPort is unboxed here, so it must be non-null whenever a proxy address is given.
			HttpHost proxy = new HttpHost(proxyAddress, proxyPort);  
			getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		else log.debug("Creating HttpClient without proxy");
	}	
}
