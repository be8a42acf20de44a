package com.belberen.sdk.peripherals;

import android.os.Build;

/**
 * Provides Blue tooth device facilities across Android API versions
 */
abstract class VersionedBluetoothDevice
{
	/**
	 * Each subclass wraps one device given by MAC address. newInstance returns a
	 * CupcakeBluetoothDevice below API level 5 and an EclairBluetoothDevice otherwise.
	 */
	public abstract String getName();
	public abstract String getBluetoothClass();
	
	/**
	 * creates a VersionedBlueToothDevice instance
	 * @param macAddress MAC address of the device
	 */
	public static VersionedBluetoothDevice newInstance(String macAddress)
	{
		//determine the device's API version
		int modelVersion = Integer.parseInt(Build.VERSION.SDK);

		//if this is a release before Eclair...
        if (modelVersion < Build.VERSION_CODES.ECLAIR)
        {
        	//...create a cupcake VersionedBlueToothDevice
            return new CupcakeBluetoothDevice(macAddress);
        }
        
        //...otherwise, (if this is the Eclair or later release) create an eclair VersionedBlueToothDevice
        return new EclairBluetoothDevice(macAddress);
	}
}
