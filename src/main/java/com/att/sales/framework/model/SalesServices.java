/*
 * JAXB root for the service definition XML: field access binds the provider element and every
 * repeated service element into a list, and getServiceHandle turns that list into a lookup keyed
 * by service id.
 */
package com.att.sales.framework.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root of service_definition_common.xml: a provider and its service entries.
 */
@XmlRootElement(name = "salesServices")
@XmlAccessorType(XmlAccessType.FIELD)
public class SalesServices {

	@XmlElement(name = "provider")
	private String provider;

	@XmlElement(name = "service")
	private List<ServiceBean> services = new ArrayList<ServiceBean>();

	public String getProvider() {
		return provider;
	}

	/**
	 * Maps each service id to its entry.
	 */
	public Map<String, ServiceBean> getServiceHandle() {
		// A new map is built on each call, so callers never share one; with duplicate ids the
		// later entry wins, e.g. two services with id "A" leave only the second.
		Map<String, ServiceBean> serviceHandle = new HashMap<String, ServiceBean>();
		for (ServiceBean service : services) {
			serviceHandle.put(service.getId(), service);
		}
		return serviceHandle;
	}
}
