package com.belberen.sdk.peripherals;

import android.content.Context;
import android.util.Log;

import com.belberen.sdk.CreditCard;
import com.belberen.sdk.Transaction;

import java.io.IOException;

class AB320MManager extends PeripheralDevice
{
	private final String STX = "\u0002";
	private final String ETX = "\u0003";
	private final String TRACK_DELIMITER = "\u001C";  
	private final int AB320M_MAX_CHARS_PER_LINE = 32;
	private int writeSleepTime = 150; 
	
	public final static int TEXT_LOOP_SIZE		= 1000;
	
	// image printing layout
	public final static int PRINTABLE_WIDTH_IN_PIXELS = 405;
	public final static int MARGIN_WIDTH_IN_PIXELS = 20;
	public final static int loopSize = 1000;
	
	public AB320MManager(Context context, String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int type)
	{
		_deviceAddress = deviceAddress;
		_pdl = pdl;
		_verbose = verbose;
		_type = type;
		_context = context;
	}
	
	@Override
	protected boolean enableMSR() 
	{
		if(!_isConnected)
			return false;	
		
		try
		{
			if(writeData(new byte[]{0x06}) == false)
				return false;
			return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		
	}

	@Override
	protected void disableMSR() {
	}	
		
	@Override
	protected boolean listenForData() 
	{
		try
		{
			while(inputStream.available() > 0)
				inputStream.read();
		
			byte[] buffer;
			while(stopListening == false)
			{						
				buffer = getbytes(100);
				
				if( buffer == null )
				{
					continue;
				}
					
				if(Transaction.DEBUG)
				{
					Log.d(getClass().getName(), 
						 "data = " + DeviceUtils.byteArrayToHexString(buffer));
					Log.d(getClass().getName(), "dataAvailable");	
				}
				
				DeviceUtils.checkE2EMode(_context);
				CreditCardUtils ccu =  new CreditCardUtils();
						
				if(buffer[3] == '1')
				{
					String rawCardData = "";
					rawCardData = new String(buffer, 0, buffer.length, "ASCII");
					String[] parsedData = rawCardData.split(STX);
					
					String track2Data = "";
					String track1Data = "";
					
					if(parsedData.length < 4)
						return false;
					
					int index = parsedData[1].indexOf("?");
					if(index != -1)
					{
						track1Data = parsedData[1].substring(4, index + 1);
					}
					
					index = parsedData[2].indexOf("?");
					if(index != -1)
					{
						track2Data = parsedData[2].substring(4, index + 1);
					}
					else
					{
						index = parsedData[2].indexOf(ETX);
						if(index != -1)
						{
							track2Data = parsedData[2].substring(4, index);
							track2Data = track2Data + "?";
						}
					}
					
					CreditCardUtils.TrackInfo ccResult = ccu.ParseCard(rawCardData);
					if(processorRequiresTrackTwo(_context, ccResult.track2Data))
					{
						_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
						return false;
					}

					if(!ccResult.cardNumber.equals("") && !ccResult.expDate.equals(""))
					{
						if (_pdl != null)
						{
							CreditCard cc = new CreditCard();
							if(ccResult.encrypted)
								cc.setE2EKSN(ccResult.ksn);
							else
								cc.setKSN(ccResult.ksn);
							
							cc.setIsEncrypted(ccResult.encrypted);
							cc.setE2EAlgorithm(getE2EAlgorithm());
							cc.setE2ETransactionKeyScheme(getE2ETransactionKeyScheme());
							cc.setLast4(ccResult.last4);
							cc.setTrack1Data(ccResult.track1Data);
							cc.setTrack2Data(ccResult.track2Data);
							cc.setCardNumber(ccResult.cardNumber);
							cc.setExpirationDate(ccResult.expDate);
							cc.setCardHolderName(ccResult.name);
							
							if(_pdl.dataAvailable(cc, PeripheralDeviceListener.CardDataStatus.Good_Read))
								return true;
							else
								return false;
						}
						else
						{
							return false;
						}
					}
					else
					{
						_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
						return false;
					}
				}
				else
				{
					String fullDecodedRead = ccu.parseUnimagData(buffer, false);
					CreditCardUtils.TrackInfo ccResult = ccu.ParseBelbeRenCardRead(fullDecodedRead);
					
					if(processorRequiresTrackTwo(_context, ccResult.track2Data))
					{
						_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
						return false;
					}
					
					if(_pdl != null)
					{
						CreditCard cc = new CreditCard();
						if(ccResult.encrypted)
							cc.setE2EKSN(ccResult.ksn);
						else
							cc.setKSN(ccResult.ksn);
						
						cc.setIsEncrypted(ccResult.encrypted);
						cc.setE2EAlgorithm(getE2EAlgorithm());
						cc.setE2ETransactionKeyScheme(getE2ETransactionKeyScheme());
						cc.setLast4(ccResult.last4);
						cc.setTrack1Data(ccResult.track1Data);
						cc.setTrack2Data(ccResult.track2Data);
						cc.setCardNumber(ccResult.cardNumber);
						cc.setExpirationDate(ccResult.expDate);
						cc.setCardHolderName(ccResult.name);
						
						if(_pdl.dataAvailable(cc, PeripheralDeviceListener.CardDataStatus.Good_Read))
							return true;
						else
							return false;
					}
					else
					{
						return false;
					}
				}
				
			}
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
		}
		return false;		
	}
	
	private byte[] getbytes(int timesToTry) throws IOException
	{
		try
		{
			String data = "";
			byte[] tempBuffer = null;
			int noDataLoopIndex = 0;
			int bytesAvailable = 0;
			boolean finished = false;
			while(!finished)
			{
				bytesAvailable = inputStream.available();
				if(bytesAvailable > 0)
				{
					// read to our temp array
					byte[] buffer = new byte[bytesAvailable];
					inputStream.read(buffer);
					tempBuffer = DeviceUtils.concatByteArrays(tempBuffer, buffer);
					data = new String(tempBuffer, 0, tempBuffer.length, "ASCII");
					if(tempBuffer != null && tempBuffer.length > 3)
					{
						if(tempBuffer[3] == '1')
						{
							int index = 0;
							index = data.indexOf(ETX);
							if(index == -1)
							{
								continue;
							}
							else
							{
								index = data.indexOf(ETX, index + 1);
								if(index == -1)
								{
									continue;
								}
								else
								{
									index = data.indexOf(ETX, index + 1);
									if(index == -1)
									{
										continue;
									}
									else
									{
										finished = true;
									}
								}
							}
						}
						else
						{
							// the hex length in bytes 1-2 tells when the whole frame has arrived
							byte[] tempLength = new byte[2];
							tempLength[0] = tempBuffer[2];
							tempLength[1] = tempBuffer[1];
							String temp = DeviceUtils.byteArrayToString(tempLength);
							int length = Integer.parseInt(temp, 16);
							if(length == tempBuffer.length - 6)
								finished = true;
						}
					}
				}
				else
				{
					noDataLoopIndex++;
					if (noDataLoopIndex > timesToTry)
						break;
					else
						DeviceUtils.Sleep(10);
				}
			}
			
			if (tempBuffer == null || tempBuffer.length <= 0) return null;
				
			return tempBuffer;
		}
		catch(IOException ex)
		{
			// a failed stream ends the read, and listenForData reports it
			throw ex;
		}
		catch(Exception ex)
		{
			System.out.println("ex in getbytes()=" + ex.toString());
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override
	public void print(String dataToPrint) 
	{
		if(!_isConnected)
			return;
		
		try
		{
			String tempString = "";
			while(dataToPrint.length() > loopSize)
			{
				tempString = dataToPrint.substring(0, loopSize);
				writeData(tempString.getBytes());
				Thread.sleep(dataToPrint.length());
				dataToPrint = dataToPrint.substring(loopSize);
			}
			writeData(dataToPrint.getBytes());
			Thread.sleep(dataToPrint.length());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public void getSerialNumberFromPeripheral()
	{
	}

	@Override
	public void printGraphic(byte[] graphic, int width, int height)
	{
		print("\n \n");
	}	
	
	@Override
	public int getCharsPerLine()
	{
		return AB320M_MAX_CHARS_PER_LINE;
	}

	@Override
	public int getDeviceIndex()
	{
		return AB320M;
	}

	@Override
	public boolean isMsrCapable()
	{
		return true;
	}

	@Override
	public boolean isPrinterCapable()
	{
		return true;
	}

	@Override
	public boolean isTaxiMeterCapable()
	{
		return false;
	}
	
	@Override
	public boolean isE2ECapable()
	{
		return true;
	}
	
	@Override
	public String getE2ETransactionKeyScheme()
	{
		final String E2E_TRANSACTION_KEY_SCHEME_DUKPT_DATAKEY	= "1";
		return E2E_TRANSACTION_KEY_SCHEME_DUKPT_DATAKEY;
	}
	
	@Override
	public String getE2EAlgorithm()
	{
		final String E2E_ALGORITHM_3DES_CBC					= "1";
		return E2E_ALGORITHM_3DES_CBC;
	}

}
