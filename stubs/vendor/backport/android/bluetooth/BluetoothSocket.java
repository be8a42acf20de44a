/*
 * Stand-in for the backport Bluetooth library (backport.android.bluetooth), which gave Android
 * releases before 2.0 the Bluetooth API. It hands each call on to android.bluetooth.
 */
package backport.android.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothSocket
{
	private final android.bluetooth.BluetoothSocket socket;

	BluetoothSocket(android.bluetooth.BluetoothSocket socket)
	{
		this.socket = socket;
	}

	public void connect() throws IOException
	{
		socket.connect();
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	public void close() throws IOException
	{
		socket.close();
	}
}
