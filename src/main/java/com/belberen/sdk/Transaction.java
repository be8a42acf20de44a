package com.belberen.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;

import com.belberen.sdk.peripherals.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * - Use this class to charge credit card transactions through the gateway. 
 * - Contains APIs to charge MSR(Magnetic Stripe Reader) and card not present 
 *   credit / debit transactions, device registration and signature upload.
 */ 
public final class Transaction
{
	/**
	 * Sent as AppVersion on registration only. Unregistration does not send it.
	 */
	private static final String SDK_VERSION_NUMBER_STR = "0.0.11"; 
	
	@Deprecated
	private static final String  COMPONENT_VERSION = "0.0.11";
	
	private static final String  EMPTY_STRING = "";
	
	//Version text sent along with each transaction request, indexed by Version
	private static final String   VersionText[] = { "1.0", "2.6" };

	//URL for final transaction processing
	private static final String HostAddressPOSTText[] = {
		"https://www.gateway.example/comsgate.asp?TransactionData=",
    	"https://webtest.gateway.example/comsgate.asp?TransactionData=",
    	"https://webdev.gateway.example/comsgate.asp?TransactionData="
	};
		
	//URL for signature upload
	private static final String  HostAddressSigntureText[] = {
		"https://www.gateway.example/gatewaymanager/Signature/SignatureCapture.asp?",
    	"https://webtest.gateway.example/gatewaymanager/Signature/SignatureCapture.asp?",
		"https://webdev.gateway.example/gatewaymanager/Signature/SignatureCapture.asp?"
	};
	
	//URL for device registration
	private static final String  RegistrationAddressPOSTText[] = { 
		"https://www.gateway.example/LicenseRegistration/Default.aspx?",
    	"https://webtest.gateway.example/LicenseRegistration/Default.aspx?",
		"https://webdev.gateway.example/LicenseRegistration/Default.aspx?"
		};
	
	//Constants for host communication
	private static final int TRANSACTION_SUBMIT   = 0;
	private static final int REGISTER_SUBMIT      = 1;
	private static final int UNREGISTER_SUBMIT    = 2;
	private static final int SIGNATURE_SUBMIT     = 3;
	
	//Constants for version number
	private static final int VERSION_1 = 0;
	private static final int VERSION_2 = 1;
	
	//Constants for URL Host type
	private static final int PRODUCTION  = 0;
	private static final int DEVELOPMENT = 1;
	
	//Constants for CVVI values
	private static final int CVVI_VALUE_ENTERED  = 9;

	//Constants for credit card tracks
	private static final int TRACK_1_DATA_LENGTH = 76;
	private static final int TRACK_2_DATA_LENGTH = 40;
	
	//Constants for SDK shared preferences
	private static final String PREFS_NAME       = "BelbeRenSDKSharedPreferences";
	
	//Global variables
	private TransactionListener  transListener;
	private RegistrationListener registrationListener;
	//variable depends on the workflow(registration or transaction)
	private int submitType; 
	
	//Variables for device registration and host communication
	private String licenseNumber;
	private String workstationId;
	private String phoneNumber;
	/**
	 * Shared by all instances and threads. It feeds every transaction id and only advances in
	 * handleTransactionResponse.
	 */
	private static int sequenceNumber = 1;
	/**
	 * Refreshed from preferences by every constructor. It is used to match the license on a
	 * non-forced unregister.
	 */
	private static String registeredLicenseNumber = null;
	private static String PosDevId = null;
	private static String MerchantId = null;
	private static String TerminalId = null;
	private static String E2E_MODE = null;
	/**
	 * This index selects an entry in each address table. useTestHost sets it to 0 or 1.
	 */
	private static int Host = PRODUCTION;
	private static String additionalConnectParams = EMPTY_STRING;
	
	//Variables for transaction request and response
	private String Address; 
	private String ApprovalCode;
	private char AVSResponse;
	private boolean CardPresent;
	private String CardReaderType; 
	
	private int Modifier; 
	
	private String ClerkNum;
	private CVVI CVVBypassReason; 
	private String CVVCode;
	private char CVVResponse;
	private String DataSource;
	private String DateAndTime; 
	private String GrandTotal;
	private String InvoiceNum;
	private String OrigApprovalCode;
	private String OrigGrandTotal;
	private String OrigTransactionId;
	private TransactionType OrigTransactionType;
	private String PurchaseCode;
	private int PurchaseLevel;
	private String Response;
	private String ResponseCode;
	private boolean RetryTransaction;
	private String Amount;
	private String SubTotal;
	private String TaxAmount;
	private String TransactionId;
	private TransactionType TransType;
	private int Version;
	private String ZipCode;
	private CreditCard creditCard;
	private CreditCardType CardType;
	private String GatewayReferenceNumber; 
	private String AuthorizedAmount; 
	private String SettlementAmount;
	private String OriginalGatewayReferenceNumber;
	
	//Variables for signature information
	private String imageString;
	private Context mContext;
	
	//Variables for debugging
	public static boolean DEBUG = false;
	private final String E2E_SCHEME_DUKPT = "0";
	private Bitmap signature;
	private final int REQ_WIDTH = 224;
	private final int REQ_HIEGTH = 120;
	private final String DELIMITER = ",";
	private final String EOL = "!";
	
	//Constants for host communication states
	private static final int COMMUNICATION_SUCCESS		= 0;
	private static final int COMMUNICATION_HTTP_ERROR	= 1;
	private static final int COMMUNICATION_EXCEPTION	= 2;
	
	/**
	 * - Constructor to initialize needed fields.
	 * @param context
	 *            - Android's <code>Context</code>
	 */
	public Transaction(Context context)
	{
		//Variables for configuration presets
		CardReaderType       = "0";
		DataSource           = "02";
		Version              = VERSION_2;
		// The preset code and text stand until parseHostResponse overwrites them from a host
		// reply.
		ResponseCode         = "FE4";
		Response             = "No Response From Server";
		submitType           = TRANSACTION_SUBMIT;
		TransactionId        = EMPTY_STRING;
		TransType            = null;
		DateAndTime          = EMPTY_STRING;
		Address              = EMPTY_STRING;
		ZipCode              = EMPTY_STRING;
		CVVCode              = EMPTY_STRING;
		CVVBypassReason      = CVVI.WANT_TO_BYPASS;
		ApprovalCode         = EMPTY_STRING;
		Amount               = EMPTY_STRING;
		TaxAmount            = EMPTY_STRING;
		SubTotal             = EMPTY_STRING;
		GrandTotal           = EMPTY_STRING;
		
		//Variables for setting internet transaction specifications
		CardPresent          = true;	
		AVSResponse          = 0;
		CVVResponse          = 0;	
		OrigTransactionId    = EMPTY_STRING;
		OrigTransactionType  = null;
		OrigGrandTotal       = EMPTY_STRING;
		OrigApprovalCode     = EMPTY_STRING;
		RetryTransaction     = false;
		PurchaseCode         = EMPTY_STRING;
		PurchaseLevel        = 1; 		// Default to Level 1.  If Level 2, then modified there
		ClerkNum             = EMPTY_STRING;
		Modifier             = 0;
		InvoiceNum           = EMPTY_STRING;
		GatewayReferenceNumber	 = EMPTY_STRING;
		AuthorizedAmount     = EMPTY_STRING;
		SettlementAmount	 = EMPTY_STRING;
		OriginalGatewayReferenceNumber = EMPTY_STRING;
		CardType             = null;	
		creditCard           = null;
		transListener        = null;
		registrationListener = null;
		
		//Variables for saving registration details
		licenseNumber 		 = null;
		imageString  		 = EMPTY_STRING;
		mContext = context;
		
		//Keep the registered license number in memory; without a context the one in memory stays
		if (context != null)
			loadRegisteredLicenseNumber(context);
	}
	
	/**
	 * Add an registration listener
	 * @param regListener - an object implementing the interface <code>RegistrationListener</code>
	 */
	public void addRegistrationListener(RegistrationListener regListener)
	{
		registrationListener = regListener;
	}
	
	/**
	 * Add an transaction listener
	 * @param transListener - an object implementing the interface <code>TransactionListener</code>
	 */
	public void addTransactionListener(TransactionListener transListener)
	{
		this.transListener = transListener;
	}

	/**
	 * - Calculates the Grand Total value from the Sub Total value.
	 */
	private void calculateGrandTotal()
	{
		double subtotal;
		
		if (getSubTotal().length() > 0)
		{
			subtotal = Double.parseDouble(getSubTotal());
		}
		else
		{
			subtotal = 0;
		}
		
		// Same "#.00" formatting as the subtotal. An empty subtotal counts as 0 and becomes ".00".
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		try
		{
			GrandTotal = df.format(subtotal);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			GrandTotal = Double.toString(subtotal);
		}
	}
		
	/**
	 * - Calculates the Sub Total value based on the Amount and Tax Amount values. 
	 */
	private void calculateSubTotal()
	{
		double sale_amount;
		double tax_amount = 0;
		
		if (Amount.length() > 0)
		{
			sale_amount = Double.parseDouble(Amount);
		}
		else
		{
			sale_amount = 0;
		}
		
		if (TaxAmount.length() > 0)
		{
			tax_amount = Double.parseDouble(TaxAmount);
		}
		else
		{
			tax_amount = 0;
		}
		
		// "#.00" always prints two decimals, rounding half-even, and drops a leading zero: 0.5
		// becomes ".50" and 12.345 becomes "12.34". The decimal separator is always '.', whatever
		// the default locale, as the gateway and calculateGrandTotal read it.
		DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
		try
		{
			SubTotal = df.format(sale_amount + tax_amount);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SubTotal = Double.toString(sale_amount + tax_amount);
		}
	}
	
	/**
	 * - Clears all registration information from the SDK's <code>SharedPreferences</code> store. 
	 */
	public void clearRegistrationInfo(Context context) throws RegistrationException
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Only preferences are cleared. The static ids in memory stay until unregistration or a
		// failed load resets them.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * - Formats the current date and time for the gateway<br>
	 * - The date and time generated in the format <code>MM/dd/yy HH:mm:ss</code>
	 * @return A <code>String</code> that represents the current date and time
	 */
	private static String formatDateTime()
	{
		StringBuffer sb = new StringBuffer();

		Calendar today = Calendar.getInstance();
		int month   = today.get(Calendar.MONTH) + 1;
		int day     = today.get(Calendar.DATE);
		int year    = today.get(Calendar.YEAR);
		int hour    = today.get(Calendar.HOUR_OF_DAY);
		int minutes = today.get(Calendar.MINUTE);
		int seconds = today.get(Calendar.SECOND);
		
		// Every field is zero-padded to two digits in local time on a 24-hour clock, giving
		// MM/dd/yy HH:mm:ss.
		sb.append(month < 10 ? "0" + month : month);
		sb.append("/");
		sb.append(day < 10 ? "0" + day : day);
		sb.append("/");
		sb.append((year % 100) < 10 ? "0" + (year % 100) : (year % 100));
		sb.append(" ");
		sb.append(hour < 10 ? "0" + hour : hour);
		sb.append(":");
		sb.append(minutes < 10 ? "0" + minutes : minutes);
		sb.append(":");
		sb.append(seconds < 10 ? "0" + seconds : seconds);

		return sb.toString();
	}
	
