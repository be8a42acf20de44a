/*
 * Robolectric tests of the bytes DeviceUtils sends to each printer family for text and graphics,
 * compared with what a BluetoothDevicePlayer connected under that printer's name receives.
 * connect() closes any earlier player, so only one simulated link is open at a time, and tearDown
 * closes the last one before cleaning up Bluetooth. Expected streams are assembled with bytes().
 * The P25 tests also wrap the payload with dataFrame and make the player respond, since that
 * exchange is acknowledged.
 */
package com.belberen.sdk.peripherals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PrintTest
{
	/**
	 * Both are a single control byte between the C0 and C1 frame markers; the P25 stream is
	 * expected to open with ENQ and close with EOT.
	 */
	private static final byte[] ENQ = { (byte) 0xC0, 0x05, (byte) 0xC1 };
	private static final byte[] EOT = { (byte) 0xC0, 0x04, (byte) 0xC1 };

	private final Application ctx = RuntimeEnvironment.getApplication();
	private BluetoothDevicePlayer player;

	@Before
	public void setUp()
	{
		DeviceUtils.initBluetooth(ctx);
	}

	@After
	public void tearDown() throws Exception
	{
		if (player != null)
			player.close();
		DeviceUtils.cleanupBluetooth(ctx);
	}

	private BluetoothDevicePlayer connect(String name) throws Exception
	{
		if (player != null)
			player.close();
		return player = BluetoothDevicePlayer.connect(ctx, name);
	}

	static byte[] bytes(Object... parts)
	{
		// Strings are written in the platform charset and byte arrays as they are; any other part
		// must be an Integer, of which only the low eight bits are written, so 0xC0 becomes one
		// byte.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
		{
			if (part instanceof String)
				out.writeBytes(((String) part).getBytes());
			else if (part instanceof byte[])
				out.writeBytes((byte[]) part);
			else
				out.write((Integer) part);
		}
		return out.toByteArray();
	}

	/** A BlueBamboo print data frame, C0 'D' id nnnn payload checksum C1 (nothing here needs escaping). */
	private static byte[] dataFrame(byte id, byte[] payload)
	{
		// The checksum is two XOR sums, one over even indexes and one over odd; for the payload 01
		// 02 03, even is 01 ^ 03 = 02 and odd is 02.
		int even = 0, odd = 0;
		for (int i = 0; i < payload.length; i++)
		{
			if (i % 2 == 0)
				even ^= payload[i];
			else
				odd ^= payload[i];
		}
		// The length field is four ASCII decimal digits, so a 12-byte payload gives "0012"; the
		// masks keep sign-extended negative bytes to one byte each.
		return bytes(0xC0, (int) 'D', (int) id, String.format("%04d", payload.length), payload, even & 0xFF, odd & 0xFF, 0xC1);
	}

	private static byte[] image(int length)
	{
		byte[] image = new byte[length];
		// Values run 1 to 100 and then repeat, so image[99] is 100 and image[100] is 1 again.
		for (int i = 0; i < length; i++)
			image[i] = (byte) (i % 100 + 1);
		return image;
	}

	@Test
	public void printSendsTheTextToEachPrinter() throws Exception
	{
		String text = "TOTAL   12.50\nThank you\n";
		// The first four printers are expected to receive the text unchanged, while the last also
		// gets a trailing CR LF.
		String[][] printers = { { "WOOSIM", text }, { "SH2000", text }, { "AB320M", text }, { "Star SM-S220", text },
				{ "MPS-Printer", text + "\r\n" } };
		for (String[] printer : printers)
		{
			connect(printer[0]);
			DeviceUtils.print(text);
			// The length awaited comes from the expected string, so for the last printer it is two
			// bytes longer than the text.
			assertArrayEquals(printer[0], printer[1].getBytes(), player.awaitBytes(printer[1].length()));
		}
	}

	@Test
	public void blueBambooPrintsTheTextInAnAcknowledgedDataFrame() throws Exception
	{
		connect("P25").respond(BluetoothDevicePlayer.BLUE_BAMBOO);
		player.feed(new byte[] { (byte) 0xC0, 0x06, (byte) 0xC1 }); // a stale frame, which print() first discards

		DeviceUtils.print("TOTAL 12.50\n");

		byte[] sent = player.received();
		// The frame id is the sixth byte sent, after the three ENQ bytes and then C0 and 'D'; it
		// is only checked to be a digit before the expected frame is rebuilt with it.
		byte id = sent[5];
		assertTrue(id >= '0' && id <= '9');
		assertArrayEquals(bytes(ENQ, dataFrame(id, "TOTAL 12.50\n".getBytes()), EOT), sent);
	}

	@Test
	public void wooSimPrintsGraphicsInPageModeRowChunksThenLeavesPageMode() throws Exception
	{
		connect("WOOSIM");
		// 1500 bytes at a width of 50 bytes make the 30 rows, so the second chunk holds the
		// remaining 10 rows, which is 500 bytes.
		byte[] image = image(1500);

		DeviceUtils.printGraphic(image, 50, 30);
		// Text printed after the graphic shows page mode being left, with 1B 40 and 1B 53 arriving
		// before the x.
		DeviceUtils.print("x");

		// page 405 x 40 (30 rows rounded up past a multiple of 8, plus 8); 1000 / 50 = 20 rows a chunk
		byte[] expected = bytes(0x1B, 0x4C, new byte[] { 0x1B, 0x57, 0, 0, 0, 0, (byte) 0x95, 1, 40, 0 },
				new byte[] { 0x1B, 0x58, '4', 50, 20 }, Arrays.copyOfRange(image, 0, 1000),
				new byte[] { 0x1B, 0x58, '4', 50, 10 }, Arrays.copyOfRange(image, 1000, 1500),
				0x1B, 0x40, 0x1B, 0x53, "x");
		assertArrayEquals(expected, player.awaitBytes(expected.length));
	}

	@Test
	public void sms200CentresANarrowGraphicInPageMode() throws Exception
	{
		connect("Star SM-S220");
		byte[] image = image(50);

		// The page width is sent low byte first, so 384 appears as 0x80 then 1.
		DeviceUtils.printGraphic(image, 10, 5);
		DeviceUtils.print("x");

		// x = (384 - 10 * 8) / 2 - 10 = 142, page 384 x 16
		byte[] expected = bytes(0x1B, 0x4C, new byte[] { 0x1B, 0x57, (byte) 142, 0, 0, 0, (byte) 0x80, 1, 16, 0 },
				new byte[] { 0x1B, 0x58, '4', 10, 5 }, image, 0x1B, 0x40, 0x1B, 0x53, "x");
		assertArrayEquals(expected, player.awaitBytes(expected.length));
	}

	@Test
	public void sh2000PrintsGraphicAsRasterWithLowHighSizes() throws Exception
	{
		connect("SH2000");
		byte[] image = image(16);

		// Sizes go low byte then high: 260 = 4 + 1 * 256 and 258 = 2 + 1 * 256; the 16-byte image
		// is not checked against them.
		DeviceUtils.printGraphic(image, 260, 258);

		byte[] expected = bytes(new byte[] { 0x1D, 0x76, 0x30, 0x30, 4, 1, 2, 1 }, image);
		assertArrayEquals(expected, player.awaitBytes(expected.length));
	}

	@Test
	public void blueBambooPrintsGraphicRowsInDataFrames() throws Exception
	{
		connect("P25").respond(BluetoothDevicePlayer.BLUE_BAMBOO);
		player.feed(new byte[] { (byte) 0xC0, 0x06, (byte) 0xC1 });
		byte[] image = image(6);

		// An image 3 bytes wide and 2 rows high needs one raster command, 1B 58 '1' 3 2, carried
		// in a single data frame.
		DeviceUtils.printGraphic(image, 3, 2);

		byte[] sent = player.received();
		byte[] payload = bytes(new byte[] { 0x1B, 0x58, '1', 3, 2 }, image);
		assertArrayEquals(bytes(ENQ, dataFrame(sent[5], payload), EOT), sent);
	}
}
