package com.belberen.sdk.peripherals;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.belberen.sdk.CreditCard;
import com.belberen.sdk.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * device capable of reading card data via a unimag card reader inserted into the audio jack
 */
class UnimagAudiojackReader extends PeripheralDevice implements uniMagReaderMsg
{
	private static final String TAG = "UnimagAudiojackReader";
	protected Context mContext;
	private uniMagReader magReader;
	private volatile boolean magReaderConnecting = false;
	private static Class _unimag;
	
	
	/**
	 * create an audio jack reader
	 * @param activityContext
	 */
	public UnimagAudiojackReader(Context activityContext)
	{
		// The null listener means no card data is delivered until _pdl is set.
		this(activityContext,null);
	}
	
	/**
	 * create an audio jack reader
	 * @param activityContext
	 * @param pdl listener to inform of card data, may be null
	 */
	public UnimagAudiojackReader(Context activityContext, PeripheralDeviceListener pdl)
	{
		mContext=activityContext;
		//if we have been given _pdl property, use it.
		_pdl=pdl;
		// On devices that are not compatible, magReader stays null. enableMSR then returns false,
		// and isWaitingForSwipe returns false.
		if (DeviceUtils.isUnimagCompatible())
		{
			// Static and shared by every instance. checkSDforUnimagXML loads the bundled config
			// through this class.
			_unimag = getClass();
			checkSDforUnimagXML(activityContext);
			magReader = new uniMagReader(this, activityContext);
			magReader.setVerboseLoggingEnable(false);
			//config xml on the SD card used to configure the unimag
			String extStorage = Environment.getExternalStorageDirectory().getPath();
			// Must name the same file that checkSDforUnimagXML writes in the external storage
			// directory.
			String defXmlFullPathName = extStorage+File.separator+"IDT_uniMagCfg.xml" ;
			magReader.setXMLFileNameWithPath(defXmlFullPathName);
			magReader.loadingConfigurationXMLFile(true);		
			magReader.registerListen();
			
			if (Transaction.DEBUG)
			{
				 Log.d(TAG, "InfoManufacturer: " + magReader.getInfoManufacture());
		         Log.d(TAG, "InfoModule: " + magReader.getInfoModel());
		         Log.d(TAG, "SDKVersionInfo: " + magReader.getSDKVersionInfo());
			}	
		}
	}
	
