/*
 * Wraps a backport library BluetoothDevice, either looked up by MAC address through the shared
 * adapter or passed in directly, and creates RFCOMM sockets to it. getName and getBluetoothClass
 * return an empty string when no device is held.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;

import backport.android.bluetooth.BluetoothDevice;
import backport.android.bluetooth.BluetoothSocket;

import java.util.UUID;

class CupcakeBluetoothDevice extends VersionedBluetoothDevice
{
	BluetoothDevice bluetoothDevice = null;
	
	public CupcakeBluetoothDevice(String macAddress)
	{
		if (DeviceUtils.btAdapter != null) {
			// The cast requires DeviceUtils.btAdapter to be a CupcakeBluetoothAdapter. When
			// btAdapter is null, the device stays null.
			bluetoothDevice = ((CupcakeBluetoothAdapter) DeviceUtils.btAdapter).getRemoteDevice(macAddress);
		}
	}
	
	public CupcakeBluetoothDevice(BluetoothDevice device)
	{
		bluetoothDevice = device;
	}
	
	@Override
	public String getName() 
	{
		if(bluetoothDevice!= null)
			return bluetoothDevice.getName();
		else
			return "";
	}
	
	@Override
	public String getBluetoothClass() 
	{
		if(bluetoothDevice!= null)
			return bluetoothDevice.getBluetoothClass()+"";
		else
			return "";
	}
	
	/**
	 * Returns null if creating the socket throws, which includes the case where no device is held.
	 * The socket is not connected yet.
	 */
	public BluetoothSocket getBluetoothSocket(Context context)
	{
		try
		{
			// serial port profile UUID
			return bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
