/*
 * Adapts a backport library BluetoothSocket to VersionedBluetoothSocket, taking the socket from
 * the CupcakeBluetoothDevice it is given.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;

import backport.android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CupcakeBluetoothSocket extends VersionedBluetoothSocket
{
	BluetoothSocket bluetoothSocket;
		
	public CupcakeBluetoothSocket(Context context, VersionedBluetoothDevice versionedDevice) 
	{
		// The cast requires a CupcakeBluetoothDevice. The socket stays null if that device could
		// not create one.
		bluetoothSocket = ((CupcakeBluetoothDevice) versionedDevice).getBluetoothSocket(context);
	}
	
	@Override
	public void connect() throws IOException 
	{
		// With no socket, connect throws an IOException, while the stream getters return null and
		// close does nothing. Callers should therefore connect before asking for streams.
		if(bluetoothSocket != null)
			bluetoothSocket.connect();
		else
			throw new IOException("No Bluetooth socket");
	}

	@Override
	public InputStream getInputStream() throws IOException 
	{
		if(bluetoothSocket != null)
			return bluetoothSocket.getInputStream();
		else
			return null;
	}

	@Override
	public OutputStream getOutputStream() throws IOException 
	{
		if(bluetoothSocket != null)
			return bluetoothSocket.getOutputStream();
		else
			return null;
	}

	@Override
	public void close() throws IOException 
	{
		if(bluetoothSocket != null)
			bluetoothSocket.close();
	}

}
