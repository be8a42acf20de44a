package com.belberen.sdk;

/**
 * - Implemented by callers of the SDK to hear the outcome of a registration or unregistration.
 */
public interface RegistrationListener
{
	/**
	 * @param responseText - the licence server's response text
	 * @param success - true when the server accepted the request
	 */
	void registrationCompleted(String responseText, boolean success);
}
