/*
 * Handles adapter state-change broadcasts. It copies the adapter's current state into
 * DeviceUtils.bluetoothStatus and passes that value to each registered BluetoothStateListener, in
 * the order they were added.
 */
package com.belberen.sdk.peripherals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

class BluetoothReceiver extends BroadcastReceiver
{
	
	private ArrayList<BluetoothStateListener> listeners;
	public boolean waitForPairingRequest = false;
	

	public BluetoothReceiver()
	{
		listeners = new ArrayList<BluetoothStateListener>();
	}
	
    public void addListener(BluetoothStateListener l)
    {
    	listeners.add(l);
    }
    
    public void removeListener(BluetoothStateListener l)
    {
    	listeners.remove(l);
    }
    
    public void clearAll()
    {
    	listeners.clear();
    }
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if(intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED"))
		{
			// The state is read from DeviceUtils.btAdapter, not from the intent extras, so
			// btAdapter must be set before this broadcast arrives.
			DeviceUtils.bluetoothStatus = DeviceUtils.btAdapter.getState();
			
			Log.d("BLUETOOTH LOG", "bluetooth status = " + DeviceUtils.bluetoothStatus);
			
			// The size is read once before the loop, so listeners see the same snapshot of the
			// list.
			int N = listeners.size();
			
			if(N > 0)
			{
				for(int i = 0; i < N; i++)
				{
					listeners.get(i).onBluetoothStateChanged(DeviceUtils.bluetoothStatus);
				}
			}
		}
		
	}	
	
}
