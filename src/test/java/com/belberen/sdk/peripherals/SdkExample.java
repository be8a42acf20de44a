package com.belberen.sdk.peripherals;

import android.content.Context;

import com.belberen.sdk.CreditCard;
import com.belberen.sdk.HttpTestRunner;
import com.belberen.sdk.InvalidTransactionException;
import com.belberen.sdk.Transaction;

import example.gateway.GatewayStandIn;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app's part, on Robolectric with the stand-ins in stubs/. It is not a test
 * and asserts nothing; run it with: mvn -B test -Dtest=SdkExample
 */
@RunWith(HttpTestRunner.class)
public class SdkExample
{
	@Test
	public void run() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		BlockingQueue<String> outcomes = new LinkedBlockingQueue<String>();
		GatewayStandIn gateway = GatewayStandIn.start();

		DeviceUtils.initBluetooth(app);
		BluetoothDevicePlayer.bond(BluetoothDevicePlayer.ADDRESS, "WOOSIM");
		System.out.println("1. Bonded devices: " + DeviceUtils.getBondedDeviceNames());

		try (BluetoothDevicePlayer printer = BluetoothDevicePlayer.connect(app, "WOOSIM"))
		{
			System.out.println("2. Connected to the WOOSIM printer and reader: " + DeviceUtils.isDeviceConnected());
			String receipt = "COFFEE SHOP\nLatte        3.50\nTOTAL        3.50\n";
			DeviceUtils.print(receipt);
			System.out.println("3. The printer received:\n" + new String(printer.awaitBytes(receipt.length())));

			Transaction.processRegistration(app, (text, success) -> outcomes.add((success ? "registered: " : "refused: ") + text),
					"ABCD-EFGH-IJKL", "5551234567", "Register 1");
			System.out.println("4. Registration " + outcomes.poll(20, TimeUnit.SECONDS));

			DeviceUtils.setSwipeListener((card, status) -> outcomes.add(status + (card == null ? "" : " " + card)));
			Thread.sleep(300);
			byte[] swipe = new byte[124];
			java.util.Arrays.fill(swipe, (byte) ' ');
			byte[] tracks = "\u0002E01%B4111111111111111^DOE/JOHN^3012101?;4111111111111111=3012101?".getBytes();
			System.arraycopy(tracks, 0, swipe, 0, tracks.length);
			swipe[123] = 0x03;
			printer.feed(swipe);
			System.out.println("5. Card swiped, the SDK reports: " + outcomes.poll(10, TimeUnit.SECONDS));
		}

		CreditCard card = new CreditCard();
		card.setCardNumber("4111111111111111");
		card.setExpirationDate("1230");
		try
		{
			Transaction.processSale(app, (response, error) -> outcomes.add(error.getMessage()), card, "3.50", null, null, null);
			System.out.println("6. Sale: " + outcomes.poll(20, TimeUnit.SECONDS));
		}
		catch (InvalidTransactionException e)
		{
			System.out.println("6. Sale refused: " + e.getMessage());
		}
		DeviceUtils.cleanupBluetooth(app);
		gateway.stop();
	}
}
