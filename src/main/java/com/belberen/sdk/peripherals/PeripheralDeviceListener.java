package com.belberen.sdk.peripherals;

import com.belberen.sdk.CreditCard;

/**
 * - Implemented by callers of the SDK to receive the card data read by a peripheral device.
 */
public interface PeripheralDeviceListener
{
	public enum CardDataStatus { Good_Read, Bad_Read, Track2_Missing }
	
	/**
	 * @param card - the card read, or null when status is not Good_Read
	 * @param status - the outcome of the read
	 * @return true when the caller is done with swiping, false to keep listening
	 */
	boolean dataAvailable(CreditCard card, CardDataStatus status);
}
