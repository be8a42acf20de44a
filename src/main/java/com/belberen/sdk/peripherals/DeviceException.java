package com.belberen.sdk.peripherals;

/**
 * - Thrown when a peripheral device job cannot be done, e.g. no device is connected.
 */
public class DeviceException extends Exception
{
	public DeviceException(String message)
	{
		super(message);
	}
}
