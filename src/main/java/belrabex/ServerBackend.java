package belrabex;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Network interface between devices and GatewayDeviceConnection.
 */
public class ServerBackend implements ServerBackendInterface {
	private static Logger log = Logger.getLogger(ServerBackend.class);
	private ServerSocketChannel server;
	private Selector selector;

	private ServerBackendReceiverInterface receiver;

	/**
	 * Channels keyed by temporary numeric ids until deviceVerified moves them into sockets under
	 * the verified id. The maps and closePending are shared with the threads that call send and close.
	 */
	private Map<String, SocketChannel> unverifiedSockets = Collections.synchronizedMap(new HashMap<String, SocketChannel>());
	private Map<String, SocketChannel> sockets = Collections.synchronizedMap(new HashMap<String, SocketChannel>());
	/**
	 * Per-channel write queue, drained head-first by the network thread.
	 */
	private HashMap<SocketChannel, List<ByteBuffer>> pendingData = new HashMap<SocketChannel, List<ByteBuffer>>();
	/**
	 * Channels to close once the network thread next handles their key.
	 */
	private Set<SocketChannel> closePending = Collections.synchronizedSet(new HashSet<SocketChannel>());
	private long lastUnverifiedSocketId = 0;

	final int Port;
	final int BufferSize = 2048;
	final String IPAddress;
	boolean running = true;

	private long checkPeriodSeconds = 15 * 60;
	private int backlog = 1024;

	public void setCheckPeriodSeconds(long checkPeriodSeconds) {
		this.checkPeriodSeconds = checkPeriodSeconds;
	}

