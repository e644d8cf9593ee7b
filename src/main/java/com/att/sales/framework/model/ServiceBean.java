/*
 * Mutable holder for three strings, an id plus a serviceImpl and serviceMethod pair, read and
 * written through plain getters and setters with no checks.
 */
package com.att.sales.framework.model;

public class ServiceBean {

    private String id;
    private String serviceImpl;
    private String serviceMethod;

    public ServiceBean(){
	
    }
    /**
     * Sets only the pair; id stays null until setId is called, and the no-arg constructor leaves
     * all three fields null.
     */
    public ServiceBean(final String serviceImpl, final String serviceMethod){
	this.serviceImpl = serviceImpl;
    	this.serviceMethod = serviceMethod;
    }
	/**
     * @return the serviceImpl
     */
    public String getServiceImpl() {
	return this.serviceImpl;
    }

    /**
     * @param serviceImpl
     *            the serviceImpl to set
     */
    public void setServiceImpl(final String serviceImpl) {
	this.serviceImpl = serviceImpl;
    }

    /**
     * @return the serviceMethod
     */
    public String getServiceMethod() {
	return this.serviceMethod;
    }

    /**
     * @param serviceMethod
     *            the serviceMethod to set
     */
    public void setServiceMethod(final String serviceMethod) {
	this.serviceMethod = serviceMethod;
    }
    
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
}
