package com.belberen.sdk.peripherals;

/**
 * Told the adapter's new state whenever BluetoothReceiver hears a state change.
 */
interface BluetoothStateListener
{
	void onBluetoothStateChanged(int state);
}