	/**
	 * wakeup unblocks select so the loop sees running is false; interrupt ends the purge thread's
	 * sleep.
	 */
	public void beanDestroyed() {
		running = false;
		selector.wakeup();
		networkThread.interrupt();
		purgeThread.interrupt();
		try {
			networkThread.join();
			purgeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Thread purgeThread = new Thread() {
		public void run() {
			setName("GDServerBackendPurgeThread");
			try {
				while (running) {
					// Devices silent for two check periods are purged, e.g. 1800 s with the
					// default 900 s period. A failed purge is tried again next period.
					try {
						receiver.purgeDeadDevices(2 * checkPeriodSeconds);
					} catch (RuntimeException exception) {
						log.error("Exception in purge thread", exception);
					}
					Thread.sleep(checkPeriodSeconds * 1000);
				}
			} catch (InterruptedException ex) {
				log.debug("Interrupted purge thread", ex);
			} catch (Exception exception) {
				log.debug("Exception in purge thread", exception);
			}
		}
	};

	private Thread networkThread = new Thread() {
		public void run() {
			setName("GDServerBackendCommThread");
			while (running) {
				try {

					// After an unexpected exception the selector and server socket are closed and
					// reopened; IOException or interruption ends the thread.
					server = ServerSocketChannel.open();
					server.socket().setReuseAddress(true);
					server.configureBlocking(false);
					server.socket().setReuseAddress(true);
					server.socket().bind(new InetSocketAddress(IPAddress, Port), backlog);
					selector = Selector.open();
					server.register(selector, SelectionKey.OP_ACCEPT);
					while (running) {
						listen();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				} catch (InterruptedException ex) {
					return;
				} catch (Exception exception) {
					exception.printStackTrace();
				} finally {
					try {
						selector.close();
						server.close();
					} catch (IOException e) {
					}
				}
			}
		}
	};

	private void listen() throws Exception {
		if (selector.select() == 0) {
			return;
		}
		Set<SelectionKey> keys = selector.selectedKeys();
		Iterator<SelectionKey> i = keys.iterator();
		while (i.hasNext()) {
			SelectionKey key = i.next();
			// Each key must leave the selected set, or select would report it again.
			i.remove();
			try {
				if (key.isAcceptable()) {
					// We've accepted a new connetion
					SocketChannel client = server.accept();
					client.configureBlocking(false);
					// register this client with the selector
					SelectionKey newKey = client.register(selector, SelectionKey.OP_READ);
					// The modulo keeps the counter non-negative; temporary ids are decimal strings
					// such as "1", "2".
					lastUnverifiedSocketId = (lastUnverifiedSocketId + 1) % Long.MAX_VALUE;
					String unvId = lastUnverifiedSocketId + "";

					// The attachment is the channel's current id, temporary or verified, used to
					// find it in the maps.
					newKey.attach(unvId);
					unverifiedSockets.put(unvId, client);
					log.trace("Connected device with temp id: " + unvId);
				} else if (key.isReadable()) {
					SocketChannel client = (SocketChannel) key.channel();

					// Data arriving on a channel marked for closing is discarded and the channel
					// closed.
					if (closePending.contains(client)) {
						String id = key.attachment().toString();
						synchronized (sockets) {
							// Removes the entry only if it still maps to this channel, since
							// another channel may now hold the same id.
							if (client.equals(sockets.get(id))) {
								sockets.remove(id);
							}
						}
						synchronized (unverifiedSockets) {
							if (client.equals(unverifiedSockets.get(id))) {
								unverifiedSockets.remove(id);
							}
						}
						synchronized (pendingData) {
							pendingData.remove(client);
						}
						synchronized (closePending) {
							closePending.remove(client);
						}
						key.cancel();
						client.close();
						continue;
					}

					// Read the data.  TODO: Better not to use ByteBuffer when passing back to the "server"
					ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
					int numRead;
					try {
						numRead = client.read(buffer);
						if (numRead != -1) {
							// position stays at numRead, e.g. 100 bytes gives position 100 and
							// limit 100, so the receiver must read from index 0.
							buffer.limit(numRead);
						}
					} catch (IOException exception) {
						deviceDisconnected((String) key.attachment(), client);
						key.cancel();
						client.close();
						continue;
					} catch (Exception exception) {
						exception.printStackTrace();
						deviceDisconnected((String) key.attachment(), client);
						key.cancel();
						client.close();
						continue;
					}
					// -1 means the peer closed the stream.
					if (numRead == -1) {
						deviceDisconnected((String) key.attachment(), client);
						key.cancel();
						client.close();
						continue;
					}
					log.trace("SB received from device: " + numRead);
					receiver.receivedData(client.socket().getInetAddress().getHostAddress(), key.attachment().toString(), buffer);
				} else if (key.isWritable()) {

					SocketChannel socket = (SocketChannel) key.channel();
					try {

						{
							// Interest returns to read-only once the queue is empty; a channel marked by close()
							// is not read again.
							int interestOps = closePending.contains(socket) ? 0 : SelectionKey.OP_READ;
							synchronized (pendingData) {
								List<ByteBuffer> queue = pendingData.get(socket);

								if (queue == null) {
									continue;
								}
								if (!queue.isEmpty()) {
									ByteBuffer buffer = queue.get(0);
									// Only the head buffer is written per event; a partial write
									// leaves it queued, position advanced, for the next write
									// event.
									socket.write(buffer);	// TODO: Can it return 0 written bytes ?
									log.trace("SB sent to device: " + buffer.position());

									// The empty buffer queued by close() is dequeued at once.
									if (buffer.remaining() == 0) {
										queue.remove(0);
									}
								}

								if (!queue.isEmpty()) {
									interestOps |= SelectionKey.OP_WRITE;

								}
								key.interestOps(interestOps);
							}
						}
						// A channel marked by close() is closed once its queue has been written.
						if (closePending.contains(socket) && (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
							String id = key.attachment().toString();
							synchronized (sockets) {
								if (socket.equals(sockets.get(id))) {
									sockets.remove(id);
								}
							}
							synchronized (unverifiedSockets) {
								if (socket.equals(unverifiedSockets.get(id))) {
									unverifiedSockets.remove(id);
								}
							}
							synchronized (pendingData) {
								pendingData.remove(socket);
							}
							synchronized (closePending) {
								closePending.remove(socket);
							}
							key.cancel();
							socket.close();
						}// if (closePending.contains(socket)) 
					} catch (IOException exception) {
						// Unlike the read path, the receiver is told here even for temporary ids.
						String id = (String) key.attachment();
						log.debug("Recovered from exception " + exception.getMessage() + " : closing connection with the device: " + id);
						synchronized (unverifiedSockets) {
							unverifiedSockets.remove(id);
						}
						synchronized (sockets) {
							sockets.remove(id);
						}
						synchronized (pendingData) {
							pendingData.remove(socket);
						}
						synchronized (closePending) {
							closePending.remove(key.channel());
						}
						key.cancel();
						socket.close();
						receiver.deviceDisconnected(id);
					}// catch 
				}// key.isWritable()
			} catch (CancelledKeyException ex) {
				log.debug("Attempt to use selection key that is no longer valid: " + ex.getMessage());
			}
		}// while (i.hasNext())
	}

	/**
	 * Only verified devices are reported to the receiver; temporary ids are just dropped. The id is
	 * dropped only while it still names this channel, since a reconnected device may hold it now.
	 */
	private void deviceDisconnected(String deviceId, SocketChannel client) {
		synchronized (pendingData) {
			pendingData.remove(client);
		}
		if (sockets.remove(deviceId, client)) {
			closePending.remove(client);
			receiver.deviceDisconnected(deviceId);
		}
		if (unverifiedSockets.remove(deviceId, client)) {
			closePending.remove(client);
			log.trace("Disconnected device with temp id: " + deviceId);
		}
	}

	/**
	 * Does not close at once: marks the channel and queues an empty write so the network thread
	 * closes it.
	 */
	public void close(String deviceId) {
		SocketChannel sock = null;
		if ((sock = sockets.get(deviceId)) != null) {
			addToClosePending(deviceId, sock);
		}
		if ((sock = unverifiedSockets.get(deviceId)) != null) {
			addToClosePending(deviceId, sock);
		}

	}

	private void addToClosePending(String deviceId, SocketChannel sock) {
		closePending.add(sock);
		// The empty buffer only triggers a write event; no bytes reach the device.
		send(deviceId, new byte[0]);
	}

	/**
	 * receiver, IPAddress and Port must be set before the threads start below.
	 */
	public ServerBackend(String ip, int port, ServerBackendReceiverInterface receiver, int backlog, int checkPeriodSeconds) {

		this.receiver = receiver;

		IPAddress = ip;
		Port = port;
		this.backlog = backlog;
		this.checkPeriodSeconds = checkPeriodSeconds;

		try {
			networkThread.start();
			purgeThread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void send(String id, byte[] data) {
		SocketChannel socket = sockets.get(id);
		if (socket == null) {
			socket = unverifiedSockets.get(id);
		}
		if (socket == null) {
			log.info("Cannot send to " + id + " (socket=null)");
			return;
		}
		// null when the channel has no key on this selector; invalid once the network thread has
		// closed the channel, as it may while a close() from another thread is queued.
		SelectionKey key = socket.keyFor(selector);
		if (key == null || !key.isValid()) {
			log.warn("Cannot send to " + id + " (no key for selector)");
			return;
		}
		synchronized (pendingData) {
			List<ByteBuffer> queue = pendingData.get(socket);
			if (queue == null) {
				queue = new ArrayList<ByteBuffer>();
				pendingData.put(socket, queue);
			}
			queue.add(ByteBuffer.wrap(data));
		}
		// Write-only interest stops reads until the write handler restores OP_READ. The network
		// thread may have cancelled the key since the check above.
		try {
			key.interestOps(SelectionKey.OP_WRITE);
		} catch (CancelledKeyException e) {
			log.warn("Cannot send to " + id + " (channel closed)");
			synchronized (pendingData) {
				pendingData.remove(socket);
			}
			return;
		}
		// Wakes select so the new interest set takes effect.
		selector.wakeup();
	}

	public void deviceVerified(String oldId, String newId) {
		SocketChannel socket = unverifiedSockets.get(oldId);
		if (socket == null) {
			return;
		}
		SelectionKey key = socket.keyFor(selector);

		// Re-attaches first so later events on this key use the verified id.
		key.attach(newId);
		unverifiedSockets.remove(oldId);
		sockets.put(newId, socket);
	}
}
