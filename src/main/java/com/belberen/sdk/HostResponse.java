/*
 * Holds the outcome of a card transaction as the host reported it: response and approval codes,
 * identifiers and amounts kept as strings, plus the raw one-character AVS and CVV results. The
 * constructor is package-private, so instances are built inside the package and afterwards only
 * read through getters. The AVS and CVV texts start empty and are filled on first request by
 * translating the raw characters through lookup tables. The AVS table is chosen by card brand, so
 * the same letter can read differently per brand.
 */
package com.belberen.sdk;

public class HostResponse
{
	private String responseCode = "";
	private String responseText = "";
	private String approvalCode = "";
	private String avsResponseText = "";
	private String cvvResponseText = "";
	private String transactionId;
	private String grandTotal;
	/**
	 * Raw single-letter AVS and CVV results; they are only read when the matching text getter
	 * first needs a translation.
	 */
	private char rawAVSResponse;
	private char rawCVVResponse;
	/**
	 * Selects which AVS table applies; a null or unlisted brand makes the AVS text empty.
	 */
	private CreditCardType cardType;


	private String gatewayReferenceNumber;
	private String authorizedAmount;
	private String settlementAmount;

	/**
	 * Response codes are strings, so compare them with getResponseCode using equals rather than
	 * ==.
	 */
	public final static String RESP_CODE_APPROVED = "000";
	public final static String RESP_CODE_APPROVED_DUPE = "094";
	public final static String RESP_CODE_DEVICE_NOT_CONFIGURED = "FE0";
	public final static String RESP_CODE_INVALID_MERCHANT_ACCOUNT = "FE1";
	public final static String RESP_CODE_PROCESSOR_UNAVAILABLE = "FE3";
	public final static String RESP_CODE_NO_RESPONSE_FROM_SERVER = "FE4";
	public final static String RESP_CODE_INVALID_RESPONSE = "FE5";
	public final static String RESP_CODE_INVALID_TRANSACTION_DATA = "FE6";
	public final static String RESP_CODE_SERVER_BUSY = "FE7";
	public final static String RESP_CODE_MERCHANT_ACCOUNT_DEACTIVE = "FE8";
	public final static String RESP_CODE_TRANSACTION_NOT_SUPPORTED = "FE9";
	public final static String RESP_CODE_MERCHANT_NOT_ALLOWED = "FEA";
	public final static String RESP_CODE_INVALID_PROCESSOR_INFO = "FEB";
	public final static String RESP_CODE_PROCESSOR_ERROR = "FFE";
	public final static String RESP_CODE_UNSPECIFIED_ERROR = "FFF";

	/**
	 * Amounts and identifiers are stored exactly as given, with no parsing or null checks.
	 */
	HostResponse(CreditCardType cardType, String responseCode, String responseText, String approvalCode,
	             String transactionId, String grandtotal, char avsResponseCode, char cvvResponseCode,
	             String gatewayReferenceNumber, String authorizedAmount, String settlementAmount)
	{
		this.responseCode = responseCode;
		this.responseText = responseText;
		this.approvalCode = approvalCode;
		this.transactionId = transactionId;
		this.grandTotal = grandtotal;
		// Forcing the texts empty makes the getters derive them from the raw codes on first use.
		avsResponseText = "";
		cvvResponseText = "";
		this.rawAVSResponse = avsResponseCode;
		this.rawCVVResponse = cvvResponseCode;
		this.cardType = cardType;
		this.gatewayReferenceNumber = gatewayReferenceNumber;
		this.authorizedAmount = authorizedAmount;
		this.settlementAmount = settlementAmount;
	}

	public String getApprovalCode()
	{
		return this.approvalCode;
	}

	public String getAvsResponseText()
	{
		// A non-empty result is cached in the field, but an unknown code yields "" and so the
		// lookup runs again on every call, still returning "".
		if ((avsResponseText == null) || (avsResponseText.length() == 0))
			avsResponseText = getAVSResultText(cardType, rawAVSResponse);

		return avsResponseText;
	}

	public String getCvvResponseText()
	{
		// Same lazy fill as the AVS text, but the CVV table does not depend on card type.
		if ((cvvResponseText == null) || (cvvResponseText.length() == 0))
			cvvResponseText = getCVVResultText(rawCVVResponse);

		return cvvResponseText;
	}

	public String getGrandTotal()
	{
		return this.grandTotal;
	}

	public String getResponseCode()
	{
		return this.responseCode;
	}

	public String getResponseText()
	{
		return this.responseText;
	}

	public String getTransactionID()
	{
		return this.transactionId;
	}

	public String getGatewayReferenceNumber() {
		return gatewayReferenceNumber;
	}

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public String getSettlementAmount() {
		return settlementAmount;
	}

