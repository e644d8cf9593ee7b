package com.att.sales.framework.model.constants;

/**
 * Framework constant values.
 *
 */
public class FrameworkConstants {

    /** Size of string buffer. */
    public static final int STRING_BUFFER_SIZE = 32;

    /** File Separator. */
    public static final String FILE_SEPERATOR = "/";

    /** Provider table holds data for Common Provider. */
    public static final String COMMON_PROVIDER = "C";

    /** Error resource response. */
    public static final String ERROR_RESPONSE = "error_response";

    /** Request completed successfully. */
    public static final String REQUEST_COMPLETED_SUCCESSFULLY = "M00000";

    /** Service is not defined in the respective properties file. */
    public static final String SERVICE_NOT_DEFINED = "M00001";

    /** Bad request. */
    public static final String BAD_REQUEST_CODE = "M00002";

    /** Processing error. */
    public static final String PROCESS_ERROR_CODE = "M00003";
    
}
