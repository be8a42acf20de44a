/*
 * Drives registration, each transaction type, void checks, sequence recovery, failure reporting,
 * signature upload and extra connection parameters through Transaction's public calls, against a
 * gateway started fresh for each test. register() writes the preferences a registration stores and
 * loads them, so most tests start registered. Listener callbacks are handed to the test through
 * the blocking queues in Outcomes and Registrations, whose next() waits up to 20 seconds and fails
 * when nothing arrives. The gateway records each raw request body, and tag() reads one tagged
 * field from it.
 */
package com.belberen.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static example.gateway.GatewayStandIn.tag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import example.gateway.GatewayStandIn;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK's jobs through its public calls, against the gateway stand-in. The licence server always
 * refuses, so tests begin behind the licence check with the values a successful registration stores.
 */
@RunWith(HttpTestRunner.class)
public class TransactionTest
{
	private static final String LICENSE = "ABCD-EFGH-IJKL";
	private static final String PHONE = "5551234567";
	private static final String VISA = "4111111111111111";
	private static final String EXP = "1239";

	private Context ctx;
	private GatewayStandIn gateway;
	private final Outcomes outcomes = new Outcomes();

	@Before
	public void setUp() throws Exception
	{
		// Stored registration is cleared and the test-host switch reset, so every test starts
		// unregistered against the default host before the gateway starts.
		ctx = RuntimeEnvironment.getApplication();
		new Transaction(ctx).clearRegistrationInfo(ctx);
		Transaction.useTestHost(false);
		gateway = GatewayStandIn.start();
	}

	@After
	public void tearDown()
	{
		// These settings are set through static calls, so they are reset here to keep one test's
		// choices out of the next.
		Transaction.setAdditionalConnectionParameters(null);
		Transaction.useTestHost(false);
		stopGateway();
	}

	// ---- registration -------------------------------------------------------------------------

	@Test
	public void registrationRefusedByLicenceServerStoresNothing() throws Exception
	{
		Transaction.useTestHost(true);
		Registrations listener = new Registrations();
		Transaction.processRegistration(ctx, listener, LICENSE, PHONE, "WS1");
		// result[0] is the response text and result[1] the success flag, in the order
		// Registrations stores them.
		Object[] result = listener.next();
		assertFalse((Boolean) result[1]);
		assertTrue((String) result[0], ((String) result[0]).contains("refused"));
		assertFalse(Transaction.isRegistered(ctx));
	}

