/*
 * Drives a Bluetooth printer with a built-in card reader through framed exchanges. Each print or
 * graphic job runs the same handshake: send an ENQ frame and wait for ACK, send the data frame and
 * wait for EOT (resending on NAK), then send EOT and wait for ETX. getbytes pulls one frame at a
 * time from the shared input stream, and the handshake helpers and listenForData all read replies
 * through it. Card swipes arrive as MSR-type frames, which are parsed into track data and handed
 * to the listener as a CreditCard. enableMSR, print and printGraphic are synchronized, so their
 * handshakes cannot interleave with each other.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;

import com.belberen.sdk.CreditCard;

class BlueBambooP25Manager extends PeripheralDevice
{
	public final static int BLUE_BAMBOO_MAX_CHARS_PER_LINE = 24;
	
	// image printing layout
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	public static final int MARGIN_WIDTH_IN_PIXELS = 20;
	/**
	 * Byte budget for one graphic chunk. printGraphic sends loopSize / width whole rows per chunk,
	 * so a width of 48 gives 37 rows, or 1776 bytes.
	 */
	public static final int loopSize = 1800;

	
	public BlueBambooP25Manager(Context context, String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int type) 
	{
		_deviceAddress = deviceAddress;
		_verbose = verbose;
		_pdl = pdl;
		_type = type;
		_context = context;
	}
	
	@Override
	protected synchronized boolean enableMSR()
	{
		if (!_isConnected)
		{
			return false;
		}
		
		sendENQ();
		
		try
		{
			byte[] senddata = Transfer.createSendData(null, "H", 2, "  ", -1);
			if(!writeData(senddata))
				return false;
			else
				return true;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
	}
		
	@Override
	protected boolean listenForData()
	{
		
		try
		{
			// Drains stale bytes so an old frame is not taken as a new swipe.
			while(inputStream.available() > 0)
				inputStream.read();
			
			//This section does actual listening to the buffer. 
			while(stopListening == false && DeviceUtils.peripheralDevices.size() != 0)
			{		
				byte[] tempData = getbytes(50);
				if(tempData != null)
				{
					// Byte 0 is the start marker, so byte 1 holds the frame type.
					if(tempData[1] == Frame.FRAME_PRINT_DATA_MSR)//card read
					{
						String tempString = Transfer.parseData(tempData);
						// An empty payload ends listening with false and no listener callback.
						if(tempString == null || tempString.trim().length() == 0)
							return false;
						
						DeviceUtils.checkE2EMode(_context);
						CreditCardUtils ccu = new CreditCardUtils();
						CreditCardUtils.TrackInfo ccResult = ccu.ParseCard(tempString);
						
						if(processorRequiresTrackTwo(_context, ccResult.track2Data))
						{
							if(_pdl != null)
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
							return false;
						}
						
						if(!ccResult.cardNumber.equals("") && !ccResult.expDate.equals(""))
						{
							if(_pdl != null)
							{
								// Only the track, number, expiry and name fields are set; no KSN
								// or encryption fields.
								CreditCard cc = new CreditCard();
								cc.setTrack1Data(ccResult.track1Data);
								cc.setTrack2Data(ccResult.track2Data);
								cc.setCardNumber(ccResult.cardNumber);
								cc.setExpirationDate(ccResult.expDate);
								cc.setCardHolderName(ccResult.name);
								
								// The listener's answer decides what listenForData returns.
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
						else//card number or exp date cannot be found on the card. 
						{
							if(_pdl != null)
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
							return false;
						}
					}
					
					else if(tempData[1] == Frame.FRAME_NACK)//NAK: the card was not read
					{
						// A NAK ends listening without telling the listener.
						return false;
					}
				}
			}
			// Reached once stopListening is set or no peripheral devices remain.
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(_pdl != null)
				_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
		}
		return false;
	}
	
	@Override
	protected void disableMSR()
	{
	}

	/**
	 * Discards bytes until B_SOF, then copies bytes up to and including B_EOF and returns them as
	 * a trimmed array. timesToTry counts idle 10 ms polls, so 200 gives up after 201 empty polls
	 * (about 2 s). The counter resets when a frame starts. Returns null on timeout or on any
	 * exception.
	 */
	private byte[] getbytes(int timesToTry)
	{
		try
		{
			byte[] tempData = new byte[256];
			int noDataLoopIndex = 0;
			byte tempByte;
			int readByte;
			int tempDataIndex = 0;
			
			while(true)
			{
				if(inputStream.available() > 0)
				{
					tempByte = (byte) inputStream.read();
					// a frame runs from 0xC0 to 0xC1
					if(tempByte == Frame.B_SOF) 
					{
						tempData[tempDataIndex] = Frame.B_SOF;
						tempDataIndex++;
						noDataLoopIndex = 0;
						while(true)
						{
							if(inputStream.available() > 0)
							{
								readByte = inputStream.read();
								// If read returns -1, the frame ends early and the bytes gathered
								// so far are returned.
								if(readByte != -1)
								{
									tempByte = (byte) readByte;
									tempData[tempDataIndex] = tempByte;
									tempDataIndex++;
									if(tempByte != Frame.B_EOF)
										continue;
								}
								byte[] final_data = new byte[tempDataIndex];
								System.arraycopy(tempData, 0, final_data, 0, tempDataIndex);
								return final_data;
							}
							else
							{
								noDataLoopIndex++;
								if (noDataLoopIndex > timesToTry)
									break;
								else
								{
									try
									{
										Thread.sleep(10);
									}
									catch(Exception ex)
									{
										
									}
								}
							}
						}
						
						// A timeout in the middle of a frame drops the partial frame.
						return null;
					}
					
				}
				else
				{
					noDataLoopIndex++;
					if (noDataLoopIndex > timesToTry)
						break;
					else
					{
						try
						{
							Thread.sleep(10);
						}
						catch(Exception ex)
						{
							
						}
					}
				}
			}
		
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Every reply that is not ACK triggers another ENQ. Returns true on ACK, or false as soon as
	 * one wait times out.
	 */
	private boolean sendENQ()
	{
		writeData(Frame.FRAME_ENQ_COMMAND);
		byte[] return1 = getbytes(200);
		if(return1 == null)
			return false;
		do
		{
			if(return1[1] == Frame.FRAME_ACK)
				return true;
			
			writeData(Frame.FRAME_ENQ_COMMAND);
			return1 = getbytes(200);
			if(return1 == null)
				return false;
		}
		while(true);
	}
	
	/**
	 * Sends EOT once, then skips reply frames until ETX arrives. Each wait allows 2000 idle polls,
	 * about 20 s.
	 */
	private boolean sendEOT()
	{
		writeData(Frame.FRAME_EOT_COMMAND);
		byte[] return1 = getbytes(2000);
		if(return1 == null)
			return false;
		do
		{
			
			if(return1[1] == Frame.FRAME_ETX)
				return true;
			return1 = getbytes(2000);
			if(return1 == null)
				return false;
		}
		while(true);
	}
	
	/**
	 * Resends the whole frame on NAK and ignores other replies until EOT arrives or a wait times
	 * out.
	 */
	private boolean sendData(byte[]data)
	{
		writeData(data, 0, data.length);
		byte[] return1 = getbytes(200);
		if(return1 == null)
			return false;
		do
		{
			if(return1[1] == Frame.FRAME_EOT)
				return true;
			
			if(return1[1] == Frame.FRAME_NACK)//NAK, send again
				writeData(data, 0, data.length);
			
			return1 = getbytes(200);
			if(return1 == null)
				return false;
		}
		while(true);
	}
	
	@Override
	public synchronized void print(String toPrint)
	{
		if(!_isConnected)
			return;
		
		try
		{
			byte[] senddata = Transfer.createSendData(null, "D", toPrint.length(), toPrint, -1);
			// Consumes one pending frame, or waits up to about 2 s, so a stale reply is not read
			// as the ACK.
			getbytes(200);
			// Each handshake step must succeed before the next runs; a failure ends the job
			// silently.
			if(sendENQ() == false)
				return;
			if(sendData(senddata) == false)
				return;
			if(sendEOT() == false)
				return;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	public synchronized void printGraphic(byte[] data, int width, int height)
	{
		if(isConnected() == false)
			return;
		
		int currentIndex = 0;
		int currentMaxLines = loopSize / width;
		byte[] tempData = new byte[currentMaxLines * width];
		
		// The strict less-than keeps the final chunk for the tail block. With exactly 3552 bytes,
		// the loop sends one chunk and the tail sends 1776.
		while((currentIndex +1)*currentMaxLines*width < data.length) 		
		{
			System.arraycopy(data, currentIndex * currentMaxLines * width, 
					tempData, 0, currentMaxLines * width);
			
			try
			{
				// ISO-8859-1 maps each byte to one char, so image bytes survive the String round
				// trip.
				byte[] senddata =  Transfer.createSendData(new byte[]{0x1B, 0x58, 0x31, (byte)width, (byte)currentMaxLines}, "D", tempData.length, 
						new String(tempData, 0, tempData.length, "ISO-8859-1"), 2);
				
				getbytes(200);
				
				if(sendENQ() == false)
					return;
				if(sendData(senddata) == false)
					return;
				if(sendEOT() == false)
					return;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			// An exception only skips this chunk, whereas a failed handshake step returns from the
			// whole method.
			currentIndex++;
		}
		
		int lastSize = data.length - (currentIndex * currentMaxLines * width);
		System.arraycopy(data, currentIndex * currentMaxLines * width, 
				tempData, 0, lastSize);
		
		try
		{
			// The tail header carries its own row count, lastSize / width.
			byte[] senddata =  Transfer.createSendData(new byte[]{0x1B, 0x58, 0x31, (byte)width, (byte)(lastSize/width)}, "D", lastSize, 
					new String(tempData, 0, lastSize, "ISO-8859-1"), 2);
			
			getbytes(200);
			
			if(sendENQ() == false)
				return;
			if(sendData(senddata) == false)
				return;
			if(sendEOT() == false)
				return;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public int getCharsPerLine() 
	{
		return BLUE_BAMBOO_MAX_CHARS_PER_LINE;
	}

	@Override
	public int getDeviceIndex() 
	{
		return BLUEBAMBOO_P25M;
	}

	/**
	 * The device reports a card reader and a printer, but no taxi meter.
	 */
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
	
	
}
