/*
 * Shared base for Bluetooth peripherals. It owns the socket and streams opened by connect, a
 * background thread that reads card data, and a role bitmask (printer, swiper, taxi meter) that is
 * checked across the devices in DeviceUtils.peripheralDevices. Subclasses supply enableMSR and
 * listenForData, and the listener thread calls them in turn: a false from listenForData means read
 * again, and true ends the thread. Writes go through writeData, which needs connect to have set
 * outputStream. disconnect stops the listener before it closes the streams and socket, and
 * processorRequiresTrackTwo lets subclasses reject swipes that lack track 2 data for certain
 * processors.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;
import android.util.Log;

import com.belberen.sdk.Transaction;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the abstract class that is used for all peripheral devices supported
 * by the SDK such as other printers and devices.
 *
 */
abstract class PeripheralDevice
{
	//This defines the different processors
	public static final short PROCESSOR_NDC = 1;
	public static final short PROCESSOR_ATOMIC = 2;
	public static final short PROCESSOR_USWIRELESS = 3;
	public static final short PROCESSOR_CONCORD = 4;
	public static final short PROCESSOR_VIRTUALCYBER = 5;
	public static final short PROCESSOR_PAYMENTTECH = 6;
	public static final short PROCESSOR_VITAL = 7;
	public static final short PROCESSOR_FDMSOMAHA = 8;
	public static final short PROCESSOR_JETPAY = 9;
	public static final short PROCESSOR_FDMSNASHVILLE = 10;
	public static final short PROCESSOR_NOVA = 11;
	public static final short PROCESSOR_MERCHANTESOLUTIONS = 12;
	/**
	 * Codes 13, 14, 17 and 22 are the ones processorRequiresTrackTwo compares with the stored
	 * processor preference.
	 */
	public static final short PROCESSOR_MONERISUSA = 13;
	public static final short PROCESSOR_MONERISCANADA = 14;
	public static final short PROCESSOR_HEARTLAND = 15;
	public static final short PROCESSOR_BELBEREN = 16;
	public static final short PROCESSOR_TPS = 17;
	public static final short PROCESSOR_PAYPALWEBSITEPAYMENTSPRO = 18;
	public static final short PROCESSOR_FdmsSouth = 19;
	public static final short PROCESSOR_FdmsNashvilleCanada = 20;
	public static final short PROCESSOR_Nucleus = 21;
	public static final short PROCESSOR_RBM = 22;

	
    // the number of pixels on the printer for the printable area
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
    public static final int MARGIN_WIDTH_IN_PIXELS = 20;

	//This defines the different types of peripherals a device can support
	public static final int NONE = 0;
	public static final int POCKET_MERCHANT = 1;
	public static final int POCKET_SPECTRUM = 2;
	public static final int WOOSIM_PORTi_SC30 = 3;
	public static final int BLUEBAMBOO_P25M = 4;
	public static final int PULSAR_METER = 5;
	public static final int DESKTOP_METER = 6;
	public static final int SH2000 = 7;
	public static final int AB320M = 8;
	public static final int ZR60SP = 9;
	public static final int SMS200 = 10;
	public static final int CHARGE = 11;
	public static final int CJ50SP = 12;
    public static final int UNIMAG_AUDIO_SWIPER = 13;
	/**
	 * Indexed by the device constants above, so InternalNames[getDeviceIndex()] gives the name;
	 * for example POCKET_SPECTRUM (2) maps to mps, and the 14 entries cover the values 0 to 13.
	 */
	public static String[] InternalNames = { "None", "pocket merchant", "mps",
		"woosim", "p25", "pulsar", "bluedongooth", "sh2000", "320m", "zr60sp", "star", "charge", "cj50sp", "unimag"};
	
	/**
	 * Role bits kept in _type. They are powers of two, so one device can hold several roles; for
	 * example _type 3 means printer and swiper.
	 */
	public static final int PRINTER = 1;
	public static final int MSR = 2;
	public static final int TAXIMETER = 4;	
	
	/**
	 * Returns this device's model constant, one of NONE to UNIMAG_AUDIO_SWIPER, which also indexes
	 * InternalNames.
	 */
	public abstract int getDeviceIndex();
	
	/**
	 * Volatile so the listener thread sees a listener that was set from another thread.
	 */
	protected volatile PeripheralDeviceListener _pdl;
	protected PeripheralDeviceListener.CardDataStatus _cardStatus;
	protected VersionedBluetoothDevice _device;
	protected VersionedBluetoothSocket _socket;
	protected String _deviceName;
	protected String _deviceAddress;
	protected Thread _dataListenerThread = null;
	protected int _type;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	/**
	 * Volatile because enableMSR reads it on the listener thread, while connect, isAlive and
	 * disconnect write it.
	 */
	protected volatile boolean _isConnected = false;
	protected boolean _verbose;
	protected Context _context;
	
