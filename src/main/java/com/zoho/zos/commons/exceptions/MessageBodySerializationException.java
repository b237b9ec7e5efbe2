/*
 * Checked exception with no added behaviour; its constructors cover every combination of message
 * and cause and forward them to Exception.
 */
package com.zoho.zos.commons.exceptions;

public class MessageBodySerializationException extends Exception
{
    public MessageBodySerializationException()
    {
    }

    public MessageBodySerializationException(String message)
    {
        super(message);
    }

    public MessageBodySerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public MessageBodySerializationException(Throwable cause)
    {
        super(cause);
    }
}
