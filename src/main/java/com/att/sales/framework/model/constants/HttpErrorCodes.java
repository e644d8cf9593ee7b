package com.att.sales.framework.model.constants;

/**
 *	Http Error Codes.
 *
 */

public final class HttpErrorCodes {
    
    
    /**
     * Default constructor.
     */
    private HttpErrorCodes() {
        // do nothing.
    }
    
    /** 
     * for success.
     */
    public static final Integer STATUS_OK = 200;
    
    /** 
     * for failure.
     */
    public static final Integer ERROR = 400;
    
    /** 
     * for server failure.
     */
    public static final Integer SERVER_ERROR = 500;
    
}
