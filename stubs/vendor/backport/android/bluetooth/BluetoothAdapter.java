/*
 * Stand-in for the backport Bluetooth library (backport.android.bluetooth), which gave Android
 * releases before 2.0 the Bluetooth API. It hands each call on to android.bluetooth.
 */
package backport.android.bluetooth;

import java.util.HashSet;
import java.util.Set;

public class BluetoothAdapter
{
	private final android.bluetooth.BluetoothAdapter adapter;

	private BluetoothAdapter(android.bluetooth.BluetoothAdapter adapter)
	{
		this.adapter = adapter;
	}

	public static BluetoothAdapter getDefaultAdapter()
	{
		// Never null here: the null that android.bluetooth gives on devices without Bluetooth gets
		// wrapped, and the wrapper's calls then throw.
		return new BluetoothAdapter(android.bluetooth.BluetoothAdapter.getDefaultAdapter());
	}

	public int getState()
	{
		return adapter.getState();
	}

	public BluetoothDevice getRemoteDevice(String address)
	{
		return new BluetoothDevice(adapter.getRemoteDevice(address));
	}

	public boolean cancelDiscovery()
	{
		return adapter.cancelDiscovery();
	}

	public boolean isEnabled()
	{
		return adapter.isEnabled();
	}

	public boolean enable()
	{
		return adapter.enable();
	}

	public Set<BluetoothDevice> getBondedDevices()
	{
		Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (android.bluetooth.BluetoothDevice device : adapter.getBondedDevices())
		{
			devices.add(new BluetoothDevice(device));
		}
		return devices;
	}
}
