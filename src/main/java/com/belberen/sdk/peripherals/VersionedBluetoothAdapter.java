package com.belberen.sdk.peripherals;

import android.os.Build;

import java.util.ArrayList;

/**
 * Provides Blue tooth adapter facilities across Android API versions
 */
abstract class VersionedBluetoothAdapter
{
	public abstract int getState();
	public abstract String getRemoteDeviceName(String macAddress);
	public abstract void cancelDiscovery();
	public abstract boolean isEnabled();
	public abstract void enable();
	public abstract ArrayList<String> getBondedDeviceAddresses();
	
	/**
	 * creates a VersionedBluetoothAdapter instance. Uses the same split as VersionedBluetoothDevice:
	 * API level below 5 yields a CupcakeBluetoothAdapter, and anything else an EclairBluetoothAdapter.
	 */
	public static VersionedBluetoothAdapter newInstance()
	{
		//determine the device's API version
		int modelVersion = Integer.parseInt(Build.VERSION.SDK);

		//if this is a release before Eclair...
		if (modelVersion < Build.VERSION_CODES.ECLAIR)
		{
			//...create a cupcake VersionedBluetoothAdapter
			return new CupcakeBluetoothAdapter();
		}
		
		//...otherwise, (if this is the Eclair or later release) create an eclair VersionedBluetoothAdapter
		return new EclairBluetoothAdapter();
	}
}
