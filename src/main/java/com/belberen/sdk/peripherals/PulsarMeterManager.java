/*
 * Reads taxi meter messages framed by STX and ETX from the Bluetooth stream and turns qualifying
 * ones into CreditCard objects for the listener. getbytes collects one frame, and listenForData
 * strips the framing and null bytes, acknowledges the frame, and keeps only messages that
 * isTransactionData accepts before parsing them with CreditCardUtils. Outgoing text is sent inside
 * the same STX/ETX framing. enableMSR always succeeds, so the base listener thread keeps calling
 * listenForData until it returns true.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;
import android.util.Log;

import com.belberen.sdk.CreditCard;

class PulsarMeterManager extends PeripheralDevice
{
	private final byte STX = 0x02;
	private final byte ETX = 0x03;	
	
	public PulsarMeterManager(Context context,String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int type)
	{
		_deviceAddress = deviceAddress;		
		_verbose = verbose;
		_pdl = pdl;
		_type = type;
		_context = context;
        }
    
	@Override
	public boolean isMsrCapable() {
	    return false;
	}
	
	@Override
	public boolean isPrinterCapable() {
	    return false;
	}

    @Override
    public boolean isTaxiMeterCapable() {
        return true;
    }
    
	//------ devicetype  ----------------------------------------------------------------------
	public int getDeviceIndex() {
		return PULSAR_METER;
	}

        @Override
        public void disableMSR() { }
    
        @Override
        public boolean enableMSR() { return true; }
	
	public void disablePrinter(){};	
	

	public void enablePrinter(){};

	public int getCharsPerLine()
	{
		return 0;
	}
	
	
	private boolean isTransactionData(String data)
	{
		// Accepts a tag 2 value of 1301, as in <2>1301</2>, or any message that contains <AB>.
		String temp = getDataBetweenTags(data, "<2>", "</2>");
		if (temp.equals("1301"))
			return true;
		else if (data.contains("<AB>"))
			return true;
        return false;
	}
	
	protected boolean listenForData(){
		try{
			// Drains stale bytes so that only frames arriving after this call are read.
			while(inputStream.available() > 0) { inputStream.read(); } //clear any existing data
			
			while (!stopListening)
			{
				//Wait for the header packet to show up
				byte[] dataBuffer = getbytes(10);
				// A null buffer means no complete frame arrived in time; the loop tries again
				// until stopListening is set.
				if (dataBuffer != null) {
					String dataString = new String(dataBuffer);
	
					if (dataString.indexOf("\2")!=-1 && dataString.indexOf("\3") != -1) // start of text
					{
						// Keeps only the text between the first STX and the first ETX.
						dataString = dataString.substring(dataString.indexOf("\2")+1, dataString.indexOf("\3"));
						// print wraps this reply in STX/ETX too, writes it, and blocks for three
						// seconds before the frame is parsed.
						print("\6");
						String data="";
						int N = dataString.length();
						//save off the data while throwing out the nulls
						for (int i = 0; i < N;i++)
						{
							if (dataString.charAt(i) != 0)
								data+=dataString.charAt(i);
						}
		
						
						// A non-transaction message returns false, so the listener thread calls
						// again, and the next call drains the input first.
						if (!isTransactionData(data))
							return false;
						
						if (_pdl != null)
						{
					        DeviceUtils.checkE2EMode(_context);
							CreditCardUtils utils = new CreditCardUtils();
							// processorRequiresTrackTwo may throw when no processor is stored; the
							// catch below reports that as Bad_Read.
							CreditCardUtils.TrackInfo trackInfo = utils.ParseCard(data);

                            // Track2_Missing ends the read like a bad read.
                            if(processorRequiresTrackTwo(_context, trackInfo.track2Data))
                            {
                            	_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
                            	return false;
                            }

                            if (trackInfo.cardNumber.equals("") || trackInfo.expDate.equals(""))
							{
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
								return false;
							}
	
							CreditCard cc = new CreditCard();
							cc.setTrack1Data(trackInfo.track1Data);
							cc.setTrack2Data(trackInfo.track2Data);
							cc.setCardNumber(trackInfo.cardNumber);
							cc.setExpirationDate(trackInfo.expDate);
							cc.setCardHolderName(trackInfo.name);
		
							
							// True from the listener ends the listener thread; false keeps
							// reading.
							if (_pdl.dataAvailable(cc, PeripheralDeviceListener.CardDataStatus.Good_Read))
								return true;
			
							return false;
						}
						return false;
					}
					
				}
			}
			// Reached only after stopListening is set.
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
			return false;
		}
	}
	
	
	
	/**
	 * Bytes before STX are skipped, and waiting for STX allows timeout idle sleeps of 10 ms. Once
	 * STX arrives the counter restarts, and the whole frame may idle up to 500 sleeps in total
	 * (about five seconds), because the counter is not reset per byte. The result includes STX and
	 * ETX, and more than 1024 bytes goes to the catch and gives null.
	 */
	private byte[] getbytes(int timeout)
	{
		int index=0;
		try
		{
			byte[] tempBuffer = new byte[1024];
            int sleepCount = 0;
			while(true)
			{
				if (inputStream.available() > 0)
				{
					byte ch = (byte)inputStream.read();
					if (ch != STX)
						continue;
				
					tempBuffer[index] = STX;
					index++;
					sleepCount = 0;
				
					//now we know we got a good leading stx			
					while(true)
					{
						if (inputStream.available() > 0)
						{
							byte ch1 = (byte)inputStream.read();
							if (ch1 != -1)
							{
								tempBuffer[index] = ch1;
								index++;
								if (ch1 != ETX)				
									continue;
							}
							
							if(index>0)
							{
								byte[] results = new byte[index];
								System.arraycopy(tempBuffer,0,results,0,index);			
								return results;
							}
							else
							{
								return null;
							}
						}
						
                        sleepCount++;
                        if (sleepCount > 500)
    						return null;
						try
                        {
                            Thread.sleep(10);
                        }
                        catch (Exception e){}
					}
				}
				else
				{
                    sleepCount++;
                    if (sleepCount > timeout)
						return null;
					try
                    {
                        Thread.sleep(10);
                    }
                    catch (Exception e){}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}		
	}
	
	
	public synchronized void print(String s) {
            if(!_isConnected) return;
            try {
	        Log.d(this.getClass().getName(), "printing...");
                s = "\2"+s+"\3";
                writeData(s.getBytes());
                Thread.sleep(3000);
            } catch(Exception ex) { ex.printStackTrace(); }
	};

        public void printGraphic(byte[] graphic, int width, int height) {
            // not supported
        }

	
	public static String getDataBetweenTags(String src, String startTag, String endTag)
	{
		// Example: <2>1301</2> with tags <2> and </2> gives start 0 and end 7, and returns 1301.
		// The end tag is searched for only after the start tag, and a missing tag gives an empty
		// string.
		int start = src.indexOf(startTag);
		
		if (start == -1)
			return "";
		
		int end = src.indexOf(endTag, start + startTag.length());
		
		if (start == -1 || end == -1)
			return "";
		
		return src.substring(start + startTag.length(), end);
	}	
}
