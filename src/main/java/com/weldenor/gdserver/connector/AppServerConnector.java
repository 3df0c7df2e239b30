package com.weldenor.gdserver.connector;

import com.google.gson.Gson;
import com.weldenor.gdserver.rest.model.Message;
import com.weldenor.gdserver.rest.model.Messages;
import com.weldenor.gdserver.rest.response.Response;
import com.weldenor.gdserver.util.ExceptionsTrigger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.PostConstruct;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * 
 * RestProxy connector for sending and getting response/response objects 
 */
@Component
public class AppServerConnector {
	private static Logger log = Logger.getLogger(AppServerConnector.class);
	
	private String serverUrl;
	private boolean enabled = true;
	private boolean allowSelfSignedCertificates;
	private int connectionTimeout;
	private int socketTimeout;
	private int tryCount;
	private long trySleep;
	private ThreadPoolTaskExecutor taskExecutor;
	private int workersCount;
	private long workerSleepTime;
	private int batchSize;
	private LinkedBlockingDeque<Message> messages = new LinkedBlockingDeque<Message>();
	
	
	@Value("${GDConnection.appServerRestUrl}")
	public void setServerUrl(String serverUrl) {
		if(serverUrl.endsWith("/")){
			this.serverUrl = serverUrl.substring(0, serverUrl.length() - 1);
		}else {
			this.serverUrl = serverUrl;
		}
	}
	
	public String getServerUrl() {
		return serverUrl;
	}
	
