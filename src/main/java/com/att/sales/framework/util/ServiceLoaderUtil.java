/*
 * Reads service definitions from XML with JAXB and keeps them in one static map, from provider
 * name to that provider's map of ServiceBean entries. Because the map is static, every instance
 * sees the same data. initServiceLoaders can be called once per input stream, and each call adds
 * or replaces one provider entry. The static setter swaps the whole map, and the instance getter
 * returns that shared map itself rather than a copy.
 */
package com.att.sales.framework.util;

import com.att.sales.framework.model.SalesServices;
import com.att.sales.framework.model.ServiceBean;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ServiceLoaderUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ServiceLoaderUtil.class);
	@Autowired
	private ApplicationContext appContext;

	/**
	 * Provider name to service handles; it stays null until the first successful load or an
	 * explicit set.
	 */
	private static Map<String, Map<String, ServiceBean>> serviceExecutionLoader;

	/**
	 * @return the appContext
	 */
	public ApplicationContext getAppContext() {
		return appContext;
	}

	/**
	 * @param appContext the appContext to set
	 */
	public void setAppContext(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	/**
	 * @param serviceExecutionLoaders the serviceExecutionLoader to set
	 */
	public static void setServiceExecutionLoader(
			Map<String, Map<String, ServiceBean>> serviceExecutionLoaders) {
		serviceExecutionLoader = serviceExecutionLoaders;
	}

	/**
	 * @return the serviceExecutionLoader
	 */
	public Map<String, Map<String, ServiceBean>> getServiceExecutionLoader() {
		return serviceExecutionLoader;
	}

	/**
	 * The map is created on the first successful call, and later calls put into the existing one.
	 * Loading the same provider twice therefore keeps only the handles from the last stream.
	 */
	public static void initServiceLoaders(InputStream isInputStream) {
		if(LOG.isDebugEnabled()) LOG.debug("initialize ServiceLoaders-Start");

		Map<String,Map<String,ServiceBean>> serviceHandleMap = new HashMap<>();
		try {
			JAXBContext jaxbContext = JAXBContext.newInstance(SalesServices.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			SalesServices salesServices = (SalesServices) jaxbUnmarshaller.unmarshal(isInputStream);
			String provider = salesServices.getProvider();
			if(serviceExecutionLoader == null){
				serviceHandleMap.put(provider, salesServices.getServiceHandle());
				setServiceExecutionLoader(serviceHandleMap);
			}else {
				serviceExecutionLoader.put(provider, salesServices.getServiceHandle());
			}
		} catch (JAXBException jaxbExp) {
			// A parse failure is only logged and leaves the map as it was, so the caller gets no
			// exception or return value to detect it.
			LOG.error("Exception while converting XML to java", jaxbExp);
		}
		if(LOG.isDebugEnabled()) LOG.debug("initServiceExecutionLoaders-End");
	}
}
