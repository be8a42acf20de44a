/*
 * Stand-in for the backport Bluetooth library (backport.android.bluetooth), which gave Android
 * releases before 2.0 the Bluetooth API. It hands each call on to android.bluetooth.
 */
package backport.android.bluetooth;

import java.io.IOException;
import java.util.UUID;

public class BluetoothDevice
{
	private final android.bluetooth.BluetoothDevice device;

	BluetoothDevice(android.bluetooth.BluetoothDevice device)
	{
		this.device = device;
	}

	public String getName()
	{
		return device.getName();
	}

	public android.bluetooth.BluetoothClass getBluetoothClass()
	{
		return device.getBluetoothClass();
	}

	public String getAddress()
	{
		return device.getAddress();
	}

	public BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
	{
		return new BluetoothSocket(device.createRfcommSocketToServiceRecord(uuid));
	}
}
