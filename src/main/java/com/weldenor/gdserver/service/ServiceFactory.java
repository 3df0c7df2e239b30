/*
 * Looks up beans by name in the Spring application context it receives at startup, so what each
 * getter returns follows that bean's scope. The Compro, Edimax and TrendNet discovery services are
 * prototype-scoped, so each call yields a fresh instance with its own state.
 * getCameraDiscoveryService maps a camera make onto one of the four discovery getters.
 */
package com.weldenor.gdserver.service;

import com.weldenor.gdserver.rest.model.Make;
import com.weldenor.gdserver.service.impl.UpnpPortForwardingServiceImpl;

import belrabex.ICETransport.IceTransportService;
import belrabex.execcmd.ExecCmdService;
import belrabex.logs.LoggerConfiguratorService;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class ServiceFactory implements ApplicationContextAware {
	
	private static Logger log = Logger.getLogger(ServiceFactory.class);

	private ApplicationContext applicationContext;
	
	/**
	 * Every getter reads this context, so they only work after Spring has called this method.
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}
	
	public IceTransportService getIceTransportService() {
		return (IceTransportService)applicationContext.getBean("iceTransportService");
	}
	
	public LoggerConfiguratorService getLoggerConfiguratorService() {
		return (LoggerConfiguratorService)applicationContext.getBean("loggerConfiguratorService");
	}
	
	public ExecCmdService getExecCmdService(Long timeout) {
		// The bean is fetched first; its timeout is then overridden only when a value is given,
		// and a null timeout leaves the bean's own setting.
		ExecCmdService execCmdService = (ExecCmdService)applicationContext.getBean("execCmdService");
		if (timeout != null) {
			execCmdService.setTimeout(timeout);
		}
		return execCmdService;
	}
	
	public VivotekCameraIpAddressDiscoveryService getVivotekCameraIpAddressDiscoveryService() {
		return (VivotekCameraIpAddressDiscoveryService)applicationContext.getBean("vivotekCameraIpAddressDiscoveryService");
	}
	
	public VivotekCameraDiscoveryService getVivotekCameraDiscoveryService() {
		return (VivotekCameraDiscoveryService)applicationContext.getBean("vivotekCameraDiscoveryService");
	}
	
	public TrendNetCameraDiscoveryService getTrendNetCameraDiscoveryService() {
		return (TrendNetCameraDiscoveryService)applicationContext.getBean("trendnetCameraDiscoveryService");
	}
	
	public CameraDiscoveryService getComproCameraDiscoveryService() {
		return (CameraDiscoveryService)applicationContext.getBean("comproCameraDiscoveryService");
	}
	
	public CameraDiscoveryService getEdimaxCameraDiscoveryService() {
		return (CameraDiscoveryService)applicationContext.getBean("edimaxCameraDiscoveryService");
	}
	
	public CameraDiscoveryService getCameraDiscoveryService(Make make) {
		// A null make returns null without logging; a make outside the four cases is logged and
		// also yields null.
		if (make == null) {
			return null;
		}
		CameraDiscoveryService cameraDiscoveryService = null;
		switch (make) {
		case COMPRO:
			cameraDiscoveryService = getComproCameraDiscoveryService();
			break;
		case EDIMAX:
			cameraDiscoveryService = getEdimaxCameraDiscoveryService();
			break;
		case TRENDNET:
			cameraDiscoveryService = getTrendNetCameraDiscoveryService();
			break;
		case VIVOTEK:
			cameraDiscoveryService = getVivotekCameraDiscoveryService();
			break;
		default:
			log.error("Unsupported camera's make: " + make + ".");
		}
		return cameraDiscoveryService;
	}
	
	public UpnpPortForwardingServiceImpl getUpnpPortForwardingServiceImpl() {
		return (UpnpPortForwardingServiceImpl)applicationContext.getBean("upnpPortForwardingServiceImpl");
	}
	
	public RestProxyService getRestProxyService() {
		return (RestProxyService)applicationContext.getBean("restProxyService");
	}
	
	public HttpProxyVerificationService getHttpVerificationService() {
		return (HttpProxyVerificationService)applicationContext.getBean("httpProxyVerificationService");
	}

}
