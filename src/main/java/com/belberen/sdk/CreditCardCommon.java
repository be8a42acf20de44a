/*
 * Holds the fixed strings and numbers from which messages for the card payment server are built,
 * plus three lookups that pick routing values by tender type. Each field whose name has S is an
 * opening tag. The field of the same name with E is its closing tag, made by putting a slash after
 * the opening bracket. Tag names are short codes in runs: digits, single letters, then AA to AZ,
 * BA to BZ and later blocks, with no two fields sharing a name. getServerFromTag, getServerToTag
 * and getServerMsgTag share one shape: each switches on a TENDERTYPE constant and returns a
 * matching routing string, or an empty string for any other input. They read only constants and
 * keep no state, so they can be called in any order.
 */
package com.belberen.sdk;

// Contains the XML tags used with the Credit Card/Payment Processor server
class CreditCardCommon
{
	/**
	 * The header tags for from, to and message type use the digit names 0, 1 and 2, so they cannot
	 * clash with the letter names used by every other field.
	 */
	static public final String CA_S_FROM_TAG =						"<0>";
	static public final String CA_E_FROM_TAG =						"</0>";
	static public final String CA_S_TO_TAG =						"<1>";
	static public final String CA_E_TO_TAG =						"</1>";
	/**
	 * The message type tag closes the digit run; no other tag in the class uses a digit name.
	 */
	static public final String CA_S_MSG_TYPE_TAG =					"<2>";
	static public final String CA_E_MSG_TYPE_TAG =					"</2>";
	/**
	 * The single-letter names run from A here to Z at the grand total tag, one letter per field in
	 * declaration order.
	 */
	static public final String CA_S_ID_TAG =						"<A>";
	static public final String CA_E_ID_TAG =						"</A>";
	static public final String CA_S_DATE_TAG =						"<B>";
	static public final String CA_E_DATE_TAG =						"</B>";
	/**
	 * The transaction type tag C carries a value, and the plain words declared further down, such
	 * as CA_SALE_STR, are candidate values; this class does not link the two itself.
	 */
	static public final String CA_S_TRANSACTION_TYPE_TAG =			"<C>";
	static public final String CA_E_TRANSACTION_TYPE_TAG =			"</C>";
	static public final String CA_S_TRACK1_TAG =					"<D>";
	static public final String CA_E_TRACK1_TAG =					"</D>";
	static public final String CA_S_FULLNAME_TAG =					"<E>";
	static public final String CA_E_FULLNAME_TAG =					"</E>";
	/**
	 * The account number and expiry date take the adjacent letters F and G.
	 */
	static public final String CA_S_ACCOUNTNUM_TAG =				"<F>";
	static public final String CA_E_ACCOUNTNUM_TAG =				"</F>";
	static public final String CA_S_EXPDATE_TAG =					"<G>";
	static public final String CA_E_EXPDATE_TAG =					"</G>";
	static public final String CA_S_ADDRESS_TAG =					"<H>";
	static public final String CA_E_ADDRESS_TAG =					"</H>";
	static public final String CA_S_ZIP_TAG =						"<I>";
	static public final String CA_E_ZIP_TAG =						"</I>";
	static public final String CA_S_SERVERID_TAG =					"<J>";
	static public final String CA_E_SERVERID_TAG =					"</J>";
	static public final String CA_S_CLERKNUM_TAG =					"<K>";
	static public final String CA_E_CLERKNUM_TAG =					"</K>";
	static public final String CA_S_CABNUM_TAG =					"<L>";
	static public final String CA_E_CABNUM_TAG =					"</L>";
	static public final String CA_S_INVOICENUM_TAG =				"<M>";
	static public final String CA_E_INVOICENUM_TAG =				"</M>";
	/**
	 * TIMEON and TIMEOFF are N and O, kept as separate tags rather than one range value.
	 */
	static public final String CA_S_TIMEON_TAG =					"<N>";
	static public final String CA_E_TIMEON_TAG =					"</N>";
	static public final String CA_S_TIMEOFF_TAG =					"<O>";
	static public final String CA_E_TIMEOFF_TAG =					"</O>";
	static public final String CA_S_TRIPMILES_TAG =					"<P>";
	static public final String CA_E_TRIPMILES_TAG =					"</P>";
	static public final String CA_S_HOOKUP_TAG =					"<Q>";
	static public final String CA_E_HOOKUP_TAG =					"</Q>";
	static public final String CA_S_FOOD_TAG =						"<R>";
	static public final String CA_E_FOOD_TAG =						"</R>";
	static public final String CA_S_BEVERAGE_TAG =					"<S>";
	static public final String CA_E_BEVERAGE_TAG =					"</S>";
	/**
	 * The money fields run T through Z: amount of sale, tax, subtotal, tips, extras, tolls and
	 * grand total. Each is a separate tag, so the class itself checks no sum between them.
	 */
	static public final String CA_S_AMOUNTOFSALE_TAG =				"<T>";
	static public final String CA_E_AMOUNTOFSALE_TAG =				"</T>";
	static public final String CA_S_TAX_TAG =						"<U>";
	static public final String CA_E_TAX_TAG =						"</U>";
	static public final String CA_S_SUBTOTAL_TAG =					"<V>";
	static public final String CA_E_SUBTOTAL_TAG =					"</V>";
	static public final String CA_S_TIPS_TAG =						"<W>";
	static public final String CA_E_TIPS_TAG =						"</W>";
	static public final String CA_S_EXTRAS_TAG =					"<X>";
	static public final String CA_E_EXTRAS_TAG =					"</X>";
	static public final String CA_S_TOLLS_TAG =						"<Y>";
	static public final String CA_E_TOLLS_TAG =						"</Y>";
	/**
	 * Z ends the single-letter run, so the next field starts the two-letter names.
	 */
	static public final String CA_S_GRANDTOTAL_TAG =				"<Z>";
	static public final String CA_E_GRANDTOTAL_TAG =				"</Z>";
	/**
	 * Two-letter names start here and run AA through AZ in declaration order, continuing straight
	 * on from Z.
	 */
	static public final String CA_S_OFFLINE_TAG =					"<AA>";
	static public final String CA_E_OFFLINE_TAG =					"</AA>";
	static public final String CA_S_DATATOBESENT_TAG =				"<AB>";
	static public final String CA_E_DATATOBESENT_TAG =				"</AB>";
	/**
	 * The response code (AC) and response text (AD) tags are separate from the processor response
	 * code (AY) further down, so a message can carry both kinds of code.
	 */
	static public final String CA_S_RESPONSE_CODE_TAG =				"<AC>";
	static public final String CA_E_RESPONSE_CODE_TAG =			"</AC>";
	static public final String CA_S_RESPONSE_TEXT_TAG =				"<AD>";
	static public final String CA_E_RESPONSE_TEXT_TAG =				"</AD>";
	static public final String CA_S_RESPONSE_AVS_TAG =				"<AE>";
	static public final String CA_E_RESPONSE_AVS_TAG =				"</AE>";
	static public final String CA_S_APPROVAL_CODE_TAG =				"<AF>";
	static public final String CA_E_APPROVAL_CODE_TAG =				"</AF>";
	/**
	 * The three ORG tags here (AG, AH) and the two later ones (AK, AL) each pair with a field that
	 * has the same name without ORG, such as the approval code at AF.
	 */
	static public final String CA_S_ORG_APPROVAL_CODE_TAG =			"<AG>";
	static public final String CA_E_ORG_APPROVAL_CODE_TAG =			"</AG>";
	static public final String CA_S_ORG_AMOUNT_TAG =				"<AH>";
	static public final String CA_E_ORG_AMOUNT_TAG =				"</AH>";
	static public final String CA_S_CARD_PRESENT_TAG =				"<AI>";
	static public final String CA_E_CARD_PRESENT_TAG =				"</AI>";
	/**
	 * TRACK1 sits at D in the single-letter run, while TRACK2 is AJ in the two-letter run, so the
	 * two track tags are not adjacent.
	 */
	static public final String CA_S_TRACK2_TAG =					"<AJ>";
	static public final String CA_E_TRACK2_TAG =					"</AJ>";
	static public final String CA_S_ORG_ID_TAG =					"<AK>";
	static public final String CA_E_ORG_ID_TAG =					"</AK>";
	static public final String CA_S_ORG_TRANSACTION_TYPE_TAG =		"<AL>";
	static public final String CA_E_ORG_TRANSACTION_TYPE_TAG =		"</AL>";
	static public final String CA_S_STORAGE_TAG =					"<AM>";
	static public final String CA_E_STORAGE_TAG =					"</AM>";
	static public final String CA_S_PIN_BLOCK_TAG =					"<AN>";
	static public final String CA_E_PIN_BLOCK_TAG =					"</AN>";
	/**
	 * The key serial number tag AO is separate from the E2E_KSN tag CE declared later; each has
	 * its own name.
	 */
	static public final String CA_S_KEY_SERIAL_NUMBER_TAG =			"<AO>";
	static public final String CA_E_KEY_SERIAL_NUMBER_TAG =			"</AO>";
	static public final String CA_S_POS_DEVICE_ID_TAG =				"<AP>";
	static public final String CA_E_POS_DEVICE_ID_TAG =				"</AP>";
	static public final String CA_S_CASH_BACK_TAG =					"<AQ>";
	static public final String CA_E_CASH_BACK_TAG =					"</AQ>";
	static public final String CA_S_DATA_SOURCE_TAG =				"<AR>";
	static public final String CA_E_DATA_SOURCE_TAG =				"</AR>";
	static public final String CA_S_VERSION_TAG =					"<AS>";
	static public final String CA_E_VERSION_TAG =					"</AS>";
	/**
	 * CVVI and CVV are consecutive (AT, AU), and the response value for CVV comes right after at
	 * AV.
	 */
	static public final String CA_S_CVVI_TAG =						"<AT>";
	static public final String CA_E_CVVI_TAG =						"</AT>";
	static public final String CA_S_CVV_TAG =						"<AU>";
	static public final String CA_E_CVV_TAG =						"</AU>";
	static public final String CA_S_RESPONSE_CVV_TAG =				"<AV>";
	static public final String CA_E_RESPONSE_CVV_TAG =				"</AV>";
	static public final String CA_S_PURCHASE_LEVEL_TAG =			"<AW>";
	static public final String CA_E_PURCHASE_LEVEL_TAG =			"</AW>";
	static public final String CA_S_PURCHASE_CODE_TAG =				"<AX>";
	static public final String CA_E_PURCHASE_CODE_TAG =				"</AX>";
	/**
	 * AY is the processor response code, separate from the response code at AC.
	 */
	static public final String CA_S_PROCESSOR_RESPONSE_CODE_TAG =	"<AY>";
	static public final String CA_E_PROCESSOR_RESPONSE_CODE_TAG =	"</AY>";
	/**
	 * AZ ends the AA to AZ run; the next field starts the B block.
	 */
	static public final String CA_S_MODIFIER_TAG =					"<AZ>";
	static public final String CA_E_MODIFIER_TAG =					"</AZ>";
	/**
	 * The BA through BZ run continues here in declaration order.
	 */
	static public final String CA_S_CARD_READER_TYPE_TAG =			"<BA>";
	static public final String CA_E_CARD_READER_TYPE_TAG =			"</BA>";
	static public final String CA_S_MERCHANT_ID_TAG =				"<BB>";
	static public final String CA_E_MERCHANT_ID_TAG =				"</BB>";
	static public final String CA_S_TERMINAL_ID_TAG =				"<BC>";
	static public final String CA_E_TERMINAL_ID_TAG =				"</BC>";
	/**
	 * BD to BH form the recurring group: the flag, effective date, frequency, payment count and
	 * response tags.
	 */
	static public final String CA_S_IS_RECURRING_TAG =				"<BD>";
	static public final String CA_E_IS_RECURRING_TAG =				"</BD>";
	static public final String CA_S_RECURRING_EFFECTIVE_DATE_TAG =	"<BE>";
	static public final String CA_E_RECURRING_EFFECTIVE_DATE_TAG =	"</BE>";
	static public final String CA_S_RECURRING_FREQUENCY_TAG =		"<BF>";
	static public final String CA_E_RECURRING_FREQUENCY_TAG =		"</BF>";
	static public final String CA_S_RECURRING_PAYMENTS_TAG =		"<BG>";
	static public final String CA_E_RECURRING_PAYMENTS_TAG =		"</BG>";
	static public final String CA_S_RECURRING_RESPONSE_TAG =		"<BH>";
	static public final String CA_E_RECURRING_RESPONSE_TAG =		"</BH>";
	static public final String CA_S_REFERENCE_NUMBER_TAG =			"<BI>";
	static public final String CA_E_REFERENCE_NUMBER_TAG =			"</BI>";
	static public final String CA_S_TAX_EXEMPT_TAG =				"<BJ>";
	static public final String CA_E_TAX_EXEMPT_TAG =				"</BJ>";
	/**
	 * The CUSTOMER_BILLING fields BK to BO differ from the BILLING fields MA to MK declared later;
	 * both sets exist side by side with different tag names.
	 */
	static public final String CA_S_CUSTOMER_BILLING_NAME_TAG =		"<BK>";
	static public final String CA_E_CUSTOMER_BILLING_NAME_TAG =		"</BK>";
	static public final String CA_S_CUSTOMER_BILLING_CITY_TAG =		"<BL>";
	static public final String CA_E_CUSTOMER_BILLING_CITY_TAG =		"</BL>";
	static public final String CA_S_CUSTOMER_BILLING_STATE_TAG =	"<BM>";
	static public final String CA_E_CUSTOMER_BILLING_STATE_TAG =	"</BM>";
	static public final String CA_S_CUSTOMER_BILLING_PHONE_TAG =	"<BN>";
	static public final String CA_E_CUSTOMER_BILLING_PHONE_TAG =	"</BN>";
	static public final String CA_S_CUSTOMER_BILLING_EMAIL_TAG =	"<BO>";
	static public final String CA_E_CUSTOMER_BILLING_EMAIL_TAG =	"</BO>";
	/**
	 * BP through BS hold the bank routing number, account number, account type and check number.
	 */
	static public final String CA_S_BANK_ROUTING_NUMBER_TAG =		"<BP>";
	static public final String CA_E_BANK_ROUTING_NUMBER_TAG =		"</BP>";
	static public final String CA_S_BANK_ACCOUNT_NUMBER_TAG =		"<BQ>";
	static public final String CA_E_BANK_ACCOUNT_NUMBER_TAG =		"</BQ>";
	static public final String CA_S_BANK_ACCOUNT_TYPE_TAG =			"<BR>";
	static public final String CA_E_BANK_ACCOUNT_TYPE_TAG =			"</BR>";
	static public final String CA_S_CHECK_NUMBER_TAG =				"<BS>";
	static public final String CA_E_CHECK_NUMBER_TAG =				"</BS>";
	static public final String CA_S_MEMO_TAG =						"<BT>";
	static public final String CA_E_MEMO_TAG =						"</BT>";
	/**
	 * Longitude (BU) is declared before latitude (BV), so the order here is not latitude first.
	 */
	static public final String CA_S_LONGITUDE_TAG =					"<BU>";
	static public final String CA_E_LONGITUDE_TAG =					"</BU>";
	static public final String CA_S_LATITUDE_TAG =					"<BV>";
	static public final String CA_E_LATITUDE_TAG =					"</BV>";
	static public final String CA_S_BALANCE_TAG =					"<BW>";
	static public final String CA_E_BALANCE_TAG =					"</BW>";
	static public final String CA_S_CARD_TYPE_TAG =					"<BX>";
	static public final String CA_E_CARD_TYPE_TAG =					"</BX>";
	static public final String CA_S_EDC_TYPE_TAG =					"<BY>";
	static public final String CA_E_EDC_TYPE_TAG =					"</BY>";
	/**
	 * BZ ends the B block; the next field continues in the C block.
	 */
	static public final String CA_S_AUTHORIZED_AMOUNT_TAG =			"<BZ>";
	static public final String CA_E_AUTHORIZED_AMOUNT_TAG =			"</BZ>";
	/**
	 * CA here is a tag name in the C block and is unrelated to the CA_ prefix that every field
	 * name in this class carries.
	 */
	static public final String CA_S_APP_VERSION_TAG =				"<CA>";
	static public final String CA_E_APP_VERSION_TAG =				"</CA>";
	static public final String CA_S_ORG_GATEWAY_REF_NUM_TAG =	"<CB>";
	static public final String CA_E_ORG_GATEWAY_REF_NUM_TAG =	"</CB>";
	static public final String CA_S_TRANSACTION_HASH_TAG =		"<CC>";
	static public final String CA_E_TRANSACTION_HASH_TAG =		"</CC>";
	/**
	 * The E2E tags are CD, CE and CG to CI, with the peripheral serial number tag CF placed
	 * between them.
	 */
	static public final String CA_S_E2E_MODE_TAG =				"<CD>";
	static public final String CA_E_E2E_MODE_TAG =				"</CD>";
	static public final String CA_S_E2E_KSN_TAG =					"<CE>";
	static public final String CA_E_E2E_KSN_TAG =					"</CE>";
	static public final String CA_S_PERIPHERAL_SERIAL_NUMBER_TAG =	"<CF>";
	static public final String CA_E_PERIPHERAL_SERIAL_NUMBER_TAG =	"</CF>";
	static public final String CA_S_E2E_SCHEME_TAG =				"<CG>";
	static public final String CA_E_E2E_SCHEME_TAG =				"</CG>";
	static public final String CA_S_E2E_TRAN_KEY_SCHEME_TAG =		"<CH>";
	static public final String CA_E_E2E_TRAN_KEY_SCHEME_TAG =		"</CH>";
	static public final String CA_S_E2E_ALGORITHM_TAG =			"<CI>";
	static public final String CA_E_E2E_ALGORITHM_TAG =			"</CI>";
	/**
	 * CJ is the last tag of the C block; no field uses any name from CK through DZ.
	 */
	static public final String CA_S_TAXED_AMOUNT_TAG =				"<CJ>";
	static public final String CA_E_TAXED_AMOUNT_TAG =				"</CJ>";
	/**
	 * The image tags jump to the E block, EA through ED, for format, data, width and height.
	 */
	static public final String CA_S_IMAGE_FORMAT_TAG =						"<EA>";
	static public final String CA_E_IMAGE_FORMAT_TAG =						"</EA>";
	static public final String CA_S_IMAGE_DATA_TAG =						"<EB>";
	static public final String CA_E_IMAGE_DATA_TAG =						"</EB>";
	static public final String CA_S_IMAGE_WIDTH_TAG =						"<EC>";
	static public final String CA_E_IMAGE_WIDTH_TAG =						"</EC>";
	static public final String CA_S_IMAGE_HEIGHT_TAG =						"<ED>";
	static public final String CA_E_IMAGE_HEIGHT_TAG =						"</ED>";
	static public final String CA_S_INQUIRY_FLAG_TAG =      "<IF>";
	static public final String CA_E_INQUIRY_FLAG_TAG =      "</IF>";
	/**
	 * The tax detail tags occupy TA through TG. TA and TB read by name as a container and its
	 * item, but this class only stores the strings and imposes no nesting.
	 */
	static public final String CA_S_TAX_INFO_TAG =						"<TA>";
	static public final String CA_E_TAX_INFO_TAG =						"</TA>";
	static public final String CA_S_TAX_ITEM_TAG =						"<TB>";
	static public final String CA_E_TAX_ITEM_TAG =						"</TB>";
	static public final String CA_S_TAX_FAMILY_TAG =						"<TC>";
	static public final String CA_E_TAX_FAMILY_TAG =						"</TC>";
	static public final String CA_S_TAX_RATE_TAG =						"<TD>";
	static public final String CA_E_TAX_RATE_TAG =						"</TD>";
	static public final String CA_S_TAX_AMOUNT_TAG =						"<TE>";
	static public final String CA_E_TAX_AMOUNT_TAG =						"</TE>";
	static public final String CA_S_TAX_MERCHANT_TAX_ID_TAG =						"<TF>";
	static public final String CA_E_TAX_MERCHANT_TAX_ID_TAG =						"</TF>";
	static public final String CA_S_TAX_DESCRIPTION_TAG =						"<TG>";
	static public final String CA_E_TAX_DESCRIPTION_TAG =						"</TG>";
	/**
	 * The line-item tags run LA through LO. LA and LB are the list and single-item wrappers by
	 * name, and LC onward are per-item values.
	 */
	static public final String CA_S_L3_ITEMS_TAG =						"<LA>";
	static public final String CA_E_L3_ITEMS_TAG =						"</LA>";
	static public final String CA_S_L3_ITEM_TAG =						"<LB>";
	static public final String CA_E_L3_ITEM_TAG =						"</LB>";
	static public final String CA_S_L3_PRODUCT_CODE_TAG =						"<LC>";
	static public final String CA_E_L3_PRODUCT_CODE_TAG =						"</LC>";
	static public final String CA_S_L3_DESCRIPTION_TAG =						"<LD>";
	static public final String CA_E_L3_DESCRIPTION_TAG =						"</LD>";
	static public final String CA_S_L3_QUANTITY_TAG =						"<LE>";
	static public final String CA_E_L3_QUANTITY_TAG =						"</LE>";
	static public final String CA_S_L3_UNIT_COST_TAG =						"<LF>";
	static public final String CA_E_L3_UNIT_COST_TAG =						"</LF>";
	static public final String CA_S_L3_UNIT_TAX_TAG =						"<LG>";
	static public final String CA_E_L3_UNIT_TAX_TAG =						"</LG>";
	static public final String CA_S_L3_UNIT_OF_MEASURE_TAG =						"<LH>";
	static public final String CA_E_L3_UNIT_OF_MEASURE_TAG =						"</LH>";
	/**
	 * LI is a tax-detail tag inside the line-item block, separate from the T block tax tags above.
	 */
	static public final String CA_S_L3_TAX_DETAIL_TAG =						"<LI>";
	static public final String CA_E_L3_TAX_DETAIL_TAG =						"</LI>";
	static public final String CA_S_L3_DISCOUNT_AMOUNT_TAG =						"<LJ>";
	static public final String CA_E_L3_DISCOUNT_AMOUNT_TAG =						"</LJ>";
	static public final String CA_S_L3_DISCOUNT_RATE_TAG =						"<LK>";
	static public final String CA_E_L3_DISCOUNT_RATE_TAG =						"</LK>";
	static public final String CA_S_L3_TOTAL_ITEM_AMOUNT_TAG =						"<LL>";
	static public final String CA_E_L3_TOTAL_ITEM_AMOUNT_TAG =						"</LL>";
	static public final String CA_S_L3_ITEM_IS_CREDIT_TAG =						"<LM>";
	static public final String CA_E_L3_ITEM_IS_CREDIT_TAG =						"</LM>";
	static public final String CA_S_L3_ITEM_IS_ZERO_COST_TAG =						"<LN>";
	static public final String CA_E_L3_ITEM_IS_ZERO_COST_TAG =						"</LN>";
	static public final String CA_S_L3_ITEM_COMMODITY_CODE_TAG =						"<LO>";
	static public final String CA_E_L3_ITEM_COMMODITY_CODE_TAG =						"</LO>";
	/**
	 * From here to the extended tags, each declaration puts its value on a later line. The value
	 * is still one string literal, so the split layout does not change the field. The billing
	 * fields use MA through MK.
	 */
	static public final String CA_S_BILLING_FIRSTNAME_TAG =

"<MA>";
	static public final String CA_E_BILLING_FIRSTNAME_TAG =

"</MA>";
	static public final String CA_S_BILLING_LASTNAME_TAG =

"<MB>";
	static public final String CA_E_BILLING_LASTNAME_TAG =

"</MB>";
	static public final String CA_S_BILLING_COMPANYNAME_TAG =

"<MC>";
	static public final String CA_E_BILLING_COMPANYNAME_TAG =

"</MC>";
	static public final String CA_S_BILLING_ADDRESS_TAG =

"<MD>";
	static public final String CA_E_BILLING_ADDRESS_TAG =

"</MD>";
	static public final String CA_S_BILLING_CITY_TAG =

"<ME>";
	static public final String CA_E_BILLING_CITY_TAG =

"</ME>";
	static public final String CA_S_BILLING_STATE_TAG =

"<MF>";
	static public final String CA_E_BILLING_STATE_TAG =

"</MF>";
	static public final String CA_S_BILLING_COUNTRY_TAG =

"<MG>";
	static public final String CA_E_BILLING_COUNTRY_TAG =

"</MG>";
	static public final String CA_S_BILLING_ZIPCODE_TAG =

"<MH>";
	static public final String CA_E_BILLING_ZIPCODE_TAG =

"</MH>";
	static public final String CA_S_BILLING_PHONENUM_TAG =

"<MI>";
	static public final String CA_E_BILLING_PHONENUM_TAG =

"</MI>";
	static public final String CA_S_BILLING_FAXNUM_TAG =

"<MJ>";
	static public final String CA_E_BILLING_FAXNUM_TAG =

"</MJ>";
	static public final String CA_S_BILLING_EMAIL_TAG =

"<MK>";
	static public final String CA_E_BILLING_EMAIL_TAG =

"</MK>";
	/**
	 * The extended fields use NH through NR; no field in this class uses NA to NG.
	 */
	static public final String CA_S_EXTENDED_SHIPPINGCOSTAMT_TAG =

"<NH>";
	static public final String CA_E_EXTENDED_SHIPPINGCOSTAMT_TAG =

"</NH>";
	static public final String CA_S_EXTENDED_SHIPPINGCOSTRATE_TAG =

"<NI>";
	static public final String CA_E_EXTENDED_SHIPPINGCOSTRATE_TAG =

"</NI>";
	static public final String CA_S_EXTENDED_SHIPPINGTAXAMT_TAG =

"<NJ>";
	static public final String CA_E_EXTENDED_SHIPPINGTAXAMT_TAG =

"</NJ>";
	static public final String CA_S_EXTENDED_SHIPPINGTAXRATE_TAG =

"<NK>";
	static public final String CA_E_EXTENDED_SHIPPINGTAXRATE_TAG =

"</NK>";
	static public final String CA_S_EXTENDED_DUTYAMOUNT_TAG =

"<NL>";
	static public final String CA_E_EXTENDED_DUTYAMOUNT_TAG =

"</NL>";
	static public final String CA_S_EXTENDED_DISCOUNTAMOUNT_TAG =

"<NM>";
	static public final String CA_E_EXTENDED_DISCOUNTAMOUNT_TAG =

"</NM>";
	static public final String CA_S_EXTENDED_LINEITEMCOUNT_TAG =

"<NN>";
	static public final String CA_E_EXTENDED_LINEITEMCOUNT_TAG =

"</NN>";
	static public final String CA_S_EXTENDED_CUSTOMERVATNUM_TAG =

"<NO>";
	static public final String CA_E_EXTENDED_CUSTOMERVATNUM_TAG =

"</NO>";
	static public final String CA_S_EXTENDED_VATINVOICE_TAG =

"<NP>";
	static public final String CA_E_EXTENDED_VATINVOICE_TAG =

"</NP>";
	static public final String CA_S_EXTENDED_COMMODITYCODE_TAG =

"<NQ>";
	static public final String CA_E_EXTENDED_COMMODITYCODE_TAG =

"</NQ>";
	/**
	 * NR is the last tag declared; the fields after it are plain values, not tags.
	 */
	static public final String CA_S_EXTENDED_TRANSACTION_INFO_TAG =

"<NR>";
	static public final String CA_E_EXTENDED_TRANSACTION_INFO_TAG =

"</NR>";

									
	/**
	 * These transaction type words are plain text, not tags, and their spelling is not uniform.
	 * CA_AUTH_ONLY_STR contains a space, while BalanceInquiry and AddValue are written as single
	 * words, so exact matching must use these constants rather than retyped strings.
	 */
	static public final String CA_SALE_STR =						"Sale";
	static public final String CA_VOID_STR =						"Void";
	static public final String CA_RETURN_STR =						"Return";
	static public final String CA_FORCE_STR =						"Force";
	static public final String CA_RETRY_STR =						"Retry";
	static public final String CA_AUTH_ONLY_STR =					"Auth Only";
	static public final String CA_CHARGE_STR =						"Charge";
	static public final String CA_REFUND_STR =						"Refund";
	static public final String CA_BALANCE_INQUIRY_STR =				"BalanceInquiry";
	static public final String CA_ACTIVATE_STR =					"Activate";
	static public final String CA_ADD_VALUE_STR =					"AddValue";
	static public final String CA_DEACTIVATE_STR =					"Deactivate";
	
