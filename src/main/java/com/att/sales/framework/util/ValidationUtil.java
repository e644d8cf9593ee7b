package com.att.sales.framework.util;

/**
 * Validation helper that BaseController creates and hands out.
 */
public class ValidationUtil {

}
