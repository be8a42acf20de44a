package com.belberen.sdk.peripherals;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides Blue tooth socket facilities across Android API versions<br>
 */
abstract class VersionedBluetoothSocket
{
	/**
	 * Uses the same split as VersionedBluetoothDevice: API level below 5 yields a
	 * CupcakeBluetoothSocket, and anything else an EclairBluetoothSocket. Build.VERSION.SDK is a
	 * string, so it is parsed to an int first.
	 */
	public abstract void connect() throws IOException;
	public abstract InputStream getInputStream() throws IOException;
	public abstract OutputStream getOutputStream() throws IOException;
	public abstract void close() throws IOException;
	
	/**
	 * creates a VersionedBlueToothSocket instance
	 * @param context
	 * @param device
	 */
	public static VersionedBluetoothSocket newInstance(Context context, VersionedBluetoothDevice device)
	{
		//determine the device's API version
		int modelVersion = Integer.parseInt(Build.VERSION.SDK);

		//if this is a release before Eclair...
        if (modelVersion < Build.VERSION_CODES.ECLAIR)
        {
        	//...create a cupcake VersionedBlueToothSocket
            return new CupcakeBluetoothSocket(context, device);
        }
        
        //...otherwise, (if this is the Eclair or later release) create an eclair VersionedBlueToothSocket
        return new EclairBluetoothSocket(context, device);
	}
}