	/* Response codes and texts */ 
	static public final String CA_APPROVED =						"000";
	/**
	 * Response codes are strings, not numbers, so they compare with equals. The approved and
	 * duplicate approval codes are three digits, while the error codes start with FE or FF.
	 */
	static public final String CA_APPROVED_TEXT =					"AP"; 
	/**
	 * The duplicate approval code has its own text, AP-DUPE, beside the plain approval text AP.
	 */
	static public final String CA_APPROVED_DUPE =					"094"; 
	static public final String CA_APPROVED_DUPE_TEXT =				"AP-DUPE";
	/**
	 * FE0 through FE4 each have a matching _TEXT constant, but the codes from FE5 on have no text
	 * constant in this class.
	 */
	static public final String CA_DEVICE_NOT_CONFIGURED =			"FE0"; 
	static public final String CA_DEVICE_NOT_CONFIGURED_TEXT =		"Device Not Configured";
	static public final String CA_INVALID_MERCHANT_ACCOUNT =		"FE1";
	static public final String CA_INVALID_MERCHANT_ACCOUNT_TEXT =	"Invalid Merchant Account";	
	static public final String CA_OUT_OF_SEQUENCE =					"FE2";
	static public final String CA_OUT_OF_SEQUENCE_TEXT = 			"Out Of Sequence";
	static public final String CA_PROCESSOR_UNAVAILABLE =			"FE3";
	static public final String CA_PROCESSOR_UNAVAILABLE_TEXT =		"Process Unavailable";
	static public final String CA_NO_RESPONSE_FROM_SERVER =			"FE4";
	static public final String CA_NO_RESPONSE_FROM_SERVER_TEXT =	"No Response From Server";
	/**
	 * The FE codes run FE0 to FE9, then FEA and FEB; FFE and FFF are declared apart from that run.
	 */
	static public final String CA_INVALID_RESPONSE = 				"FE5";
	static public final String CA_INVALID_TRANSACTION_DATA =		"FE6";
	static public final String CA_SERVER_BUSY = 					"FE7";
	static public final String CA_MERCHANT_ACCOUNT_DEACTIVE=		"FE8";
	static public final String CA_TRANSACTION_NOT_SUPPORTED =		"FE9";
	static public final String CA_MERCHANT_NOT_ALLOWED =			"FEA";
	static public final String CA_INVALID_PROCESSOR_INFO =			"FEB";
	/**
	 * FFE and FFF close the list and have no _TEXT constants.
	 */
	static public final String CA_PROCESSOR_ERROR =					"FFE";
	static public final String CA_UNSPECIFIED_ERROR =				"FFF";
	

