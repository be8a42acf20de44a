package com.belberen.sdk;

/**
 * - Implemented by callers of the SDK to hear the outcome of a transaction or signature upload.
 */
public interface TransactionListener
{
	/**
	 * @param response - the host's reply, or null when there is none
	 * @param error - the outcome of the exchange
	 */
	void transactionCompleted(HostResponse response, TransactionError error);
}
