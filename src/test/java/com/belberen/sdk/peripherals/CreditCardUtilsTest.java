package com.belberen.sdk.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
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
	public void encryptedFrameGivesEncryptedTrackInfo()
	{
		String masked1 = "%B4111********1111^DOE/JOHN^3012*********?";
		String masked2 = ";4111********1111=3012*********?";
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[] { 0x02, 0, 0, (byte) 0x80, 0x3F, (byte) masked1.length(), (byte) masked2.length(), 0, 0x03, (byte) 0x9B }, 0, 10);
		frame.writeBytes(masked1.getBytes(StandardCharsets.ISO_8859_1));
		frame.writeBytes(masked2.getBytes(StandardCharsets.ISO_8859_1));
		frame.writeBytes(filled(48, 0x11));
		frame.writeBytes(filled(32, 0x22));
		frame.writeBytes(filled(40, 0x33));
		frame.writeBytes(new byte[] { 0x62, (byte) 0x99, 0x49, 0x01, 0x23, 0x45, 0x67, (byte) 0x89, 0x00, 0x01, 0, 0, 0x03 });
		byte[] data = frame.toByteArray();
		data[1] = (byte) (data.length - 6);
		data[2] = (byte) ((data.length - 6) >> 8);

		CreditCardUtils.TrackInfo info = utils.ParseBelbeRenCardRead(utils.parseUnimagData(data, true));

		assertTrue(info.encrypted);
		assertEquals("62994901234567890001", info.ksn);
		assertEquals("4111********1111", info.cardNumber);
		assertEquals("1111", info.last4);
		assertEquals("1230", info.expDate);
		assertEquals("DOE/JOHN", info.name);
		assertEquals(DeviceUtils.byteArrayToString(filled(48, 0x11)), info.track1Data);
		assertEquals(DeviceUtils.byteArrayToString(filled(32, 0x22)), info.track2Data);
	}

	private static byte[] filled(int length, int value)
	{
		byte[] bytes = new byte[length];
		java.util.Arrays.fill(bytes, (byte) value);
		return bytes;
	}
}
