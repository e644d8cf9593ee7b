/*
 * Servlet context listener that on startup loads message resources and then the common service
 * definitions from classpath files into MessageResourcesUtil and ServiceLoaderUtil; the
 * constructor and shutdown hook only log.
 */
package com.att.sales.framework.listener;

import com.att.sales.framework.model.constants.FrameworkConstants;
import com.att.sales.framework.util.MessageResourcesUtil;
import com.att.sales.framework.util.ServiceLoaderUtil;

import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the ApplicationListener for the application
 *
 */
public class MSListener implements ServletContextListener {
	/**
	 * LOG instance
	 */
	private static final Logger LOG = LoggerFactory.getLogger(MSListener.class);
	
	// THis is the constructor this gets called first when the server is booting up.
	public MSListener(){
		if(LOG.isDebugEnabled()) {
			LOG.debug("ApplicationListener : Intstantiated - app startup");

		}
	}
	
	// This method gets called when the server goes down.
	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("Context Destruction Invoked");
		}
		
	}
	
	// This method gets called when the server's context is initialized.
	@Override
	public void contextInitialized(ServletContextEvent context) {
		// A RuntimeException is logged and swallowed so the application still starts; if loading
		// messages throws, the service definitions are skipped too.
		try {
			if(LOG.isDebugEnabled()) {
				LOG.debug("Loading the common config properties");
			}
			loadMessageResources("message_resources.xml");
			loadServiceDefinitions("service_definition_common.xml");
		}catch(RuntimeException exp) {
			LOG.error("Exception in MSListener",exp);
		}
	}
	
	
	/**
	 * The resource path is FrameworkConstants.FILE_SEPERATOR followed by the file name;
	 * getResourceAsStream returns null when the resource is absent, and that null is passed on as
	 * is.
	 */
	private void loadServiceDefinitions(String fileName) {
		final StringBuilder serviceBuilder = new StringBuilder(FrameworkConstants.STRING_BUFFER_SIZE);
		serviceBuilder.append(FrameworkConstants.FILE_SEPERATOR).append(fileName);
		final InputStream inputCommonStream=this.getClass().getResourceAsStream(serviceBuilder.toString());
		ServiceLoaderUtil.initServiceLoaders(inputCommonStream);
		
	}

	/**
	 * Resolves the path the same way as loadServiceDefinitions and hands the stream to
	 * MessageResourcesUtil.
	 */
	private void loadMessageResources(String fileName) {

			final StringBuilder messageBuilder = new StringBuilder(FrameworkConstants.STRING_BUFFER_SIZE);
			messageBuilder.append(FrameworkConstants.FILE_SEPERATOR).append(fileName);
			if(LOG.isDebugEnabled()) {
				LOG.debug("File path for loading message resources is {}",messageBuilder);
			}
			final InputStream mesgStream=this.getClass().getResourceAsStream(messageBuilder.toString());
			MessageResourcesUtil.initializeMessages(mesgStream);
	}

	

}