    //Abstract Methods
	public abstract boolean isPrinterCapable();
	public abstract boolean isMsrCapable();
	public abstract boolean isTaxiMeterCapable();
	/**
	 * Called by the listener thread before each listenForData pass; returning false ends that
	 * thread.
	 */
	protected abstract boolean enableMSR();
	protected abstract void disableMSR();
	public abstract void print(String s);
	public abstract void printGraphic(byte[] graphic, int width, int height);
	public abstract int getCharsPerLine();
	/**
	 * Reads one card. False asks the listener thread to call enableMSR and read again; true ends
	 * the thread.
	 */
	protected abstract boolean listenForData();
    public void printBarcode(String barcode) {};
	public void preparePrintBytes(){};	
	
	/**
	 * Return the current encryption algorithm (e.g. TDES, AES)
	 * @return String encryption algorithm or empty if E2E is not supported
	 */
	public String getE2EAlgorithm() {
		// An empty result means no encryption; subclasses with E2E override this and the other E2E
		// methods.
		return "";
	}

	/**
	 * Return the current encryption scheme (e.g. DUKPT, FIXED)
	 * @return String encryption scheme or empty if E2E is not supported
	 */
	public String getE2ETransactionKeyScheme() {
		return "";
	}	
	
	public void getSerialNumberFromPeripheral()
	{
		// do nothing
		return;
	}

	/**
	 * @return boolean E2E support status
	 */
	public boolean isE2ECapable() {
		return false;
	}

	//These methods are used for writing the data from the peripherals output stream
	//and reading data from the peripherals input stream
	protected boolean stopListening = true;

	protected synchronized boolean writeData(byte[] theData)
	{
		return writeData(theData, 0, theData.length);
	}
	
	protected synchronized boolean writeData(byte[] theData, int offset, int length){
		// Locks the stream as well as this object, so writers that lock only outputStream, such as
		// a subclass's single-byte write, cannot interleave with this one. Requires connect to
		// have set outputStream.
		synchronized (outputStream)
		{
			try
			{
				outputStream.write(theData, offset, length);
				outputStream.flush();
				// True only after both write and flush succeed; an IOException is printed and
				// gives false.
				return true;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				return false;
			}
		}
	}

	public void startListeningForData()
	{
		// Only one listener thread runs at a time. The field is not cleared when the thread ends
		// on its own, so a later start does nothing until stopListeningForData clears it.
		if (_dataListenerThread != null)
		{
			return;
		}
		stopListening = false;
		_dataListenerThread = new Thread()
		{
			public void run()
			{				
				// Each pass re-arms the reader with enableMSR and reads once; the loop stops when
				// enableMSR fails or listenForData returns true.
				while (enableMSR() && !listenForData()) //keep listening until listenForData reports it is done
				{
				}
			}
		};
		_dataListenerThread.start();
	}

