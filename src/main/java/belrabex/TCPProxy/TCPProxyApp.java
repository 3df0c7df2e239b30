/*
 * Accepts local TCP clients and tunnels each one through a device session opened via
 * TCPProxyInterface. A single network thread runs a selector: an accept opens the device session,
 * read events forward up to BufferSize bytes per read through proxy.send, and write events drain
 * the per-client queue that received fills. Client reads start only after the device reports
 * accepted. Two synchronized maps, sessions (channel to Session) and sockets (session id to
 * channel), tie both sides together and are updated together in listen and handleClientClose.
 * start must run before stop, beanDestroyed or getLocalPort, since they use the selector and
 * server channel it creates.
 */
package belrabex.TCPProxy;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TCPProxyApp implements TCPProxyResponseInterface {

	private static Logger log = Logger.getLogger(TCPProxyApp.class);
	
	/**
	 * Binds on all local interfaces.
	 */
	final String ListeningAddress = "0.0.0.0";
	
	private String deviceAddress;
	private String dstAddress;
	private int dstPort;
	private int localPort;
	private TCPProxyInterface proxy;
	
	/**
	 * Steps that read and then change it lock the map object itself.
	 */
	private Map<SocketChannel, Session> sessions =
			Collections.synchronizedMap(new HashMap<SocketChannel, Session>());
	private Map<Long, SocketChannel> sockets =
			Collections.synchronizedMap(new HashMap<Long, SocketChannel>());
	
	private ServerSocketChannel serverSocket;
	private Selector selector;
	
	private TCPProxyNotification notification;
	/**
	 * Cleared to end the selector loop; stop and beanDestroyed also wake the selector so a blocked
	 * select sees the change.
	 */
	boolean running = true;

	/**
	 * Ends the selector loop without closing client connections here.
	 */
	public void beanDestroyed() {
		running = false;
		selector.wakeup();
	}
	

	class NetworkThread extends Thread {
		@Override
		public void run() { 
			super.setName("GDServerTCPProxyThread");
			try {
				running = true;
				while (running) {
					try {
						// A CancelledKeyException is logged and the loop goes on; any other
						// exception ends the thread.
						listen();
					} catch (CancelledKeyException exception) {
						exception.printStackTrace();
					}
				}
				
				try {
					serverSocket.socket().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}
	
	Thread networkThread;
	
	/**
	 * Most bytes read from a client in one event; proxy.send queues what exceeds one device chunk.
	 */
	final int BufferSize = 2048;
	
	public TCPProxyApp() {}
	
	public TCPProxyApp(int localPort, String deviceAddress, String dstAddress, int dstPort, TCPProxyInterface proxy, TCPProxyNotification notification) {
		this.proxy = proxy;
		this.deviceAddress = deviceAddress;
		this.dstAddress = dstAddress;
		this.dstPort = dstPort;
		this.localPort = localPort;
		this.notification = notification;
	}
	
	public void setDeviceAddress(String deviceAddress) {
		this.deviceAddress = deviceAddress;
	}
	
	public void setDstAddress(String dstAddress) {
		this.dstAddress = dstAddress;
	}
	
	public void setDstPort(int dstPort) {
		this.dstPort = dstPort;
	}
	
	public void setLocalPort(int localPort) {
		this.localPort = localPort;
	}
	
	public void setProxy(TCPProxyInterface proxy) {
		this.proxy = proxy;
	}
	
	public void setNotification(TCPProxyNotification notification) {
		this.notification = notification;
	}
	
	public void start() {
		try {
			serverSocket = ServerSocketChannel.open();
			serverSocket.configureBlocking(false);
			serverSocket.socket().bind(new InetSocketAddress(ListeningAddress, localPort));
			selector = Selector.open();
			// The server channel only needs accept interest; client channels are registered in
			// listen.
			serverSocket.register(selector, SelectionKey.OP_ACCEPT);

			// The selector must exist before the thread starts, as listen uses it at once.
			networkThread = new NetworkThread();
			networkThread.start();
			
			if (notification != null) {
				notification.serverStarted();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// The caller learns that no server runs, and the channel is not left open.
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException closeError) {
			}
			throw new IllegalStateException("TCP proxy cannot listen on port " + localPort, exception);
		}
	}
	
	public void stop() {
		running = false;
		selector.wakeup();

		networkThread = null;
		// A copy, since closing a client removes it from the map.
		for (SocketChannel socket : new ArrayList<SocketChannel>(sockets.values())) {
			closeClientConnection(socket);
		}
	}

	void listen() throws Exception {
		// Blocks until a key is ready or wakeup is called.
		selector.select();
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext()) {
			SelectionKey key = i.next();
			// Selected keys are removed by hand, or they would be reported again on the next pass.
			i.remove();
			if (key.isAcceptable()) {
				Session session = new Session();
				// The device session is opened before the client is taken, with this object as the
				// response handler.
				session.id = proxy.connect(deviceAddress, dstAddress, dstPort, this);
				SocketChannel socket = serverSocket.accept();
				// Without a device session the client cannot be served.
				if (session.id == 0) {
					socket.close();
					continue;
				}
				socket.configureBlocking(false);
				socket.register(selector, SelectionKey.OP_READ);
				sessions.put(socket, session);
				// Both maps are filled so that device callbacks by id and selector events by
				// channel find the same Session.
				sockets.put(session.id, socket);
				if (notification != null) {
					notification.clientConnected(((InetSocketAddress)socket.socket().getRemoteSocketAddress()).getAddress().toString());
				}

			} else if (key.isReadable()) {
				SocketChannel socket = (SocketChannel) key.channel();
				Session session = sessions.get(socket);
				// Reading waits for the device's accepted callback; until then the bytes stay in
				// the socket.
				if(!session.accepted) {
					continue;
				}
				ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
				int numRead = -1;
				try {
					numRead = socket.read(buffer);
				} catch (Exception exception) {
					exception.printStackTrace();
					handleClientClose(socket);
					key.cancel();
					socket.close();
					continue;
				}
				// -1 means the client closed its side.
				if (numRead == -1) {
					handleClientClose(socket);
					key.channel().close();
					key.cancel();
					continue;
				}
				// Only the bytes read are copied, e.g. 300 read into the 2048-byte buffer give a
				// 300-byte array.
				byte[] array = new byte[numRead];
				System.arraycopy(buffer.array(), 0, array, 0, numRead);
				log.trace("received from client: " + numRead);
				proxy.send(session.id, array);
			} else if (key.isWritable()) {
				SocketChannel socket = (SocketChannel) key.channel();
				// Locked because received adds to the same queue from another thread.
				synchronized (sessions) {
					Session session = sessions.get(socket);
					if(!session.accepted) {
						continue;
					}
					List<ByteBuffer> queue = session.buffers;
					// A session with no queue is treated as empty.
					if (queue == null) {
						queue = new ArrayList<ByteBuffer>();
					}
					if (!queue.isEmpty()) {
						if (socket.isOpen()) {
							try {
								socket.write(queue.get(0));
							} catch (IOException exception) {
								// A client that reset its connection is dropped like one that closed it.
								exception.printStackTrace();
								handleClientClose(socket);
								key.cancel();
								socket.close();
								continue;
							}
							log.trace("sent to client: " + queue.get(0).position());
							// A partial write keeps the rest at the head for the next writable event.
							if (!queue.get(0).hasRemaining()) {
								queue.remove(0);
							}
						} else {
							closeClientConnection(socket);
						}
					}
					// Drained: back to read interest, and a close that waited for the flush is
					// carried out now.
					if (queue.isEmpty()) {
						if (key.isValid()) {
							key.interestOps(SelectionKey.OP_READ);
						}
						if (session.closeRequested) {
							closeClientConnection(socket);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Closes a client at once, or, while data for it is still queued, defers the close to the
	 * writable branch of listen, which calls this again once the queue is empty.
	 */
	private void closeClientConnection(SocketChannel socket) {
		// The client may be gone already.
		if (socket == null) {
			return;
		}
		synchronized (sessions) {
			Session session = sessions.get(socket);
			if(session != null) {
				List<ByteBuffer> queue = session.buffers;
				if (queue != null && !queue.isEmpty()) {
					// flush pending data first, close afterwards
					session.closeRequested = true;
					SelectionKey key = socket.keyFor(selector);
					key.interestOps(SelectionKey.OP_WRITE);
					selector.wakeup();
					return;
				}
			}
		}
		try {
			socket.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// After the close, handleClientClose drops the map entries and tells the proxy to
		// disconnect.
		socket.keyFor(selector).cancel();
		handleClientClose(socket);
	}
	
	/*
	 * Implements TCPProxyResponseInterface
	 */
	
	long totalData = 0;
	/**
	 * totalData and ticks are shared by all clients and measure from the first message after the
	 * last reset until the next client close.
	 */
	long ticks; 
	
	// from GD
	@Override
	public void received(long sessionId, byte[] data) {
		
		if(totalData == 0) {
			ticks = System.currentTimeMillis();
		}
		
		// Each message counts as its payload length plus 8 bytes.
		totalData += data.length + 8;
		
		synchronized (sessions) {
			SocketChannel socket = sockets.get(sessionId);
			// An unknown id gives a null socket and so a null session.
			Session session = sessions.get(socket);
			if(session == null) {
				deviceDisconnected(sessionId);
				return;
			}
			if (session.buffers == null) {
				session.buffers = new ArrayList<ByteBuffer>();
			}
			// ByteBuffer.wrap does not copy, so the array must stay unchanged after this call.
			session.buffers.add(ByteBuffer.wrap(data));
			SelectionKey key = socket.keyFor(selector);
			if (key != null) {
				// Write interest replaces read interest until listen drains the queue.
				key.interestOps(SelectionKey.OP_WRITE);
				// A select already blocked does not see the new interest until woken.
				selector.wakeup();
			} else {
				deviceDisconnected(sessionId);
			}
		}
	}

	private void handleClientClose(SocketChannel socket) {
		
		// Elapsed ms since the first counted message; e.g. 2048000 bytes over 10000 ms logs
		// 2048000/1024/10 = 200 kB/s, and under one second no rate is logged.
		ticks = System.currentTimeMillis() - ticks;
		log.debug("received bytes: " + this.totalData + ", time: " + ticks/1000);
		if (ticks/1000 > 0) log.debug("at " + totalData/1024/(ticks/1000) + " kB/s" );
		this.totalData = 0;
		
		synchronized (sessions) {
			Session session = sessions.remove(socket);
			if (session != null) {
				sockets.remove(session.id);
				proxy.disconnect(session.id);
				if (notification != null && socket != null) {
					SocketAddress address = socket.socket().getRemoteSocketAddress();
					if (address != null) {
						notification.clientDisconnected(address.toString());
					}
				}
			}
		}
	}
	
	// from GD
	@Override
	public void accepted(long sessionId) {
		SocketChannel socket = sockets.get(sessionId);
		Session session = sessions.get(socket);
		// The client may have left before the device accepted.
		if (session == null) {
			return;
		}
		// From now on listen reads this client's bytes.
		session.accepted = true;
		if (notification != null) {
			notification.connectionAccepted(dstAddress);
		}
	}

	// from GD
	@Override
	public void error(long sessionId) {
		closeClientConnection(sockets.get(sessionId));
		if (notification != null) {
			notification.error();
		}
	}

	// from GD
	@Override
	public void closed(long sessionId) {
		closeClientConnection(sockets.get(sessionId));
		if (notification != null) {
			notification.closed();
		}
	}
	
	// from GD
	@Override
	public void deviceDisconnected(long sessionId) {
		// Only the notification is sent; the client connection stays open here.
		if (notification != null) {
			notification.deviceDisconnected();
		}
	}
	
	public int getLocalPort() {
		// Reports the bound port, which differs from localPort when localPort is 0 and the system
		// chose one.
		return serverSocket.socket().getLocalPort(); 
	}

}
