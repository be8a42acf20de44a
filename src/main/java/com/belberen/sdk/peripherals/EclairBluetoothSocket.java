/*
 * Wraps the RFCOMM socket made by EclairBluetoothDevice behind the VersionedBluetoothSocket API,
 * delegating connect, both streams and close. The device passed in must be an
 * EclairBluetoothDevice, or the constructor's cast fails.
 */
package com.belberen.sdk.peripherals;

import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class EclairBluetoothSocket extends VersionedBluetoothSocket
{
	BluetoothSocket bluetoothSocket;
	
	public EclairBluetoothSocket(Context owner, VersionedBluetoothDevice bluetoothDevice)
	{
		// The socket may be null. connect() then fails, and both stream getters return null.
		bluetoothSocket = ((EclairBluetoothDevice)bluetoothDevice).getBluetoothSocket(owner);
	}

	public void connect() throws IOException
	{
		// BluetoothSocket.connect blocks until the link is up, or fails with an IOException.
		if( bluetoothSocket != null )
			bluetoothSocket.connect();
		else throw new IOException("No Bluetooth socket");
	}
	
	public InputStream getInputStream() throws IOException
	{
		if( bluetoothSocket != null )
			return bluetoothSocket.getInputStream();
		else return null;
	}
	
	public OutputStream getOutputStream() throws IOException
	{
        if( bluetoothSocket != null )
            return bluetoothSocket.getOutputStream();
        else return null;
	}
	
	public void close() throws IOException
	{
		// With no socket, close does nothing.
		if( bluetoothSocket != null )
			bluetoothSocket.close();
	}
}
