/*
 * Checked exception with no logic of its own; its four constructors pass a message and cause
 * straight to Exception.
 */
package com.zoho.zos.commons.exceptions;

public class SchemaLookupException extends Exception
{
    public SchemaLookupException()
    {
    }

    public SchemaLookupException(String message)
    {
        super(message);
    }

    public SchemaLookupException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SchemaLookupException(Throwable cause)
    {
        super(cause);
    }
}
