package com.belberen.sdk;

/**
 * - Types of transaction the gateway processes. Each prints as the gateway's name for it, which is
 *   what the transaction type tags carry.
 */
public enum TransactionType
{
	SALE(CreditCardCommon.CA_SALE_STR),
	AUTH_ONLY(CreditCardCommon.CA_AUTH_ONLY_STR),
	FORCE(CreditCardCommon.CA_FORCE_STR),
	RETURN(CreditCardCommon.CA_RETURN_STR),
	VOID(CreditCardCommon.CA_VOID_STR);
	
	private final String text;
	
	private TransactionType(String text)
	{
		this.text = text;
	}
	
	@Override
	public String toString()
	{
		return text;
	}
}
