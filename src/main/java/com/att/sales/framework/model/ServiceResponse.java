package com.att.sales.framework.model;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Defines status, responseTime, transactionId etc which are part of all http responses
 *
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ServiceResponse implements Serializable {

    /** Serial Version UID. */
    private static final long serialVersionUID = 1015399252230439816L;

    /** status of the response. */
    private Status status;

    /** transactionId of the response. */
    private String transactionId;

    /** responseTime of the api. */
    private String responseTime;

    /** timestamp of when operation started. */
    private String timestamp;

    /**
     * constructor.
     */
    public ServiceResponse() {
        // The start time and transaction id come from ServiceMetaData. When either is absent its
        // field stays null and, under NON_NULL, is left out of the JSON.
        Long timestampInLongFormat = ServiceMetaData.getRequestStartTime();
        if (timestampInLongFormat != null) {
            // Date.toString renders in the JVM default time zone, not in a fixed or ISO format.
            setTimestamp((new Date(timestampInLongFormat)).toString());
        }
        setTransactionId();
    }

    /**
     * constructor.
     *
     * @param status Status
     */
    public ServiceResponse(final Status status) {
        // This constructor does not call the no-arg one, so timestamp and transactionId stay null
        // here.
        setStatus(status);
        setResponseTime();
    }

    /**
     * gets status.
     * @return the status
     */
    public final Status getStatus() {
        return this.status;
    }

    /**
     * sets status and response time.
     *
     * @param aStatus the status to set
     */
    public final void setStatus(final Status aStatus) {
        // Every status change also refreshes responseTime from the current elapsed time.
        this.status = aStatus;
        setResponseTime();
    }

    /**
     * gets transaction id.
     * @return the transactionId
     */
    public final String getTransactionId() {
        return this.transactionId;
    }

    /**
     * sets transaction id from the request metadata.
     */
    private final void setTransactionId() {
        if ((ServiceMetaData.getRequestMetaData() != null) && (ServiceMetaData.getRequestMetaData().get("X-ATT-TransactionId") != null)) {
            this.transactionId = (String) ServiceMetaData.getRequestMetaData().get("X-ATT-TransactionId");
        }
    }

    /**
     * gets response time.
     *
     * @return the responseTime
     */
    public final String getResponseTime() {
        return this.responseTime;
    }

    /**
     * sets response time.
     *
     */
    private final void setResponseTime() {
        Long elapsedTimeInLongFormat = ServiceMetaData.getElapsedTime();
        if (elapsedTimeInLongFormat != null) {
            // The elapsed time is stored as its decimal digits, e.g. 250 becomes "250".
            this.responseTime = Long.toString(elapsedTimeInLongFormat);
        }
    }

    /**
     * gets timestamp.
     * @return the timestamp
     */
    public final String getTimestamp() {
        return this.timestamp;
    }

    /**
     * sets timestamp.
     * @param aTimestamp the timestamp to set
     */
    public final void setTimestamp(final String aTimestamp) {
        this.timestamp = aTimestamp;
    }
}