	@Value("${AppServerConnector.enabled:true}")
	public void setServerEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Value("${AppServerConnector.allowSelfSignedCertificates:false}")
	public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
		this.allowSelfSignedCertificates = allowSelfSignedCertificates;
	}
	
	@Value("${AppServerConnector.connectionTimeout:0}")
	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	
	@Value("${AppServerConnector.socketTimeout:0}")
	public void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	
	@Value("${AppServerConnector.try.count:1}")
	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}
	
	@Value("${AppServerConnector.try.sleep[ms]:100}")
	public void setTrySleep(long trySleep) {
		this.trySleep = trySleep;
	}
    
    @Required
    @Autowired
    public void setTaskExecutor(ThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
    
    @Value("${worker.count:1}")
    public void setWorkersCount(int workersCount) {
        this.workersCount = workersCount;
    }
    
    @Value("${worker.sleepTime:100}")
    public void setWorkerSleepTime(long workerSleepTime) {
        this.workerSleepTime = workerSleepTime;
    }
    
    @Value("${worker.batchSize:10}")
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
    
    @PostConstruct
    public void initialize() {
    	if(enabled){
    		for (int i = 0; i < workersCount; i++) {
    			taskExecutor.execute(new Worker());
    		}
    	}
    }
    
    public void addMessage(Message message) {
        if(enabled){
            messages.add(message);
        }
    }
    
    public int getMessagesCount() {
        return messages.size();
    }
	
	/**
	 * Sends HTTP GET for given path and return
	 * com.weldenor.gdserver.rest.response.Response object
	 * @param path url path
	 * @param responseClass Response object class which extends com.weldenor.gdserver.rest.response.Response
	 * @return instance of com.weldenor.gdserver.rest.response.Response child or null
	 */
	 
	public Response get(String path, Class<? extends Response> responseClass){
	    log.debug("start get(path=" + path + ", responseClass=" + responseClass + ")");
	    if(!enabled){
	        return null;
	    }
		return getAsUser(path, responseClass, null);
	}
	
	/**
	 * Sends HTTP GET for given path and return raw http response body string or null if server is not available
	 * @param path url path
	 * @return response body as string or null if server is not available
	 */
	
	public String getRaw(String path){
	    if(!enabled){
	        return null;
	    }
	    return getRaw(path, null);
	}
	
	/**
	 * Sends HTTP GET with JSESSIONID for given path and return raw http response body string or null if server is not available
	 * @param path url path
	 * @param sessionId session ID 
	 * @return response body as string or null if server is not available
	 */
	
	private String getRaw(String path, String sessionId){
	    int tries = 0;
	    String responseBody = null;
	    while((responseBody == null) && (tries < tryCount || tryCount == 0)){
            tries ++;
            log.trace("Trying to send GET " + path + " for " + tries + " time");
            responseBody = getRawInternal(path, sessionId);
            if(responseBody != null){
                break;
            }            
            sleep(trySleep);
            
        }
        
        return responseBody;
	    
	}
	
	private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // Kept for the worker, which ends on it.
            Thread.currentThread().interrupt();
        }
    }
	
	/**
	 * Sends HTTP GET with JSESSIONID for given path and return raw http response body string or null if server is not available
	 * @param path url path
	 * @param sessionId session ID 
	 * @return response body as string or null if server is not available
	 * @see #getRaw(String, String)
	 */
	
	private String getRawInternal(String path, String sessionId){
	    log.debug("start getRaw(path=" + path + ", sessionId=...)");
		ExceptionsTrigger.throwIfBlank(path, new IllegalArgumentException("path is blank"));
		HttpClient httpClient = null;
		try{
    		HttpGet httpGet = new HttpGet(getUrl(path));
    		httpClient = getHttpClient(httpGet);
    		if (sessionId != null){
    			httpGet.addHeader("Cookie", "JSESSIONID=" + sessionId);
    		}
    		HttpResponse httpResponse = httpClient.execute(httpGet);
    		log.trace("Got response for GET " + path + ": " + httpResponse.getStatusLine().getStatusCode() + " " + httpResponse.getStatusLine().getReasonPhrase());
    		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
    			if (httpResponse.getEntity() != null){
    			    return EntityUtils.toString(httpResponse.getEntity());
    			}
    		}			
    		return null;
    		
		} catch (Exception ex) {
		    log.error("Failed to execute GET http commnad with path=" + path + ": " + ex.getMessage());
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	private HttpClient getHttpClient(HttpRequestBase request)throws GeneralSecurityException {
		HttpClient httpClient = null;
		if (allowSelfSignedCertificates){
		    log.trace("Creating httpclient accepted self-signed certificates");
			// A self-signed certificate is trusted beside those the default trust store trusts; the
			// host name is still verified.
			SSLSocketFactory sf = new SSLSocketFactory(new TrustSelfSignedStrategy(), SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			URI uri = request.getURI();
			log.trace("Creating httpclient for scheme=" + uri.getScheme() + " and port=" + uri.getPort());
			if (uri.getScheme().equals("https")){
				schemeRegistry.register(new Scheme("https", 443, sf));
			} else {
				schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
			}
			ClientConnectionManager cm = new SingleClientConnManager(schemeRegistry);
			httpClient = new DefaultHttpClient(cm);
		} else {
		    log.trace("Creating default httpclient");
			httpClient = new DefaultHttpClient();
		}
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), socketTimeout);
		return httpClient;
	}
		
	/**
	 * Sends HTTP GET with JSESSIONID for given path and return
	 * com.weldenor.gdserver.rest.response.Response object
	 * @param path url path
	 * @param responseClass Response object class which extends com.weldenor.gdserver.rest.response.Response
	 * @param sessionId session ID
	 * @return instance of com.weldenor.gdserver.rest.response.Response child or null if server is not available
	 */
	public Response getAsUser(String path, Class<? extends Response> responseClass, String sessionId){
		ExceptionsTrigger.throwIfNull(responseClass, new NullPointerException("responseClass"));
		try {
		    Gson gson = new Gson();
			return gson.fromJson(getRaw(path, sessionId), responseClass);
		} catch (Exception ex){
		    log.error("Failed to execute GET http commnad with path=" + path + ": " + ex.getMessage());
			return null;
		}
	}
	
	private String getUrl(String path){
		if (path.startsWith("/")){
    		return serverUrl + path;
		} else {
    		return serverUrl + "/" +path;
		}
	}
	
	/**
	 * Sends HTTP POST for given path and return
	 * com.weldenor.gdserver.rest.response.Response object
	 * @param path url path
	 * @param entity encoded post data
	 * @param responseClass Response object class which extends com.weldenor.gdserver.rest.response.Response
	 * @return instance of com.weldenor.gdserver.rest.response.Response child or null if server is not available
	 */
	public Response post(String path, HttpEntity entity, Class<? extends Response> responseClass){
	    log.debug("start post(path=" + path + ", entity=" + entity + ", responseClass=" + responseClass + ")");
	    ExceptionsTrigger.throwIfBlank(path, new IllegalArgumentException("path is blank"));
		ExceptionsTrigger.throwIfNull(responseClass, new NullPointerException("responseClass"));
		ExceptionsTrigger.throwIfNull(entity, new NullPointerException("entity"));
		if(!enabled){
		    return null;
		}
		Response response = null;
		int tries = 0;
        while((response == null) && (tries < tryCount || tryCount == 0)){
            tries ++;
            log.trace("Trying to send POST " + path + " for " + tries + " time");
            response = postInternal(path, entity, responseClass);
            if(response != null){
                break;
            }            
            sleep(trySleep);
            
        }
        
        return response;
	}
	
	private Response postInternal(String path, HttpEntity entity, Class<? extends Response> responseClass){
		HttpClient httpClient = null;
		try {
    		HttpPost httpPost = new HttpPost(getUrl(path));
    		httpClient = getHttpClient(httpPost);
    		Gson gson = new Gson();
    		httpPost.setEntity(entity);
    		HttpResponse httpResponse = httpClient.execute(httpPost);
    		log.trace("Got respose for POST " + path + ": " + httpResponse.getStatusLine().getStatusCode() + " " + httpResponse.getStatusLine().getReasonPhrase());
    		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
    			if(httpResponse.getEntity() != null){
    				String rawResponse = EntityUtils.toString(httpResponse.getEntity());
    				log.trace("Respose body for POST " + path + ": " + rawResponse);
    				return gson.fromJson(rawResponse, responseClass);
    			}			
    		}
    		return null;
		}catch (Exception ex) {
		    log.error("Failed to execute POST http command with path=" + path + ": " + ex.getMessage());
			return null;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
	    class Worker implements Runnable {
	        
	        @Override
	        public void run() {
	        	LinkedList<Message> batch = new LinkedList<Message>();
	            while (true) {
	                if (batch.isEmpty()) {
	                    messages.drainTo(batch, batchSize);
	                    synchronize(batch);
	                }
	                if(!batch.isEmpty()){
	                    if(send(batch)){
	                    	batch = new LinkedList<Message>();
	                    }
	                }
	                try {
	                    Thread.sleep(workerSleepTime);
	                } catch (InterruptedException e) {
	                    // The executor is shutting down.
	                    return;
	                }
	            }
	        }
	        
	        // Drops CONNECTED messages that are followed by a later DISCONNECTED for the same MAC,
	        // either within the batch or still waiting in the queue.
	        private void synchronize(LinkedList<Message> batch){
	        	if(batch.isEmpty()){
	        		return;
	        	}
	        	
	        	List<Message> toRemoveFromBatch = new ArrayList<Message>();
	        	List<Message> toRemoveFromQueue = new ArrayList<Message>();
	        	for(Message outerMsg: batch){
	        		if(outerMsg.getType() == Message.Type.CONNECTED){
	        			boolean foundMatch = false;
	        			for(Message innerMsg : batch){
	        				if(innerMsg.getType() == Message.Type.DISCONNECTED
	        						&& innerMsg.getMac().equals(outerMsg.getMac())
	        						&& innerMsg.getTimestamp() > outerMsg.getTimestamp()){
	        					toRemoveFromBatch.add(outerMsg);
	        					toRemoveFromBatch.add(innerMsg);
	        					foundMatch = true;
	        					break;
	        				}
	        			}
	        			if(!foundMatch){
	        				for(Message innerMsg : messages){
	        					if(innerMsg.getType() == Message.Type.DISCONNECTED
	        							&& innerMsg.getMac().equals(outerMsg.getMac())
	        							&& innerMsg.getTimestamp() > outerMsg.getTimestamp()){
	        						toRemoveFromBatch.add(outerMsg);
	        						toRemoveFromQueue.add(innerMsg);
	        						break;
	        					}
	        				}
	        			}
	        		}
	        	}
	        	batch.removeAll(toRemoveFromBatch);
	        	messages.removeAll(toRemoveFromQueue);
	        }
	        
	        private boolean send(List<Message> batch) {
                Response response = null;
                try {
                    response = post("/internal/gd/batch", getEntity(batch), Response.class);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
	            if(response != null && response.getStatus() == Response.Status.SUCCESS){
	                return true;
	            }
	            return false;                    
	        }
	        
	        private HttpEntity getEntity(List<Message> batch) throws UnsupportedEncodingException {
	            Gson gson = new Gson();
	            Messages ms = new Messages(batch);
	            return new StringEntity(gson.toJson(ms), "application/json", "UTF8");
	        }
	        
	    }

}
