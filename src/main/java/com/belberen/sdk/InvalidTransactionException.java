package com.belberen.sdk;

/**
 * - Thrown when a transaction is missing, or has invalid, values it needs.
 */
public class InvalidTransactionException extends Exception
{
	public InvalidTransactionException(String message)
	{
		super(message);
	}
}
