/*
 * Unchecked exception, so callers need not declare it; each constructor takes a message, and one
 * also takes a cause.
 */
package com.zoho.zos.commons.exceptions;

public class ObjectOperationFailureException extends RuntimeException
{
	public ObjectOperationFailureException(String message)
	{
		super(message);
	}

	public ObjectOperationFailureException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