	public void stopListeningForData()
	{
		if (_dataListenerThread != null)
		{
			// Read loops check this flag only between reads, so the thread can take up to one read
			// timeout to notice it.
			stopListening = true;
			try
			{
				// Waits at most one second; after that the field is cleared even if the thread is
				// still running.
				_dataListenerThread.join(1000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			_dataListenerThread = null;
			// Runs after the thread has been asked to stop, so the subclass can reset its reader
			// state.
			disableMSR();
		}
	}

	//These methods will be used to connect a peripheral device
	public boolean connect()
	{		
		// Any failure in lookup, socket creation or connect leaves _isConnected false, closes the
		// socket and returns false.
		try
		{
			// Discovery is cancelled before the socket is opened.
			DeviceUtils.btAdapter.cancelDiscovery();
			// Resolves the device from the stored address, then opens a socket and keeps its
			// streams for writeData and the read loops.
			_device = VersionedBluetoothDevice.newInstance(_deviceAddress);
			_deviceName = _device.getName();			
			_socket = VersionedBluetoothSocket.newInstance(_context, _device);
			_socket.connect();
			inputStream = _socket.getInputStream();
			outputStream = _socket.getOutputStream();
			_isConnected = true;
			return true;
		}
        catch (Exception e)
		{
            e.printStackTrace();
			_isConnected = false;
			disconnect();
			return false;
		}
	}

	public PeripheralDeviceListener getPheripheralDeviceListener()
	{
		return _pdl;
	}
	public void setPeripheralDeviceListener(PeripheralDeviceListener pdl)
	{
		_pdl = pdl;
	}

	public boolean isConnected()
	{
		return _isConnected;
	}
	
	public boolean isAlive(){
		if(inputStream == null)
			return false;
		// Probes the device by re-arming the reader, and the result replaces _isConnected. Where
		// enableMSR first checks _isConnected, as in PocketSpectrumManager and SH2000Manager, a
		// false result stays false until connect runs again.
		_isConnected = enableMSR();
		return _isConnected;
	}

	private void closeDataInputStream(){
		try{
			if(inputStream != null)
				inputStream.close();
			// The field is cleared only when close did not throw.
			inputStream = null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void closeDataOutputStream(){
		try{
			if(outputStream != null)
				outputStream.close();
			outputStream = null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void disconnect()
	{
		// A socket is closed even when isAlive has marked the device disconnected.
		if (_isConnected || _socket != null)
		{
			// The listener is stopped first, so its thread is no longer reading when the streams
			// close.
			stopListeningForData();
			closeDataInputStream();
			closeDataOutputStream();

			try
			{
				_socket.close();
				_socket = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Cleared even when closing the socket failed, so the device reads as disconnected
			// after this block.
			_isConnected = false;
			System.gc();
		}
	}

	public String getDeviceName()
	{
		return _deviceName;
	}
	public String getDeviceAddress()
	{
		return _deviceAddress;
	}
	
	public int getDeviceType()
	{
		return _type;
	}
	
	public boolean isSetAsType(int type)
	{
		// True when any bit of the mask is set; for example _type 1 with type 5 gives true.
		if ((_type & type) != 0)
			return true;
		return false;
	}
	
	public boolean isSetAsPrinter()
	{
		if ((_type & PRINTER) != 0)
			return true;
		return false;
	}
	
	public boolean isSetAsSwiper()
	{
		if ((_type & MSR) != 0)
			return true;
		return false;
	}
	
	public boolean isSetAsTaxiMeter()
	{
		if ((_type & TAXIMETER) != 0)
			return true;
		return false;
	}
	
	public boolean setAsPrinter(boolean on)
	{
		// Each role may be held by only one device in DeviceUtils.peripheralDevices. If another
		// device (compared by equals) holds it, nothing changes and false is returned; this device
		// need not be in the list itself.
		if (on)
		{
			// verify that we are the only one assigned.
			for (int i = 0; i < DeviceUtils.peripheralDevices.size(); i++)
			{
				PeripheralDevice tempDevice =DeviceUtils.peripheralDevices.elementAt(i);
				if ((tempDevice.isSetAsPrinter()) &&  (!tempDevice.equals(this)))
					return false;
			}
			
			_type |= PRINTER;
			return true;
		}
		else
		{
			// Clearing a role that is not set returns false and leaves _type unchanged.
			if (!isSetAsPrinter())
			{
				System.err.println("Not set as printer");
				return false;
			}
			_type &= ~PRINTER;
			return true;
		}
	}
	
	/**
	 * Same rule as setAsPrinter for the MSR bit, but clearing an unset bit prints no message.
	 */
	public boolean setAsSwiper(boolean on)
	{
		if (on)
		{
			for (int i = 0; i < DeviceUtils.peripheralDevices.size(); i++)
			{
				PeripheralDevice tempDevice = DeviceUtils.peripheralDevices.elementAt(i);
				if ((tempDevice.isSetAsSwiper()) && (!tempDevice.equals(this)))
					return false;
			}
			_type |= MSR;
			return true;
		}
		else
		{
			if (!isSetAsSwiper())
				return false;			
			_type &= ~MSR;
			return true;			
		}
	}
	
	/**
	 * Same one-holder rule as setAsPrinter, applied to the TAXIMETER bit.
	 */
	public boolean setAsTaxiMeter(boolean on)
	{
		if (on)
		{
			for (int i = 0; i < DeviceUtils.peripheralDevices.size(); i++)
			{
				PeripheralDevice tempDevice = DeviceUtils.peripheralDevices.elementAt(i);
				if ((tempDevice.isSetAsTaxiMeter()) && (!tempDevice.equals(this)))
					return false;
			}
			_type |= TAXIMETER;
			return true;
		}
		else
		{
			if (!isSetAsTaxiMeter())
				return false;			
			_type &= ~TAXIMETER;
			return true;			
		}		
	}

	/**
	 * Return true in case processor requires track two and track two data is missing.
	 * 
	 * @throws IllegalArgumentException 
	 * 
	 */
	static boolean processorRequiresTrackTwo(Context context, String track2) throws IllegalArgumentException {
		boolean track2Requrired = false;
		int processor = 0;

		try {
			// The stored processor preference defaults to 0, and an unparsable value also becomes
			// 0, which throws below.
			processor = Integer.parseInt(Transaction.getSharedPref(context, "processor", "0"));
		} catch (Exception e) {
			processor = 0;
		}

		if (Transaction.DEBUG) {
			Log.d("TEST", "trackInfo.track2Data : " + track2);
			Log.d("TEST", "ProcessorID : " + processor);
		}

		if (0 == processor) {
			throw new IllegalArgumentException("Could not determine the processor. Is the app reigistered.");
		}

		// Example: preference 14 with an empty track2 gives true, while preference 16 gives false.
		// A non-empty track2 gives false for any processor.
		if (track2.equals("")
				&& ((PROCESSOR_MONERISUSA == processor)
						|| (PROCESSOR_MONERISCANADA == processor) 
						|| (PROCESSOR_TPS == processor)
						|| PROCESSOR_RBM == processor)) {
			track2Requrired = true;
		}

		return track2Requrired;
	}

}
