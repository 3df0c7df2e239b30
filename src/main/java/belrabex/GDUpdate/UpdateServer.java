/*
 * Runs a UDP request/response service on a background thread. Each datagram goes to the receiver
 * with its sender's IP, and any buffer the receiver returns is sent back to that sender. The
 * constructor binds a non-blocking channel, registers it for reads with a selector, sets running
 * and starts the thread; a port of 0 or a failed bind leaves it stopped. The thread calls listen
 * until running turns false. beanDestroyed clears running, wakes the selector and joins the
 * thread, which closes the socket and selector as it exits.
 */
package belrabex.GDUpdate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

public class UpdateServer {

	private static Logger log = Logger.getLogger(UpdateServer.class);
	
	private DatagramChannel server;
	private Selector selector;
    UpdateServerCmdInterface receiver;
	final int Port;
	final int BufferSize = 2048;
	final String IPAddress; 
	
	public void beanDestroyed() 
	{
		// Skipped when the server is disabled or failed to start, since networkThread was then
		// never started.
		if (!running)
			return;
		running = false;
		// select() blocks until a datagram arrives, so the wakeup lets the thread return and see
		// that running is false.
		this.selector.wakeup();
		networkThread.interrupt();
		try {
			networkThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Set before the network thread starts, so a stop right after construction is not missed.
	 */
	volatile boolean running;
	
	private Thread networkThread = new Thread() {
		public void run() {
			super.setName("GDServerBackendCommThread");
			try {
				while (running)
					listen();
			} catch (InterruptedException e){
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closed on every way out, so the port and the selector are released.
				try {
					server.socket().close();
					selector.close();
				} catch (IOException e) {
				}
			}
		}
	};	
	
	private void listen() throws Exception
	{
		// Zero ready keys, as after a wakeup, returns so that the loop rechecks running.
		if (selector.select() == 0)
			return;
		
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext())
		{
			SelectionKey key = i.next();
			// The selector never clears its selected set by itself, so an unremoved key would be
			// handled again on the next pass.
			i.remove();
			if (!key.isReadable())
				continue;
			if (!(key.channel() instanceof DatagramChannel))
				continue;
			DatagramChannel client = (DatagramChannel) key.channel();
			// Receive discards any datagram bytes beyond this capacity.
			ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
			
			// receive yields null when no datagram is waiting. The buffer is not flipped, so its
			// position equals the number of bytes received.
			InetSocketAddress clientAddress = (InetSocketAddress) client.receive(buffer);
			if (clientAddress == null || receiver == null)
				continue;
			ByteBuffer response = receiver.process(clientAddress.getAddress().getHostAddress(), buffer);
			if (response != null)
				client.send(response, clientAddress);
		}		
	}

	public UpdateServer(String IPAddress, int Port, UpdateServerCmdInterface receiver)
	{
		log.debug("UpdateServer: ip: " + IPAddress + ", port: " + Port + ", receiver: " + receiver);
		this.receiver = receiver;
		this.IPAddress = IPAddress;
		this.Port = Port;
		if (Port == 0)
		{
			log.debug("UpdateServer: disabled, not starting");
			return;
		}
		try
		{
			// 1. Open the datagram channel
			server = DatagramChannel.open();
			// 2. specific server port and host address
			server.socket().setReuseAddress(true);
			server.configureBlocking(false);
			server.socket().setReuseAddress(true);
			server.socket().bind(new InetSocketAddress(IPAddress, Port));

			// 3. Register with the selector, listening for reads
			this.selector = Selector.open();
			server.register(selector, SelectionKey.OP_READ);
			running = true;
			networkThread.start();
		} catch (Exception e){
			e.printStackTrace();
			// A server that cannot bind keeps no channel or selector open.
			try {
				if (server != null)
					server.close();
				if (selector != null)
					selector.close();
			} catch (IOException closeError) {
			}
		}
	}	

}
