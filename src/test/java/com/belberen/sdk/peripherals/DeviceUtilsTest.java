/*
 * Robolectric tests of DeviceUtils, covering the Bluetooth receiver and adapter lifecycle, how
 * bonded devices are listed, which manager class a device name selects, link liveness, the errors
 * raised with nothing connected, and the support information text. Each test starts from
 * initBluetooth on the Robolectric application. Each test ends with cleanupBluetooth only while
 * DeviceUtils' receiver is still registered, so a test that has already cleaned up is not
 * unregistered twice. Devices are bonded and connected through BluetoothDevicePlayer, and
 * try-with-resources closes each simulated link inside the test that opened it.
 */
package com.belberen.sdk.peripherals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Build;

import com.belberen.sdk.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest
{
	/**
	 * The one application that DeviceUtils is given and whose shadow is inspected for registered
	 * receivers and sticky broadcasts.
	 */
	private final Application ctx = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		DeviceUtils.initBluetooth(ctx);
	}

	@After
	public void tearDown()
	{
		// Android's Context.unregisterReceiver throws for a receiver that is not registered, so
		// cleanup runs only when a test has left it registered.
		if (receiverRegistered())
			DeviceUtils.cleanupBluetooth(ctx);
	}

	private boolean receiverRegistered()
	{
		// Matching by identity with the static DeviceUtils.bluetoothReceiver means other receivers
		// registered on the application do not count.
		return shadowOf(ctx).getRegisteredReceivers().stream()
				.anyMatch(w -> w.broadcastReceiver == DeviceUtils.bluetoothReceiver);
	}

	@Test
	public void initEnablesBluetoothAndCleanupDisconnectsAndUnregisters() throws Exception
	{
		// Undoes setUp's initialisation so that init runs again from a disabled adapter; otherwise
		// the enable assertion could pass because of the earlier call.
		DeviceUtils.cleanupBluetooth(ctx);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		DeviceUtils.initBluetooth(ctx);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(receiverRegistered());

		try (BluetoothDevicePlayer woosim = BluetoothDevicePlayer.connect(ctx, "WOOSIM"))
		{
			assertTrue(DeviceUtils.isDeviceConnected());
			// Cleanup runs while the player is still open, so the assertions show that cleanup
			// itself drops the link, forgets the device and unregisters the receiver.
			DeviceUtils.cleanupBluetooth(ctx);
			assertFalse(DeviceUtils.isDeviceConnected());
			assertNull(DeviceUtils.getPeripheralDevice());
			assertFalse(receiverRegistered());
		}
	}

	@Test
	public void bondedDevicesAreListedByAddressWithMaskedNames()
	{
		// Keying by address keeps the test independent of the order in which the adapter returns
		// bonded devices; the last name is expected back unchanged, unlike the four printer names.
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("00:00:00:00:00:01", "CHARGE Anywhere WX40SP");
		expected.put("00:00:00:00:00:02", "CHARGE Anywhere CJ50SP");
		expected.put("00:00:00:00:00:03", "CHARGE Anywhere BX10SP");
		expected.put("00:00:00:00:00:04", "CHARGE Anywhere ZR60SP");
		expected.put("00:00:00:00:00:05", "Headset X");
		String[] names = { "WOOSIM", "SH2000", "P25", "AB320M", "Headset X" };
		// Address suffix i + 1 follows the array order, so i = 0 bonds the first name at
		// 00:00:00:00:00:01.
		for (int i = 0; i < names.length; i++)
			BluetoothDevicePlayer.bond("00:00:00:00:00:0" + (i + 1), names[i]);

		ArrayList<String> addresses = DeviceUtils.getBondedDeviceAddresses();
		ArrayList<String> masked = DeviceUtils.getBondedDeviceNames();
		Map<String, String> actual = new HashMap<String, String>();
		// The two lists are paired by index, so this also checks that addresses and masked names
		// come back in the same order.
		for (int i = 0; i < addresses.size(); i++)
			actual.put(addresses.get(i), masked.get(i));
		assertEquals(expected, actual);
		// The size check catches an extra name that the map could hide behind a repeated address.
		assertEquals(5, masked.size());
	}

	@Test
	public void connectPicksTheManagerByDeviceName() throws Exception
	{
		// Each row pairs a bonded name with the manager class expected for it; several different
		// names lead to one class, for example three names to SH2000Manager.
		Object[][] families = {
				{ "WOOSIM", WooSimManager.class }, { "P25-M", BlueBambooP25Manager.class },
				{ "SH2000", SH2000Manager.class }, { "Charge Printer", SH2000Manager.class },
				{ "CJ50SP", SH2000Manager.class }, { "AB320M", AB320MManager.class },
				{ "ZR60SP", AB320MManager.class }, { "Star SM-S220", SMS200Manager.class },
				{ "MPS-Printer", PocketSpectrumManager.class }, { "Pulsar", PulsarMeterManager.class },
				{ "BlueDongooth", PulsarMeterManager.class } };
		for (Object[] family : families)
		{
			String name = (String) family[0];
			// The same address is reused for every name, so each pass connects again without
			// disconnecting the previous family first.
			BluetoothDevicePlayer.bond(BluetoothDevicePlayer.ADDRESS, name);
			// The name is the assertion message, so a failure names the family that broke.
			assertTrue(name, DeviceUtils.connectPeripheralDevice(ctx, BluetoothDevicePlayer.ADDRESS, null));
			PeripheralDevice device = DeviceUtils.getPeripheralDevice();
			assertSame(name, family[1], device.getClass());
			// Every family is expected to act as both printer and swiper, which is why
			// isMSRConnect must also be true after each connect.
			assertTrue(name, device.isSetAsPrinter() && device.isSetAsSwiper());
			assertTrue(name, DeviceUtils.isDeviceConnected() && DeviceUtils.isMSRConnect());
		}

		DeviceUtils.disconnectPeripheralDevice();
		assertFalse(DeviceUtils.isDeviceConnected());
		assertFalse(DeviceUtils.isMSRConnect());

		// A name from no family must make connect return false and leave no device held.
		BluetoothDevicePlayer.bond(BluetoothDevicePlayer.ADDRESS, "Headset X");
		assertFalse(DeviceUtils.connectPeripheralDevice(ctx, BluetoothDevicePlayer.ADDRESS, null));
		assertNull(DeviceUtils.getPeripheralDevice());

		BluetoothDevicePlayer.bond(BluetoothDevicePlayer.ADDRESS, "WOOSIM");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false); // no socket can be made
		// Even a recognised name must then give false and no device, rather than an exception.
		assertFalse(DeviceUtils.connectPeripheralDevice(ctx, BluetoothDevicePlayer.ADDRESS, null));
		assertNull(DeviceUtils.getPeripheralDevice());
	}

	@Test
	public void isAliveAfterListeningAndDisconnectClosesALinkFoundDead() throws Exception
	{
		try (BluetoothDevicePlayer mps = BluetoothDevicePlayer.connect(ctx, "MPS-Printer"))
		{
			DeviceUtils.setSwipeListener(new BluetoothDevicePlayer.Swipes());
			// join waits at most one second for the listener thread to end, and isAlive is
			// expected to be true afterwards either way.
			DeviceUtils.getSwiper()._dataListenerThread.join(1000);
			assertTrue(DeviceUtils.getSwiper().isAlive());
		}

		try (BluetoothDevicePlayer woosim = BluetoothDevicePlayer.connect(ctx, "WOOSIM"))
		{
			PeripheralDevice device = DeviceUtils.getPeripheralDevice();
			// Keeps the platform socket beneath the wrapper, so that after disconnecting the test
			// can check that it was closed.
			BluetoothSocket socket = ((EclairBluetoothSocket) device._socket).bluetoothSocket;
			device.outputStream = new PipedOutputStream(); // never connected: writes fail as on a lost link
			// isAlive is expected to notice the failed write and report false.
			assertFalse(device.isAlive());
			// Disconnecting a link already found dead must still close the platform socket.
			DeviceUtils.disconnectPeripheralDevice();
			assertFalse(socket.isConnected());
		}
	}

	@Test
	public void callsWithNothingConnectedThrow()
	{
		// setUp connects nothing, so each of these four calls must throw DeviceException; each is
		// wrapped so that one test covers them all.
		Runnable[] calls = {
				() -> call(() -> DeviceUtils.print("x")),
				() -> call(() -> DeviceUtils.printGraphic(new byte[8], 1, 8)),
				() -> call(() -> DeviceUtils.setSwipeListener(new BluetoothDevicePlayer.Swipes())),
				() -> call(() -> DeviceUtils.cancelSwipeListener()) };
		for (Runnable c : calls)
			c.run();
	}

	/**
	 * Unlike Runnable, this interface may throw the checked DeviceException, so the lambdas above
	 * can call DeviceUtils directly.
	 */
	private interface DeviceCall
	{
		void run() throws DeviceException;
	}

	/**
	 * Fails when the call returns normally; the empty catch accepts the expected exception, and
	 * any runtime exception still propagates as a test error.
	 */
	private static void call(DeviceCall c)
	{
		try
		{
			c.run();
			fail("DeviceException expected");
		}
		catch (DeviceException expected)
		{
		}
	}

	@Test
	public void supportInformationNamesSdkBuildRegistrationAndAudioJackReader() throws Exception
	{
		// A fixed manufacturer and model let the report's header be compared as an exact string.
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("PayPad 7");
		// The value saved under PosDevId is expected on the Identification line.
		Transaction.updateSharedPrefs(ctx, "PosDevId", "POS-4711");

		String info = DeviceUtils.getSupportInformation(ctx);
		assertTrue(info, info.startsWith("\n CA SDK Ver: " + Transaction.getSDKVersion() + "\nAndroid OS: " + Build.VERSION.RELEASE
				+ "\nMAKE: Acme\nMODEL: PayPad 7\nDevice: " + Build.DEVICE));
		// With no jack reader connected, the report must end at the identification line.
		assertTrue(info, info.endsWith("\nIdentification:   POS-4711"));

		// Sent sticky so that a receiver registered afterwards still gets it; state 1 is the
		// plugged state.
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(DeviceUtils.connectAJRPeripheralDevice(ctx, null));
		info = DeviceUtils.getSupportInformation(ctx);
		// Once a jack reader is connected, its swiper name and the reader's SDK and configuration
		// versions are expected after the identification line.
		assertTrue(info, info.endsWith("\nIdentification:   POS-4711\nSwiper: CHARGE Anywhere UV250S"
				+ "\nSDKVersionInfo: uniMag stand-in 1.0\nxmlVersionInfo: 1.0"));
	}
}
