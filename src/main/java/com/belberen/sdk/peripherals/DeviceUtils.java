/*
 * Keeps a static registry of peripheral devices, plus one Bluetooth adapter wrapper and one
 * broadcast receiver, and offers static calls to bring Bluetooth up, connect a device, route print
 * and swipe traffic, and build support text. initBluetooth must run first, because the
 * bonded-device and connect paths read btAdapter. Connecting first disconnects and empties the
 * registry. getNewPeripheralDevice then picks a manager class by matching the remote name against
 * PeripheralDevice.InternalNames and appends it, and the caller connects it and sets its roles.
 * Role lookups scan for a connected device flagged as printer, swiper or taxi meter, while print
 * and printGraphic go to the last-added device.
 */
package com.belberen.sdk.peripherals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.belberen.sdk.Transaction;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;

@SuppressWarnings("ALL")
public class DeviceUtils
{
	public final static int PRINTABLE_WIDTH_IN_PIXELS = 405;
	
	// -------------------------------------------------------
	// Class Attributes
	// -------------------------------------------------------
	static Vector<PeripheralDevice> peripheralDevices = new Vector<PeripheralDevice>();
	/**
	 * Set by initBluetooth and null until then; EclairBluetoothDevice reads it to resolve
	 * addresses.
	 */
	static VersionedBluetoothAdapter btAdapter = null;
	static BluetoothReceiver bluetoothReceiver = null;
	static int bluetoothStatus = -1;
	
	// -------------------------------------------------------
	// Maintaining at package level
	// -------------------------------------------------------
	DeviceUtils(){}
	
	// -------------------------------------------------------
	// Bluetooth Initialization
	// -------------------------------------------------------
	