	/* ---------------------------------------------------------
   * AVS and CVV2 Result lookup tables
	 * --------------------------------------------------------- */
	private String getAVSResultText(CreditCardType pCardType, char pAVSResult)
	{
		// An instanceof test is false only for null here, so a missing card type gives "" instead
		// of a NullPointerException in the comparisons below.
		if (!(pCardType instanceof CreditCardType))
			return "";

		if (pCardType == CreditCardType.VISA)
		{
			// Visa table: for example, 'Y' gives "Address & 5-digit or 9-digit ZIP match". Letters
			// not listed, including the char default '\0', fall to the empty text.
			switch (pAVSResult)
			{
			case 'A':
				return "Address matches, ZIP code does not";
			case 'B':
				return "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";
			case 'C':
				return "Address and ZIP code not verified due to incompatible formats";
			case 'D':
				return "Address and ZIP code match";
			case 'G':
				return "Address not verified for International transaction";
			case 'I':
				return "Address not verified";
			case 'M':
				return "Address and ZIP code match";
			case 'N':
				return "Neither the ZIP nor the address matches";
			case 'R':
				return "Issuer's authorization system is unavailable, try again later";
			case 'S':
				return "AVS not supported at this time";
			case 'U':
				return "Unable to perform address verification because either address information is or Issuer does not support AVS";
			case 'W':
				return "Not applicable";
			case 'X':
				return "Not applicable";
			case 'Y':
				return "Address & 5-digit or 9-digit ZIP match";
			case 'Z':
				return "Either 5-digit or 9-digit ZIP matches, address does not or not included in request";

			default:
				return "";
			}
		}
		else if (pCardType == CreditCardType.MASTERCARD)
		{
			// Mastercard reuses letters with different meanings: 'X' here means an exact 9-digit
			// ZIP match, while the Visa table maps 'X' to "Not applicable".
			switch (pAVSResult)
			{
			case 'A':
				return "Address matches, ZIP code does not";
			case 'N':
				return "Neither the ZIP nor the address matches";
			case 'R':
				return "Retry, system unable to\tprocess";
			case 'S':
				return "AVS not supported at this time";
			case 'U':
				return "No data from issuer Authorization system";
			case 'W':
				return "For U.S. addresses, 9-digit ZIP code matches, but address does not; for address outside of U.S., the ZIP code matches, address does not";
			case 'X':
				return "Exact, all digits match, 9-digit ZIP code";
			case 'Y':
				return "Exact, all digits match, 5-digit ZIP code";
			case 'Z':
				return "5-digit ZIP code matches, but address does not";

			default:
				return "";
			}
		}
		else if (pCardType == CreditCardType.AMERICAN_EXPRESS)
		{
			// American Express covers fewer letters; 'A' means the address alone is correct.
			switch (pAVSResult)
			{
			case 'A':
				return "Address only is correct";
			case 'N':
				return "Neither the ZIP nor the address matches";
			case 'R':
				return "System unavailable; retry";
			case 'S':
				return "AVS not supported at this\ttime";
			case 'U':
				return "The necessary information\tis not available, account number is neither U.S. nor Canadian";
			case 'Y':
				return "Yes, address and ZIP code\tare both correct";
			case 'Z':
				return "ZIP code only is correct";

			default:
				return "";
			}
		}
		else if (pCardType == CreditCardType.DISCOVER)
		{
			// Discover reads 'A' as address and 5-digit ZIP both matching, whereas Visa and
			// Mastercard read 'A' as the ZIP not matching.
			switch (pAVSResult)
			{
			case 'A':
				return "Address and 5-digit ZIP\tcode match";
			case 'N':
				return "Neither the ZIP nor the address matches";
			case 'R':
				return "Not used by Discover";
			case 'S':
				return "AVS not supported at this time";
			case 'T':
				return "9-digit ZIP code matches, but address does not";
			case 'U':
				return "Retry, system unable to process";
			case 'W':
				return "No data from issuer authorization system";
			case 'X':
				return "Address and 9-digit ZIP code match";
			case 'Y':
				return "Address only matches";
			case 'Z':
				return "5-digit ZIP code matches, but address does not";

			default:
				return "";
			}
		}
		// Reached for any brand other than the four compared above, so those cards always get an
		// empty AVS text.
		return "";
	}

	private String getCVVResultText(char CVVCode)
	{
		// CVV letters mean the same for every brand; any other character, including an unset '\0',
		// returns "".
		switch (CVVCode)
		{
			case 'M':
				return "Match";
			case 'N':
				return "No Match";
			case 'P':
				return "Not Processed";
			case 'S':
				return "CVV2 Should be on Card but Merchant Indicated not on Card";
			case 'U':
				return "Issuer is not Certified for CVV Processing";
			default:
				return "";
		}
	}
}
