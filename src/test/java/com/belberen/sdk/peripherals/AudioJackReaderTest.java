/*
 * Runs the audio-jack stripe reader under Robolectric, driven only by broadcasts. A sticky
 * headset-plug intent marks the reader as plugged in, and connectAJRPeripheralDevice connects it
 * and writes the bundled uniMag config to external storage. Swipes arrive as uniMagReader swipe
 * intents, and the SDK turns them into reports on a recording Swipes listener. Each test starts
 * with processor "16" and the plugged state, and tearDown disconnects the peripheral afterwards.
 */
package com.belberen.sdk.peripherals;

import static com.belberen.sdk.peripherals.CardReadTest.T1;
import static com.belberen.sdk.peripherals.CardReadTest.MASKED_T1;
import static com.belberen.sdk.peripherals.CardReadTest.MASKED_T2;
import static com.belberen.sdk.peripherals.CardReadTest.T2;
import static com.belberen.sdk.peripherals.CardReadTest.assertCard;
import static com.belberen.sdk.peripherals.CardReadTest.assertEncryptedCard;
import static com.belberen.sdk.peripherals.CardReadTest.idTech;
import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Bad_Read;
import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Good_Read;
import static com.belberen.sdk.peripherals.PeripheralDeviceListener.CardDataStatus.Track2_Missing;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.belberen.sdk.Transaction;

import IDTech.MSR.uniMag.uniMagReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioJackReaderTest
{
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final BluetoothDevicePlayer.Swipes swipes = new BluetoothDevicePlayer.Swipes();
	/**
	 * The config file that connecting writes. An existing file is kept unless the
	 * ForceUnimagConfigUpdate preference is "1".
	 */
	private final File config = new File(Environment.getExternalStorageDirectory(), "IDT_uniMagCfg.xml");

	@Before
	public void setUp()
	{
		Transaction.updateSharedPrefs(ctx, "processor", "16");
		// Sent sticky so the plugged state stays available to receivers registered later. State 1
		// means plugged, and plug(0) is the unplug.
		ctx.sendStickyBroadcast(plug(1));
	}

	@After
	public void tearDown()
	{
		DeviceUtils.disconnectPeripheralDevice();
	}

	private static Intent plug(int state)
	{
		return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
	}

	/**
	 * Idling the main looper runs every receiver before this returns, so assertions on the next
	 * line see the result of the broadcast.
	 */
	private void send(Intent intent)
	{
		ctx.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void swipe(String data)
	{
		swipe(data.getBytes());
	}

	/**
	 * Raw card bytes travel in EXTRA_CARD_DATA of an ACTION_SWIPE intent, as uniMagReader delivers
	 * them.
	 */
	private void swipe(byte[] data)
	{
		send(new Intent(uniMagReader.ACTION_SWIPE).putExtra(uniMagReader.EXTRA_CARD_DATA, data));
	}

	private static byte[] bundledConfig() throws Exception
	{
		try (InputStream in = AudioJackReaderTest.class.getResourceAsStream("/res/raw/idt_unimagcfg.xml"))
		{
			return in.readAllBytes();
		}
	}

	@Test
	public void pluggedReaderConnectsCopiesConfigReadsSwipesAndUnplugDisconnects() throws Exception
	{
		assertTrue(DeviceUtils.connectAJRPeripheralDevice(ctx, null));
		assertTrue(DeviceUtils.isMSRConnect());
		// Connecting must leave the config byte for byte equal to the classpath copy.
		assertArrayEquals(bundledConfig(), Files.readAllBytes(config.toPath()));

		DeviceUtils.setSwipeListener(swipes);
		swipe(T1 + T2);
		BluetoothDevicePlayer.Swipes.Read read = swipes.next();
		assertEquals(Good_Read, read.status);
		assertCard(read.card, T1, T2);

		// Unplugging alone, with no disconnect call, must drop both the stripe reader and the
		// device connection.
		send(plug(0));
		assertFalse(DeviceUtils.isMSRConnect());
		assertFalse(DeviceUtils.isDeviceConnected());
	}

	@Test
	public void badSwipeOrMissingTrack2IsOnlyThatStatusAndTheReaderReArmsUntilTheListenerIsDone() throws Exception
	{
		// swipes.done is true by default, so only a Good_Read ends listening.
		DeviceUtils.connectAJRPeripheralDevice(ctx, null);
		DeviceUtils.setSwipeListener(swipes);

		swipe("%BNO CARD NUMBER?");
		assertEquals(Bad_Read, swipes.next().status);
		// poll(0) returning null shows each swipe produced exactly one report, and no Good_Read
		// follows a Bad_Read.
		assertNull(swipes.poll(0));

		Transaction.updateSharedPrefs(ctx, "processor", "13"); // a processor that needs track 2
		// Track 1 only, so under this processor the status is Track2_Missing and no card is
		// reported.
		swipe(T1);
		assertEquals(Track2_Missing, swipes.next().status);
		assertNull(swipes.poll(0));
		Transaction.updateSharedPrefs(ctx, "processor", "16");

		swipe(T1 + T2);
		assertEquals(Good_Read, swipes.next().status);

		// The listener returned true on the previous Good_Read, so the reader is no longer armed.
		swipe(T1 + T2); // the listener returned true (done): not armed any more
		assertNull(swipes.poll(0));
	}

	@Test
	public void swipeWithNoListenerIsDroppedAndTheReaderReArms() throws Exception
	{
		DeviceUtils.connectAJRPeripheralDevice(ctx, null);
		DeviceUtils.setSwipeListener(null);

		swipe("%BNO CARD NUMBER?");
		// With no listener the report is discarded, yet the reader is waiting for the next swipe
		// again.
		assertTrue(((UnimagAudiojackReader) DeviceUtils.getSwiper()).isWaitingForSwipe());
	}

	@Test
	public void encryptedSwipeGivesEncryptedCard() throws Exception
	{
		DeviceUtils.connectAJRPeripheralDevice(ctx, null);
		DeviceUtils.setSwipeListener(swipes);

		swipe(idTech(MASKED_T1, MASKED_T2));
		BluetoothDevicePlayer.Swipes.Read read = swipes.next();
		assertEquals(Good_Read, read.status);
		assertEncryptedCard(read.card);
	}

	@Test
	public void existingConfigIsReplacedOnlyWhenForced() throws Exception
	{
		// An existing older config (version 0.9) is kept by a normal connect, which
		// getSupportInformation confirms.
		Files.write(config.toPath(), "<uniMagCfg version=\"0.9\"/>".getBytes());
		DeviceUtils.connectAJRPeripheralDevice(ctx, null);
		assertTrue(DeviceUtils.getSupportInformation(ctx).endsWith("\nxmlVersionInfo: 0.9"));

		Transaction.updateSharedPrefs(ctx, "ForceUnimagConfigUpdate", "1");
		// With the force flag set, this connect overwrites the file with the bundled one (version
		// 1.0) and resets the flag to "0".
		DeviceUtils.connectAJRPeripheralDevice(ctx, null);
		assertArrayEquals(bundledConfig(), Files.readAllBytes(config.toPath()));
		assertTrue(DeviceUtils.getSupportInformation(ctx).endsWith("\nxmlVersionInfo: 1.0"));
		assertEquals("0", Transaction.getSharedPref(ctx, "ForceUnimagConfigUpdate", null));
	}
}