	public static void initBluetooth(Context owner)
	{
		// Any failure is printed and swallowed, so btAdapter can already be set while the receiver
		// is still unregistered.
		try
		{
			// Instantiate the versioned bluetooth adapter
			btAdapter = VersionedBluetoothAdapter.newInstance();
			// Instantiate the bluetoothReceiver class, which will receive bluetooth broadcasts
			bluetoothReceiver = new BluetoothReceiver();
			// Setup the intentFilter to listen for these bluetooth events
			IntentFilter intentFilter = new IntentFilter();
			// These five strings are the values of the matching BluetoothAdapter ACTION constants,
			// so the receiver hears discovery, name, scan-mode and on/off changes.
			intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
			intentFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_STARTED");
			intentFilter.addAction("android.bluetooth.adapter.action.LOCAL_NAME_CHANGED");
			intentFilter.addAction("android.bluetooth.adapter.action.SCAN_MODE_CHANGED");
			intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
			// Register the previously instantiated bluetooth receiver, with the setup intent filter
			
			owner.registerReceiver(bluetoothReceiver, intentFilter);
			
			// enable() only requests power-on and returns at once; the resulting STATE_CHANGED
			// broadcast reaches the receiver registered just above.
			if (!btAdapter.isEnabled())
			{
				// If not already enabled, enable it
				btAdapter.enable();
			}
	    }
	    catch(Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}

	// -------------------------------------------------------
	// Bluetooth Cleanup (disconnect and unregister broadcast)
	// -------------------------------------------------------
	
	public static void cleanupBluetooth(Context owner)
	{
		// The steps share one try, so an exception in one skips every step after it, including
		// unregistering the receiver.
		try
		{
			// Disconnect from peripheral device
			disconnectPeripheralDevice();
			// Clear received bluetooth devices
			bluetoothReceiver.clearAll();
			// Unregister the bluetooth receiver
			owner.unregisterReceiver(bluetoothReceiver);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	// -------------------------------------------------------
	// Get methods to establish / retrieve listeners & devices
	// -------------------------------------------------------
	
	public static boolean isDeviceConnected()
	{
		// True when any of the three roles has a connected device.
		if( (isPrinterConnected() == false) && (isSwiperConnected() == false) && (isTaxiMeterConnected() == false))
			return false;
		else return true;
	}
	
	public static void disconnectPeripheralDevice()
	{
		// Only the last-added device has its roles cleared and is disconnected; removeAllElements
		// then drops every entry, so getPeripheralDevice() returns null afterwards.
		if( getPeripheralDevice() != null )
		{
			getPeripheralDevice().setAsPrinter(false);
			getPeripheralDevice().setAsSwiper(false);
			getPeripheralDevice().disconnect();
			peripheralDevices.removeAllElements();
		}
	}
	
	/**
	 * Each bonded Bluetooth address is resolved to a masked display name. An address whose lookup
	 * throws is skipped, so this list can be shorter than getBondedDeviceAddresses() and indexes
	 * may not line up.
	 */
	public static ArrayList<String> getBondedDeviceNames()
	{
		// Requires initBluetooth to have set btAdapter.
		ArrayList<String> addresses = btAdapter.getBondedDeviceAddresses();
		ArrayList<String> names = new ArrayList<String>();
		int N = addresses.size();
		for( int i=0; i<N; i++)
		{
			try
			{
				VersionedBluetoothDevice remoteDevice = VersionedBluetoothDevice.newInstance(addresses.get(i));
				names.add(getMaskedDeviceName(remoteDevice.getName()));
			}
			catch(Exception ex) { ex.printStackTrace();	}
		}
		return names;
	}

	public static ArrayList<String> getBondedDeviceAddresses()
	{
		return btAdapter.getBondedDeviceAddresses();
	}
	
	public static void setSwipeListener(PeripheralDeviceListener pdl) throws DeviceException
	{
		// The swiper is the first registry entry flagged MSR that is also connected; a flagged but
		// disconnected entry counts as none and leads to the exception.
		PeripheralDevice swiper = getSwiper();
		if( swiper != null) 
		{
			// When a listener thread already exists, it is stopped, the reference is dropped and
			// the thread pauses 100 ms. Only then are the new listener installed and listening
			// started.
			if (swiper._dataListenerThread != null)
			{
				swiper.stopListeningForData();
				swiper._dataListenerThread = null;
				try{ Sleep(100); } catch(Exception e) { e.printStackTrace(); }

			}
			
			swiper.setPeripheralDeviceListener(pdl);
			swiper.startListeningForData();
		}
		else throw new DeviceException("No Device Connected!");
	}
	
	public static void cancelSwipeListener() throws DeviceException
	{
		// Same lookup as setSwipeListener; the listener is cleared before listening stops.
		PeripheralDevice swiper = getSwiper();
		if( swiper != null) 
		{
			swiper.setPeripheralDeviceListener(null);
			swiper.stopListeningForData();
		}
		else throw new DeviceException("No Device Connected!");
	}
	
	public static void print(String data) throws DeviceException
	{
		// The last-added device is used without checking its printer role or connection, unlike
		// the role lookups; only an empty registry raises the exception.
		if(getPeripheralDevice() != null)
			getPeripheralDevice().print(data);
		else throw new DeviceException("No Connected Devices!");
	}

	public static void printGraphic(byte[] data, int width, int height) throws DeviceException
	{
		if(getPeripheralDevice() != null)
			getPeripheralDevice().printGraphic(data, width, height);
		else throw new DeviceException("No Connected Devices!");
	}

	public static boolean connectPeripheralDevice(Context owner, String btAddress, PeripheralDeviceListener pdl) throws DeviceException
	{
		// Disconnecting empties the registry, so getNewPeripheralDevice cannot take its
		// already-known branch from here, and a true result means the new manager is the last
		// element.
		disconnectPeripheralDevice();
		if( getNewPeripheralDevice(owner, btAddress, pdl) )
		{
			PeripheralDevice tempDevice = peripheralDevices.lastElement();
			tempDevice._context = owner;
			tempDevice.setPeripheralDeviceListener(pdl);
			// A failed connect removes the new entry again, which leaves the registry empty.
			if(tempDevice.connect() == false)
			{
				peripheralDevices.removeElement(tempDevice);
				return false;
			}
			else
			{
				// Devices connected through this path serve as both printer and swiper.
				tempDevice.setAsPrinter(true);
				tempDevice.setAsSwiper(true);
			}
			return true;
		}
		return false;
	}
	
	public static boolean connectAJRPeripheralDevice(Context owner, PeripheralDeviceListener pdl) throws DeviceException
	{
		disconnectPeripheralDevice();
		// The pseudo-address "unimag" makes getNewPeripheralDevice build the audio-jack reader
		// without a Bluetooth name lookup; once connected, it gets only the swiper role.
		if( getNewPeripheralDevice(owner, "unimag", pdl) )
		{
			PeripheralDevice tempDevice = peripheralDevices.lastElement();
			tempDevice._context = owner;
			tempDevice.setPeripheralDeviceListener(pdl);
			if(tempDevice.connect() == false)
			{
				peripheralDevices.removeElement(tempDevice);
				return false;
			}
			else
			{
				tempDevice.setAsPrinter(false);
				tempDevice.setAsSwiper(true);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when a new manager was appended; reconnecting a known entry, a null name,
	 * or a name that matches nothing all return false.
	 */
	static boolean getNewPeripheralDevice(Context owner, String btAddress, PeripheralDeviceListener pdl) throws DeviceException
	{
		PeripheralDevice tempDevice = null;
		
		// Get the device name from the address
		String deviceName = "";
		// The comparison ignores case, so "UniMag" also takes this path.
		boolean isUnimag = (btAddress.equalsIgnoreCase("unimag"));
		if(isUnimag)
		{
			deviceName = "unimag";
		}
		else
		{
			// This name can be null; that case is handled after the registry scan.
			deviceName = btAdapter.getRemoteDeviceName(btAddress);
		}
		
		// If the peripheral is already known, reconnect it if needed and return false
		for(int i=0; i<peripheralDevices.size(); i++)
		{
			tempDevice = peripheralDevices.elementAt(i);
			// Addresses are matched exactly, with case.
			if(btAddress.equals(tempDevice.getDeviceAddress()))
			{
				if(tempDevice.isConnected() == false)
				{
					tempDevice.setPeripheralDeviceListener(pdl);
					if(tempDevice.connect() == false)
						peripheralDevices.removeElement(tempDevice);
					// False comes back whether or not the reconnect worked; a failed reconnect
					// also removes the entry.
					return false;
				}
				else throw new DeviceException("Device already connected!");
			}
		}
		
		// Check if the device name was retrieved
		if (deviceName == null)
		{
			return false;
		}

		// The loop starts at 1, so InternalNames[0] is never matched; the first later entry found
		// in the name wins, so a name holding two entries gets the manager of the lower index.
		int N = PeripheralDevice.InternalNames.length;
		for(int i=1; i<N; i++)
		{
			// Only deviceName is lower-cased, so an InternalNames entry must itself be lower case
			// to ever match.
			if(deviceName.toLowerCase().indexOf( PeripheralDevice.InternalNames[i]) >= 0)
			{
				// The device constants are also indexes into PeripheralDevice.InternalNames
				switch(i)
				{
					case PeripheralDevice.SH2000:
					case PeripheralDevice.CHARGE:
					case PeripheralDevice.CJ50SP:
						peripheralDevices.addElement( new SH2000Manager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.AB320M:
					case PeripheralDevice.ZR60SP:
						peripheralDevices.addElement( new AB320MManager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.SMS200:
						peripheralDevices.addElement( new SMS200Manager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.BLUEBAMBOO_P25M:
						peripheralDevices.addElement( new BlueBambooP25Manager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.WOOSIM_PORTi_SC30:
						peripheralDevices.addElement( new WooSimManager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.POCKET_SPECTRUM:
						peripheralDevices.addElement( new PocketSpectrumManager(owner, btAddress, pdl, false, 0));
						break;
					case PeripheralDevice.PULSAR_METER:
						peripheralDevices.addElement( new PulsarMeterManager(owner, btAddress, pdl, false, 0));
						break;
					// Both meter kinds share PulsarMeterManager.
					case PeripheralDevice.DESKTOP_METER:
						peripheralDevices.addElement( new PulsarMeterManager(owner, btAddress, pdl, false, 0));
						break;
					// The audio-jack reader takes only the context; the caller sets its listener
					// right after.
					case PeripheralDevice.UNIMAG_AUDIO_SWIPER:
						peripheralDevices.addElement( new UnimagAudiojackReader(owner) );
						break;
					// A matched index with no case here ends the search with false instead of
					// trying later entries.
					default:
						return false;
				}
				return true;
			}
		}
		
		return false;
	}
	
	static PeripheralDevice getPeripheralDevice()
	{
		// Returns the most recently added entry, whatever its roles or connection state.
		if( (peripheralDevices == null ) || (peripheralDevices.size() == 0) )
			return null;
		else return peripheralDevices.lastElement();
	}
	
	static PeripheralDevice getPeripheralDevice(int type)
	{
		// Returns the first entry that is flagged with the role and also connected; flagged
		// entries that are disconnected are skipped.
		for (int i = 0; i < peripheralDevices.size(); i++)
		{
			PeripheralDevice tempDevice = peripheralDevices.elementAt(i);
			if(tempDevice.isSetAsType(type))
			{
				if (tempDevice.isConnected())
					return tempDevice;
			}
		}
		return null;
	}
	
	static PeripheralDevice getPrinter()
	{
		return getPeripheralDevice(PeripheralDevice.PRINTER);
	}
	
	static PeripheralDevice getSwiper()
	{
		return getPeripheralDevice(PeripheralDevice.MSR);
	}

	public static boolean isMSRConnect()
	{
		return isSwiperConnected();
	}

	public static String getSerialNumber()
	{
		return "";
	}

	static PeripheralDevice getTaxiMeter()
	{
		return getPeripheralDevice(PeripheralDevice.TAXIMETER);
	}
	
	static boolean isPrinterConnected()
	{
		PeripheralDevice tempDevice = getPrinter(); 
		if(tempDevice == null)
			return false;
		else return tempDevice.isConnected();
	}
	
	static boolean isSwiperConnected()
	{
		PeripheralDevice tempDevice = getSwiper(); 
		if(tempDevice == null)
			return false;
		else return tempDevice.isConnected();
	}
	
	static boolean isTaxiMeterConnected()
	{
		PeripheralDevice tempDevice = getTaxiMeter(); 
		if(tempDevice == null)
			return false;
		else return tempDevice.isConnected();
	}
	
	static String getPeripheralDeviceTypeString(PeripheralDevice pd)
	{
		// Role names are joined with "/": printer plus swiper gives "Printer/Swiper", swiper plus
		// meter gives "Swiper/Meter", and no roles gives "".
		String result = "";
		if(pd.isSetAsPrinter())
			result += "Printer";
		if(pd.isSetAsSwiper())
		{
			if(result.equals(""))
				result += "Swiper";
			else result += "/Swiper";
		}
		if(pd.isSetAsTaxiMeter())
		{
			if(result.equals(""))
				result += "Meter";
			else result += "/Meter";
		}
		return result;
	}
	
	static PeripheralDevice getPeripheralDeviceByName(String deviceName)
	{
		for (int i = 0; i < peripheralDevices.size(); i++)
		{
			PeripheralDevice tempDevice = peripheralDevices.elementAt(i);
			// Names are compared exactly, with case; the first match is returned, or null when
			// there is none.
			if(tempDevice.getDeviceName().equals(deviceName))
				return tempDevice;
		}
		return null;
	}
	
	// This method is used to hook up the external taxi meter to the external listener
	static void setExternalListener(PeripheralDeviceListener pdl)
	{
		// With no connected taxi meter this silently does nothing, whereas the swipe-listener
		// calls throw DeviceException.
		PeripheralDevice tempDevice = getTaxiMeter();
		if (tempDevice != null)
		{
			tempDevice.setPeripheralDeviceListener(pdl);
			tempDevice.startListeningForData();
		}
	}
	
	static void cancelExternalListener()
	{
		PeripheralDevice tempDevice = getTaxiMeter();
		if(tempDevice != null)
		{
			tempDevice.setPeripheralDeviceListener(null);
			tempDevice.stopListeningForData();
		}
	}
	
	// -------------------------------------------------------
	// Methods to retrieve device name from internal hardware
	// -------------------------------------------------------
	
	static String getMaskedDeviceName(String name)
	{
		// The substring checks run in order on a lower-cased copy, so case is ignored and the
		// first matching group picks the display name; a name that matches no group comes back
		// unchanged, in its original case.
		String lowerName = name.toLowerCase();
		if((lowerName.indexOf("sh2000") != -1) || (lowerName.indexOf("charge") != -1) || (lowerName.indexOf("cj50sp") != -1))
			return "CHARGE Anywhere CJ50SP";
		else if( (lowerName.indexOf("ab320m") != -1) || (lowerName.indexOf("zr60sp") != -1))
			return "CHARGE Anywhere ZR60SP";
		else if (lowerName.indexOf("p25") != -1)
			return "CHARGE Anywhere BX10SP";
		else if (lowerName.indexOf("woosim") != -1)
			return "CHARGE Anywhere WX40SP";
		else return name;
	}
	
	// Reads Build.MANUFACTURER through reflection, lower-cased
	static String getManufacturer()
	{
		String manuf = "";
		
		try {
    	      Field manufacturerField = Build.class.getDeclaredField("MANUFACTURER");

    	      manufacturerField.setAccessible(true);
    	      // MANUFACTURER is static, so the object passed to get is ignored; on any failure
    	      // manuf stays "".
    	      manuf = manufacturerField.get(Build.class).toString().toLowerCase();

    	      System.out.println("manufacturerName: " + manuf);
    	    } catch(Exception ex) {
    	      System.err.println(
    	        "getManufacturerName, got an exception during getting Field : " + ex.toString());
    	    }
		
		return manuf;
	}
    
	static boolean isUnimagCompatible()
	{
		return true;
	}
	
	static void checkE2EMode(Context owner)
	{
		// The flag defaults to "0" when unset, and only a stored "1" raises the exception.
		if(Transaction.getSharedPref(owner, "E2EMode", "0").equals("1"))
			throw new IllegalArgumentException("Encrypted Swiper Required");
	}
	

	static boolean checkE2EMode()
	{
		// Preferences are read through the connected swiper's context, so a connected swiper must
		// exist.
		return Transaction.getSharedPref(getSwiper()._context, "E2EMode", "0").equals("1");
	}
	
	// -------------------------------------------------------
	// Utility functions for byte arrays
	// -------------------------------------------------------

	static String byteArrayToHexString(byte[] bytes)
	{
		StringBuffer result = new StringBuffer();

		for (byte b : bytes) {
			// %02X on a byte prints its unsigned value as two uppercase digits, so {0x0A, -1}
			// becomes "0AFF"; the result is also written to the debug log under tag DUMP.
			result.append(String.format("%02X", b));
		}
		Log.d("DUMP", result.toString());
		return result.toString();
	}
	
	static String byteArrayToString(byte[] bytes) 
	{
		if (bytes == null)
			return "";
		char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7',
                		    '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is masked, then shifted. For byte -1, (0xFF & 0xF0) >> 4 = 15 and
			// 0xFF & 0x0F = 15 give "FF", so {-1, 0x3C} becomes "FF3C".
			sb.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
			sb.append(hexDigits[bytes[i] & 0x0f]);
		}
		return sb.toString();		
	}
	
	
	static  byte[] concatByteArrays(byte[] a, byte[] b)
	{
		byte[] result = null;
		
		// When both arrays are non-empty, a new array holds a then b, so {1,2} and {3} give
		// {1,2,3}. Otherwise the first non-empty argument is returned as is, not copied, and the
		// result is null when both are null or empty.
		if(a != null && b != null && a.length > 0 && b.length > 0)
		{
			result = new byte[a.length + b.length];
			System.arraycopy(a, 0, result, 0, a.length);
			System.arraycopy(b, 0, result, a.length, b.length);
		}
		else
		{
			if(a != null && a.length > 0)
				return a;
			if(b != null && b.length > 0)
				return b;
		}

		return result;
	}
	
	// -------------------------------------------------------
	// Set the thread to sleep
	// -------------------------------------------------------
	
	static void Sleep(int milliseconds) 
	{ 
		try 
		{ 
			// An interrupt ends the sleep early and is swallowed.
			Thread.sleep(milliseconds); 			
		} 
		catch (Exception e) {} 
	}
	
	public static String removeChar(String s, char c) 
	{	   
	     // Every occurrence is dropped, so removeChar("12:34", ':') returns "1234".
	     StringBuffer buffer = new StringBuffer( s.length() );
	     for( int i = 0; i < s.length(); i++ )
	         if( s.charAt( i ) != c ) buffer.append( s.charAt( i ) );
	     return buffer.toString();
	}
	   
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public static String getSupportInformation(Context context)
	{
		StringBuffer buff = new StringBuffer();
		buff.append("\n CA SDK Ver: " + Transaction.getSDKVersion());
	
		buff.append("\nAndroid OS: " + Build.VERSION.RELEASE);
		buff.append("\nMAKE: " + Build.MANUFACTURER);
		buff.append("\nMODEL: " + Build.MODEL);
		buff.append("\nDevice: " + Build.DEVICE);
		buff.append("\nID: " + Build.ID);
		buff.append("\nProduct: " + Build.PRODUCT);
		buff.append("\nBrand: " + Build.BRAND);
		buff.append("\nHardware: " + Build.HARDWARE);
		try
		{
			// Build.SERIAL is read inside a try and added only when it is neither null nor empty.
			String temp = Build.SERIAL;
			if (temp != null && !temp.equals(""))
				buff.append("\nSerial: " + temp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		buff.append("\nIdentification:   " + getRegIdentificationForSupport(context));
		// A Swiper line is added only for a connected swiper, and the audio-jack reader appends
		// its own extra text.
		PeripheralDevice device = getSwiper();
		if (device != null)
		{
			buff.append("\nSwiper: " + device.getDeviceName());
			if(device instanceof UnimagAudiojackReader)
			{
				UnimagAudiojackReader uni = (UnimagAudiojackReader)device;
				String uniInfo = uni.getUniMagSupportInfo();
				buff.append(uniInfo);
			}
		}
		
		
		return buff.toString();
	}
	
	private static String getRegIdentificationForSupport(Context context)
	{
		// Reads "PosDevId" from the SDK's private preferences file, returning "" when unset.
		SharedPreferences settings = context.getSharedPreferences("BelbeRenSDKSharedPreferences", Context.MODE_PRIVATE);
		return settings.getString("PosDevId", "");

	}
}