	/* Request types */
	static final public int CCD_TRANSACTION_REQUEST =				1301;

	/**
	 * Routing values for the gift, ACH and cash servers. In each group the message value is the to
	 * value followed by 00, for example to 21 gives message 2100. ACH and cash use the same value
	 * for from and to, and gift does not.
	 */
	static final public String CA_GIFTCARDSERVER_FROM_TAG =			"8";
	static final public String CA_GIFTCARDSERVER_TO_TAG =			"21";
	static final public String CA_GIFTCARDSERVER_MSG_TAG =			"2100";
	static final public String CA_ACHSERVER_FROM_TAG =				"24";
	static final public String CA_ACHSERVER_TO_TAG =				"24";
	static final public String CA_ACHSERVER_MSG_TAG =				"2400";
	static final public String CA_CASHSERVER_FROM_TAG =				"25";
	static final public String CA_CASHSERVER_TO_TAG =				"25";
	static final public String CA_CASHSERVER_MSG_TAG =				"2500";

	/**
	 * Starts from an empty string and replaces it only for ACH, cash, check or gift.
	 * TENDERTYPE_NONE, TENDERTYPE_CREDIT and any other int match no case and return the empty
	 * string, never null. Example: getServerFromTag(3) takes the check case and returns 25, the
	 * cash value; getServerFromTag(4) returns the empty string.
	 */
	public static String getServerFromTag(int tenderType)
	{
		String fromDest = "";

		// The case labels name TENDERTYPE constants declared at the end of the class; Java allows
		// this because they are compile-time constants.
		switch (tenderType)
		{
			case TENDERTYPE_ACH:
				fromDest = CA_ACHSERVER_FROM_TAG;
				break;
			case TENDERTYPE_CASH:
				fromDest = CA_CASHSERVER_FROM_TAG;
				break;
			// The check case returns the cash server value, so checks and cash share one from
			// value.
			case TENDERTYPE_CHECK:
				fromDest = CA_CASHSERVER_FROM_TAG;
				break;
			// This is the last case, so the missing break lets nothing fall through.
			case TENDERTYPE_GIFT:
				fromDest = CA_GIFTCARDSERVER_FROM_TAG;
		}

		return fromDest;
	}