	/**
	 * Pads out the sequential number of transactions to create the unique IDs for each transaction
	 * @return A <code>String</code> that represents the transaction id.
	 */
	private String formatTransactionID(int version)
	{
		StringBuffer sb = new StringBuffer();
		
		// Version 1 ids are MMddyy followed by the sequence number, padded to three digits:
		// sequence 7 gives a "007" suffix. Sequence numbers of 1000 and above make the id longer
		// than nine characters.
		if (version == VERSION_1)
		{
			Calendar today = Calendar.getInstance();
			int month = today.get(Calendar.MONTH) + 1;
			int day   = today.get(Calendar.DATE);
			int year  = today.get(Calendar.YEAR);
			
			//The order of concatenation is month, day and year and the seq number as suffix
			sb.append(month < 10 ? "0" + month : month);
			sb.append(day < 10 ? "0" + day : day);
			sb.append((year % 100) < 10 ? "0" + (year % 100) : (year % 100));
			
			if (sequenceNumber < 10)
			{
				//Suffix for 1 to 9 is 00x
				sb.append("00" + sequenceNumber);			
			}
			else if (sequenceNumber < 100)
			{
				//Suffix for 10 to 99 is 0xx
				sb.append("0" + sequenceNumber);
			}
			else
			{
				//Suffix three or more digit of sequenceNumber
				sb.append(sequenceNumber);
			}
		}
		else if (version == VERSION_2)
		{
			String tempSeqNo = Integer.toString(sequenceNumber); 
			
			// Version 2 ids are left-padded with zeros to nine characters, so sequence 42 gives
			// "000000042". A sequence number of ten or more digits is appended unpadded.
			while (sb.length() + tempSeqNo.length() < 9)
			{
				sb.append("0");
			}
			sb.append(tempSeqNo);
		}
	
		// Any version other than VERSION_1 or VERSION_2 yields an empty id.
		return sb.toString();
	}
	
	/**
	 * - Returns the AVS Response, if an address was sent as part of the request.
	 * @return A <code>char</code> that represents the AVS response
	 */
	private char getAVSResponse()
	{
		return AVSResponse;
	}
	
	/**
	 * - Gets the address that pertains to the account being offered for this transaction.
	 * @return A <code>String</code> that represents the Address associated with this transaction.
	 * @see com.belberen.sdk.Transaction#setAddress(String)
	 */
	private String getAddress()
	{
		return Address;
	}
	
	/**
	 * - Gets the value of funds to be exchanged.
	 * @return A <code>String</code> that represents the Amount associated with this transaction.
	 * @see com.belberen.sdk.Transaction#setAmount(String)
	 */
	public String getAmount()
	{
		return Amount;
	}
	
	/**
	 * - Returns the Approval Code of a transaction, if an approval code exists.
	 */
	private String getApprovalCode()
	{
		return ApprovalCode;
	}
	
	/**
	 * - Returns the version of the component.
	 * @return A <code>string</code> that represents the version of the component.
	 */
	@Deprecated
	public static String getComponentVersion()
	{
		return COMPONENT_VERSION;
	}
	
	/**
	 * - Returns the CVV Code, if one was sent as part of the request.
	 * @return A <code>String</code> that represents the CVV Code associated with this transaction.
	 */
	private String getCVVCode()
	{
		return CVVCode;
	}
	
	/**
	 * - Returns the CVVI enumeration value
	 * @return A <code>CVVI</code> enumeration that represents the CVVI.
	 * @see com.belberen.sdk.CVVI
	 * @see com.belberen.sdk.Transaction#setCVVI(CVVI)
	 */
	private CVVI getCVVI()
	{
		return CVVBypassReason;
	}
	
	/**
	 * - Returns the CVV Response
	 * @return A <code>char</code> that represents the CVV Response
	 */
	private char getCVVResponse()
	{
		return CVVResponse;
	}
	
	/**
	 * - Returns the Card Present flag
	 * @return A <code>boolean</code> that represents whether or not the transaction was card present
	 */
	public boolean getCardPresent()
	{
		return CardPresent;
	}
	
	/**
	 * - Returns the Card Reader Type
	 * @return A <code>String</code> that represents the card reader used
	 */
	private String getCardReaderType()
	{
		return CardReaderType;
	}
	
	public CreditCardType getCardType()
	{
		return CardType;
	}

	public String getClerkNumber()
	{
		return ClerkNum;
	}
	
	public int getModifier()
	{
		return Modifier;
	}
	
	public CreditCard getCreditCard()
	{
		return creditCard;
	}
	
	/**
	 * - Gives the value between the first occurrence of <code>startTag</code> and <code>endTag</code>
	 * @return A <code>String</code> value acquired from source
	 */
	private static String getDataBetweenTags(String src, String startTag, String endTag)
	{
		// Only the first occurrence of startTag is used. A missing start or end tag yields an
		// empty string, never null. For example, "<AC>12</AC>" with those tags gives "12".
		int start = src.indexOf(startTag);
		
		if (start == -1)
			return EMPTY_STRING;
		
		// The end tag is searched for after the start of the start tag, so an end tag that appears
		// earlier in the text is ignored.
		int end   = src.indexOf(endTag, start + 1);
		
		if (start == -1 || end == -1)
			return EMPTY_STRING;
		
		return src.substring(start + startTag.length(), end);
	}

	/**
	 * - Returns the Data Source
	 * @return A <code>String</code> that represents the data source
	 */
	private String getDataSource()
	{
		return DataSource;
	}
	
	/**
	 * - Returns the Date and Time of origination for this request
	 * @return A <code>String</code> that represents the date and time of origination in the format MM/dd/yy HH:mm:ss
	 */
	public String getDateAndTime()
	{
		return DateAndTime;
	}
	
	/**
	 * - Returns the device Id
	 * @return A <code>String</code> that represents the device id.
	 */
	public static String getDeviceId()
	{
		return PosDevId;
	}

	/**
	 * - Gets the value of funds to be exchanged, along with any applicable taxes (for transactions involving taxes).
	 * @return A <code>String</code> that representing the GrandTotal.
	 * @see com.belberen.sdk.Transaction#setTaxAmount(String)
	 */
	public String getGrandTotal()
	{
		if (GrandTotal.length() == 0)
			calculateGrandTotal();
		
		return GrandTotal;
	}
	
	/**
	 * - Gets the unique invoice or identification number associated with this transaction
	 * @return A <code>String</code> that represents the invoice number associated with this transaction.  
	 * @see com.belberen.sdk.Transaction#setInvoiceNumber(String)
	 */
	public String getInvoiceNumber()
	{
		return InvoiceNum;
	}
	
	/**
	 * - Returns the license key associated with the device
	 * @return A <code>String</code> that represents the license key associated with this device. 
	 */
	private String getLicenseKey()
	{
		return licenseNumber;
	}
	
	/**
	 * - Returns the Merchant ID associated with the device
	 * @return A <code>String</code> that represents the merchant id associated with this device.
	 */
	private static String getMerchantId()
	{
		return MerchantId;
	}
	
	/**
	 * - Returns the Original Approval Code if this transaction references a previous transaction.
	 * @return A <code>String</code> that represents the original approval code of a previous transaction.
	 * @see com.belberen.sdk.Transaction#setOriginalApprovalCode(String)
	 */
	public String getOriginalApprovalCode()
	{
		return OrigApprovalCode;
	}
	
	public String getOriginalGrandTotal()
	{
		return OrigGrandTotal;
	}
	
	public String getOriginalTransactionId()
	{
		return OrigTransactionId;
	}
	
	/**
	 * - Returns the Original Transaction Type, if this transaction references a previous transaction.
	 * @return A <code>TransactionType</code> enumeration that represents the original transaction type.
	 */
	public TransactionType getOriginalTransactionType()
	{
		return OrigTransactionType;
	}
	
	/**
	 * - Returns the phone number for this device
	 * @return A <code>String</code> that represents the phone number for this device.
	 */
	private String getPhoneNumber()
	{
		return phoneNumber;
	}
	
	public String getPurchaseCode()
	{
		return PurchaseCode;
	}
	
	public int getPurchaseLevel()
	{
		return PurchaseLevel;
	}
	
	/**
	 * - Returns the response text associated with the response code returned
	 * @return A <code>String</code> that represents the response text associated with the response code returned.
	 */
	private String getResponse()
	{
		return Response;
	}
	
	/**
	 * - Returns the Response Code
	 * @return The response code returned by the server
	 */
	private String getResponseCode()
	{
		return ResponseCode;
	}
	
	/**
	 * - Gets the value of funds to be exchanged including the tax amount
	 * @return A <code>String</code> that represents the subtotal of the transaction 
	 * @see com.belberen.sdk.Transaction#setTaxAmount(String)
	 */
	public String getSubTotal()
	{
		if (SubTotal.length() == 0)
			calculateSubTotal();
		
		return SubTotal;
		
	}
	