	/**
	 * connect to the reader 
	 */
	public boolean connect()
	{
		if (_isConnected)
		{
			return true;
		}
	
		
		//  wait for any pending connection
		{
			// connection is asynch
			int count = 0;
			// Waits up to about 30 s (300 polls of 100 ms) for onReceiveMsgToConnect to set
			// magReaderConnecting, or for onReceiveMsgConnected when both came between two polls,
			// and fails if neither does. The second loop then waits up to another 30 s for
			// onReceiveMsgConnected, so the calling thread can block for about a minute.
			while (magReaderConnecting == false && _isConnected == false)
			{
				try
				{
					// Interruptions are ignored and polling continues until the count runs out.
					Thread.sleep(100);
				}
				catch (Exception e) { }
				if (++count > 300) break;
			}
			if (magReaderConnecting == false && _isConnected == false)
			{
				return false;
			}
			count = 0;
			while (_isConnected == false)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e) { }
				if (++count > 300) break;
			}
		}
		return _isConnected;
	}

	public void disconnect()
	{
		// stop reading card data
		stopListeningForData();
		// Marked disconnected before the reader is released, so connect() will wait for a new
		// connection.
		_isConnected = false;
		System.gc();
		if (magReader!=null)
		{
			magReader.unregisterListen();
			magReader.release();
		}

	}
	
	public String getDeviceName()
	{
		return "CHARGE Anywhere UV250S";
	}
	
	public String getDeviceAddress()
	{
		return "Audio Jack";
	}
	
	public int getDeviceIndex()
	{
		return UNIMAG_AUDIO_SWIPER;
	}
	
	public boolean isPrinterCapable()
	{
		return false;
	}
	
	public boolean isMsrCapable()
	{
		return true;
	}
	
	public boolean isTaxiMeterCapable()
	{
		return false;
	}
	
	protected boolean enableMSR()
	{
		if (Transaction.DEBUG){Log.d(TAG, "enableMSR Unimag");}
		if (magReader!=null)
		{
			if (Transaction.DEBUG){Log.d(TAG, "startSwipeCard");}
			magReader.startSwipeCard();
		}
		else
		{
			if (Transaction.DEBUG){Log.d(TAG, "magReader is null");}
			return false;
		}
		return true; 
	}
	
	protected void disableMSR()
	{
		if (Transaction.DEBUG){Log.d(TAG, "disableMSR Unimag");}
		if (magReader!=null)
		{
			if (Transaction.DEBUG){Log.d(TAG, "stopSwipeCard");}
			magReader.stopSwipeCard();
		}else{if (Transaction.DEBUG){Log.d(TAG, "magReader is null");}}
	}
	
	// NOT-SUPPORTED
	public void print(String data){}
	
	// NOT-SUPPORTED
	public void printGraphic(byte[] graphic, int width, int height)
	{

	}
	
	// NOT-SUPPORTED
	public int getCharsPerLine()
	{
		return 0;
	}

	/**
	 * Card data arrives through onReceiveMsgCardData rather than this method.
	 */
	protected boolean listenForData()
	{
		return false;
	}
	

	public boolean isMagReaderConnecting()
	{
		return magReaderConnecting;
	}
	
	public boolean isWaitingForSwipe()
	{
		if (magReader!=null)
		{
			return magReader.isSwipeCardRunning();
		}
		return false;
	}

	// ################################################################
    //               uniMagReaderMsg methods
    // ################################################################    
	private boolean gotData = false;
	
	public void onReceiveMsgCardData(byte flagData, byte[] cardData) 
	{
		if (Transaction.DEBUG) Log.d(TAG, "Got something " + new String(cardData));
		gotData = true;

		// Keeps only bit 0x04, which is used just for logging; for example, flagData 0x07 gives 4.
		byte flag = (byte) (flagData & 0x04);
		if (Transaction.DEBUG)
		{
			Log.d("TEST", "flag="+flag);
			Log.d("TEST", "BYTES TO HEX" + DeviceUtils.byteArrayToHexString(cardData));
		}
		try
		{
			// check E2E mode to maintain backwards compatibility
			DeviceUtils.checkE2EMode(_context);
			
			// get our track/card data                    
			CreditCardUtils cch = new CreditCardUtils();
			String magtekdata;
			// Read after checkE2EMode, so any change that call makes to the preference is seen
			// here. "1" selects encrypted parsing.
			boolean isE2E = Transaction.getSharedPref(_context, "E2EMode", "0").equals("1");
			magtekdata = cch.parseUnimagData(cardData, isE2E);
			CreditCardUtils.TrackInfo trackInfo = cch.ParseCard(magtekdata);
			
			if (Transaction.DEBUG)
			{
				Log.d("TEST", "trackInfo.track1Data : "+trackInfo.track1Data);
				Log.d("TEST", "trackInfo.track2Data : "+trackInfo.track2Data);
			}

			// make sure we have track 2 data if the processor requires it
			if (processorRequiresTrackTwo(mContext,trackInfo.track2Data))
			{
				// The swipe ends here, as a bad read does, and listening restarts below.
				if (_pdl != null)
					_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
			}
			else if (trackInfo.cardNumber.equals("") || trackInfo.expDate.equals(""))
			{
				// A bad read ends here, and listening restarts below.
				if (_pdl != null)
					_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
			}
			//if we have a listener...
			else if (_pdl != null)
			{
				//...inform it of our new card data
				CreditCard creditCard = new CreditCard();
				// Encrypted reads store the KSN as the E2E KSN, and plain reads use the ordinary
				// KSN.
				if (trackInfo.encrypted)
				{
					creditCard.setE2EKSN(trackInfo.ksn);
				}
				else
				{
					creditCard.setKSN(trackInfo.ksn);
				}
				creditCard.setIsEncrypted(trackInfo.encrypted);
				creditCard.setE2EAlgorithm(getE2EAlgorithm());
				creditCard.setE2ETransactionKeyScheme(getE2ETransactionKeyScheme());
				creditCard.setLast4(trackInfo.last4);
				creditCard.setTrack1Data(trackInfo.track1Data);
				creditCard.setTrack2Data(trackInfo.track2Data);
				creditCard.setCardNumber(trackInfo.cardNumber);
				creditCard.setExpirationDate(trackInfo.expDate);
				creditCard.setCardHolderName(trackInfo.name);
				// A listener returning true has finished with the swipe, so the reader is not
				// re-armed. Otherwise control falls through to startListeningForData for another
				// swipe.
				if (_pdl.dataAvailable(creditCard, PeripheralDeviceListener.CardDataStatus.Good_Read))
				{
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse failure is reported as Bad_Read, and listening then restarts below.
			if (_pdl != null)
				_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
		}
		//not immediately done with the reader, start listening again and continue
		startListeningForData();
	}
	
	/**
	 * Enable and start listening to the MSR channel (via blue tooth or through the unimag reader)
	 * for credit card data.
	 */
	public void startListeningForData()
	{
		enableMSR();
	}
	
	/**
	 * Disable and stop listening to the MSR channel (via blue tooth or through the unimag reader)
	 * for credit card data.
	 */
	public void stopListeningForData()
	{
		disableMSR();
	}

	public void onReceiveMsgConnected() 
	{
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got connected msg");
        // Ends both wait loops in connect(): one flag is cleared and the other is set.
        magReaderConnecting = false;
        _isConnected = true;		
	}

	public void onReceiveMsgDisconnected() 
	{
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got diconnected msg");
        magReaderConnecting = false;
        _isConnected = false;
        // Stops swiping once the reader is unplugged.
        stopListeningForData();
	}

	public void onReceiveMsgTimeout(String arg0) 
	{
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got timeout");
        magReaderConnecting = false;
        // Re-arms the swipe only while still plugged in, so a swipe timeout does not end
        // listening.
        if (_isConnected)
        {
        	startListeningForData();
        }
	}

	public void onReceiveMsgToConnect() 
	{
		// Sets the flag that the first wait loop in connect() polls for.
		magReaderConnecting = true;
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got receivemsgtoconnect");
	}

	public void onReceiveMsgToSwipeCard()
	{
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got toswipecard");
	}

	public void onReceiveMsgSDCardDFailed(String arg0) 
	{
		if (Transaction.DEBUG) Log.d(getClass().getName(), "UNIMAG got SDCardDFailed " + arg0);
	}
	
	public boolean getUserGrant(int auth,String arg1) 
	{
		// grant the requested permission types, deny any other
		switch (auth)
		{
		// Codes 0, 1, 2 and 4 are granted and every other code is denied.
		case 0: return true;
		case 1:
		case 2:
		case 4: return true;
		default: return false;
		}
	}

	public void onReceiveMsgFailureInfo(int arg0, String arg1) 
	{
		if (Transaction.DEBUG)
		{
			Log.d(getClass().getName(), "UNIMAG got onReceiveMsgFailureInfo: "+arg0+": "+arg1);
		}
	}

	public void onReceiveMsgAutoConfigProgress(int arg0) 
	{
	}

	public void onReceiveMsgCommandResult(int arg0, byte[] arg1) 
	{
	}

	public void onReceiveMsgAutoConfigCompleted(StructConfigParameters arg0){}
	public void onReceiveMsgProcessingCardData(){}
	public void onReceiveMsgAutoConfigProgress(int arg0, double arg1, String arg2){}
	public void onReceiveMsgToCalibrateReader(){}
	
	private static void checkSDforUnimagXML(Context context) 
	{
		try{
			if (Transaction.DEBUG) Log.d(TAG, "checking SD for unimag xml");
			String unimagxml = "IDT_uniMagCfg.xml";
			String extStorage = Environment.getExternalStorageDirectory().getPath();
			File outFile = new File(extStorage, unimagxml);
			boolean doCopy = true;

			// A missing file is created and filled. An existing file is overwritten only when
			// ForceUnimagConfigUpdate is not "0", and the flag is reset so the overwrite happens
			// once.
			if (!outFile.exists())
			{
				if (Transaction.DEBUG) Log.d(TAG, "does not exist, copying over to SD Card");
				outFile.createNewFile();
			}
			else
			{
				//if the override flag is set, then always do the copy
				String doupdate = Transaction.getSharedPref(context,  "ForceUnimagConfigUpdate", "0");
				if (doupdate.equals("0")) doCopy = false;
				else Transaction.updateSharedPrefs(context, "ForceUnimagConfigUpdate", "0");  //reset the update flag to false
			}

			if (doCopy)
			{
				OutputStream myOutput = new FileOutputStream(outFile);
				String setupfile = "/res/raw/idt_unimagcfg.xml";
				InputStream myInput = _unimag.getResourceAsStream(setupfile);
				byte[] buffer = new byte[myInput.available()];
				myInput.read(buffer);
				myInput.close();

				myOutput.write(buffer);
				// Close the streams
				myOutput.flush();
				myOutput.close();
			}
		}
		catch(Exception e)
		{
			// Failures are only logged. The constructor still points the reader at whatever file
			// exists at that path.
			Log.d(TAG, "Issue copying unimag xml - "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Check to see if this PeripheralDevice is E2E capable
	 */
	public boolean isE2ECapable()
	{
		return true;
	}
	
	/**
	 * Attempt to read the serial number from the peripheral
	 */
	public void getSerialNumberFromPeripheral(){}
	
	/**
	 * get the E2E transaction key scheme
	 * @return
	 */
	public String getE2ETransactionKeyScheme()
	{
		String E2E_TRANSACTION_KEY_SCHEME_DUKPT_DATAKEY = "1";
		return E2E_TRANSACTION_KEY_SCHEME_DUKPT_DATAKEY;
	}
	
	/**
	 * get the E2E algorithm
	 * @return
	 */
	public String getE2EAlgorithm()
	{
		String E2E_ALGORITHM_3DES_CBC = "1";
		return E2E_ALGORITHM_3DES_CBC;
	}
	
	/**
	 * supply a string of data to print
	 * @param data
	 */
	public void printBarcode(String data)
	{
	}
	
	/**
	 * Override this method to handle any additional steps before printing, such as
	 * wiring up graphic bytes
	 *
	 */
	public void preparePrintBytes()
	{
	}
	
	/**
	 * create a string which consists of the version information for this card reader software
	 * @return version information
	 */
	public String getUniMagSupportInfo()
	{
		// Requires magReader, which exists only on Unimag-compatible devices.
		String s = "" +
		"\nSDKVersionInfo: " + magReader.getSDKVersionInfo() +
		"\nxmlVersionInfo: " + magReader.getXMLVersionInfo();
		return s;
	}

}
