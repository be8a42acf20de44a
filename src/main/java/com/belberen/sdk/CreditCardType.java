package com.belberen.sdk;

/**
 * - Card brands known to the SDK, in the order of its card type codes (NONE is 0, PRIVATE is 7).
 */
public enum CreditCardType
{
	NONE,
	VISA,
	MASTERCARD,
	AMERICAN_EXPRESS,
	DISCOVER,
	DINERS_CLUB,
	JCB,
	PRIVATE;
	
	/**
	 * The card type code, as last reported by the host.
	 */
	private int cardType = ordinal();
	
	/**
	 * - Takes the host's card type code for this type.
	 * @param cardType - the card type code returned by the host
	 */
	public void setCardType(int cardType)
	{
		this.cardType = cardType;
	}
	
	/**
	 * - Determines the card type from the leading digits of a card number. A masked number works as
	 *   long as its leading digits are kept.
	 * @param number - the card number
	 * @return NONE when the number has no leading digits, PRIVATE when they belong to no card brand
	 */
	public static CreditCardType determineCreditCardType(String number)
	{
		int digits = 0;
		while (number != null && digits < number.length() && Character.isDigit(number.charAt(digits)))
		{
			digits++;
		}
		
		if (digits == 0)
			return NONE;
		
		String leading = number.substring(0, digits);
		int two = prefix(leading, 2);
		int three = prefix(leading, 3);
		int four = prefix(leading, 4);
		int six = prefix(leading, 6);
		
		if (leading.startsWith("4"))
			return VISA;
		if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
			return MASTERCARD;
		if (two == 34 || two == 37)
			return AMERICAN_EXPRESS;
		if (four == 6011 || two == 65 || (three >= 644 && three <= 649) || (six >= 622126 && six <= 622925))
			return DISCOVER;
		if ((three >= 300 && three <= 305) || four == 3095 || two == 36 || two == 38 || two == 39)
			return DINERS_CLUB;
		if (four >= 3528 && four <= 3589)
			return JCB;
		
		return PRIVATE;
	}
	
	/**
	 * - The first n digits as a number, or -1 when there are fewer digits.
	 */
	private static int prefix(String digits, int n)
	{
		if (digits.length() < n)
			return -1;
		
		return Integer.parseInt(digits.substring(0, n));
	}
}
