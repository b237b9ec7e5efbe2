/*
 * Has only a cause constructor, so its message is the cause's toString, as Exception derives it.
 */
package com.zoho.zos.commons.persistence;

/**
 * Checked exception that wraps the cause of a failed repository operation.
 */
public class RepositoryException extends Exception {

    public RepositoryException(Throwable cause) {
        super(cause);
    }
}