	/**
	 * Same shape as getServerFromTag but returns the to value. Example: TENDERTYPE_ACH returns 24,
	 * equal to its from value, while TENDERTYPE_GIFT returns 21, unlike its from value of 8.
	 * Unlisted types, including credit, return the empty string.
	 */
	public static String getServerToTag(int tenderType)
	{
		String toDest = "";

		switch (tenderType)
		{
			case TENDERTYPE_ACH:
				toDest = CA_ACHSERVER_TO_TAG;
				break;
			case TENDERTYPE_CASH:
				toDest = CA_CASHSERVER_TO_TAG;
				break;
			// As in getServerFromTag, check tender gets the cash value.
			case TENDERTYPE_CHECK:
				toDest = CA_CASHSERVER_TO_TAG;
				break;
			case TENDERTYPE_GIFT:
				toDest = CA_GIFTCARDSERVER_TO_TAG;
		}

		return toDest;
	}

	/**
	 * Returns the message value for the tender type in the same way. Example: getServerMsgTag(5)
	 * returns 2100, and getServerMsgTag(0) returns the empty string. A caller that builds a
	 * message from all three lookups gets three empty strings for credit.
	 */
	public static String getServerMsgTag(int tenderType)
	{
		String msgDest = "";

		switch (tenderType)
		{
			case TENDERTYPE_ACH:
				msgDest = CA_ACHSERVER_MSG_TAG;
				break;
			case TENDERTYPE_CASH:
				msgDest = CA_CASHSERVER_MSG_TAG;
				break;
			// The check case again takes the cash value, so cash and check produce the same
			// message value.
			case TENDERTYPE_CHECK:
				msgDest = CA_CASHSERVER_MSG_TAG;
				break;
			case TENDERTYPE_GIFT:
				msgDest = CA_GIFTCARDSERVER_MSG_TAG;
		}

		return msgDest;
	}

	/**
	 * The tender type codes are the ints the three lookups switch on, running 0 to 5 with no gaps.
	 */
	static final public int TENDERTYPE_NONE =						0; 
	static final public int TENDERTYPE_ACH =						1;
	static final public int TENDERTYPE_CASH =						2;
	static final public int TENDERTYPE_CHECK =						3;
	/**
	 * Credit has no case in any of the three lookups, so all of them return the empty string for
	 * it.
	 */
	static final public int TENDERTYPE_CREDIT =						4;
	static final public int TENDERTYPE_GIFT =						5;
	/**
	 * TENDERTYPE_MAXNUM holds the same value as TENDERTYPE_GIFT, the highest code defined, so
	 * adding a new tender type means raising it.
	 */
	static final public int TENDERTYPE_MAXNUM =						5;
}
