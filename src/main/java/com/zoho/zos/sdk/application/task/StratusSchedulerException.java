/*
 * Checked exception that runners use to report a failed job submission, optionally wrapping the
 * underlying cause.
 */
package com.zoho.zos.sdk.application.task;

public class StratusSchedulerException extends Exception {
    public StratusSchedulerException(String message) {
        super(message);
    }

    public StratusSchedulerException(String message, Throwable cause) {
        super(message, cause);
    }

    public StratusSchedulerException(Throwable cause) {
        super(cause);
    }
}
