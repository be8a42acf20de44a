/*
 * Adapts the platform's default BluetoothAdapter to the VersionedBluetoothAdapter API by plain
 * delegation: state, enable, discovery cancel, remote-device lookup and the bonded MAC address
 * list. EclairBluetoothDevice casts DeviceUtils.btAdapter to this class to resolve addresses.
 */
package com.belberen.sdk.peripherals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

class EclairBluetoothAdapter extends VersionedBluetoothAdapter
{
	/**
	 * Looked up once when the object is built, and every method delegates to it.
	 */
	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
    public EclairBluetoothAdapter()
    {
    }

    public int getState()
    {
        return bluetoothAdapter.getState() ;
    }
    
    public String getRemoteDeviceName(String deviceAddress)
    {
        // The platform may report null for a name it does not know yet, and DeviceUtils treats a
        // null name as no match.
        return getRemoteDevice(deviceAddress).getName();
    }
    
    public BluetoothDevice getRemoteDevice(final String address)
    {
        return bluetoothAdapter.getRemoteDevice(address);
    }
    
    public void cancelDiscovery()
    {
        bluetoothAdapter.cancelDiscovery();
    }
    
    public boolean isEnabled()
    {
        return bluetoothAdapter.isEnabled();
    }
    
    public void enable() 
    {
    	// The request is asynchronous, so the radio may still be off when this returns.
    	bluetoothAdapter.enable();
    }
    
    /**
     * Collects each bonded device's MAC address. Callers turn these into names.
     */
    public ArrayList<String> getBondedDeviceAddresses()
    {
    	ArrayList<String> deviceAddresses = new ArrayList<String>();
    	Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
    	BluetoothDevice btDevice = null;
        for( Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext(); )
        {
            btDevice = iterator.next();
            // The list follows the iteration order of the bonded set.
            deviceAddresses.add(btDevice.getAddress());
        }
    	
    	return deviceAddresses;
    }
}
