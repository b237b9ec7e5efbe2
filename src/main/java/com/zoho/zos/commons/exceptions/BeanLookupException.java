/*
 * Checked exception with no logic of its own; its four constructors pass a message and cause
 * straight to Exception.
 */
package com.zoho.zos.commons.exceptions;

public class BeanLookupException extends Exception
{
    public BeanLookupException()
    {
    }

    public BeanLookupException(String message)
    {
        super(message);
    }

    public BeanLookupException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BeanLookupException(Throwable cause)
    {
        super(cause);
    }
}
