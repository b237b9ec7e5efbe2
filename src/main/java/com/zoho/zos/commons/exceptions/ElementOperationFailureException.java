/*
 * Unchecked exception, so callers need not declare it; each constructor takes a message, and one
 * also takes a cause.
 */
package com.zoho.zos.commons.exceptions;

public class ElementOperationFailureException extends RuntimeException
{
	public ElementOperationFailureException(String message)
	{
		super(message);
	}

	public ElementOperationFailureException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
