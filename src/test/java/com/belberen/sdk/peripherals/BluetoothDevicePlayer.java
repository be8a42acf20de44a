package com.belberen.sdk.peripherals;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.belberen.sdk.CreditCard;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Plays a bonded Bluetooth peripheral under Robolectric: bonds a named shadow device, connects it
 * through DeviceUtils (initBluetooth must have run), collects what the SDK writes on one drain
 * thread, and feeds the device's answers. Example:
 * <pre>
 * DeviceUtils.initBluetooth(ctx);
 * try (BluetoothDevicePlayer printer = BluetoothDevicePlayer.connect(ctx, "WOOSIM")) {
 *     DeviceUtils.print("TOTAL 1.00\n");
 *     printer.awaitBytes(11);
 *     Transaction.updateSharedPrefs(ctx, "processor", "16"); // as registration stores it
 *     BluetoothDevicePlayer.Swipes swipes = new BluetoothDevicePlayer.Swipes();
 *     DeviceUtils.setSwipeListener(swipes);
 *     Thread.sleep(300);                      // let the listener arm
 *     printer.feed(cardFrame);
 *     CreditCard card = swipes.next().card;
 * }
 * </pre>
 */
public final class BluetoothDevicePlayer implements AutoCloseable
{
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final long TIMEOUT_MS = 5000;

	/** BlueBamboo's framed protocol: ENQ gets ACK, a data frame gets EOT, EOT gets ETX. */
	public static final Function<byte[], byte[]> BLUE_BAMBOO = frame ->
			frame[1] == 0x05 ? new byte[] { (byte) 0xC0, Frame.FRAME_ACK, (byte) 0xC1 }
			: frame[1] == 'D' ? Frame.FRAME_EOT_COMMAND
			: frame[1] == 0x04 ? Frame.FRAME_ETX_COMMAND
			: null;

	private final PeripheralDevice device;
	private final InputStream sink;
	private final OutputStream feeder;
	private final InputStream deviceInput;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private final Thread drain;
	private volatile boolean closed;
	private volatile Function<byte[], byte[]> responder;
	private int answeredUpTo;

	/** Bonds (or renames) the shadow device at address. */
	public static BluetoothDevice bond(String address, String name)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** Bonds a device with this name at ADDRESS and connects it with DeviceUtils.connectPeripheralDevice. */
	public static BluetoothDevicePlayer connect(Context context, String name) throws DeviceException
	{
		bond(ADDRESS, name);
		if (!DeviceUtils.connectPeripheralDevice(context, ADDRESS, null))
			throw new AssertionError("could not connect " + name);
		return new BluetoothDevicePlayer(DeviceUtils.getPeripheralDevice());
	}

	private BluetoothDevicePlayer(PeripheralDevice device)
	{
		this.device = device;
		BluetoothSocket socket = ((EclairBluetoothSocket) device._socket).bluetoothSocket;
		sink = shadowOf(socket).getOutputStreamSink();
		feeder = shadowOf(socket).getInputStreamFeeder();
		try
		{
			deviceInput = socket.getInputStream();
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
		drain = new Thread(this::drain, "device-player");
		drain.start();
	}

	/** Answers each C0 ... C1 frame the SDK writes with what responder returns (null: no answer). */
	public BluetoothDevicePlayer respond(Function<byte[], byte[]> responder)
	{
		this.responder = responder;
		return this;
	}

	private void drain()
	{
		byte[] buffer = new byte[4096];
		while (!closed)
		{
			try
			{
				int n = sink.available();
				if (n == 0)
				{
					Thread.sleep(2);
					continue;
				}
				n = sink.read(buffer, 0, Math.min(n, buffer.length));
				synchronized (this)
				{
					received.write(buffer, 0, n);
					notifyAll();
				}
				answerFrames();
			}
			catch (Exception e)
			{
				if (!closed)
					e.printStackTrace();
				return;
			}
		}
	}

	private void answerFrames() throws IOException
	{
		if (responder == null)
			return;
		byte[] all = received();
		while (true)
		{
			int start = indexOf(all, answeredUpTo, (byte) 0xC0);
			int end = start < 0 ? -1 : indexOf(all, start, (byte) 0xC1);
			if (end < 0)
				return;
			answeredUpTo = end + 1;
			byte[] frame = Arrays.copyOfRange(all, start, end + 1);
			byte[] answer = responder.apply(frame);
			if (answer != null)
				feed(answer);
		}
	}

	private static int indexOf(byte[] data, int from, byte b)
	{
		for (int i = from; i < data.length; i++)
			if (data[i] == b)
				return i;
		return -1;
	}

	/** Everything the SDK has written to the device so far. */
	public synchronized byte[] received()
	{
		return received.toByteArray();
	}

	/** Waits until at least n bytes were written to the device, and returns them all. */
	public synchronized byte[] awaitBytes(int n) throws InterruptedException
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (received.size() < n)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("expected " + n + " bytes, got " + DeviceUtils.byteArrayToString(received()));
			wait(left);
		}
		return received();
	}

	/** Waits until pattern occurs the given number of times in what was written. */
	public synchronized byte[] await(int times, byte... pattern) throws InterruptedException
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while (count(received(), pattern) < times)
		{
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				throw new AssertionError("expected " + DeviceUtils.byteArrayToString(pattern) + " x" + times
						+ ", got " + DeviceUtils.byteArrayToString(received()));
			wait(left);
		}
		return received();
	}

	static int count(byte[] data, byte[] pattern)
	{
		int count = 0;
		for (int i = 0; i + pattern.length <= data.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				count++;
		}
		return count;
	}

	/** Sends bytes from the device to the SDK. */
	public void feed(byte[] bytes) throws IOException
	{
		synchronized (feeder)
		{
			feeder.write(bytes);
			feeder.flush();
		}
	}

	/** Bytes fed but not yet read by the SDK. */
	public int unread() throws IOException
	{
		return deviceInput.available();
	}

	/** Disconnects the device if it is still DeviceUtils' current one, then stops draining. */
	@Override
	public void close() throws InterruptedException
	{
		if (DeviceUtils.getPeripheralDevice() == device)
			DeviceUtils.disconnectPeripheralDevice();
		closed = true;
		drain.join(1000);
	}

	/** A listener that records every (status, card) the SDK reports; dataAvailable returns done. */
	public static final class Swipes implements PeripheralDeviceListener
	{
		public static final class Read
		{
			public final CardDataStatus status;
			public final CreditCard card;

			Read(CardDataStatus status, CreditCard card)
			{
				this.status = status;
				this.card = card;
			}

			@Override
			public String toString()
			{
				return status + " " + card;
			}
		}

		public volatile boolean done = true;
		private final BlockingQueue<Read> reads = new LinkedBlockingQueue<Read>();

		@Override
		public boolean dataAvailable(CreditCard card, CardDataStatus status)
		{
			reads.add(new Read(status, card));
			return done;
		}

		/** The next report, or null if none comes within ms. */
		public Read poll(long ms) throws InterruptedException
		{
			return reads.poll(ms, TimeUnit.MILLISECONDS);
		}

		/** The next report; fails if none comes within 10 s. */
		public Read next() throws InterruptedException
		{
			Read read = poll(10000);
			if (read == null)
				throw new AssertionError("no card read reported");
			return read;
		}
	}
}
