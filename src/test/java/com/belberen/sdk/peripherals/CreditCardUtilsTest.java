package com.belberen.sdk.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CreditCardUtilsTest
{
	private static final String TRACK_1 = "%B4111111111111111^DOE/JOHN                  ^3012101000000?";
	private static final String TRACK_2 = ";4111111111111111=30121010000000?";

	private final CreditCardUtils utils = new CreditCardUtils();

	@Test
	public void findsBothTracksInsideSurroundingBytes()
	{
		CreditCardUtils.TrackInfo info = utils.ParseCard("\u0002E01\u0000" + TRACK_1 + "\u001C" + TRACK_2 + "\u0003\r\n");

		assertEquals(TRACK_1, info.track1Data);
		assertEquals(TRACK_2, info.track2Data);
		assertEquals("4111111111111111", info.cardNumber);
		assertEquals("1230", info.expDate);
		assertEquals("DOE/JOHN", info.name);
		assertFalse(info.encrypted);
	}

	@Test
	public void takesNumberAndExpirationFromTrackTwoWithoutTrackOne()
	{
		CreditCardUtils.TrackInfo info = utils.ParseCard("Track Number:2\nTrack Info:" + TRACK_2 + "\n");

		assertEquals("", info.track1Data);
		assertEquals("4111111111111111", info.cardNumber);
		assertEquals("1230", info.expDate);
		assertEquals("", info.name);
	}

	@Test
	public void garbledReadGivesEmptyFields()
	{
		String garbled = "%B4111111111^DOE/JOHN^30;4111111111=";
		CreditCardUtils.TrackInfo info = utils.ParseCard(utils.parseUnimagData(garbled.getBytes(StandardCharsets.ISO_8859_1), false));

		assertEquals("", info.cardNumber);
		assertEquals("", info.expDate);
		assertEquals("", info.track1Data);
		assertEquals("", info.track2Data);
	}

	@Test
	public void encryptedFrameGivesKsnAndLastFourDigits()
	{
		byte[] frame = CardReadTest.idTech(CardReadTest.MASKED_T1, CardReadTest.MASKED_T2);
		CreditCardUtils.TrackInfo info = utils.ParseCard(utils.parseUnimagData(frame, true));

		assertTrue(info.encrypted);
		assertEquals("FFFF9876543210E00001", info.ksn);
		assertEquals("1111", info.last4);
	}
}
