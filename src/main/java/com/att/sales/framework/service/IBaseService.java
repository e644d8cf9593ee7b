package com.att.sales.framework.service;

/**
 * Marker interface for services.
 *
 */
public interface IBaseService {

}
