package com.belberen.sdk;

/**
 * - Thrown when registration values are invalid or the stored registration cannot be used.
 */
public class RegistrationException extends Exception
{
	public RegistrationException(String message)
	{
		super(message);
	}
}
