/*
 * JAXB-mapped pair of strings bound to a service XML element with serviceName and serviceImpl
 * child elements; JAXB reads and writes the fields directly, and the same values are exposed
 * through final getters and setters.
 */
package com.att.sales.framework.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "service")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceImpl {
    @XmlElement(name = "serviceName")
    private String serviceName;
    
    /**
     * The Java field is named service but binds to the serviceImpl element, so getService and
     * setService carry that element's text.
     */
    @XmlElement(name = "serviceImpl")
    private String service;
    
    /**
     * JAXB needs this no-arg constructor to unmarshal.
     */
    public ServiceImpl() {
        super();
    }

    public ServiceImpl(final String serviceName, final String service) {
        super();
        this.serviceName = serviceName;
        this.service = service;
    }

    /**
     * @return the serviceName
     */
    public final String getServiceName() {
        return this.serviceName;
    }

    /**
     * @param serviceName the serviceName to set
     */
    public final void setServiceName(final String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * @return the service
     */
    public final String getService() {
        return this.service;
    }

    /**
     * @param service the service to set
     */
    public final void setService(final String service) {
        this.service = service;
    }
}
