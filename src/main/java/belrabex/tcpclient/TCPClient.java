/*
 * Keeps non-blocking TCP connections, each known by a session number, and drives them from one
 * background thread. connect opens the channel and queues a registration. On each round the
 * network thread applies the queued registrations, selects, finishes connects, reads incoming
 * bytes and reports accepted, received and closed to the session's TCPProxyResponseInterface. send
 * writes on the caller's thread. beanDestroyed stops the loop and waits for the thread.
 * changeRequests has its own lock and sessions is a synchronized map, because callers and the
 * network thread both use them.
 */
package belrabex.tcpclient;

import belrabex.GDErrorCode;
import belrabex.TCPProxy.TCPProxyInterface;
import belrabex.TCPProxy.TCPProxyResponseInterface;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.spi.SelectorProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TCPClient implements TCPProxyInterface {
	
	private static Logger log = Logger.getLogger(TCPClient.class);
	
	/**
	 * Selector.register blocks while another thread is inside select, so callers queue
	 * registrations here and let the network thread apply them.
	 */
	private List<ChangeRequest> changeRequests = new LinkedList<ChangeRequest>();
	/**
	 * connect adds an entry only after the connect attempt has started, and disconnect removes it;
	 * after that, send and disconnect(long) answer WrongSessionID.
	 */
	private Map<Long, TcpClientSession> sessions = Collections.synchronizedMap(new HashMap<Long, TcpClientSession>());
	
	private SessionNoGen sessionNoGen;
	
    private Selector selector;
   
    volatile boolean running = true;
    
    /**
     * A 5000-byte reply reaches the handler in at least three received calls, for example 2048,
     * 2048 and 904 bytes.
     */
    final int BufferSize = 2048;
	
    public class TcpClientSession {
    	public long sessionId;
    	public TCPProxyResponseInterface responseInterface;
    	public SelectionKey key;
    	public SocketChannel socket;  
    }
    
	public class ChangeRequest {
		public static final int REGISTER = 1;
		public static final int CHANGEOPS = 2;
		
		public SocketChannel socket;
		public int type;
		public int ops;
		public TcpClientSession session;
		
		public ChangeRequest(SocketChannel socket, int type, int ops, TcpClientSession session) {
			this.socket = socket;
			this.type = type;
			this.ops = ops;
			this.session = session;
		}		
	}


    public TCPClient(SessionNoGen sessionNoGen)
    {
        this.sessionNoGen = sessionNoGen;
        
        // create selector
        try 
        {
            this.selector = SelectorProvider.provider().openSelector();
            // If opening the selector throws, the thread is not started and selector stays null.
            this.networkThread.start();
        } catch (Exception e) 
        { 
        	e.printStackTrace();
        }
    }
    
    @Override
    public long connect(String deviceId, String dstAddress, int dstPort, TCPProxyResponseInterface responseHandler)
    {
    	
    	log.trace("start connect deviceId=" + deviceId + ", dstAddress=" + dstAddress + ", dstPort=" + dstPort + ", responseHandler=" + responseHandler);
    	
    	TcpClientSession session = new TcpClientSession();
    	// Numbers start at 1, so the 0 returned below can signal failure.
    	session.sessionId = this.sessionNoGen.generateSessionNo();
    	session.responseInterface = responseHandler;
    	
    	try
    	{

    		session.socket = SocketChannel.open();
    		session.socket.configureBlocking(false);

    		// On a non-blocking channel this only starts the connect; the network thread completes
    		// it and reports accepted, so connect returns before the connection exists.
    		session.socket.connect(new InetSocketAddress(dstAddress, dstPort));

	        synchronized (changeRequests) 
	        {
	        	// Nothing wakes the selector here, so the registration is applied on a later loop
	        	// round, usually within the 1000 ms select timeout.
	        	changeRequests.add(new ChangeRequest(session.socket, ChangeRequest.REGISTER, SelectionKey.OP_CONNECT, session));
	        }	      
        } 
    	catch (IOException | UnresolvedAddressException e) 
        {
	        log.error("Error conecting to server: address=" + dstAddress + ", port=" + dstPort + ": " + e.getMessage());
	        if (log.isDebugEnabled()) {
	        	e.printStackTrace();
	        }
	        // No session is kept for a channel that cannot connect.
	        try {
	        	if (session.socket != null) {
	        		session.socket.close();
	        	}
	        } catch (IOException closeError) {
	        }
	        return 0;
        }
    	
		sessions.put(session.sessionId, session);
    	
    	return session.sessionId;
    } // connect	

	public void beanDestroyed() 
	{
	    this.running = false;
	    // wakeup ends a select that is waiting, so the loop sees running is false at once instead
	    // of after up to 1000 ms.
	    this.selector.wakeup();
	    
	    this.networkThread.interrupt();
	    try 
	    {
	        this.networkThread.join();
	    } catch (InterruptedException e) 
	    {
	    	e.printStackTrace();
	    }
	}
	
	 private Thread networkThread = new Thread()
	 {

	     @Override
	     public void run() 
	     {
	         super.setName("GDServerBackendCommThread");
	         log.debug("TCPClient.networkThread started");
	         // beanDestroyed ends the loop by clearing running. A failed round, such as one whose
	         // handler throws, does not end it.
	         while (TCPClient.this.running) 
	         {
	             try 
	             {
	            	 TCPClient.this.runLoop();
	             } catch (Exception e)
	             {
	        	     e.printStackTrace();
	             }
	         }
	         log.debug("TCPClient.networkThread stopped");
	     } // run
	  };	
	  
	  
	  private void runLoop () throws Exception
	  {
		  // register new connections from changeRequests
	      synchronized (changeRequests) 
	      {
	          Iterator<ChangeRequest> changes  = changeRequests.iterator();
	          while (changes.hasNext()) 
	          {
	              ChangeRequest change = changes.next();
	              switch (change.type) 
	              {
	                  case ChangeRequest.CHANGEOPS:
	                      SelectionKey key = change.socket.keyFor(this.selector);
	                      key.interestOps(change.ops);
	                      break;
	                  case ChangeRequest.REGISTER:
	                      // A session disconnected before its registration has a closed channel.
	                      if (!change.socket.isOpen()) {
	                          // Registering a closed channel would throw ClosedChannelException
	                          // and end this round.
	                          break;
	                      }
	                      change.session.key=change.socket.register(this.selector, change.ops);
	                      change.session.key.attach(change.session);
	                      break;
	              }
	          }
	          // Clearing under the same lock as the loop means no request added by connect can
	          // fall between processing and clearing.
	          changeRequests.clear();
	      }
	      
	      this.selector.select(1000);
	
	      // Iterate over the set of keys for which events are available
	      Set<SelectionKey> keys = this.selector.selectedKeys();
	      Iterator<SelectionKey> i = keys.iterator();
	      while (i.hasNext()) 
	      {
	          SelectionKey key = i.next();
	          // The selector never removes keys from the selected set itself, so a key left here
	          // would be handled again on the next round.
	          i.remove();
	
	          if (key.isConnectable()) {
	        	  TcpClientSession session=(TcpClientSession)  key.attachment();
	        	  if (session.socket.isConnectionPending()) {
	        		  try {
	        			  session.socket.finishConnect();
	        		  } catch (IOException e) {
	        			  // A refused or timed out connect ends its session.
	        			  log.debug("connect failed: " + e.getMessage());
	        			  disconnect(session);
	        			  continue;
	        		  }
	        	  }
	        	  
	        	  // Next, the channel is registered again on the same selector, which sets its
	        	  // existing key's interest to OP_READ in place of OP_CONNECT.
	        	  log.trace("socket connected");
	        	  
	        	  // notify subclass that the server accepted incoming connection
	        	  session.responseInterface.accepted(session.sessionId);
	        	  	        	  
	        	  // mark socket readable - data can come from the server
	        	  session.key = session.socket.register(this.selector, SelectionKey.OP_READ);
	        	  session.key.attach(session);
	          }
	          
	          
	          // check if there is some data
	          if (key.isReadable()) {
	        	  SocketChannel client=(SocketChannel) key.channel();
	        	  TcpClientSession session=(TcpClientSession)  key.attachment();
	        	  
	        	  ByteBuffer buffer = ByteBuffer.allocate(BufferSize);
	        	  int numRead;
	        	  try {
		        	  // read returns -1 once the peer has closed its side, which is handled after
		        	  // this block; a read exception ends the session at once.
		        	  numRead = client.read(buffer);
		        	  if (numRead != -1)
			    		buffer.limit(numRead);	// limit - amount of valid data in allocated byte buffer
	        	  } catch (Exception e) {
	        		  e.printStackTrace();
	        		  disconnect(session);
	        		  continue;	// go to the next key
	        	  }
	        	  
	        	  // detect if socket was disconnected
	    		  if (numRead==-1) {
	    		    disconnect(session);
	    		    continue;	// go to the next key
	    		  }
	    		  // prepare the packet for the session
	    		  byte[] ret=new byte[numRead]; 
	    		  // rewind moves the position back to 0 and keeps the limit, so get copies exactly
	    		  // numRead bytes; after a 300-byte read, ret has length 300.
	    		  buffer.rewind();
	    		  // take the data into array
	    		  buffer.get(ret, 0, numRead);
	        	  session.responseInterface.received(session.sessionId, ret);
	          }
	      }
	  }

	  
	@Override
	public GDErrorCode send(long sessionId, byte[] data) 
	{
		log.trace("start send: sessionId=" + sessionId + ", data=" + new String(data));
		
		TcpClientSession session = sessions.get(sessionId);
		if (session == null)
			return GDErrorCode.WrongSessionID;
		
		try {
			ByteBuffer buffer = ByteBuffer.wrap(data);
			// The channel is non-blocking, so one write may take only part of the data.
			while (buffer.hasRemaining()) {
				// When the socket buffer is full, write returns 0 and the loop retries, so 5000
				// bytes may go out as 3000 and then 2000.
				session.socket.write(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return GDErrorCode.Error;
		}
		return GDErrorCode.NoError;
	}
	
	/**
	 * Called by the network thread on connect failure, read error or end of stream, and by
	 * disconnect(long) on the caller's thread; in every case the handler gets closed before the
	 * session is removed.
	 */
	private void disconnect(TcpClientSession session) {
		// notify subclass that the server disconnected
		if (session.responseInterface != null)
		  session.responseInterface.closed(session.sessionId);
			  
		// remove socket from sockets
		sessions.remove(session.sessionId);

		// The key is null while the registration still waits for the network thread.
		if (session.key != null) {
			session.key.cancel();
		}
		try {
			session.socket.close();
	    } catch (IOException e) {
	    }
	}
	
	@Override
	public GDErrorCode disconnect(long sessionId) 
	{
		log.trace("start disconnect: sessionId=" + sessionId);
		
		TcpClientSession session = sessions.get(sessionId);
		if (session == null)
			return GDErrorCode.WrongSessionID;
		disconnect(session);
		return GDErrorCode.NoError;
    }	


}
