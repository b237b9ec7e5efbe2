/*
 * Checked exception with no added behaviour; its four constructors forward a message and cause to
 * Exception.
 */
package com.zoho.zos.commons.exceptions;

public class StratusException extends Exception
{
    public StratusException()
    {
    }

    public StratusException(String message)
    {
        super(message);
    }

    public StratusException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public StratusException(Throwable cause)
    {
        super(cause);
    }
}