	/**
	 * - Gets the validated and formatted Transaction data
	 * @return A <code>String</code> with the tagged fields of the transaction
	 * @exception InvalidTransactionException
	 *                The Transaction failed to validate due to the reasons specified
	 */
	private String getTaggedTransaction() throws InvalidTransactionException
	{
		//Pre-allocate stringbuffer and initialize to 256 bytes
		StringBuffer result = new StringBuffer(256);

		//Validate the business rules of the transaction request and response
		validateTransaction();

		//Always setting the subtotal in case taxamount is set at a later time
		calculateSubTotal();
		// GrandTotal is recomputed from the SubTotal set just above. For example, Amount "10" with
		// TaxAmount "0.8" gives SubTotal "10.80" and GrandTotal "10.80".
		calculateGrandTotal();

		result.append("<AB>");
		
		//Private cards carry additional server tags
		if (creditCard.getCardNumber().length() > 0 && creditCard.isPrivateCard())
		{
			// These three tags are sent only for private cards that have a card number.
			result.append("<0>");
			result.append(CreditCardCommon.getServerFromTag(CreditCardCommon.TENDERTYPE_GIFT));
			result.append("</0>");
			
			result.append("<1>");
			result.append(CreditCardCommon.getServerToTag(CreditCardCommon.TENDERTYPE_GIFT));
			result.append("</1>");
			
			result.append("<2>");
			result.append(CreditCardCommon.getServerMsgTag(CreditCardCommon.TENDERTYPE_GIFT));
			result.append("</2>");
		}

		// A retry is flagged in its own C tag, ahead of the C tag that carries the transaction
		// type.
		if (RetryTransaction == true)
		{
			result.append("<C>");
			result.append("Retry");
			result.append("</C>");			
		}
		
		// validateTransaction has already rejected a null or empty PosDevId, so length() here
		// cannot see null.
		if (PosDevId.length() > 0)
		{
			result.append("<AP>");
			result.append(PosDevId);
			result.append("</AP>");			
		}
		
		// MerchantId and TerminalId are only validated when Version is VERSION_2. These tags read
		// them under the same condition, so the two checks must change together.
		if (Version >= VERSION_2)
		{
			if (TerminalId.length() > 0)
			{
				result.append("<BC>");
				result.append(TerminalId);
				result.append("</BC>");			
			}
			
			if (MerchantId.length() > 0)
			{
				result.append("<BB>");
				result.append(MerchantId);
				result.append("</BB>");			
			}
		}
		
		if (TransactionId.length() > 0)
		{
			result.append("<A>");
			// For a VOID the id sent is the original transaction's id. The TransactionId field is
			// regenerated by submit, so the original id is taken from OrigTransactionId.
			if (TransType == TransactionType.VOID)
				result.append(OrigTransactionId);
			else
				result.append(TransactionId);
			result.append("</A>");			
		}
		
		if (DateAndTime.length() > 0)
		{
			result.append("<B>");
			result.append(DateAndTime);
			result.append("</B>");			
		}
		
		if (TransType instanceof TransactionType) 
		{
			result.append("<C>");
			result.append(TransType);
			result.append("</C>");			
		}
		
		result.append("<F>");
		result.append(creditCard.getunmaskedCardNumber());
		result.append("</F>");
		
		//Track 1 is sent when present, otherwise track 2
		if (creditCard.getTrack1Data().length() > 0)
		{
			result.append("<D>");
			// Track 1 takes precedence. Track 2 is sent only when track 1 is empty, so at most one
			// track goes out.
			result.append(creditCard.getTrack1Data().trim());
			result.append("</D>");
		}
		else if (creditCard.getTrack2Data().length() > 0)
		{	
			result.append("<AJ>");
			result.append(creditCard.getTrack2Data().trim());
			result.append("</AJ>");
		}
		
		// The card-present flag is omitted for voids.
		if (TransType instanceof TransactionType && TransType != TransactionType.VOID)
		{
			result.append("<AI>");
			result.append(CardPresent == true ? "1" : "0");
			result.append("</AI>");		
		}
		
		result.append("<G>");
		result.append(creditCard.getExpirationDate());
		result.append("</G>");
		
		if (creditCard.getCardHolderName().length() > 0)
		{
			result.append("<E>");
			result.append(creditCard.getCardHolderName());
			result.append("</E>");
		}
		
		if (Address.length() > 0)
		{
			result.append("<H>");
			result.append(Address);
			result.append("</H>");			
		}
		
		if (ZipCode.length() > 0)
		{
			result.append("<I>");
			result.append(ZipCode);
			result.append("</I>");			
		}
		
		// With a CVV code the reason is always sent before it. Without one, the reason is sent
		// only when it differs from the default WANT_TO_BYPASS.
		if (CVVCode.length() > 0)
		{
			result.append("<AT>");
			result.append(CVVBypassReason);
			result.append("</AT>");
			
			result.append("<AU>");
			result.append(CVVCode);
			result.append("</AU>");			
		}
		else if (CVVBypassReason != CVVI.WANT_TO_BYPASS)
		{
			result.append("<AT>");
			result.append(CVVBypassReason);
			result.append("</AT>");			
		}
		
		if (Amount.length() > 0)
		{
			result.append("<T>");
			result.append(Amount);
			result.append("</T>");			
		}
		
		if (TaxAmount.length() > 0)
		{
			result.append("<U>");
			result.append(TaxAmount);
			result.append("</U>");			
		}
		
		if (SubTotal.length() > 0)
		{
			result.append("<V>");
			result.append(SubTotal);
			result.append("</V>");			
		}
		
		if (GrandTotal.length() > 0)
		{
			result.append("<Z>");
			result.append(GrandTotal);
			result.append("</Z>");			
		}
		
		if (DataSource.length() > 0)
		{
			result.append("<AR>");
			result.append(DataSource);
			result.append("</AR>");			
		}
		
		result.append("<AS>");
		// VERSION_2 sends "2.6". Version must stay a valid index into VersionText.
		result.append(VersionText[Version]);
		result.append("</AS>");
		
		if (OrigTransactionId.length() > 0)
		{
			result.append("<AK>");
			result.append(OrigTransactionId);
			result.append("</AK>");			
		}
		
		if (OrigApprovalCode.length() > 0)
		{
			result.append("<AG>");
			result.append(OrigApprovalCode);
			result.append("</AG>");			
		}
		
		if (OrigGrandTotal.length() > 0)
		{
			result.append("<AH>");
			result.append(OrigGrandTotal);
			result.append("</AH>");			
		}
		
		if (OrigTransactionType instanceof TransactionType)
		{
			result.append("<AL>");
			result.append(OrigTransactionType);
			result.append("</AL>");			
		}
		
		result.append("<BA>");
		result.append(CardReaderType);
		result.append("</BA>");
		
		result.append("<AW>");
		result.append(PurchaseLevel);
		result.append("</AW>");
		
		result.append("<AZ>");
		result.append(Modifier);
		result.append("</AZ>");
		 
		if (PurchaseCode.length() > 0)
		{
			result.append("<AX>");
			result.append(PurchaseCode);
			result.append("</AX>");			
		}
		
		if (ClerkNum.length() > 0)
		{
			result.append("<K>");
			result.append(ClerkNum);
			result.append("</K>");			
		}
		
		if (InvoiceNum.length() > 0)
		{
			result.append("<M>");
			result.append(InvoiceNum);
			result.append("</M>");			
		}
		
		if (OriginalGatewayReferenceNumber.length() > 0)
		{
			result.append("<CB>");
			result.append(OriginalGatewayReferenceNumber);
			result.append("</CB>");			
		}
		
		// Inside this branch the CD flag is always written as 1.
		if (creditCard.getIsEncrypted())
		{
			result.append("<CD>");
			result.append(creditCard.getIsEncrypted() ? 1 : 0);
			result.append("</CD>");
				
			result.append("<CE>");
			result.append(creditCard.getE2EKSN());
			result.append("</CE>");
						
			// The device serial and key scheme tags are added only while a reader is connected.
			if (DeviceUtils.isMSRConnect())
			{
				result.append("<CF>");
				result.append(DeviceUtils.getSerialNumber());
				result.append("</CF>");
				
				result.append("<CG>");
				result.append(E2E_SCHEME_DUKPT);
				result.append("</CG>");
				
				result.append("<CH>");
				result.append(creditCard.getE2ETransactionKeyScheme());
				result.append("</CH>");
								
				result.append("<CI>");
				result.append(creditCard.getE2EAlgorithm());
				result.append("</CI>");
			}
		}

		result.append("</AB>");

		return result.toString();
	}
	
	/**
	 * - Returns the Tax Amount associated with this transaction.
	 * @return A <code>String</code> representing the Tax Amount
	 * @see com.belberen.sdk.Transaction#setTaxAmount(String)
	 */
	public String getTaxAmount()
	{
		return TaxAmount;
	}
	
	/**
	 * - Returns the Terminal ID associated with the device
	 * @return A <code>String</code> that represents the terminal id associated with the device.
	 */ 
	private static String getTerminalId()
	{
		return TerminalId;
	}
	
	/**
	 * - Returns the transaction id.
	 * @return A <code>String</code> that represents the transaction id.
	 * 
	 */ 
	public String getTransactionId()
	{
		return TransactionId;
	}
	
	/**
	 * - Returns the transaction type.
	 * @return The transaction type set.
	 * @see com.belberen.sdk.Transaction#setTransactionType(TransactionType)
	 */
	public TransactionType getTransactionType()
	{
		return TransType;
	}
	
	/**
	 * - Returns the workstation id.
	 * @return A <code>String</code> that represents the workstation id.
	 */
	private String getWorkstationId()
	{
		return workstationId;
	}
	
	/**
	 * - Gets the zip code of the card holder.
	 * @return A <code>String</code> that represents the zip code of the card associated with this transaction.
	 */
	private String getZipCode()
	{
		return ZipCode;
	}
	
	private String getGatewayReferenceNumber()
	{
		return GatewayReferenceNumber;
	}
	
	private String getAuthorizedAmount()
	{
		return AuthorizedAmount;
	}
	
	private String getSettlementAmount()
	{
		return SettlementAmount;
	}
	
	private String getOriginalGatewayReferenceNumber()
	{
		return OriginalGatewayReferenceNumber;
	}
	
