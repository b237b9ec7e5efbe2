/*
 * Requires both a message and the cause of the failed step; there is no other constructor.
 */
package com.zoho.zos.commons.jobs;

/**
 * Checked exception a scheduled job raises when one of its steps fails.
 */
public class ScheduledJobException extends Exception {

    public ScheduledJobException(String message, Throwable cause) {
        super(message, cause);
    }
}
