package com.belberen.sdk;

/**
 * - Reasons given for the CVV of a transaction. Each prints as its gateway code, which is what the
 *   CVVI tag carries.
 */
public enum CVVI
{
	WANT_TO_BYPASS(0),
	VALUE_ENTERED(1),
	VALUE_ILLEGIBLE(2),
	NOT_ON_CARD(9);
	
	private final int code;
	
	private CVVI(int code)
	{
		this.code = code;
	}
	
	@Override
	public String toString()
	{
		return Integer.toString(code);
	}
}