	public static String getSharedPref(Context context, String key, String defValue)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);	
	}
	
	/**
	 * Writes into the same preferences file as the registration data, so unregistration and
	 * clearRegistrationInfo erase these values too.
	 */
	public static void updateSharedPrefs(Context context, String key, String value)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();	
	}

	/**
	 * - Processes the registration or unregistration response based on the response code returned  
	 * @param context
	 * 		- Android's <code>Context</code>
	 * @param httpsSessionResponse
	 *            - <code>String</code> object that represents the response text
	 * @param sessionState
	 * 			  - <code>State</code> of the session after request, values can be 
	 * 			  <code>COMMUNICATION_SUCCESS</code> <br> <code>COMMUNICATION_HTTP_ERROR</code>
	 *            <br> <code>COMMUNICATION_EXCEPTION</code>
	 */
	private void handleRegistrationResponse(Context context, String httpsSessionResponse, int sessionState)
	{
		Log.d("SDK", "handleRegistrationResponse: " + httpsSessionResponse);
		//Extract the response text and response code from the *_Submit() response
		String responseCode = getDataBetweenTags(httpsSessionResponse, "<ResponseCode>", "</ResponseCode>").trim();
		String responseText = getDataBetweenTags(httpsSessionResponse, "<ResponseText>", "</ResponseText>").trim();
		boolean success = false;
		
		// Only a numeric code of 0 counts as success. A missing or non-zero code reports failure
		// to the listener. The communication state is not consulted, so a failed session with an
		// empty body also ends up here as a failure.
		if (responseCode.length() > 0 && Integer.parseInt(responseCode) == COMMUNICATION_SUCCESS)
		{
			if (submitType == REGISTER_SUBMIT)
			{
				TerminalId = getDataBetweenTags(httpsSessionResponse, "<TerminalId>", "</TerminalId>").trim();
				MerchantId = getDataBetweenTags(httpsSessionResponse, "<MerchantId>", "</MerchantId>").trim();
				PosDevId = getDataBetweenTags(httpsSessionResponse, "<Identification>", "</Identification>").trim();
				E2E_MODE = getDataBetweenTags(httpsSessionResponse, "<E2EMode>", "</E2EMode>").trim();
				// Processor is stored under "processor" but is not read back by
				// loadRegistrationInfo. E2EMode is stored but not loaded there either.
				String Processor = getDataBetweenTags(httpsSessionResponse, "<Processor>", "</Processor>").trim();
				if (DEBUG)
				{
					Log.d("TEST", "processor : "+Processor);
					Log.d("TEST", "E2E_MODE : "+E2E_MODE);
				}
				// The parsed ids go both to the shared static fields and to preferences. The
				// static values are written from the sendData background thread.
				storeRegistrationValues(context, TerminalId, MerchantId, PosDevId, licenseNumber, E2E_MODE, Processor);
			}
			else if (submitType == UNREGISTER_SUBMIT)
			{
				TerminalId = null;
				MerchantId = null;
				PosDevId = null;
				registeredLicenseNumber = null;
				E2E_MODE = null;
				// Clearing removes every key in the SDK preferences file, including values written
				// through updateSharedPrefs, not just the registration keys.
				SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.clear();
				editor.commit();
			}
			success = true;
		}
		//Invoke the registration listener about the outcome
		if (registrationListener instanceof RegistrationListener)
		{
			// The listener is told the outcome whether or not the request succeeded. responseText
			// is empty when the tag is missing.
			registrationListener.registrationCompleted(responseText, success);
		}
	}
	
	/**
	 * - Processes the transaction response based on the communication status and transaction response code.
	 * @param httpsSessionResponse
	 *            - <code>String</code> object that represents the response text
	 * @param sessionState
	 * 			  - <code>State</code> of the session after request, values can be 
	 * 			  <code>COMMUNICATION_SUCCESS</code> <br> <code>COMMUNICATION_HTTP_ERROR</code>
	 *            <br> <code>COMMUNICATION_EXCEPTION</code>
	 */
	private void handleTransactionResponse(Context context, String httpsSessionResponse, int sessionState)
	{
		if (sessionState != COMMUNICATION_SUCCESS)
		{
			//There is a communication problem
			//The actual transaction outcome is unknown
			if (transListener instanceof TransactionListener)
			{
				// The outcome at the host is unknown here. The listener gets error 1 with whatever
				// body was read, which may be empty.
				transListener.transactionCompleted(null, new TransactionError(TransactionError.UNEXPECTED_HOST_RESPONSE_ERROR, httpsSessionResponse));
			}
		}
		else 
		{
			//The communication was a success
			HostResponse hostResponse = parseHostResponse(httpsSessionResponse);
	
			// This response code means the host rejected the transaction id and supplied the
			// sequence number to use instead. The request is then resent on this same instance. On
			// this path the counter is not incremented and the card is not sanitized. The listener
			// hears only about the resent request's outcome, or about a parse or validation
			// failure raised here.
			if (hostResponse != null && hostResponse.getResponseCode().equals("FE2")) // Host supplies the sequence number to use
			{
				try
				{
					// The approval code field carries the new sequence number. If it does not
					// parse, the listener gets error 1 and nothing is resent.
					sequenceNumber = Integer.parseInt(hostResponse.getApprovalCode());
				}
				catch (NumberFormatException nfe)
				{
					System.out.println(nfe.toString());
					if (transListener instanceof TransactionListener)
					{
						transListener.transactionCompleted(null, new TransactionError(TransactionError.UNEXPECTED_HOST_RESPONSE_ERROR, "Error parsing host reponse"));
					}
					return;
				}
				catch (Exception ex)
				{
					System.out.println(ex.toString());
				}
				
				// Calling submit below runs prepareTransaction again, which rebuilds this id from
				// the new sequence number. Since Version defaults to VERSION_2, both calls produce
				// the same value.
				setTransactionId(formatTransactionID(VERSION_2)); // Make sure that new seq number is used
	
				try
				{
					submit(context);
				}
				catch(InvalidTransactionException ite)
				{
					System.out.println(ite.toString());
					if (transListener instanceof TransactionListener)
					{
						transListener.transactionCompleted(null, new TransactionError(TransactionError.UNKNOWN_ERROR, ite.getMessage()));
					}
				}
				catch (Exception ex)
				{
					System.out.println(ex.toString());
				}

				return;
			}

			// The shared counter advances only after a completed exchange that did not ask for a
			// new sequence number. After a communication failure it stays put, so the next
			// transaction reuses the same id.
			sequenceNumber++;

			// Card data and the CVV are wiped before the listener runs, so the listener sees a
			// sanitized card. For signature uploads creditCard is null; the catch in sanitize
			// leaves it null.
			sanitize();
			if (transListener instanceof TransactionListener)
			{
				if (hostResponse != null)
				{
					transListener.transactionCompleted(hostResponse, new TransactionError(TransactionError.NO_ERROR, "Submission Completed Successfully"));
				}
				else
				{
					transListener.transactionCompleted(null, new TransactionError(TransactionError.NO_RESPONSE_FROM_SERVER_ERROR, "No response from server"));
				}
			}
		}
	}
	
	/**
	 * - Processes the session response and session state based on transaction request.
	 * @param httpsSessionResponse
	 *            - <code>String</code> object that represents the response text
	 * @param state
	 * 			  - <code>State</code> of the session after request, values can be 
	 * 			  <code>COMMUNICATION_SUCCESS</code> <br> <code>COMMUNICATION_HTTP_ERROR</code>
	 *            <br> <code>COMMUNICATION_EXCEPTION</code>
	 */
	private void httpSessionCompleted(Context context, String httpsSessionResponse, int state)
	{
		// The submit type set before sending decides which handler runs. Signature uploads share
		// the transaction path.
		switch (submitType) // What type of submission is this?
		{
			case TRANSACTION_SUBMIT:
			case SIGNATURE_SUBMIT:
			{
				//Process the Transaction response
				handleTransactionResponse(context, httpsSessionResponse, state);
				break;
			}
			case REGISTER_SUBMIT:	//Fall Through, by design
			case UNREGISTER_SUBMIT:
			{
				//Process the RegistrationResponse
				handleRegistrationResponse(context, httpsSessionResponse, state);
				break;
			}
		}
	}
	
	/**
	 * - Determines if the response code returned represents an approved transaction
	 * @return A <code>boolean</code> type returning true if the ResponseCode is approved otherwise false.
	 */
	public boolean isApproved()
	{
		// These two codes are the only ones treated as approved. The constructor's preset code is
		// neither, so an unparsed transaction reads as declined.
		if (ResponseCode.equals("000") || ResponseCode.equals("094"))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * - Determines if the response code returned represents a declined transaction
	 * @return A <code>boolean</code> type returning true if the transaction is not approved, otherwise false
	 */
	public boolean isDeclined()
	{
		// Declined means anything not approved, including the preset code and a missing response.
		return !isApproved();
	}
	
	/**
	 * - Determines if the device registration is stored.
	 * @return <code>boolean</code> type returning true if all registration values are stored.
	 */
	public static boolean isRegistered(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		String strTerminalId = prefs.getString("TerminalId", null);
		String strMerchantId = prefs.getString("MerchantId", null);
		String strPosDevId = prefs.getString("PosDevId", null);
		String strLicenseNumber = prefs.getString("LicenseNumber", null);
		
		// Only presence is checked here. loadRegistrationInfo additionally rejects empty values.
		if (strTerminalId != null && strMerchantId != null && strPosDevId != null && strLicenseNumber != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * - Returns the boolean flag determining if this was identified as a Retry transaction.
	 */
	private boolean isRetryTransaction()
	{
		return RetryTransaction;
	}
	
	//caching the licence number from shared prefs
	private static void loadRegisteredLicenseNumber(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		registeredLicenseNumber = prefs.getString("LicenseNumber", null);
	}
	
	/**
	 * - Loads the registration info from the SDK's SharedPreferences store. 
	 * @param context
	 * 			  - Context of the application
	 * @see com.belberen.sdk.Transaction#processRegistration
	 */
	public static void loadRegistrationInfo(Context context) throws RegistrationException
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		String strTerminalId = prefs.getString("TerminalId", null);
		String strMerchantId = prefs.getString("MerchantId", null);
		String strPosDevId = prefs.getString("PosDevId", null);
		String strLicenseNumber = prefs.getString("LicenseNumber", null);
		
		// All four keys missing means the device was never registered. Some but not all missing
		// means the stored data is inconsistent.
		if (strTerminalId == null && strMerchantId == null && strPosDevId == null && strLicenseNumber == null)
		{
			throw new RegistrationException("Registration never occurred");	
		}
		
		if (strTerminalId != null && strMerchantId != null && strPosDevId != null && strLicenseNumber != null)
		{
			TerminalId = prefs.getString("TerminalId", null);
			MerchantId = prefs.getString("MerchantId", null);
			PosDevId = prefs.getString("PosDevId", null);
			registeredLicenseNumber = prefs.getString("LicenseNumber", null);
		}
		else
		{
			throw new RegistrationException("Registration Data Invalid - data format corrupt");
		}
		
		// Present but empty values also count as invalid. The static cache is reset before the
		// throw, so no partial registration stays in memory.
		if ((TerminalId == null || TerminalId.length() == 0) || 
				 (MerchantId == null || MerchantId.length() == 0) || 
				 (PosDevId == null || PosDevId.length() == 0) || 
				 (registeredLicenseNumber == null || registeredLicenseNumber.length() == 0))
		{
			TerminalId = null;
			MerchantId = null;
			PosDevId = null;
			registeredLicenseNumber = null;
			throw new RegistrationException("Registration Data Invalid");
		}
	}
	
	/**
	 * - Parses the host response to return an HostResponse object.
	 * @param hostResponse - A <code>String</code> representing the host response
	 * @return <code>HostResponse</code> object, or null for signature submits and empty responses.
	 */
	private HostResponse parseHostResponse(String hostResponse)
	{
		HostResponse response = null;
		// Signature uploads always return null here, so handleTransactionResponse reports error 3
		// to their listener once the upload completes.
		if (submitType != SIGNATURE_SUBMIT && hostResponse != null && hostResponse.length() > 0)
		{
			char avs = 0;
			char cvv = 0;
			
			// Determine the card type from the card number
			CardType = CreditCardType.determineCreditCardType(creditCard.getCardNumber()); 

			ApprovalCode = getDataBetweenTags(hostResponse, "<AF>", "</AF>").trim();
			Response = getDataBetweenTags(hostResponse, "<AD>", "</AD>").trim();
			ResponseCode = getDataBetweenTags(hostResponse, "<AC>", "</AC>").trim();
			String AVSResp = getDataBetweenTags(hostResponse, "<AE>", "</AE>").trim();
			String CVVResp = getDataBetweenTags(hostResponse, "<AV>", "</AV>").trim();

			if (AVSResp.length() > 0)
			{
				AVSResponse = AVSResp.charAt(0);
				avs = AVSResponse;
			}
			
			if (CVVResp.length() > 0)
			{
				CVVResponse = CVVResp.charAt(0);
				cvv = CVVResponse;
			}
				
			GatewayReferenceNumber = getDataBetweenTags(hostResponse, "<BI>", "</BI>").trim();
		
			AuthorizedAmount = getDataBetweenTags(hostResponse, "<BZ>", "</BZ>").trim();
			// A missing authorized amount is reported as "0" rather than an empty string.
			if (AuthorizedAmount.equals(""))
			{
				AuthorizedAmount = "0";
			}
			// Voids settle nothing
			SettlementAmount = "0";
			if (TransType != TransactionType.VOID)
			{
				SettlementAmount = AuthorizedAmount;
			}

			// Parse and set the card type
			if (creditCard.getCardType() == null)
			{
				// This step runs only when the card has no type yet. A missing or non-numeric tag
				// becomes 0 through ToInt.
				int cardType = ToInt(getDataBetweenTags(hostResponse, "<BX>", "</BX>").trim());
				CardType.setCardType(cardType);
				creditCard.setCardType(CardType);
			}

			// The transaction id is rebuilt from the current sequence number, and
			// handleTransactionResponse increments the counter only after this call. So under
			// VERSION_2 the id matches the one that was sent, unless another instance changed the
			// shared counter in between.
			response = new HostResponse(CardType,
								ResponseCode, 
								Response, 
								ApprovalCode, 
								formatTransactionID(Version), 
								GrandTotal, 
								avs, 
								cvv, 
								
								GatewayReferenceNumber,
								AuthorizedAmount,
								SettlementAmount);
		}
		
		return response;
	}
	
	/**
	 * - Sets the transaction id and transaction time stamp for the transaction
	 */
	private void prepareTransaction()
	{
		setDateAndTime(formatDateTime());

		setTransactionId(formatTransactionID(Version));
	}
	
	/**
	 * - Process an <code>AUTHORIZE ONLY</code> credit / debit transaction through the gateway. 
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processAuthOnly(Context context, TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode) throws InvalidTransactionException
	{
		processTransaction(context, 
						   TransactionType.AUTH_ONLY, 
						   listener, 
						   creditCard, 
						   amount, 
						   avsAddress, 
						   avsZipCode, 
						   cvvCode, 
						   null, 
						   null, 
						   null, 
						   null);
	}
	
	/**
	 * - Process a <code>FORCE</code> credit / debit transaction through the gateway. 
	 * - An original approval code must be provided for a forced transaction.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @param origApprovalCode
	 *            - The original approval code of which the current transaction is related to.
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processForce(Context context, TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode, String origApprovalCode) throws InvalidTransactionException
	{
		processTransaction(context, 
						   TransactionType.FORCE, 
						   listener, 
						   creditCard, 
						   amount, 
						   avsAddress, 
						   avsZipCode, 
						   cvvCode, 
						   origApprovalCode, 
						   null, 
						   null, 
						   null);
	}
	
	/**
	 * - Process a <code>FORCE</code> credit / debit transaction through the gateway without a context object. 
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @param origApprovalCode
	 *            - The original approval code of which the current transaction is related to.
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processForce(TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode, String origApprovalCode) throws InvalidTransactionException
	{
		processForce(null, listener, creditCard, amount, avsAddress, avsZipCode, cvvCode, origApprovalCode);
	}
	
	/**
	 * - Registers the device. Do this before you process any transactions.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Registration listener to be notified on the status of the registration
	 * @param licenseNo
	 *            - License number in the format XXXX-XXXX-XXXX
	 * @param phoneNo
	 *            - Phone number of the device, 10 digits
	 * @param workstationId
	 *            - A unique id assigned to the user. 
	 * @exception RegistrationException
	 *            - Indicates some of the parameters passed like licenseno, phone no etc. are invalid
	 */
	public static void processRegistration(Context context, RegistrationListener listener, String licenseNo, String phoneNo, String workstationId) throws RegistrationException
	{
		Transaction trans = new Transaction(context);
		trans.setLicenseKey(licenseNo);
		trans.setPhoneNumber(phoneNo);
		trans.setWorkstationId(workstationId);
		trans.addRegistrationListener(listener);
		// submitType must be set before validation, because the license-match check applies only
		// when it is UNREGISTER_SUBMIT.
		trans.submitType = REGISTER_SUBMIT;
		// Validation errors reach the caller as RegistrationException before any network call.
		// Errors from submit are only printed, and the outcome arrives through the listener.
		trans.validateRegistrationInfo(false);
		try
		{
			trans.submit(context);
		} 
		catch (InvalidTransactionException ex)
		{
			System.out.println(ex.toString());
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	
	/**
	 * - Process a <code>RETURN</code> credit / debit transaction through the gateway. 
	 * - A return will cause funds to be credited back to the customer.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processReturn(Context context, TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode) throws InvalidTransactionException
	{
		processTransaction(context, 
						   TransactionType.RETURN, 
						   listener, 
						   creditCard, 
						   amount, 
						   avsAddress, 
						   avsZipCode, 
						   cvvCode, 
						   null, 
						   null, 
						   null, 
						   null);
	}
	
	/**
	 * - Process a <code>RETURN</code> credit / debit transaction through the gateway without a context. 
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processReturn(TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode) throws InvalidTransactionException
	{
		processReturn(null, listener, creditCard, amount, avsAddress, avsZipCode, cvvCode);
	}
	
	/**
	 * - Process a <code>SALE</code> credit / debit transaction through the gateway. 
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processSale(Context context, TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode) throws InvalidTransactionException
	{
		processTransaction(context, 
						   TransactionType.SALE, 
						   listener, 
						   creditCard, 
						   amount, 
						   avsAddress, 
						   avsZipCode, 
						   cvvCode, 
						   null, 
						   null, 
						   null, 
						   null);
	}
	
	/**
	 * - Process a <code>SALE</code> credit / debit transaction through the gateway without a context. 
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processSale(TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode) throws InvalidTransactionException
	{
		processSale(null, listener, creditCard, amount, avsAddress, avsZipCode, cvvCode);
	}
	
	/**
	 * - Convenience method to process all the diffrent types of transactions
	 * @param context
	 * 			  - Main context of the application
	 * @param transType
	 * 			  - Type of the transaction (SALE, AUTH, FORCE etc...)
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * @param avsAddress
	 *            - Address for Address Verification Systems (AVS). Can be null
	 * @param avsZipCode
	 *            - Zip code for Address Verification Systems (AVS). Can be null 
	 * @param cvvCode
	 *            - CVV for Card Verification Value (CVV). Can be null
	 * @param origApprovalCode
	 *            - The original approval code of which the current transaction is related to. Can be null
	 * @param origTransId
	 *            - The original transaction which is identified by a unique id. Can be null 
	 * @param origTransType
	 *            - The original transaction type of which the current transaction is related to. Can be null
	 * @param origGrandTotal
	 *            - The original grand total of which the current transaction is related to. Can be null
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 **/
	private static void processTransaction(Context context, TransactionType transType, TransactionListener listener, CreditCard creditCard, String amount, String avsAddress, String avsZipCode, String cvvCode, String origApprovalCode, String origTransId, TransactionType origTransType, String origGrandTotal) throws InvalidTransactionException
	{
		// Registration is checked against the stored preferences, not the static cache. Once the
		// preferences are cleared, transactions are refused even if the cached ids remain in
		// memory. Without a context only a registration already in memory can be used.
		if (context == null ? PosDevId == null : !Transaction.isRegistered(context))
		{
			throw new InvalidTransactionException("Device must be registered before processing transactions.");
		}

		//Load the registration globals if they are not in memory
		if (MerchantId == null || MerchantId.length() == 0 || TerminalId == null || TerminalId.length() == 0 || PosDevId == null || PosDevId.length() == 0)
		{
			// The static ids are loaded only when one is missing or empty. After a registration in
			// this process they are already set and preferences are not read again.
			try 
			{
				loadRegistrationInfo(context);
			}
			catch(RegistrationException rex)
			{
				System.out.println(rex.toString());
				throw new InvalidTransactionException("Device Information could not be loaded: " + rex.getMessage());
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
			}
		}
		
		// Each transaction runs on a fresh instance. Only the static registration ids, the host
		// choice and the sequence counter carry over between transactions.
		Transaction trans = new Transaction(context);
		
		try
		{
			trans.prepareTransaction();
			trans.setTransactionType(transType);
			trans.setCreditCard(creditCard);
			trans.setAmount(amount);
			trans.setAddress(avsAddress);
			trans.setZipCode(avsZipCode);
			trans.setCVVCode(cvvCode);
			trans.setOriginalApprovalCode(origApprovalCode);
			trans.setOriginalTransactionId(origTransId);
			// The type set just above is non-null for every public caller, so equals() cannot hit
			// null here.
			if (trans.getTransactionType().equals(TransactionType.VOID))
			{
				// submit's prepareTransaction later overwrites this value. For VOID the tagged
				// data still carries the original id, because the A tag reads OrigTransactionId.
				trans.setTransactionId(origTransId);
			}
			trans.setOriginalTransactionType(origTransType);
			trans.setOriginalGrandTotal(origGrandTotal);
			trans.addTransactionListener(listener);
		}
		catch(IllegalArgumentException iae)
		{
			//Controlled exception as per design
			System.out.println(iae.toString());
			throw new InvalidTransactionException(iae.getMessage());
		}
		catch (Exception ex)
		{
			//All other unhandled exceptions
			System.out.println(ex.toString());
		}
		
		trans.submit(context);
	}
	
	/**
	 * - Unregisters the device.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Registration listener to be notified on the status of the registration
	 * @param licenseNo
	 *            - License number; must match the registered license number
	 * @param phoneNo
	 *            - Phone number of the device, 10 digits
	 * @param workstationId
	 *            - A unique id assigned to the user. 
	 * @exception RegistrationException
	 *            - Indicates some of the parameters passed like licenseno, phone no etc. are invalid
	 */
	public static void processUnregistration(Context context, RegistrationListener listener, String licenseNo, String phoneNo, String workstationId) throws RegistrationException
	{
		Transaction trans = new Transaction(context);
		trans.setLicenseKey(licenseNo);
		trans.setPhoneNumber(phoneNo);
		trans.setWorkstationId(workstationId);
		trans.addRegistrationListener(listener);
		// Set before validation so the license-match check applies to this unregister.
		trans.submitType = UNREGISTER_SUBMIT;
		trans.validateRegistrationInfo(false);
		try
		{
			trans.submit(context);	
		}
		catch (InvalidTransactionException ex)
		{
			System.out.println(ex.toString());
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	
	/**
	 * - Unregisters the device without checking the license number against the one on file.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Registration listener to be notified on the status of the registration
	 * @param licenseNo
	 *            - License number in the format XXXX-XXXX-XXXX
	 * @param phoneNo
	 *            - Phone number of the device, 10 digits
	 * @param workstationId
	 *            - A unique id assigned to the user. 
	 * @exception RegistrationException
	 *            - Indicates some of the parameters passed like licenseno, phone no etc. are invalid
	 */
	public static void processForcedUnregistration(Context context, RegistrationListener listener, String licenseNo, String phoneNo, String workstationId) throws RegistrationException
	{
		Transaction trans = new Transaction(context);
		trans.setLicenseKey(licenseNo);
		trans.setPhoneNumber(phoneNo);
		trans.setWorkstationId(workstationId);
		trans.addRegistrationListener(listener);
		trans.submitType = UNREGISTER_SUBMIT;
		// true skips the license-match check, so a device can be unregistered with a license that
		// differs from the stored one.
		trans.validateRegistrationInfo(true);
		try
		{
			trans.submit(context);	
		}
		catch (InvalidTransactionException ex)
		{
			System.out.println(ex.toString());
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}
	
	/**
	 * - Process a <code>VOID</code> credit / debit transaction through the gateway. 
	 * - The original grand total, transaction id, approval code and transaction type must be provided.
	 * @param context
	 * 			  - Main context of the application
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param originalGrandTotal
	 *            - The original grand total of which the current transaction is related to.
	 * @param originalTransactionId
	 *            - The original transaction which is identified by a unique id 
	 * @param originalApprovalCode
	 *            - The original approval code of which the current transaction is related to. 
	 * @param originalTransactionType
	 *            - The original transaction type of which the current transaction is related to.
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processVoid(Context context, TransactionListener listener,CreditCard creditCard, String originalGrandTotal, String originalTransactionId,String originalApprovalCode, TransactionType originalTransactionType) throws InvalidTransactionException
	{
		StringBuffer message = new StringBuffer();
		
		//Validating the arguments for void transaction and add then to the error message
		if (creditCard == null || creditCard.getCardNumber().length() == 0)
		{
			message.append("Credit Card is invalid\n");
		}
		if (originalApprovalCode == null || originalApprovalCode.length() == 0)
		{
			message.append("Original Approval Code is invalid\n");	
		}
		if (originalTransactionId == null || originalTransactionId.length() == 0)
		{
			message.append("Original Transaction Id is invalid\n");	
		}
		if (originalGrandTotal == null || originalGrandTotal.length() == 0)
		{
			message.append("Original Grand Total is invalid\n");	
		}
		if (originalTransactionType == null)
		{
			message.append("Original Tranasction Type is invalid\n");	
		}
		
		//If error messages are present, throw a controlled exception
		if (message.length() > 0)
		{
			throw new InvalidTransactionException("The following error(s) have occurred:\n" + message.toString());
		}
		
		// A void sends the original grand total as its own amount, so the amount validation and
		// the totals calculation have a value to work with.
		processTransaction(context, 
						   TransactionType.VOID, 
						   listener, 
						   creditCard, 
						   originalGrandTotal, 
						   null, 
						   null, 
						   null, 
						   originalApprovalCode, 
						   originalTransactionId, 
						   originalTransactionType, 
						   originalGrandTotal);
	}
	
	/**
	 * - Process a <code>VOID</code> credit / debit transaction through the gateway without a context.
	 * @param listener
	 *            - Transaction listener to be notified on the status of the transaction
	 * @param creditCard
	 *            - Credit card data to be used for the transaction
	 * @param orignalGrandTotal
	 *            - The original grand total of which the current transaction is related to.
	 * @param originalTransactionId
	 *            - The original transaction which is identified by a unique id 
	 * @param originalApprovalCode
	 *            - The original approval code of which the current transaction is related to. 
	 * @param originalTransactionType
	 *            - The original transaction type of which the current transaction is related to.
	 * @exception InvalidTransactionException
	 *            - Indicates some of the parameters passed like amount, creditcard etc. are null, invalid or empty
	 */
	public static void processVoid(TransactionListener listener,CreditCard creditCard, String orignalGrandTotal, String originalTransactionId,String originalApprovalCode, TransactionType originalTransactionType) throws InvalidTransactionException
	{
		processVoid(null, listener, creditCard, orignalGrandTotal, originalTransactionId, originalApprovalCode, originalTransactionType);
	}
	
	/**
	 * - Encodes the signature bitmap and sends it to the server
	 * @param 	context
	 *          - Main context of the application
	 * @param signatureBitmap
	 * 			- Image of the signature in the form of bitmap
	 * @param gatewayReferenceNumber 
	 * 			- Gateway reference number of the transaction the signature belongs to.
	 * @param transListener
	 * 			- Interface to interpret the outcome of the signature upload request.
	 * @throws InvalidTransactionException
	 *            - Indicates some of the parameters passed like signature image, gateway number etc. are null, invalid or empty
	 */
	public void sendSignatureBitmap(Context context, Bitmap signatureBitmap, String gatewayReferenceNumber, TransactionListener transListener) throws InvalidTransactionException, RegistrationException
	{
		this.signature = signatureBitmap;
		this.GatewayReferenceNumber = gatewayReferenceNumber;
		this.addTransactionListener(transListener);
		submitType = SIGNATURE_SUBMIT;
		// The bitmap is encoded into imageString before submit, because the signature branch of
		// submit only appends the stored string.
		getSignatureString();
		try
		{
			submit(context);	
		}
		catch (InvalidTransactionException ex)
		{
			System.out.println(ex.toString());
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
	}

	/**
	 * - Encodes the signature pixels as a list of "x,y,x+1,y+1!" rectangles
	 */
	private void getSignatureString() 
	{
		signature = resizeBitmap(signature);
		StringBuffer image = new StringBuffer();
		for (int y = 0; y < signature.getHeight(); y++) {

			for (int x = 0; x < signature.getWidth(); x++) {
				int color = signature.getPixel(x, y);
				// The other test selects pixels whose bits 6 through 13 are all set.
				if (color == Color.WHITE || (((color >>> 6) & 0xFF) == 255)) {
					// Each selected pixel becomes a one-pixel rectangle. The pixel at column 3,
					// row 7 is written as "3,7,4,8!".
					image.append(x);
					image.append(DELIMITER);
					image.append(y);
					image.append(DELIMITER);
					image.append((x + 1));
					image.append(DELIMITER);
					image.append((y + 1));
					image.append(EOL);
				}
				log(image.toString());
			}
		}
		imageString = image.toString();
	}

	/**
	 * - Logging hook for signature data; does nothing
	 */
	private void log(String image) 
	{
	}
	
	/**
	 * - Scales the bitmap down to the required size if it is larger
	 */
	private Bitmap resizeBitmap(Bitmap signatureBitmap) 
	{
		int hieght = signatureBitmap.getHeight();
		int width = signatureBitmap.getWidth();
		
		if(hieght > REQ_HIEGTH || width > REQ_WIDTH) {
			// Either dimension over the limit makes the bitmap exactly 224 by 120, without keeping
			// the aspect ratio: 448x120 halves the width, while 300x60 is also stretched
			// vertically. Bitmaps within both limits pass through unchanged.
			signatureBitmap = Bitmap.createScaledBitmap(signatureBitmap, REQ_WIDTH, REQ_HIEGTH, true);
		}
		
		return signatureBitmap;
		
	}
	
	private void sanitize()
	{
		// Clearing the CVV also disables the "value entered" branch in the tagged data for any
		// reuse of this instance.
		CVVCode  = "";
		try
		{
			creditCard.sanitize();
		}
		catch (Exception e)
		{
			creditCard = null;
		}
	}

	/**
	 * - Sets the AVS Response
	 * @param response
	 *            - <code>char</code> type AVS response
	 */
	private void setAVSResponse(char response)
	{
		AVSResponse = response;
	}
	
	/**
	 * - Sets the address that pertains to the account being offered for this transaction.
	 * @param address
	 *            - <code>String</code> type address of the address
	 * @exception IllegalArgumentException
	 *            - Indicates length of the address parameter is invalid
	 */
	public void setAddress(String address) throws IllegalArgumentException
	{
		if (address == null)
		{
			Address = "";
		}
		else
		{
			// null clears the address. Anything over 20 characters throws.
			if (address.length() > 20)
			{
				throw new IllegalArgumentException("Address field is limited to a length of 20.");
			}
			
			Address = address;	
		}
	}

	/** 
	 * - Sets the supplemental connection parameters for the transactions. They are sent as given
	 *   after the tagged data of each transaction request, e.g. "&Name=Value".
	 * @param parameters
	 *            - <code>String</code> type additional parameters
	 */
	public static void setAdditionalConnectionParameters(String parameters)
	{	
		// null is stored as an empty string, so the field is never null.
		if (parameters == null)
		{
			additionalConnectParams = "";
			return;
		}
		
		additionalConnectParams = parameters;
	}
	
	/**
	 * - Sets the value of the funds to be exchanged. 
	 * - Sub Total and Grand Total are recalculated from Amount and Tax Amount.
	 * @param amount
	 *            - Amount of the transaction excluding taxes
	 * See Also:  setTaxAmount
	 */
	public void setAmount(String amount) throws IllegalArgumentException
	{
		if (amount == null)
		{
			amount = "";
		}
		
		try
		{
			// Only parseability is checked, so any string Float accepts passes, not only X.XX.
			// null becomes "", which fails to parse, so an amount can never be cleared through
			// this setter.
			Float.parseFloat(amount);
		}
		catch (NumberFormatException nfe)
		{
			System.out.println(nfe.toString());
			throw new IllegalArgumentException("The amount must be in the form X.XX.");
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
		
		// Clearing both totals makes getSubTotal and getGrandTotal recompute on their next call.
		SubTotal    = EMPTY_STRING;
		GrandTotal  = EMPTY_STRING;
		
		Amount      = amount;
	}
	
	/**
	 * @param approvalCode
	 * -Sets the approval code
	 */
	private void setApprovalCode(String approvalCode)
	{
		ApprovalCode = approvalCode;
	}

	public void setCVVCode(String code) throws IllegalArgumentException
	{
		if (code == null || code.length() == 0)
		{
			CVVBypassReason = CVVI.WANT_TO_BYPASS;
			CVVCode         = EMPTY_STRING;
		}
		else
		{
			if (code.length() != 3 && code.length() != 4)
			{
				throw new IllegalArgumentException("CVV code must be 3 or 4 characters");
			}
			
			// Setting a code also sets the bypass reason. A later setCVVI overrides that reason,
			// and a later setCVVCode overrides setCVVI, so the call order decides which reason is
			// sent.
			CVVBypassReason = CVVI.VALUE_ENTERED;
			CVVCode         = code;
		}
	}
	
	public void setCVVI(CVVI cvvi) throws IllegalArgumentException
	{
		if (cvvi == null)
		{
			CVVBypassReason = CVVI.WANT_TO_BYPASS;
		}
		else if (cvvi instanceof CVVI)
		{
			// A null reason falls back to WANT_TO_BYPASS instead of being stored.
			CVVBypassReason = cvvi;			
		}
		else
		{
			throw new IllegalArgumentException("CVVI value is invalid.");
		}
	}

	private void setCVVResponse(char response)
	{
		CVVResponse = response;
	}

	public void setCardPresent(boolean cardPresent)
	{
		CardPresent = cardPresent;
	}

	private void setCardReaderType(String cardReaderType)
	{
		CardReaderType = cardReaderType;
	}
	
	public void setClerkNumber(String clerkNumber) throws IllegalArgumentException
	{
		if (clerkNumber == null)
		{
			ClerkNum = EMPTY_STRING;
		}
		else
		{
			// Up to 10 characters. null clears the clerk number.
			if (clerkNumber.length() > 10)
			{
				throw new IllegalArgumentException("Clerk number must have a length of 10 or less.");
			}
			
			ClerkNum = clerkNumber;
		}
	}
	
	public void setModifier(int modifier) throws IllegalArgumentException
	{
		// Only 0, 1 and 5 are accepted. The value is sent as-is in the AZ tag.
		if (modifier != 0 && modifier != 1 && modifier != 5 )
		{
			throw new IllegalArgumentException("Valid values for a modifier are 0, 1, or 5.");
		}
		
		Modifier = modifier;
	}

	public void setCreditCard(CreditCard creditCard) throws IllegalArgumentException
	{
		// null is accepted here, and validateTransaction rejects it before sending.
		if ((creditCard instanceof CreditCard) || creditCard == null)
		{
			this.creditCard = creditCard;
		}
		else
		{
			this.creditCard = null;
			throw new IllegalArgumentException("The CreditCard object passed is invalid.");
		}
	}
	
	private void setDataSource(String dataSource)
	{
		DataSource = dataSource;
	}
	
	
	private void setDateAndTime(String dateAndTime)
	{
		DateAndTime = dateAndTime;
	}

	private void setGrandTotal(String grandTotal) throws NumberFormatException
	{
		try
		{
			Float.parseFloat(grandTotal);
		}
		catch (NumberFormatException nfe)
		{
			System.out.println(nfe.toString());
			throw new NumberFormatException("The amount must be in the form X.XX.");
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
		
		GrandTotal = grandTotal;
	}
	
	public void setInvoiceNumber(String invoiceNumber) throws IllegalArgumentException
	{
		if (invoiceNumber == null)
		{
			InvoiceNum = EMPTY_STRING;
		}
		else
		{
			// Up to 50 characters. null clears the invoice number.
			if (invoiceNumber.length() > 50)
			{
				throw new IllegalArgumentException("Invoice number must have a length of 50 or less.");
			}
			
			InvoiceNum = invoiceNumber;
		}
	}
	
	private void setLicenseKey(String licenseKey)
	{
		licenseNumber = licenseKey;
	}
	
	public void setOriginalApprovalCode(String origApprovalCode) throws IllegalArgumentException
	{
		if (origApprovalCode == null || origApprovalCode.length() == 0)
		{
			OrigApprovalCode = EMPTY_STRING;
		}
		else
		{
			// A non-empty approval code must be exactly six characters. processVoid checks only
			// for non-empty, so a wrong length surfaces there as an InvalidTransactionException.
			if (origApprovalCode.length() != 6)
			{
				throw new IllegalArgumentException("Original Approval Code must have a length of 6.");
			}
			
			OrigApprovalCode = origApprovalCode;
		}
	}
	
	public void setOriginalGrandTotal(String origGrandTotal) throws IllegalArgumentException
	{
		if (origGrandTotal == null || origGrandTotal.length() == 0)
		{
			OrigGrandTotal = EMPTY_STRING;
		}
		else
		{
			try
			{
				Float.parseFloat(origGrandTotal);
			}
			catch (NumberFormatException nfe)
			{
				System.out.println(nfe.toString());
				throw new IllegalArgumentException("Original Grand Total must be in the form X.XX");
			}
			catch (Exception ex)
			{
				System.out.println(ex.toString());
			}
			
			OrigGrandTotal = origGrandTotal;
		}
	}
	
	public void setOriginalTransactionId(String origTransactionId) throws IllegalArgumentException
	{
		if (origTransactionId == null || origTransactionId.length() == 0)
		{
			OrigTransactionId = EMPTY_STRING;
		}
		else
		{
			// Nine characters matches the length of ids built by formatTransactionID for
			// VERSION_2, such as "000000042".
			if (origTransactionId.length() != 9)
			{
				throw new IllegalArgumentException("Original Transaction Id must have a length of 9.");
			}
			
			OrigTransactionId = origTransactionId;
		}
	}
	
	public void setOriginalTransactionType(TransactionType origTransactionType) throws IllegalArgumentException
	{
		// A VOID cannot be the original type. null is accepted, and validateTransaction rejects it
		// for voids.
		if (origTransactionType == null || origTransactionType == TransactionType.SALE || origTransactionType == TransactionType.FORCE || origTransactionType == TransactionType.RETURN || origTransactionType == TransactionType.AUTH_ONLY)
		{
			OrigTransactionType = origTransactionType;
		}
		else
		{
			throw new IllegalArgumentException("Original Transaction Type contains an illegal value.");
		}
	}
	
	/**
	 * - sets the phone number
	 */
	private void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}

	/**
	 * - Sets the Purchase Code
	 */
	public void setPurchaseCode(String purchaseCode) throws IllegalArgumentException
	{
		if (purchaseCode == null || purchaseCode.length() == 0)
		{
			PurchaseLevel = 1;
			PurchaseCode  = EMPTY_STRING;
		}
		else
		{
			// Up to 25 characters. A null or empty code also resets the level to 1.
			if (purchaseCode.length() > 25)
			{
				throw new IllegalArgumentException("Purchase code must have a length of 25 or less.");
			}
			
			// The purchase level follows the code: 2 when a code is present, 1 when it is cleared.
			PurchaseLevel = 2;
			PurchaseCode  = purchaseCode;
		}
	}
	
	private void setPurchaseLevel(int purchaseLevel)
	{
		PurchaseLevel = purchaseLevel;
	}
	
	/**
	 * - Sets the response message of the transaction
	 */
	private void setResponse(String response)
	{
		Response = response;
	}
	
	/**
	 * - Sets the gateway response code on the transaction
	 */
	private void setResponseCode(String responseCode)
	{
		ResponseCode = responseCode;
	}
	
	/**
	 * - Sets the Sub Total
	 */
	private void setSubTotal(String subTotal)
	{
		SubTotal = subTotal;
	}
	
	/**
	 * - Sets the total amount of available taxes associated with this transaction.
	 * @param taxAmount
	 *            - Amount of taxes to be supplied for the transaction
	 * @exception IllegalArgumentException
	 *            - Indicates error occurred while trying to parse the value
	 * @See Also: setAmount
	 */
	public void setTaxAmount(String taxAmount) throws IllegalArgumentException
	{
		if (taxAmount == null)
		{
			taxAmount = EMPTY_STRING;
		}

		try
		{
			// As with setAmount, a null or empty tax amount fails to parse and is rejected.
			Float.parseFloat(taxAmount);
		}
		catch (NumberFormatException nfe)
		{
			System.out.println(nfe.toString());
			throw new IllegalArgumentException("The amount must be in the form X.XX.");
		}
		catch (Exception ex)
		{
			System.out.println(ex.toString());
		}
		
		SubTotal    = EMPTY_STRING;
		GrandTotal  = EMPTY_STRING;
		
		TaxAmount = taxAmount;
	}
	
	/**
	 * - Sets the transaction Id specified
	 */
	private void setTransactionId(String transactionId)
	{
		TransactionId = transactionId;
	}
	
	/**
	 * - Sets the transaction type
	 * @param transactionType
	 *            - Type of the transaction
	 * @exception IllegalArgumentException
	 *            - Indicates the transaction type is invalid
	 */
	public void setTransactionType(TransactionType transactionType) throws IllegalArgumentException
	{
		// null is accepted here, and validateTransaction rejects it before sending.
		if (transactionType == null || transactionType instanceof TransactionType)
		{
			TransType = transactionType;
		}
		else
		{
			throw new IllegalArgumentException("Transaction type is invalid.");
		}
	}
	
	/**
	 * - Sets the workstation Id associated with the caller of the SDK. 
	 */
	private void setWorkstationId(String workstationId)
	{
		// null becomes empty, which validateRegistrationInfo then rejects.
		if (workstationId == null || workstationId.length() == 0)
		{
			this.workstationId = EMPTY_STRING;
		}
		else
		{
			this.workstationId = workstationId;
		}
	}
	
	/**
	 * - Sets the zip code that pertains to the account being offered for this transaction.
	 * @param zipCode
	 *            - Zipcode of the address to be set for the transaction
	 * @exception IllegalArgumentException
	 *            - Indicates the zip code is longer than 9 characters
	 */
	public void setZipCode(String zipCode) throws IllegalArgumentException
	{
		if (zipCode == null || zipCode.length() == 0)
		{
			ZipCode = EMPTY_STRING;
		}
		else
		{
			// Up to 9 characters. null or empty clears it.
			if (zipCode.length() > 9)
			{
				throw new IllegalArgumentException("Zip code length must 9 or less.");
			}
			
			ZipCode = zipCode;
		}
	}
	
	public void setOriginalGatewayreferenceNumber(String originalGatewayreferenceNumber) throws IllegalArgumentException
	{
		if (originalGatewayreferenceNumber == null)
		{
			this.OriginalGatewayReferenceNumber = EMPTY_STRING;
		}
		else if (originalGatewayreferenceNumber.length() == 0 || originalGatewayreferenceNumber.length() == 12)
		{
			this.OriginalGatewayReferenceNumber = originalGatewayreferenceNumber;
		}
		else 
		{
			throw new IllegalArgumentException("OriginalGatewayreferenceNumber must be 0 or 12 digits.");
		}	
	}

	/**
	 * Stores the registration values in shared prefs
	 * @param context
	 * 			 - the context of the application 
	 * @param terminalId
	 * 			 - the terminal Id of the account
	 * @param merchantId
	 * 			 - the merchant Id of the account
	 * @param deviceId
	 * 			 - the device Id of the recieving device
	 * @param licenseNumber
	 * 			 - the licence number of the application
	 * @param E2E_MODE
	 * 			 - the end-to-end encryption mode
	 * @param processor
	 * 			 - the processor returned at registration
	 */
	private static void storeRegistrationValues(Context context, String terminalId, String merchantId, String deviceId, String licenseNumber, String E2E_MODE, String processor)
	{
		// These keys must match the ones read by isRegistered and loadRegistrationInfo. commit
		// writes synchronously, so those readers see the values right after this call.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("TerminalId", terminalId);
		editor.putString("MerchantId", merchantId);
		editor.putString("PosDevId", deviceId);
		editor.putString("LicenseNumber", licenseNumber);
		editor.putString("E2EMode", E2E_MODE);
		editor.putString("processor", processor);
		editor.commit();		
	}
	
	/**
	 * - Submit the transaction based on the type of the transaction
	 * @param context - Android's <code>Context</code>
	 */
	public void submit(Context context) throws InvalidTransactionException
	{
		StringBuffer hostAddress = null;
		switch (submitType) // What type of submission is this?
		{
			case TRANSACTION_SUBMIT: // Type is usual
				// Date and transaction id are regenerated on every submit, including a resubmit
				// after a sequence-number reply. Any TransactionId set earlier is overwritten.
				prepareTransaction();
				sendData(context, new CommListener(context, this), HostAddressPOSTText[Host] + Uri.encode(getTaggedTransaction()) + additionalConnectParams);
				break;
				
			case SIGNATURE_SUBMIT: // The submit type is 'Signature'
				hostAddress = new StringBuffer();
				hostAddress.append(HostAddressSigntureText[Host]);
				// The reference number and the pixel list go into the request string as they are.
				// sendData turns everything after the '?' into the POST body.
				hostAddress.append("ReferenceNumber=" + GatewayReferenceNumber);
				hostAddress.append("&Image=" + imageString);
				sendData(context, new CommListener(context, this), hostAddress.toString());
				break;
	
			case REGISTER_SUBMIT: // The submit type is 'Register'
				hostAddress = new StringBuffer();
				hostAddress.append("LicenseKey=");
				hostAddress.append(licenseNumber);
				// Action 1 registers. The unregister request below uses Action 0 and omits
				// AppVersion.
				hostAddress.append("&Action=1&Version=" + "1.4");
				hostAddress.append("&WorkstationId="); 
				hostAddress.append(workstationId); 
				hostAddress.append("&PhoneNumber="); 
				hostAddress.append(phoneNumber); 
				hostAddress.append("&AppVersion=");
				hostAddress.append(SDK_VERSION_NUMBER_STR);
				sendData(context, new CommListener(context, this), RegistrationAddressPOSTText[Host]+hostAddress.toString());
				break;
	
			case UNREGISTER_SUBMIT: // The submit type is 'Unregister'
				hostAddress = new StringBuffer();
				hostAddress.append("LicenseKey=");
				hostAddress.append(licenseNumber);
				hostAddress.append("&Action=" + "0" + "&Version=" + "1.4");
				hostAddress.append("&WorkstationId=");
				hostAddress.append(workstationId); 
				hostAddress.append("&PhoneNumber=");
				hostAddress.append(phoneNumber);
				sendData(context, new CommListener(context, this), RegistrationAddressPOSTText[Host]+hostAddress.toString());
				break;
			default:
				break;
		}
	}
	
	/**
	 * - Gets the build version of the SDK 
	 * @return A <code>String</code> version of the SDK 
	 */
	public static String getSDKVersion()
	{
		return SDK_VERSION_NUMBER_STR;
	}
	
	/**
	 * - Sets this SDK to use the test gateway. <br>
	 * @param useTestHost
	 *            - If it is true set to test gateway otherwise set to production gateway
	 */
	public static void useTestHost(boolean useTestHost)
	{
		// true selects index 1 of each address table, false selects index 0. The setting is static
		// and applies to all later requests.
		Host = useTestHost ? DEVELOPMENT : PRODUCTION;
	}
	
	/**
	 * Validates the registration information
	 * @exception RegistrationException
	 *            - Indicates some of the parameters passed like licenseno, phone no etc. are invalid
	 */
	private void validateRegistrationInfo(boolean force) throws RegistrationException
	{
		// Only the length is checked. Non-digit characters pass.
		if (phoneNumber == null || phoneNumber.length() != 10)
		{
			throw new RegistrationException("Phone Number is invalid, must be 10 digits.");
		}
		
		// Fourteen characters with dashes at index 4 and 9, as in "ABCD-EFGH-IJKL". The other
		// characters are not checked.
		if (licenseNumber == null || licenseNumber.length() != 14 || licenseNumber.charAt(4) != '-' || licenseNumber.charAt(9) != '-')
		{
			throw new RegistrationException("License Number is invalid, format must be XXXX-XXXX-XXXX.");
		}
		
		if (workstationId == null || workstationId.length() == 0)
		{
			throw new RegistrationException("Workstation Id is invalid, length must be greater than 0.");	
		}
		
		if (registrationListener == null)
		{
			throw new RegistrationException("RegistrationListener cannot be null");
		}
		
		// A forced unregister skips the comparison with the license cached from preferences. A
		// normal one requires a case-insensitive match.
		if (force == false && submitType == UNREGISTER_SUBMIT && licenseNumber.equalsIgnoreCase(registeredLicenseNumber) == false)
		{
			throw new RegistrationException("Supplied license number does not match number on file.");
		}
	}
	
	/**
	 * - Validates the transaction request and response
	 * @exception InvalidTransactionException
	 *            - Controlled exception is thrown if some of the parameters passed are invalid or in an incorrect business order
	 */
	private void validateTransaction() throws InvalidTransactionException
	{
		//Listener validation
		if ((transListener instanceof TransactionListener) == false)
		{
			throw new InvalidTransactionException("A TranasctionListener is required.");
		}
	
		// The device id is required for every version. MerchantId and TerminalId are required only
		// for VERSION_2.
		if (PosDevId == null || PosDevId.length() == 0)
		{
			throw new InvalidTransactionException("Device Id is required.");
		}
		
		if (Version == VERSION_2)
		{
			if (MerchantId == null || MerchantId.length() == 0)
			{
				throw new InvalidTransactionException("Merchant Id is required.");
			}
			
			if (TerminalId == null || TerminalId.length() == 0)
			{
				throw new InvalidTransactionException("Terminal Id is required.");
			}
		}
		
		if (creditCard == null)
		{
			throw new InvalidTransactionException("A credit card must be specified.");
		}
		
		// FORCE and VOID may go out with an empty card number and expiration date. Every other
		// type needs both. A null TransType passes these comparisons and is rejected two checks
		// later.
		if (TransType != TransactionType.FORCE && TransType != TransactionType.VOID && creditCard.getCardNumber().length() == 0)
		{
			throw new InvalidTransactionException("A card number must be specified.");
		}
		
		if (Amount.length() == 0)
		{
			throw new InvalidTransactionException("An amount must be specified.");
		}
		
		if (TransType != TransactionType.FORCE && TransType != TransactionType.VOID && creditCard.getExpirationDate().length() == 0)
		{
			throw new InvalidTransactionException("Expiration Date must be specified.");
		}
		
		if (TransType == null)
		{
			throw new InvalidTransactionException("The transaction type must be specified.");
		}
		
		if (TransType == TransactionType.FORCE && OrigApprovalCode.length() == 0)
		{
			throw new InvalidTransactionException("The original approval code must be specified.");
		}
		
		// A VOID needs all four original values. processVoid checks them first, so these checks
		// guard direct use of submit.
		if (TransType == TransactionType.VOID)
		{
			if (OrigApprovalCode.length() == 0)
			{
				throw new InvalidTransactionException("The original approval code must be specified.");
			}
			
			if (OrigGrandTotal.length() == 0)
			{
				throw new InvalidTransactionException("The original grand total must be specified.");
			}
			
			if (OrigTransactionId.length() == 0)
			{
				throw new InvalidTransactionException("The original transaction id must be specified.");
			}
			
			if ((OrigTransactionType instanceof TransactionType) == false)
			{
				throw new InvalidTransactionException("The original transaction type must be specified.");
			}
		}
	}
	
	/**
	 * Convert string to int value 
	 * @param s
	 *            - <code>String</code> object that represents the string number
	 * @return an integer conversion of the string number or 0 value
	 */
	public static int ToInt(String s)
    {
        int val = 0;
        try
        {
            // Any unparsable input, including null or empty, becomes 0.
            val = Integer.parseInt(s);
        }
        catch (Exception ex)
        {
            val = 0;
        }
        return val;
    }
	
	/**
	 * - Posts the request on a background thread and uses <code>CommListener</code> to notify about the outcome.
	 * @param context
	 *            - Context of the application
	 * @param listener
	 *            - <code>CommListener</code> to be notified with the response
	 * @param urlString 
	 * 			  - URL whose query part is sent as the form-encoded body of the POST
	 */
 	private static void sendData(Context context, final CommListener listener, final String urlString)
	{
		Thread mThread = new Thread(){
			@Override
			public void run() {
				String TAG = "sendData";
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = null;
				InputStream inputStream = null;
				String response = EMPTY_STRING;
				StringBuffer buffer = new StringBuffer();
				// The whole request string is split at its first '?'. The part before it becomes
				// the POST target, and everything after it becomes the form body. This is why
				// every base address in the tables ends with '?'.
				HttpPost httppost = new HttpPost(urlString.substring(0,urlString.indexOf("?")));
				int state = COMMUNICATION_SUCCESS;
				if (httppost != null)
				{
					try
					{	
						httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
						// For transactions the body becomes "TransactionData=" followed by the
						// tagged data, which submit has form-encoded, and for registration it
						// becomes the "LicenseKey=..." parameters. The text is sent as built.
						httppost.setEntity(new StringEntity(urlString.substring(urlString.indexOf("?")+1)));
		
						// execute the request and get the response.
						httpResponse = httpclient.execute(httppost);
						inputStream = httpResponse.getEntity().getContent();
						
						//Get the data in the entity
						int contentLength = (int) httpResponse.getEntity().getContentLength();
						// A negative length only means the server gave no length. Reading
						// continues to end of stream regardless.
						if (contentLength < 0)
						{
							Log.e(EMPTY_STRING, "The HTTP response is too long.");
						}
		
						// Read response to string
						byte[] data = new byte[256];
						int len = 0;
						while (-1 != (len = inputStream.read(data)) )
						{
							// Each 256-byte chunk is decoded separately with the platform default
							// charset.
							buffer.append(new String(data, 0, len));
						}
						// Close inputstream
						inputStream.close();
					}
					catch(Exception e)
					{
						// ClientProtocolException and SSLException are both IOExceptions, so all
						// of them map to HTTP_ERROR, as does IllegalStateException. Only other
						// exception types yield COMMUNICATION_EXCEPTION.
						state = COMMUNICATION_HTTP_ERROR;
						if(e instanceof ClientProtocolException)
						{
							Log.e(TAG, "Http protocol error occured.", e);
						}
						else if(e instanceof IllegalStateException)
						{
							Log.e(TAG, "Could not get a HTTP response from the server.", e);
						}
						else if(e instanceof IOException)
						{
							Log.e(TAG, "Could not establish a HTTP connection to the server or could not get a response properly from the server." , e);
							if (e instanceof SSLException)
							{
								Log.d("UTILS", "SSL Exception");
							}
						}
						else
						{
							Log.e(TAG, "Caught Exception", e);
							state = COMMUNICATION_EXCEPTION;
						}
						e.printStackTrace();
					}		
				}
				response = buffer.toString();
				// The listener runs on this background thread, not the caller's thread. Every
				// TransactionListener and RegistrationListener callback therefore arrives off the
				// main thread.
				if (listener != null)
				{
					//Invoke the registered listener and pass the response that we recieved
					//from the server.
					listener.httpSessionCompleted(response, state);
				}
			}
		};
		// sendData returns right away. The result reaches the caller only through the listener
		// chain.
		mThread.start();
	}


	/**
	 * Holds the instance and context so the background thread can route the response back into
	 * this transaction.
	 */
	private class CommListener implements HttpSessionListener 
	{
		private Context context;
		private Transaction trans;
		
		public CommListener(Context context, Transaction trans)
		{
			this.context = context;
			this.trans = trans;
		}
		
		@Override
		public void httpSessionCompleted(String httpsSessionResponse, int state) 
		{
			trans.httpSessionCompleted(context, httpsSessionResponse, state);
		}
		
	}
}
