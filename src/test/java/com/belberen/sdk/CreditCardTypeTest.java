/*
 * Checks that determineCreditCardType picks each brand from a number's leading digits, still works
 * on a number masked by CreditCard.getCardNumber, and tells PRIVATE (digits matching no brand)
 * apart from NONE (no leading digits, empty or null).
 */
package com.belberen.sdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CreditCardTypeTest
{
	@Test
	public void determinesTheBrandFromTheLeadingDigits()
	{
		assertEquals(CreditCardType.VISA, CreditCardType.determineCreditCardType("4111111111111111"));
		assertEquals(CreditCardType.MASTERCARD, CreditCardType.determineCreditCardType("5500000000000004"));
		// The prefix 2221 falls in the four-digit range 2221 to 2720, so this covers the second
		// Mastercard rule rather than the 51 to 55 one.
		assertEquals(CreditCardType.MASTERCARD, CreditCardType.determineCreditCardType("2221000000000009"));
		assertEquals(CreditCardType.AMERICAN_EXPRESS, CreditCardType.determineCreditCardType("378282246310005"));
		assertEquals(CreditCardType.DISCOVER, CreditCardType.determineCreditCardType("6011111111111117"));
		// Prefix 305 lies in 300 to 305, so DINERS_CLUB is returned; no earlier rule matches 30 or
		// 3056.
		assertEquals(CreditCardType.DINERS_CLUB, CreditCardType.determineCreditCardType("30569309025904"));
		assertEquals(CreditCardType.JCB, CreditCardType.determineCreditCardType("3530111333300000"));
	}

	@Test
	public void readsMaskedNumbersAndTellsPrivateFromNone()
	{
		CreditCard card = new CreditCard();
		card.setCardNumber("371449635398431");
		// Fifteen digits keep the first six and the last four, leaving 15 - 6 - 4 = 5 stars.
		assertEquals("371449*****8431", card.getCardNumber());
		assertEquals(CreditCardType.AMERICAN_EXPRESS, CreditCardType.determineCreditCardType(card.getCardNumber()));

		assertEquals(CreditCardType.PRIVATE, CreditCardType.determineCreditCardType("7000123412341234"));
		// A leading '*' stops the digit count at zero, so NONE is returned even though the last
		// four digits are visible.
		assertEquals(CreditCardType.NONE, CreditCardType.determineCreditCardType("************1234"));
		assertEquals(CreditCardType.NONE, CreditCardType.determineCreditCardType(""));
		assertEquals(CreditCardType.NONE, CreditCardType.determineCreditCardType(null));
	}
}
