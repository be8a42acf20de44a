package com.belberen.sdk;

/**
 * - Holds the data of one card, keyed in by the caller or read by a peripheral device.
 * - The string getters never return null; a value that is not set is an empty string.
 */
public class CreditCard
{
	private static final String EMPTY_STRING = "";
	
	private String cardNumber = EMPTY_STRING;
	private String expirationDate = EMPTY_STRING;
	private String cardHolderName = EMPTY_STRING;
	private String track1Data = EMPTY_STRING;
	private String track2Data = EMPTY_STRING;
	private String ksn = EMPTY_STRING;
	private String e2eKsn = EMPTY_STRING;
	private boolean isEncrypted = false;
	private String e2eAlgorithm = EMPTY_STRING;
	private String e2eTransactionKeyScheme = EMPTY_STRING;
	private String last4 = EMPTY_STRING;
	private CreditCardType cardType = null;
	
	private static String valueOf(String value)
	{
		return value == null ? EMPTY_STRING : value;
	}
	
	/**
	 * - Returns the card number masked, keeping the leading six and the last four digits, e.g.
	 *   "411111******1111". Numbers of ten characters or less are returned as they are.
	 */
	public String getCardNumber()
	{
		int length = cardNumber.length();
		if (length <= 10)
			return cardNumber;
		
		StringBuffer masked = new StringBuffer(cardNumber.substring(0, 6));
		for (int i = 6; i < length - 4; i++)
		{
			masked.append('*');
		}
		masked.append(cardNumber.substring(length - 4));
		return masked.toString();
	}
	
	/**
	 * - Returns the full card number, as the gateway needs it.
	 */
	public String getunmaskedCardNumber()
	{
		return cardNumber;
	}
	
	public void setCardNumber(String cardNumber)
	{
		this.cardNumber = valueOf(cardNumber);
	}
	
	/**
	 * - Returns the expiration date in the format MMYY.
	 */
	public String getExpirationDate()
	{
		return expirationDate;
	}
	
	/**
	 * @param expirationDate - expiration date in the format MMYY
	 */
	public void setExpirationDate(String expirationDate)
	{
		this.expirationDate = valueOf(expirationDate);
	}
	
	public String getCardHolderName()
	{
		return cardHolderName;
	}
	
	public void setCardHolderName(String cardHolderName)
	{
		this.cardHolderName = valueOf(cardHolderName);
	}
	
	public String getTrack1Data()
	{
		return track1Data;
	}
	
	public void setTrack1Data(String track1Data)
	{
		this.track1Data = valueOf(track1Data);
	}
	
	public String getTrack2Data()
	{
		return track2Data;
	}
	
	public void setTrack2Data(String track2Data)
	{
		this.track2Data = valueOf(track2Data);
	}
	
	public void setKSN(String ksn)
	{
		this.ksn = valueOf(ksn);
	}
	
	public String getE2EKSN()
	{
		return e2eKsn;
	}
	
	public void setE2EKSN(String e2eKsn)
	{
		this.e2eKsn = valueOf(e2eKsn);
	}
	
	public boolean getIsEncrypted()
	{
		return isEncrypted;
	}
	
	public void setIsEncrypted(boolean isEncrypted)
	{
		this.isEncrypted = isEncrypted;
	}
	
	public String getE2EAlgorithm()
	{
		return e2eAlgorithm;
	}
	
	public void setE2EAlgorithm(String e2eAlgorithm)
	{
		this.e2eAlgorithm = valueOf(e2eAlgorithm);
	}
	
	public String getE2ETransactionKeyScheme()
	{
		return e2eTransactionKeyScheme;
	}
	
	public void setE2ETransactionKeyScheme(String e2eTransactionKeyScheme)
	{
		this.e2eTransactionKeyScheme = valueOf(e2eTransactionKeyScheme);
	}
	
	public void setLast4(String last4)
	{
		this.last4 = valueOf(last4);
	}
	
	public CreditCardType getCardType()
	{
		return cardType;
	}
	
	public void setCardType(CreditCardType cardType)
	{
		this.cardType = cardType;
	}
	
	/**
	 * - True when the number is of the private (store or gift) card type.
	 */
	public boolean isPrivateCard()
	{
		return CreditCardType.determineCreditCardType(cardNumber) == CreditCardType.PRIVATE;
	}
	
	/**
	 * - Wipes what must not outlive the transaction: only the masked number is kept, and the tracks
	 *   are cleared.
	 */
	public void sanitize()
	{
		cardNumber = getCardNumber();
		track1Data = EMPTY_STRING;
		track2Data = EMPTY_STRING;
	}
	
	/**
	 * - Describes the card without its full number or track data.
	 */
	@Override
	public String toString()
	{
		return "CreditCard[number=" + getCardNumber() + ", last4=" + last4 + ", expiration=" + expirationDate
				+ ", name=" + cardHolderName + ", type=" + cardType + ", encrypted=" + isEncrypted
				+ ", ksn=" + (isEncrypted ? e2eKsn : ksn) + "]";
	}
}