	@Test
	public void registrationRejectsBadValuesBeforeSending() throws Exception
	{
		Registrations listener = new Registrations();
		// A nine-digit phone number and a licence without dashes are refused before anything is
		// sent, with a message naming the bad field.
		expect(RegistrationException.class, () -> Transaction.processRegistration(ctx, listener, LICENSE, "555123456", "WS1"), "Phone Number");
		expect(RegistrationException.class, () -> Transaction.processRegistration(ctx, listener, "ABCDEFGHIJKLMN", PHONE, "WS1"), "License Number");
		// An empty queue after one second shows the listener was never called for the refused
		// values.
		assertNull(listener.queue.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void unregistrationRefusedKeepsRegistration() throws Exception
	{
		register();
		Registrations listener = new Registrations();
		Transaction.processUnregistration(ctx, listener, LICENSE, PHONE, "WS1");
		assertFalse((Boolean) listener.next()[1]);
		// A forced unregistration with a licence not on file also reports failure; the
		// registration and the stored licence survive both calls.
		Transaction.processForcedUnregistration(ctx, listener, "ZZZZ-ZZZZ-ZZZZ", PHONE, "WS1");
		assertFalse((Boolean) listener.next()[1]);
		assertTrue(Transaction.isRegistered(ctx));
		assertEquals(LICENSE, Transaction.getSharedPref(ctx, "LicenseNumber", null));
	}

	@Test
	public void unregistrationRequiresTheLicenseOnFile() throws Exception
	{
		Registrations listener = new Registrations();
		// Before register() no licence is on file, so even the right licence does not match.
		expect(RegistrationException.class, () -> Transaction.processUnregistration(ctx, listener, LICENSE, PHONE, "WS1"), "does not match");
		register();
		expect(RegistrationException.class, () -> Transaction.processUnregistration(ctx, listener, "ZZZZ-ZZZZ-ZZZZ", PHONE, "WS1"), "does not match");
		assertNull(listener.queue.poll(1, TimeUnit.SECONDS));
	}

	// ---- sale -----------------------------------------------------------------------------------

	@Test
	public void keyedSaleApprovedAndCardSanitized() throws Exception
	{
		register();
		CreditCard card = card(VISA, EXP);
		// Setting watched makes Outcomes copy the card's fields at callback time, so the masked
		// number in cardSeen[0] shows the card was sanitized before the listener ran.
		outcomes.watched = card;
		Transaction.processSale(ctx, outcomes, card, "10.00", "1 Main St", "12345", "123");
		HostResponse r = outcomes.approved();
		assertEquals(6, r.getApprovalCode().length());
		assertTrue(r.getGatewayReferenceNumber(), r.getGatewayReferenceNumber().matches("\\d{12}"));
		assertEquals("10.00", r.getAuthorizedAmount());
		assertEquals("10.00", r.getSettlementAmount());
		assertEquals("Address & 5-digit or 9-digit ZIP match", r.getAvsResponseText());
		assertEquals("Match", r.getCvvResponseText());
		assertEquals(CreditCardType.VISA, card.getCardType());
		assertEquals("411111******1111", outcomes.cardSeen[0]);
		// The request itself still carried the full number in tag F.
		assertEquals(VISA, tag(lastRequest(), "F"));
	}

	@Test
	public void swipedSaleSendsTrack1OverTrack2AndClearsBoth() throws Exception
	{
		register();
		CreditCard card = card(VISA, EXP);
		// With both tracks set, track 1 goes in tag D and no AJ tag is sent; both tracks are empty
		// by the time the listener runs.
		card.setTrack1Data("%B4111111111111111^DOE/JOHN^3912101?");
		card.setTrack2Data(";4111111111111111=3912101?");
		outcomes.watched = card;
		Transaction.processSale(ctx, outcomes, card, "5.00", null, null, null);
		outcomes.approved();
		assertEquals("%B4111111111111111^DOE/JOHN^3912101?", tag(lastRequest(), "D"));
		assertFalse(lastRequest().contains("<AJ>"));
		assertEquals("", outcomes.cardSeen[1]);
		assertEquals("", outcomes.cardSeen[2]);

		// With only track 2 set, it is sent in tag AJ instead.
		CreditCard track2Only = card(VISA, EXP);
		track2Only.setTrack2Data(";4111111111111111=3912101?");
		outcomes.watched = track2Only;
		Transaction.processSale(ctx, outcomes, track2Only, "5.00", null, null, null);
		outcomes.approved();
		assertEquals(";4111111111111111=3912101?", tag(lastRequest(), "AJ"));
		assertEquals("", outcomes.cardSeen[2]);
	}

	@Test
	public void saleWithCardFailingLuhnIsDeclined() throws Exception
	{
		register();
		// The last digit is changed so the number fails the Luhn check; the exchange succeeds
		// (NO_ERROR) but the host answers with response code 014.
		Transaction.processSale(ctx, outcomes, card("4111111111111112", EXP), "10.00", null, null, null);
		HostResponse r = outcomes.next();
		assertEquals(TransactionError.NO_ERROR, outcomes.error.getErrorType());
		assertEquals("014", r.getResponseCode());
	}

	@Test
	public void saleUnderACommaLocaleSendsPointAmounts() throws Exception
	{
		register();
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma, yet tag V must still read 10.50; the
		// finally block restores the locale for later tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			Transaction.processSale(ctx, outcomes, card(VISA, EXP), "10.50", null, null, null);
			outcomes.approved();
			assertEquals("10.50", tag(lastRequest(), "V"));
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void formCharactersInFieldsReachTheGatewayAsGiven() throws Exception
	{
		register();
		// '&' and '+' carry meaning in form encoding; tag H must still arrive exactly as given.
		Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", "1 Main St & Unit 2+3", "12345", null);
		outcomes.approved();
		assertEquals("1 Main St & Unit 2+3", tag(lastRequest(), "H"));
	}

	// ---- auth only, force, return, void ---------------------------------------------------------

	@Test
	public void authOnlyForceAndReturnSettleTheirAmount() throws Exception
	{
		register();
		Transaction.useTestHost(true);
		Transaction.processAuthOnly(ctx, outcomes, card(VISA, EXP), "20.00", null, null, null);
		HostResponse auth = outcomes.approved();
		assertEquals("20.00", auth.getSettlementAmount());

		// The force reuses the approval code of the preceding auth-only and settles the same
		// 20.00.
		Transaction.processForce(ctx, outcomes, card(VISA, EXP), "20.00", null, null, null, auth.getApprovalCode());
		HostResponse force = outcomes.approved();
		assertEquals(auth.getApprovalCode(), force.getApprovalCode());
		assertEquals("20.00", force.getSettlementAmount());

		Transaction.processReturn(ctx, outcomes, card(VISA, EXP), "7.50", null, null, null);
		assertEquals("7.50", outcomes.approved().getSettlementAmount());
		assertEquals("Return", tag(lastRequest(), "C"));
	}

	@Test
	public void voidOfApprovedSaleSettlesNothing() throws Exception
	{
		register();
		CreditCard card = card(VISA, EXP);
		Transaction.processSale(ctx, outcomes, card, "12.34", null, null, null);
		HostResponse sale = outcomes.approved();
		// A void takes the original's grand total, transaction id, approval code and type; it
		// keeps the authorized 12.34, settles 0 and sends the original id in tag A.
		Transaction.processVoid(ctx, outcomes, card, sale.getGrandTotal(), sale.getTransactionID(), sale.getApprovalCode(), TransactionType.SALE);
		HostResponse voided = outcomes.approved();
		assertEquals("12.34", voided.getAuthorizedAmount());
		assertEquals("0", voided.getSettlementAmount());
		assertEquals(sale.getTransactionID(), tag(lastRequest(), "A"));
	}

	@Test
	public void voidOfUnknownOriginalIsDeclined() throws Exception
	{
		register();
		// An id and approval code the gateway never issued give response code 025.
		Transaction.processVoid(ctx, outcomes, card(VISA, EXP), "12.34", "999999999", "ZZZ999", TransactionType.SALE);
		assertEquals("025", outcomes.next().getResponseCode());
	}

	@Test
	public void voidWithMissingOriginalsListsThem() throws Exception
	{
		register();
		try
		{
			// Every missing original value is listed in one message, the valid card is not
			// mentioned, and no request is sent.
			Transaction.processVoid(ctx, outcomes, card(VISA, EXP), "", null, "", null);
			fail("void without originals accepted");
		}
		catch (InvalidTransactionException e)
		{
			String message = e.getMessage();
			for (String missing : new String[] { "Approval Code", "Transaction Id", "Grand Total", "Type" })
				assertTrue(message, message.contains(missing + " is invalid"));
			assertFalse(message, message.contains("Credit Card"));
		}
		assertTrue(gateway.transactionRequests().isEmpty());
	}

	// ---- registration held in memory ------------------------------------------------------------

	@Test
	public void contextlessCallsUseRegistrationInMemory() throws Exception
	{
		register();
		// These overloads take no context and rely on the ids register() loaded into memory; tag
		// AP carries the loaded PosDevId.
		Transaction.processSale(outcomes, card(VISA, EXP), "3.00", null, null, null);
		HostResponse sale = outcomes.approved();
		Transaction.processForce(outcomes, card(VISA, EXP), "3.00", null, null, null, sale.getApprovalCode());
		outcomes.approved();
		Transaction.processReturn(outcomes, card(VISA, EXP), "3.00", null, null, null);
		outcomes.approved();
		Transaction.processVoid(outcomes, card(VISA, EXP), sale.getGrandTotal(), sale.getTransactionID(), sale.getApprovalCode(), TransactionType.SALE);
		outcomes.approved();
		assertEquals("POS1", tag(lastRequest(), "AP"));
	}

	@Test
	public void transactionsRefusedWithoutRegistration() throws Exception
	{
		register();
		new Transaction(ctx).clearRegistrationInfo(ctx); // ids stay in memory, preferences are gone
		// With the preferences cleared, the overload that takes a context refuses to send even
		// though the ids are still in memory.
		expect(InvalidTransactionException.class, () -> Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", null, null, null), "Device must be registered");

		for (String key : new String[] { "TerminalId", "MerchantId", "PosDevId", "LicenseNumber" })
			Transaction.updateSharedPrefs(ctx, key, "");
		try
		{
			// Loading empty values throws, and per the comment also resets the in-memory ids, so
			// the overload without a context refuses too.
			Transaction.loadRegistrationInfo(ctx); // empty values reset the ids in memory
			fail("empty registration loaded");
		}
		catch (RegistrationException expected)
		{
		}
		expect(InvalidTransactionException.class, () -> Transaction.processSale(outcomes, card(VISA, EXP), "1.00", null, null, null), "Device must be registered");
		assertTrue(gateway.transactionRequests().isEmpty());
	}

	// ---- a transaction built by hand ------------------------------------------------------------

	@Test
	public void handBuiltTransactionSendsItsFields() throws Exception
	{
		register();
		Transaction trans = new Transaction(ctx);
		trans.setTransactionType(TransactionType.SALE);
		trans.setCreditCard(card("5555555555554444", EXP));
		trans.setAmount("10.00");
		trans.setTaxAmount("0.80");
		trans.setPurchaseCode("PO-77");
		trans.setInvoiceNumber("INV-1001");
		trans.setClerkNumber("C7");
		trans.setModifier(1);
		trans.setCVVCode("123");
		trans.setAddress("1 Main St");
		trans.setZipCode("12345");
		trans.addTransactionListener(outcomes);
		trans.submit(ctx);
		outcomes.approved();
		assertTrue(trans.isApproved());
		assertFalse(trans.isDeclined());

		String body = lastRequest();
		// Tax 0.80 on an amount of 10.00 gives 10.80 in both V and Z; each pair is a tag and the
		// value it must carry.
		String[][] expected = { { "U", "0.80" }, { "V", "10.80" }, { "Z", "10.80" }, { "AX", "PO-77" }, { "AW", "2" },
				{ "M", "INV-1001" }, { "K", "C7" }, { "AZ", "1" }, { "AT", "1" }, { "AU", "123" }, { "H", "1 Main St" }, { "I", "12345" } };
		for (String[] e : expected)
			assertEquals("<" + e[0] + ">", e[1], tag(body, e[0]));
	}

	// ---- out of sequence ------------------------------------------------------------------------

	@Test
	public void outOfSequenceSaleIsResentWithHostSequence() throws Exception
	{
		register();
		Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", null, null, null);
		int last = Integer.parseInt(outcomes.approved().getTransactionID());

		// Reflection sets the static sequenceNumber back to 1, so the next sale goes out as
		// 000000001, which the gateway has already seen.
		Field sequence = Transaction.class.getDeclaredField("sequenceNumber");
		sequence.setAccessible(true);
		sequence.setInt(null, 1); // an app restart starts counting at 1 again

		Transaction.processSale(ctx, outcomes, card(VISA, EXP), "2.00", null, null, null);
		HostResponse resent = outcomes.approved();
		// The SDK resends under the host's next id, e.g. last 5 gives "000000006", and the
		// listener hears only the resent sale.
		assertEquals(String.format("%09d", last + 1), resent.getTransactionID());
		assertNull("listener heard more than the resent sale", outcomes.queue.poll(1, TimeUnit.SECONDS));

		List<String> requests = gateway.transactionRequests();
		// Three requests: the first sale, the out-of-sequence 000000001, and the resend.
		assertEquals(3, requests.size());
		assertEquals("000000001", tag(requests.get(1), "A"));
		assertEquals(resent.getTransactionID(), tag(requests.get(2), "A"));
	}

	// ---- failures -------------------------------------------------------------------------------

	@Test
	public void gatewayDownReportsCommunicationError() throws Exception
	{
		register();
		// With the gateway stopped the listener gets a null response and
		// UNEXPECTED_HOST_RESPONSE_ERROR.
		stopGateway();
		Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", null, null, null);
		assertNull(outcomes.next());
		assertEquals(TransactionError.UNEXPECTED_HOST_RESPONSE_ERROR, outcomes.error.getErrorType());
	}

	@Test
	public void invalidValuesBecomeInvalidTransactionException() throws Exception
	{
		register();
		// A non-numeric amount, a two-digit CVV and a five-character approval code are each
		// refused before sending.
		expect(InvalidTransactionException.class, () -> Transaction.processSale(ctx, outcomes, card(VISA, EXP), "abc", null, null, null), "amount");
		expect(InvalidTransactionException.class, () -> Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", null, null, "12"), "CVV");
		expect(InvalidTransactionException.class, () -> Transaction.processForce(ctx, outcomes, card(VISA, EXP), "1.00", null, null, null, "12345"), "Approval Code");
		assertTrue(gateway.transactionRequests().isEmpty());
	}

	// ---- signature and connection parameters ----------------------------------------------------

	@Test
	public void signatureUploadSendsWhitePixelsRowByRow() throws Exception
	{
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		// Each white pixel is sent as x,y,x+1,y+1 followed by '!', in row order: (1,0), (3,0),
		// (0,2); the black pixel at (2,1) is left out.
		bitmap.setPixel(1, 0, Color.WHITE);
		bitmap.setPixel(3, 0, Color.WHITE);
		bitmap.setPixel(2, 1, Color.BLACK);
		bitmap.setPixel(0, 2, Color.WHITE);
		new Transaction(ctx).sendSignatureBitmap(ctx, bitmap, "000000004242", outcomes);
		outcomes.next();
		// The signature upload gets no host response, so NO_RESPONSE_FROM_SERVER_ERROR is the
		// expected outcome.
		assertEquals(TransactionError.NO_RESPONSE_FROM_SERVER_ERROR, outcomes.error.getErrorType());
		assertEquals("1,0,2,1!3,0,4,1!0,2,1,3!", gateway.signatureFor("000000004242"));
	}

	@Test
	public void additionalConnectionParametersFollowTaggedData() throws Exception
	{
		register();
		Transaction.useTestHost(true);
		Transaction.setAdditionalConnectionParameters("&Foo=Bar");
		Transaction.processSale(ctx, outcomes, card(VISA, EXP), "1.00", null, null, null);
		outcomes.approved();
		// The extra parameters are appended after the closing AB tag of the tagged data.
		assertTrue(lastRequest(), lastRequest().endsWith("</AB>&Foo=Bar"));
	}

	// ---- helpers --------------------------------------------------------------------------------

	/** Stores what a successful registration stores, and loads it as an app does at start. */
	private void register() throws RegistrationException
	{
		Transaction.updateSharedPrefs(ctx, "TerminalId", "TERM1");
		Transaction.updateSharedPrefs(ctx, "MerchantId", "MERCH1");
		Transaction.updateSharedPrefs(ctx, "PosDevId", "POS1");
		Transaction.updateSharedPrefs(ctx, "LicenseNumber", LICENSE);
		Transaction.updateSharedPrefs(ctx, "processor", "16");
		Transaction.loadRegistrationInfo(ctx);
	}

	private static CreditCard card(String number, String expiration)
	{
		CreditCard card = new CreditCard();
		// Only number and expiration are set, so transactions made from this card are keyed, with
		// no tracks.
		card.setCardNumber(number);
		card.setExpirationDate(expiration);
		return card;
	}

	private void stopGateway()
	{
		// A test may already have stopped the gateway; clearing the field makes the call in
		// tearDown do nothing the second time.
		if (gateway != null)
			gateway.stop();
		gateway = null;
	}

	private String lastRequest()
	{
		List<String> requests = gateway.transactionRequests();
		// The body of the most recent request the gateway recorded; a test must have sent at least
		// one.
		return requests.get(requests.size() - 1);
	}

	private static void expect(Class<? extends Exception> type, ThrowingRunnable call, String text)
	{
		// Checks both the exception type and that its message contains the given text.
		String message = assertThrows(type, call).getMessage();
		assertTrue(message, message.contains(text));
	}

	/** Records each transaction outcome, and the watched card as the listener saw it. */
	private static class Outcomes implements TransactionListener
	{
		final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();
		/**
		 * Volatile so a card set by the test is seen by the callback even when it runs on another
		 * thread.
		 */
		volatile CreditCard watched;
		TransactionError error;
		String[] cardSeen; // number, track 1, track 2

		@Override
		public void transactionCompleted(HostResponse response, TransactionError error)
		{
			CreditCard c = watched;
			// The card's fields are copied when the callback runs, so later changes to the card do
			// not affect what the test checks.
			queue.add(new Object[] { response, error,
					c == null ? null : new String[] { c.getunmaskedCardNumber(), c.getTrack1Data(), c.getTrack2Data() } });
		}

		HostResponse next() throws InterruptedException
		{
			Object[] outcome = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("listener not called", outcome);
			// The error and card copy are kept for the assertions that follow, and the response is
			// returned, which may be null.
			error = (TransactionError) outcome[1];
			cardSeen = (String[]) outcome[2];
			return (HostResponse) outcome[0];
		}

		HostResponse approved() throws InterruptedException
		{
			HostResponse r = next();
			assertNotNull(error.getMessage(), r);
			// Approval needs both a response and the approved code; the failure message shows the
			// error or response text.
			assertEquals(r.getResponseText(), HostResponse.RESP_CODE_APPROVED, r.getResponseCode());
			return r;
		}
	}

	private static class Registrations implements RegistrationListener
	{
		final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<Object[]>();

		@Override
		public void registrationCompleted(String responseText, boolean success)
		{
			queue.add(new Object[] { responseText, success });
		}

		Object[] next() throws InterruptedException
		{
			// Waits as Outcomes.next does, failing the test when no registration outcome arrives
			// within 20 seconds.
			Object[] result = queue.poll(20, TimeUnit.SECONDS);
			assertNotNull("listener not called", result);
			return result;
		}
	}
}
