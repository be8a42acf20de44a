/*
 * Implements VersionedBluetoothAdapter over the backport Bluetooth library's default adapter,
 * passing each call straight through. getRemoteDevice is public beyond the base type so that
 * CupcakeBluetoothDevice can turn a MAC address into a library device object.
 */
package com.belberen.sdk.peripherals;

import backport.android.bluetooth.BluetoothAdapter;
import backport.android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class CupcakeBluetoothAdapter extends VersionedBluetoothAdapter
{

	/**
	 * The default adapter is fetched once, when this object is created.
	 */
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	
	public CupcakeBluetoothAdapter()
	{	
	}
	
	@Override
	public int getState() 
	{
		return bluetoothAdapter.getState();
	}
	
	@Override
	public String getRemoteDeviceName(String macAddress)
	{
		return getRemoteDevice(macAddress).getName();
	}
	
	public BluetoothDevice getRemoteDevice(String macAddress)
	{
		return bluetoothAdapter.getRemoteDevice(macAddress);
	}

	@Override
	public void cancelDiscovery() 
	{
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	public boolean isEnabled() 
	{
		return bluetoothAdapter.isEnabled();
	}
	
	@Override
	public void enable() 
	{
		bluetoothAdapter.enable();
	}

	/**
	 * Copies only the MAC addresses of bonded devices, in the set's iteration order. The list is
	 * empty when nothing is bonded.
	 */
	@Override
	public ArrayList<String> getBondedDeviceAddresses() 
	{
		ArrayList<String> deviceAddresses = new ArrayList<String>();
		Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
		Iterator<BluetoothDevice> it = bondedDevices.iterator();
		BluetoothDevice thisDevice = null;
		while(it.hasNext())
		{
			thisDevice = it.next();
			deviceAddresses.add(thisDevice.getAddress());
		}
		return deviceAddresses;
	}
	
}
