/*
 * Drives a device that both reads cards and prints, using the input stream and write methods
 * inherited from PeripheralDevice. For card reading, enableMSR writes a start command.
 * listenForData then drains stale input and calls getbytes repeatedly until an STX..ETX frame
 * arrives, parses its tracks into a CreditCard and reports the outcome through the listener. For
 * printing, printGraphic sets a page layout through modifyPageLayout, which sets isInPageMode,
 * then streams the bitmap in chunks. print switches the printer back first whenever that flag is
 * set. Fixed sleeps after each write pace the device.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;
import android.util.Log;

import com.belberen.sdk.CreditCard;

import java.io.IOException;

@SuppressWarnings("unused")
class SMS200Manager extends PeripheralDevice
{
	// character descriptions
	private final byte STX = 0x02;
	private final byte ETX = 0x03;
	
	private final String WOOSIM_INIT_CARD_READ = "";
	private final String WOOSIM_STOP_CARD_READ = "";
	private final String WOOSIM_CARD_READ_HEADER = "";
	
	/**
	 * Returned by getCharsPerLine so callers can wrap text to the printer's line width.
	 */
	private final int WOOSIM_MAX_CHARS_PER_LINE = 32;
	
	/**
	 * Set by modifyPageLayout and cleared only by print. printGraphic never clears it, so the
	 * first text print after a graphic always sends the mode switch.
	 */
	private boolean isInPageMode = false;
	/**
	 * Milliseconds to wait after a write so the device can take the data before the next command;
	 * full graphic chunks wait twice this.
	 */
	private int writeSleepTime = 50;
	
	/**
	 * Page width given to modifyPageLayout and the basis for centering narrow graphics. width*8 is
	 * compared with it, so a graphic's width counts bytes of eight pixels.
	 */
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 384;
	public static final int MARGIN_WIDTH_IN_PIXELS = 10;
	/**
	 * Byte budget for each graphic write: a graphic 48 bytes wide gets 1000/48 = 20 rows, or 960
	 * bytes, per chunk.
	 */
	public static final int loopSize = 1000; // 1000 / width = lines per print.
	
	public SMS200Manager(Context context, String deviceAddress, 
			PeripheralDeviceListener pdl, boolean verbose, int type)
	{
		this._deviceAddress = deviceAddress;
		this._pdl = pdl;
		this._verbose = verbose;
		this._type = type;
		this._context = context;
	}
	
	@Override
 	protected boolean enableMSR()
	{
		// Without a connection nothing is written and reading is reported as not started.
		if(! _isConnected)
		{
			return false;
		}
		
		// The result is writeData's success flag.
		if(writeData(WOOSIM_INIT_CARD_READ.getBytes()))
		{
			return true;
		}
		return false;
	}

	@Override
	protected void disableMSR()
	{
    	if(! _isConnected)
    	{
    		return;
    	}
    	
    	writeData(WOOSIM_STOP_CARD_READ.getBytes());
    	
		try 
		{
			// Gives the device time to act on the stop command before the caller goes on.
			Thread.sleep(writeSleepTime);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}

	@Override
	protected boolean listenForData()
	{
		// One-character marker strings, so startLen is 1 and the substring below skips the leading
		// STX.
		String s = String.valueOf((char) STX);
		String e = String.valueOf((char) ETX);
		
		try
		{
			// discard anything already waiting in the stream
            while(inputStream.available() > 0)
            {
                    inputStream.read();
            }

            int startLen = s.length();

            // Each getbytes(10) round waits about 100 ms for a frame and returns null if none
            // completes, so stopListening is checked between rounds. Reaching the end of this loop
            // returns true without a card.
            while(!stopListening)
            {
            	byte[] data = getbytes(10);
                if(data != null)
                {
                	// new String decodes with the platform default charset.
                	String str = new String(data);
                	// A frame ended by end of stream has no ETX and is skipped here.
                	if( (str.indexOf(s) != -1) && (str.indexOf(e) != -1) )
                    {
                		// Keeps only the text after STX and before ETX.
                		str = str.substring(startLen, str.indexOf(e));

                		// Fields are split on the 0x1C character. Only the first two are joined
                		// back, without a separator, and any later fields are dropped.
                		String[] tracks = str.split("\u001C");
                		if(tracks == null)
                		{
                			return false;
                		}

                		str = "" + tracks[0] + "";
                		if(tracks.length > 1)
                		{
                			str = str + "" + tracks[1] + "";
                		}

                		// drop NUL characters
                		String str2 = "";
                		int N = str.length();
                		// Removes NUL characters so ParseCard sees only the track text.
                		for(int i = 0; i < N; i++)
                		{
                			if(str.charAt(i) != 0)
                			{
                				str2 = str2 + str.charAt(i);
                			}
                		}

	                    // get e2ee information
		        		DeviceUtils.checkE2EMode(this._context);
		        		CreditCardUtils ccu = new CreditCardUtils();
		
		        		// The parsed number, expiry, name and track data feed the checks below and
		        		// then the CreditCard.
		        		CreditCardUtils.TrackInfo t1t2ti = ccu.ParseCard(str2);
		
		        		// This check runs before the number and date are checked, so a read that
		        		// fails it is reported as Track2_Missing even when both parsed.
		        		if(processorRequiresTrackTwo(_context, t1t2ti.track2Data))
						{
							_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
							return false;
						}
		
		        		// An empty card number or expiry date ends the read as Bad_Read.
		        		if(t1t2ti.cardNumber.equals("") || t1t2ti.expDate.equals(""))
		        		{
		        			// error!!!
		        			_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
		        			return false;
		        		}
		        		else
		        		{
		        			if(_pdl != null)
		        			{
			        			CreditCard cc = new CreditCard();
	
			        			cc.setTrack1Data(t1t2ti.track1Data);
			        			cc.setTrack2Data(t1t2ti.track2Data);
			        			cc.setCardNumber(t1t2ti.cardNumber);
			        			cc.setExpirationDate(t1t2ti.expDate);
			        			cc.setCardHolderName(t1t2ti.name);
			        			// The listener's answer becomes the result. Either way listening
			        			// ends after this one card.
			        			if(_pdl.dataAvailable(cc, PeripheralDeviceListener.CardDataStatus.Good_Read))
			        			{
			        				return true;
			        			}
			        			else
			        			{
			        				return false;
			        			}
		        			}
		        			else
		        			{
		        				return false;
		        			}
		        		}
                    }
                }
			}
		}
		catch(Exception ex)
		{
			// Any exception, including an IOException passed up from getbytes, ends listening and
			// is reported as Bad_Read.
			ex.printStackTrace();
			_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Waits for one STX..ETX frame. timeout counts idle 10 ms polls: with 10, the eleventh empty
	 * poll returns null after about 100 ms. Bytes before STX are read and dropped without counting
	 * toward the timeout. Finding STX restarts the count, so a frame in progress gets a full
	 * timeout of its own.
	 */
	private byte[] getbytes(int timeout) throws IOException
	{
		try
		{
			// A frame longer than 256 bytes raises an index exception, which the generic catch
			// below turns into null.
			byte[] data = new byte[256];
			int index = 0;
	
	        
	        int timeofftime = 0;
	        while(true)
	        {
	        	if(inputStream.available() > 0)
	        	{
	        		byte ch = (byte) inputStream.read();
	                if(ch == STX)
	                {
	                	data[index] = STX;
	                	index++;
	                	timeofftime = 0;
	                	while(true)
	                	{
	                		if(inputStream.available() > 0)
	        	        	{
	        	        		byte b = (byte) inputStream.read();
	        	        		// At end of stream read returns -1, which ends the frame without
	        	        		// ETX.
	        	        		if(b != -1)
	        	        		{
	        	                    data[index] = b;
	        	                    index++;
	        	                    if(b == ETX)
	                                {
	                                    break;
	                                }
	        	        		}
	        	        		else
	        	        		{
	        	        			break;
	        	        		}
	        	        	}
	                		else
	        	        	{
	        	        		timeofftime++;
	        	                // A timeout partway through a frame returns null, and the bytes
	        	                // collected so far are lost.
	        	                if(timeofftime > timeout)
	        	                {
	        	                    return null;
	        	                }
	        	                try
	        	                {
	        	                	Thread.sleep(10);
	        	                }
	        	                catch (Exception ee)
	        	                {
	        	                	
	        	                }
	        	        	}
	                	}
	
	                    int len = index;
	                    // index is at least 1 here because STX was stored, so a frame is always
	                    // returned.
	                    if(len > 0)
	                    {
	                        byte[] res = new byte[len];
	                        System.arraycopy(data, 0, res, 0, len);
	                        return res;
	                    }
	                    return null;
	                }
	        	}
	        	else
	        	{
	        		timeofftime++;
	                if (timeofftime > timeout)
	                {
	                    return null;
	                }
	                try
	                {
	                	Thread.sleep(10);
	                }
	                catch (Exception ee)
	                {
	                	
	                }
	        	}
	        }
		}
		catch(IOException ex)
		{
			// a failed stream ends the read, and listenForData reports it
			throw ex;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        return null;
	}
	
	@Override
	public void print(String printString)
	{
		if(! _isConnected)
		{
			return;
		}
		
		try
		{
			Log.d(this.getClass().getName(), "printing...");
			// Page mode left over from printGraphic has to be switched off before plain text is
			// sent.
			if(isInPageMode)
			{
				byte[] switchToStandard = {0x1b, 0x53};
				writeData(switchToStandard);
				isInPageMode = false;
				
				Thread.sleep(writeSleepTime);
			}
			
			writeData(printString.getBytes());

			Thread.sleep(writeSleepTime);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();			
		}
	}

	@Override
	public void printGraphic(byte[] graphic, int width, int height)
	{
		if(! isConnected())
		{
			return;
		}
		
		byte[] pagePrintCommand = {0x1b, 0x58};
		
		// width must be above zero.
		int linesPerLoop = loopSize / width;
		
		byte[] dataPiece = new byte[linesPerLoop*width];
		
		
		// Graphics narrower than 24 bytes (384/16) are centered. For example, width 16 gives X =
		// (384-128)/2 - 10 = 118. Wider graphics start at 0, and modifyPageLayout clamps a
		// negative X to 0.
		if (width < PRINTABLE_WIDTH_IN_PIXELS/16) 
		{
			int X = (PRINTABLE_WIDTH_IN_PIXELS - (width * 8))/2 - MARGIN_WIDTH_IN_PIXELS;
			// Height is rounded up to a multiple of 8 and then 8 more is added. Height 100 gives
			// 100+4+8 = 112, and 96, already a multiple of 8, also gives 112.
			modifyPageLayout(X, 0, PRINTABLE_WIDTH_IN_PIXELS, height + (8 - (height % 8)) + 8);
		}
		else
		{
			modifyPageLayout(0, 0, PRINTABLE_WIDTH_IN_PIXELS, height + (8 - (height % 8)) + 8);
		}

		
		try
		{
			Thread.sleep(writeSleepTime);
		}
		catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		
		int i = 0;
		// Sends each full chunk while another byte lies beyond it, so the tail block below always
		// has data left. For example, 1920 bytes in 960-byte chunks sends one chunk here and 960
		// bytes in the tail.
		for(; ((i+1) * linesPerLoop * width) < graphic.length; i++)
		{
			System.arraycopy(graphic, i*linesPerLoop*width, dataPiece, 0, linesPerLoop*width);
			
			// Each chunk is the page print command, then 0x34, the width and the row count as
			// single bytes, then the bitmap rows.
			byte[] xy = {0x34, (byte) width, (byte) linesPerLoop};
			try
			{
				byte[] dataToPrint = new byte[pagePrintCommand.length + xy.length + dataPiece.length];
				System.arraycopy(pagePrintCommand, 0, dataToPrint, 0, pagePrintCommand.length);
				System.arraycopy(xy, 0, dataToPrint, pagePrintCommand.length, xy.length);
				System.arraycopy(dataPiece, 0, dataToPrint, pagePrintCommand.length + xy.length, dataPiece.length);
				writeData(dataToPrint, 0, dataToPrint.length);
				Thread.sleep(writeSleepTime * 2);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
		
		{
			// end is the bytes left, at most one chunk, and the tail's row count is end/width. For
			// example, 480 bytes at width 48 gives 10 rows.
			int end = graphic.length - (i*linesPerLoop*width);
			System.err.println("end = " + end);
			System.arraycopy(graphic, i*linesPerLoop*width, dataPiece, 0, end);
			
			byte[] xy = {0x34, (byte) width, (byte) (end/width)};
			try
			{
				byte[] dataToPrint = new byte[pagePrintCommand.length + xy.length + end];
				System.arraycopy(pagePrintCommand, 0, dataToPrint, 0, pagePrintCommand.length);
				System.arraycopy(xy, 0, dataToPrint, pagePrintCommand.length, xy.length);
				System.arraycopy(dataPiece, 0, dataToPrint, pagePrintCommand.length + xy.length, end);
				writeData(dataToPrint, 0, dataToPrint.length);
				Thread.sleep(writeSleepTime);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			
		}
		
		try
		{
			byte[] resetCommand = {0x1b, 0x40};
			
			String s = "";
			byte[] cc = s.getBytes();
			writeData(cc, 0, cc.length);
			Thread.sleep(writeSleepTime);
			
			// isInPageMode stays set after this reset, so the next print still switches mode
			// first.
			writeData(resetCommand, 0, resetCommand.length);
			Thread.sleep(writeSleepTime);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Sends the page mode command, then the layout with x, y, width and height each written as two
	 * bytes, low byte first; 384 becomes 128, 1. Only the start positions are clamped to 0. The
	 * flag is set even if a write fails.
	 */
	private void modifyPageLayout(int start_x, int start_y, int page_width, int page_height)
	{
		int x = start_x;
		if(x < 0) x = 0;

		int y = start_y;
		if(y < 0) y = 0;

		byte[] switchToPage = {0x1b, 0x4C};
		byte[] changePageSize = {0x1b, 0x57, (byte) (x%256), (byte) (x/256), (byte) (y%256), (byte) (y/256), (byte) (page_width%256), (byte) (page_width/256), (byte) (page_height%256), (byte) (page_height/256)};
		
		try
		{
			writeData(switchToPage);
			Thread.sleep(writeSleepTime);

			writeData(changePageSize);
			Thread.sleep(writeSleepTime);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		isInPageMode = true;
	}

	@Override
	public boolean isTaxiMeterCapable()
	{
		return false;
	}

	@Override
	public boolean isPrinterCapable()
	{
		return true;
	}

	@Override
	public boolean isMsrCapable()
	{
		return true;
	}

	@Override
	public int getDeviceIndex()
	{
		return SMS200;
	}

	@Override
	public int getCharsPerLine()
	{
		return WOOSIM_MAX_CHARS_PER_LINE;
	}
}
