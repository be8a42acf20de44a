/*
 * Wraps one remote BluetoothDevice resolved through DeviceUtils.btAdapter, which must be an
 * EclairBluetoothAdapter for the cast to succeed. Before initBluetooth the device stays null, and
 * the name and class getters return "".
 */
package com.belberen.sdk.peripherals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.lang.reflect.Method;

class EclairBluetoothDevice extends VersionedBluetoothDevice
{
	BluetoothDevice bluetoothDevice;

	public EclairBluetoothDevice(String address)
	{
		if (DeviceUtils.btAdapter != null)
			bluetoothDevice = ((EclairBluetoothAdapter) DeviceUtils.btAdapter).getRemoteDevice(address);
	}
	
	public String getName()
	{
		if( bluetoothDevice != null )
			return bluetoothDevice.getName();
		else return "";
	}
	
	public String getBluetoothClass()
	{
		if( bluetoothDevice != null )
			return bluetoothDevice.getBluetoothClass() + "";
		else return "";
	}

	public BluetoothSocket getBluetoothSocket(Context owner)
	{
		try
		{
			// Reflection calls createRfcommSocket(int) to open RFCOMM channel 1 directly; any
			// failure, including a null device, is printed and yields null.
			Method m = bluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class});
			return (BluetoothSocket) m.invoke(bluetoothDevice, 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	 
	}
}
