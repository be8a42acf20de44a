/*
 * Drives each Bluetooth card reader name through the SDK with BluetoothDevicePlayer. listen bonds
 * and connects a device under that name and sets the swipe listener. swipe waits until the reader
 * has armed, then feeds a frame in that reader's format. The frame builders are package-visible,
 * so other tests reuse T1, T2, idTech and the card assertions. Tests that expect more than one
 * read set swipes.done to false so the listener keeps listening.
 */
package com.belberen.sdk.peripherals;

import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Bad_Read;
import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Good_Read;
import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Track2_Missing;
import static com.belberen.sdk.peripherals.PrintTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.belberen.sdk.CreditCard;
import com.belberen.sdk.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardReadTest
{
	static final String T1 = "%B4111111111111111^DOE/JOHN^2512101123456789?";
	static final String T2 = ";4111111111111111=2512101123456789?";
	static final String MASKED_T1 = "%B4111********1111^DOE/JOHN^2512*************?";
	static final String MASKED_T2 = ";4111********1111=2512*************?";
	/**
	 * Echoed back by the SDK as the uppercase hex string asserted in assertEncryptedCard.
	 */
	private static final byte[] KSN = { (byte) 0xFF, (byte) 0xFF, (byte) 0x98, 0x76, 0x54, 0x32, 0x10, (byte) 0xE0, 0, 1 };
	private static final int STX = 2, ETX = 3;

	private final Application ctx = RuntimeEnvironment.getApplication();
	private final BluetoothDevicePlayer.Swipes swipes = new BluetoothDevicePlayer.Swipes();
	private BluetoothDevicePlayer player;
	/**
	 * Bytes a reader writes each time it arms. It is null for readers that write nothing, and
	 * swipe then falls back to a fixed pause.
	 */
	private byte[] armSignal;
	/**
	 * Counts cumulatively because received() keeps every written byte, so the nth swipe waits for
	 * the nth arm signal. A new player starts an empty buffer, which is why listen resets this to
	 * 0.
	 */
	private int armings;

	@Before
	public void setUp()
	{
		DeviceUtils.initBluetooth(ctx);
		Transaction.updateSharedPrefs(ctx, "processor", "16");
	}

	@After
	public void tearDown() throws Exception
	{
		// Closed before cleanupBluetooth, because close disconnects only while its device is still
		// DeviceUtils' current one.
		if (player != null)
			player.close();
		DeviceUtils.cleanupBluetooth(ctx);
	}

	/** Connects the named reader and sets the swipe listener, as an app does. */
	private void listen(String name) throws Exception
	{
		// A test such as the track-2 loop can call listen several times, so the previous player is
		// closed first.
		if (player != null)
			player.close();
		player = BluetoothDevicePlayer.connect(ctx, name);
		if (name.equals("P25"))
			player.respond(BluetoothDevicePlayer.BLUE_BAMBOO);
		armSignal = name.equals("P25") ? new byte[] { (byte) 0xC0, 'H' }
				: name.equals("AB320M") || name.equals("SH2000") ? new byte[] { 0x06 } : null;
		armings = 0;
		DeviceUtils.setSwipeListener(swipes);
	}

	/** Waits for the listener to (re-)arm, then sends the card data. */
	private void swipe(byte[] data) throws Exception
	{
		armings++;
		if (armSignal != null)
			player.await(armings, armSignal);
		// The fixed 300 ms lets a silent reader arm. After an observed arm signal a shorter pause
		// still passes before feeding.
		Thread.sleep(armSignal == null ? 300 : 150);
		player.feed(data);
	}

	private void swipe(String text) throws Exception
	{
		swipe(text.getBytes());
	}

	private CreditCard goodRead() throws Exception
	{
		return goodRead(10000);
	}

	private CreditCard goodRead(long ms) throws Exception
	{
		BluetoothDevicePlayer.Swipes.Read read = swipes.poll(ms);
		assertNotNull("no card read within " + ms + " ms", read);
		assertEquals(read.toString(), Good_Read, read.status);
		return read.card;
	}

	private void assertStatus(PeripheralDeviceListener.CardDataStatus status) throws Exception
	{
		BluetoothDevicePlayer.Swipes.Read read = swipes.next();
		assertEquals(read.toString(), status, read.status);
		// Any status other than Good_Read carries no card.
		assertNull(read.card);
	}

	/** The card as the tracks carry it; expiration 2512 (YYMM) comes back as MMYY. */
	static void assertCard(CreditCard card, String track1, String track2)
	{
		assertEquals("4111111111111111", card.getunmaskedCardNumber());
		assertEquals("1225", card.getExpirationDate());
		assertEquals(track1.isEmpty() ? "" : "DOE/JOHN", card.getCardHolderName());
		assertEquals(track1, card.getTrack1Data());
		assertEquals(track2, card.getTrack2Data());
	}

	/** WooSim plain frame: STX, kind, '0', '1', text padded to the frame's fixed length, ETX. */
	private static byte[] wooSim(char kind, int length, String text)
	{
		// The 4-byte header is followed by zero padding from copyOf, then spaces, then ETX in the
		// last byte. For example, T2 (35 chars) at length 45 puts spaces at 39..43 and ETX at 44.
		// The text must fit in length minus 5, or the fill range is inverted and Arrays.fill
		// throws.
		byte[] frame = bytes(STX, (int) kind, "01", text);
		frame = Arrays.copyOf(frame, length);
		Arrays.fill(frame, 4 + text.length(), length - 1, (byte) ' ');
		frame[length - 1] = ETX;
		return frame;
	}

	static byte[] encrypted(int length)
	{
		// Rounds up to a multiple of 8: length 37 gives 40 bytes, and 40 stays 40.
		byte[] data = new byte[(length + 7) / 8 * 8];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 37 + 5);
		return data;
	}

	/** IDTech enhanced encrypted frame with masked and encrypted tracks 1 and 2, their hashes and a KSN. */
	static byte[] idTech(String maskedT1, String maskedT2)
	{
		byte[] hash = new byte[20];
		Arrays.fill(hash, (byte) 0x5A);
		byte[] frame = bytes(STX, 0, 0, 0x80, 0x03, maskedT1.length(), maskedT2.length(), 0, 0x03, 0x9B, maskedT1, maskedT2,
				encrypted(maskedT1.length()), encrypted(maskedT2.length()), hash, hash, KSN, 0x11, 0x22, ETX);
		// Fills the two zero placeholders with the frame length, low byte first. The count leaves
		// out the first three bytes and the last three.
		frame[1] = (byte) (frame.length - 6);
		frame[2] = (byte) ((frame.length - 6) >> 8);
		return frame;
	}

	static void assertEncryptedCard(CreditCard card)
	{
		assertTrue(card.getIsEncrypted());
		assertEquals("FFFF9876543210E00001", card.getE2EKSN());
		assertEquals("4111********1111", card.getunmaskedCardNumber());
		assertEquals("1225", card.getExpirationDate());
		assertEquals("DOE/JOHN", card.getCardHolderName());
		assertEquals(DeviceUtils.byteArrayToString(encrypted(MASKED_T1.length())), card.getTrack1Data());
		assertEquals(DeviceUtils.byteArrayToString(encrypted(MASKED_T2.length())), card.getTrack2Data());
	}

	private static byte[] ab320m(String track1, String track2)
	{
		// Three STX..ETX blocks, with the third carrying no track.
		return bytes(STX, "E11T", track1, ETX, STX, "E12T", track2, ETX, STX, "E13T", ETX);
	}

	/** A BlueBamboo card frame with a record for each track that is not empty. */
	private static byte[] blueBamboo(String... tracks)
	{
		String records = "";
		for (int i = 0; i < tracks.length; i++)
			records += tracks[i].isEmpty() ? "" : (i + 1) + String.format("%04d", tracks[i].length()) + tracks[i];
		return Transfer.createSendData(null, "H", 0, records, -1);
	}

	@Test
	public void wooSimReadsPlainFramesOfBothTracksAndOfTrackTwo() throws Exception
	{
		swipes.done = false;
		listen("WOOSIM");

		swipe(wooSim('E', 124, T1 + T2));
		assertCard(goodRead(), T1, T2);

		swipe(wooSim('D', 45, T2));
		assertCard(goodRead(), "", T2);

		byte[] frame = wooSim('E', 124, T1 + T2); // in pieces, each pause shorter than the reader's 200 ms
		swipe(Arrays.copyOfRange(frame, 0, 3));
		// The later pieces use player.feed directly. swipe would add its 300 ms pause, which is
		// longer than the reader's gap.
		Thread.sleep(120);
		player.feed(Arrays.copyOfRange(frame, 3, 40));
		Thread.sleep(120);
		player.feed(Arrays.copyOfRange(frame, 40, frame.length));
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void wooSimReadsEncryptedFrame() throws Exception
	{
		listen("WOOSIM");
		swipe(idTech(MASKED_T1, MASKED_T2));
		assertEncryptedCard(goodRead());
	}

	@Test
	public void ab320mReadsPlainAndEncryptedFrames() throws Exception
	{
		swipes.done = false;
		listen("AB320M");

		swipe(ab320m(T1, T2));
		CreditCard card = goodRead(700); // the third ETX ends the frame, not a second of silence
		assertCard(card, T1, T2);
		// A plain read has an empty KSN rather than null.
		assertEquals("", card.getE2EKSN());

		swipe(idTech(MASKED_T1, MASKED_T2));
		card = goodRead();
		assertEncryptedCard(card);
		assertEquals("1", card.getE2EAlgorithm());
		assertEquals("1", card.getE2ETransactionKeyScheme());
	}

	@Test
	public void blueBambooReadsCardFrame() throws Exception
	{
		listen("P25");
		// The BLUE_BAMBOO responder, set in listen, answers the reader's frames.
		swipe(blueBamboo(T1, T2, "\u00FF")); // a track 3 record holding a 0xFF byte
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void blueBambooFrameInSeveralChunksIsJoined()
	{
		byte[] frame = blueBamboo(T1, T2);
		// parseData keeps the partial frame between calls. It returns null until the last chunk
		// completes it, so chunks must come in order.
		assertNull(Transfer.parseData(Arrays.copyOfRange(frame, 0, 20)));
		assertNull(Transfer.parseData(Arrays.copyOfRange(frame, 20, 50)));
		assertEquals("Track Number:1\nTrack Info:" + T1 + "\nTrack Number:2\nTrack Info:" + T2 + "\n",
				Transfer.parseData(Arrays.copyOfRange(frame, 50, frame.length)));
	}

	@Test
	public void sh2000ReadsTextLine() throws Exception
	{
		swipes.done = false;
		listen("SH2000");
		swipe(T1 + T2 + "\r\n");
		assertCard(goodRead(), T1, T2);

		swipe(T1); // in pieces, each pause shorter than the reader's 110 ms
		Thread.sleep(60);
		player.feed(T2.getBytes());
		Thread.sleep(60);
		player.feed("\r\n".getBytes());
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void sms200ReadsTracksSeparatedByFieldSeparator() throws Exception
	{
		listen("Star SM-S220");
		swipe(bytes(STX, T1, 0x1C, T2, ETX));
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void pulsarMeterAcknowledgesAndReadsTransaction() throws Exception
	{
		listen("Pulsar");
		swipe(bytes(STX, "<2>1301</2>", T1, T2, ETX));
		// The reader must write STX, 6, ETX back after a transaction.
		player.await(1, (byte) STX, (byte) 6, (byte) ETX);
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void settingTheSwipeListenerAgainReplacesTheListeningThread() throws Exception
	{
		listen("WOOSIM");
		Thread first = DeviceUtils.getSwiper()._dataListenerThread;
		// The first listening thread is already dead when setSwipeListener returns, with no join
		// needed.
		DeviceUtils.setSwipeListener(swipes);
		assertFalse(first.isAlive());

		swipe(wooSim('E', 124, T1 + T2));
		assertCard(goodRead(), T1, T2);
	}

	@Test
	public void cancelSwipeListenerStopsReporting() throws Exception
	{
		listen("WOOSIM");
		Thread.sleep(300);

		DeviceUtils.cancelSwipeListener();
		player.feed(wooSim('E', 124, T1 + T2));

		assertNull(swipes.poll(600));
		// All 124 fed bytes remain unread, proving the cancelled listener consumed nothing.
		assertEquals(124, player.unread());
	}

	@Test
	public void refusedReadsAreBadReadsAndListeningGoesOn() throws Exception
	{
		swipes.done = false;
		// No processor set counts as unregistered, so the read is refused.
		Transaction.updateSharedPrefs(ctx, "processor", null);
		listen("WOOSIM");

		swipe(wooSim('E', 124, T1 + T2)); // not registered: no processor
		assertStatus(Bad_Read);

		Transaction.updateSharedPrefs(ctx, "processor", "16");
		Transaction.updateSharedPrefs(ctx, "E2EMode", "1"); // encrypted swiper required
		swipe(wooSim('E', 124, T1 + T2));
		assertStatus(Bad_Read);

		Transaction.updateSharedPrefs(ctx, "E2EMode", "0");
		swipe(wooSim('E', 124, "%BNO CARD NUMBER?"));
		assertStatus(Bad_Read);

		swipe(wooSim('E', 124, T1 + T2));
		assertCard(goodRead(), T1, T2);
		// Each refusal produced one Bad_Read and listening went on. The final null shows the good
		// read was reported once.
		assertNull(swipes.poll(100));
	}

	@Test
	public void track2MissingIsReportedInsteadOfTheCardOnlyForProcessorsThatNeedIt() throws Exception
	{
		swipes.done = false;
		Object[][] readers = { { "WOOSIM", wooSim('C', 85, T1), "13" }, { "SH2000", (T1 + "\r\n").getBytes(), "14" },
				{ "Star SM-S220", bytes(STX, T1, ETX), "17" }, { "AB320M", ab320m(T1, ""), "22" },
				{ "P25", blueBamboo(T1, ""), "13" }, { "Pulsar", bytes(STX, "<2>1301</2>", T1, ETX), "13" } };
		for (Object[] reader : readers)
		{
			listen((String) reader[0]);
			// Set after listen so every reader is first checked under "16", where track 1 alone
			// gives a Good_Read with empty track 2.
			Transaction.updateSharedPrefs(ctx, "processor", "16");
			swipe((byte[]) reader[1]);
			assertCard(goodRead(), T1, "");

			Transaction.updateSharedPrefs(ctx, "processor", (String) reader[2]);
			swipe((byte[]) reader[1]);
			assertStatus(Track2_Missing);
			// Only the status is reported, and the reader stays armed because done is false.
			assertNull(swipes.poll(300));
		}
	}

	@Test
	public void aLostLinkIsABadReadAndEndsListening() throws Exception
	{
		for (String name : new String[] { "Star SM-S220", "WOOSIM", "AB320M", "SH2000" })
		{
			listen(name);
			Thread.sleep(300);
			PeripheralDevice reader = DeviceUtils.getSwiper();
			// An unconnected PipedOutputStream throws IOException on write, and the input below
			// fails on read and available. Either way the listening thread must report Bad_Read
			// and end within one second.
			reader.outputStream = new PipedOutputStream(); // never connected: every write fails
			reader.inputStream = new InputStream()
			{
				@Override
				public int read() throws IOException
				{
					throw new IOException("link lost");
				}

				@Override
				public int available() throws IOException
				{
					throw new IOException("link lost");
				}
			};
			assertStatus(Bad_Read);
			reader._dataListenerThread.join(1000);
			assertFalse(name, reader._dataListenerThread.isAlive());
		}
	}
}
