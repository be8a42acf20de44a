package com.belberen.sdk;

/**
 * - Told the body and communication state of a finished host request.
 */
interface HttpSessionListener
{
	void httpSessionCompleted(String response, int state);
}
