/*
 * Drives a device that both reads magnetic cards and prints, over the stream and writeData helpers
 * inherited from PeripheralDevice. listenForData throws away stale input, then calls getbytes
 * repeatedly until a complete frame arrives. It parses the frame by one of two paths, chosen by
 * its fourth byte, and reports the card or an error status to the listener. print and printGraphic
 * send printer commands and pause writeSleepTime after writes. modifyPageLayout sets isInPageMode,
 * and the next print call sends a standard-mode command and clears the flag before writing text.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;
import android.util.Log;

import com.belberen.sdk.CreditCard;
import com.belberen.sdk.Transaction;

import java.io.BufferedInputStream;
import java.io.IOException;

class WooSimManager extends PeripheralDevice {

	private final byte STX = 0x02;
	private final byte ETX = 0x03;

	/**
	 * Expected total frame lengths for plain reads, by track type; getbytes subtracts the bytes
	 * already received to know how many more to wait for.
	 */
	private static final int UNENCRYPTED_TRACK12_READ_LENGTH = 124;
	private static final int UNENCRYPTED_TRACK2_READ_LENGTH = 45;
	private static final int UNENCRYPTED_TRACK1_READ_LENGTH = 85;

	private final String WOOSIM_INIT_CARD_READ =  "";
	
	private final String WOOSIM_STOP_CARD_READ =  "";
	
	private final String WOOSIM_CARD_READ_HEADER =  "";
	
	/**
	 * Printable width used by printGraphic to center narrow images; the margin is subtracted from
	 * the centered offset.
	 */
	public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
	public static final int MARGIN_WIDTH_IN_PIXELS = 20;

	public static final int loopSize = 1000;
	
	private final int WOOSIM_MAX_CHARS_PER_LINE = 42;
	private boolean isInPageMode = false;
	/**
	 * Milliseconds to pause after printer and reader writes, giving the device time to act before
	 * the next write.
	 */
	private int writeSleepTime = 150;

	public WooSimManager(Context context, String deviceAddress,
			PeripheralDeviceListener pdl, boolean verbose, int type) {
		_deviceAddress = deviceAddress;
		_pdl = pdl;
		_verbose = verbose;
		_type = type;
		_context = context;
	}

	@Override
	public boolean isPrinterCapable() {
		return true;
	}

	@Override
	public boolean isMsrCapable() { 
		return true;
	}

	@Override
	public boolean isTaxiMeterCapable() {
		return false;
	}

	@Override
	protected boolean enableMSR() { 
		// Returns false without writing anything when there is no connection; otherwise the result
		// of writeData decides.
		if (!_isConnected)
			return false;
		
		if (writeData(WOOSIM_INIT_CARD_READ.getBytes())) {
			return true;
		} else
			return false;
	}

	@Override
	protected void disableMSR() {
		if (!_isConnected)
			return;
		
		writeData(WOOSIM_STOP_CARD_READ.getBytes());
		
		try {
			Thread.sleep(writeSleepTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean listenForData() {
		try {
			// Drains bytes already buffered so that leftover input from an earlier swipe is not
			// parsed as the start of a new frame.
			while (inputStream.available() > 0)
				inputStream.read();
				
			byte[] data;
			// Repeats only while getbytes times out with nothing (null); stopListening is checked
			// on each pass, so the caller can end the wait, and that case returns true.
			do {
				if(stopListening)
					return true;

				// Twenty empty polls of about 10 ms each, so each attempt waits roughly 200 ms of
				// silence before returning.
				data = getbytes(20);

				if (data != null) {
					if (Transaction.DEBUG){
						Log.d(getClass().getName(),"data = " + DeviceUtils.byteArrayToHexString(data));
				
						Log.d(getClass().getName(),"dataAvailable");	
					}

					// '1' in the fourth byte marks an unencrypted read
					if (data[3] == 0x31) {
						String ascii = "";
						DeviceUtils.checkE2EMode(_context);
						
						CreditCardUtils cu = new CreditCardUtils();
						ascii = new String(data, 0, data.length, "ASCII");

						CreditCardUtils.TrackInfo trackInfo = cu.ParseCard(ascii);
						CreditCard creditObj = null;

						// The track 2 check runs before the card number check, so a read that
						// lacks a required track 2 reports Track2_Missing instead of Bad_Read.
						if (processorRequiresTrackTwo(_context, trackInfo.track2Data)) {
							if (_pdl != null)
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
							return false;
						}
						// A plain read counts as good only when both card number and expiry date
						// were parsed; otherwise the listener gets Bad_Read.
						if (!trackInfo.cardNumber.equals("")
								&& !trackInfo.expDate.equals("")) {
							// call dataAvailable callback
							if (_pdl != null) {
								creditObj = new CreditCard();
								creditObj.setTrack1Data(trackInfo.track1Data);
								creditObj.setTrack2Data(trackInfo.track2Data);
								creditObj.setCardNumber(trackInfo.cardNumber);
								creditObj.setExpirationDate(trackInfo.expDate);
								creditObj.setCardHolderName(trackInfo.name);
	
								if (Transaction.DEBUG) 
									Log.d(getClass().getName(),	"CreditObj = "+ creditObj.toString());					
	
								// The listener's return value becomes this method's result.
								if (_pdl.dataAvailable(creditObj, PeripheralDeviceListener.CardDataStatus.Good_Read))
									return true;
								else
									return false;
	
							}
							else
								return false;
						} else{
							if (_pdl != null)
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
							return false;
						}
					} else {
						// The other frame format goes through parseUnimagData and then
						// ParseBelbeRenCardRead; unlike the plain path, no card number or expiry
						// check is made here.
						DeviceUtils.checkE2EMode(_context);
						CreditCardUtils cutils = new CreditCardUtils();
						String trackData = cutils.parseUnimagData(data, false);

						CreditCardUtils.TrackInfo trackInfo = cutils
								.ParseBelbeRenCardRead(trackData);

						CreditCard creditObj = null;

						if (processorRequiresTrackTwo(_context, trackInfo.track2Data)) {
							if (_pdl != null)
								_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
							return false;
						}


						if (_pdl != null) {						
							creditObj = new CreditCard();
	
							// The KSN goes to the E2E field for encrypted reads and to the plain
							// KSN field otherwise.
							if (trackInfo.encrypted) {
								creditObj.setE2EKSN(trackInfo.ksn);
	
							} else {
								creditObj.setKSN(trackInfo.ksn);
							}
							creditObj.setIsEncrypted(trackInfo.encrypted);
							creditObj.setE2EAlgorithm(getE2EAlgorithm());
							creditObj.setE2ETransactionKeyScheme(getE2ETransactionKeyScheme());
							creditObj.setLast4(trackInfo.last4);
	
							creditObj.setTrack1Data(trackInfo.track1Data);
							creditObj.setTrack2Data(trackInfo.track2Data);
							creditObj.setCardNumber(trackInfo.cardNumber);
							creditObj.setExpirationDate(trackInfo.expDate);
							creditObj.setCardHolderName(trackInfo.name);
	
							if (Transaction.DEBUG) 
								Log.d(getClass().getName(),	"CreditObj = "+ creditObj.toString());					
	
							// call dataAvailable callback
							if (_pdl.dataAvailable(creditObj, PeripheralDeviceListener.CardDataStatus.Good_Read))
								return true;
							else
								return false;
	
						}
						else
							return false;
					}
				}
			} while (data == null);
		} catch (Exception e) {
			// Any exception, including an IOException from getbytes or a frame shorter than four
			// bytes making data[3] throw, is reported as Bad_Read.
			e.printStackTrace();

			if (_pdl != null)
				_pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
			return false;
		}
		
		return true;
	}

		/**
		 * Polls the stream every 10 ms and appends each chunk until a frame looks complete.
		 * timeoutCount limits consecutive empty polls, and the count resets whenever bytes arrive.
		 * On timeout it returns the partial data if any arrived, otherwise null.
		 */
		private byte[] getbytes(int timeoutCount) throws IOException {

			try {
				BufferedInputStream bis = new BufferedInputStream(this.inputStream);
				byte[] data = null;
				int sleepCount = 0;

				while (true) {

					int d = 0;

					d = bis.available();

					if (d > 0) {
						byte[] data2 = new byte[d];
						
						int len = bis.read(data2);
						if (Transaction.DEBUG)
							Log.d(WooSimManager.class.getName(), ByteConvert.buf2String("text print", data2));
						if (len > 0) {
							sleepCount = 0;
							byte[] data3 = new byte[len];
							System.arraycopy(data2, 0, data3, 0, len);
							data = DeviceUtils.concatByteArrays(data, data3);
						} else {
							continue;
						}
						
						boolean isReadyToParse = false;
						
						// At least four bytes are needed before the type byte at index 3 can be
						// checked.
						if ((data != null) && (data.length > 3)) {
							int readLength = 0;
							
							// For plain frames, byte 1 selects the expected length. For example, a
							// track-2-only frame with 20 bytes so far needs 45 - 20 = 25 more. An
							// unknown byte 1 leaves readLength at 0, and the frame is treated as
							// complete.
							if (data[3] == 0x31) {
								if (data[1] == 0x43)// track 1
									readLength = UNENCRYPTED_TRACK1_READ_LENGTH
											- data.length;

								else if (data[1] == 0x44)// track 2 only!
									readLength = UNENCRYPTED_TRACK2_READ_LENGTH
											- data.length;
								else if (data[1] == 0x45)// track 1 and 2
									readLength = UNENCRYPTED_TRACK12_READ_LENGTH
											- data.length;
								
								if(readLength > 0){
									data2 = new byte[readLength];
									// Waits until all remaining bytes are available, up to
									// timeoutCount waits of 10 ms; on timeout or a short read it
									// returns what it has.
									while (bis.available() < readLength) {
										sleepCount += 1;
										if (sleepCount > timeoutCount)
											return data;
										Thread.sleep(10);
									}
									d = bis.read(data2);
									if (d != data2.length)
										return data;
									data = DeviceUtils.concatByteArrays(data, data2);
								}
			
								isReadyToParse = true;
								
							} else {
								// Swipe length as hex digits, stored at bytes 2 and 1
								byte[] swipeLength = new byte[2];
								swipeLength[0] = data[2];
								swipeLength[1] = data[1];
								
								String hexSwipeLength = DeviceUtils.byteArrayToString(swipeLength);
								
								// The frame is complete when this count equals the received length
								// minus six framing bytes; for example, digits "3C" give 60, so 66
								// bytes are needed. A non-hex value throws and ends in the generic
								// catch below.
								int totalBytesBasedOnLength = Integer.parseInt(hexSwipeLength, 16);

								if(totalBytesBasedOnLength == data.length - 6){
									isReadyToParse = true;
								} 
							}
						}
						
						if(isReadyToParse){

							return data;
						}
					} else {

						// An empty poll; after timeoutCount of these in a row the method gives up.
						sleepCount += 1;
						if (sleepCount > timeoutCount) {
							if ((data != null) && (data.length > 0)) {
								return data;
							} else {
								return null;
							}
						}
						Thread.sleep(10);

					}
				}

			} catch (IOException ex) {
				// a failed stream ends the read, and listenForData reports it
				throw ex;
			} catch (Exception ex) {
				// Other exceptions, such as an interrupt or a bad length, are logged and yield
				// null, which listenForData treats as no data and polls again.
				if (Transaction.DEBUG)
					System.out.println("ex in getbytes()=" + ex.toString());
				ex.printStackTrace();
			}
			return null;
		}

	@Override
	public void print(String data) {
		if (!_isConnected)
			return;
		try {
			Log.d(getClass().getName(), "printing...");
			
			if (isInPageMode) {
				// Set back to standard mode and be sure the function delay is used
				byte[] command = { 0x1b, 0x53 };
				writeData(command);
				isInPageMode = false;
	
				Thread.sleep(writeSleepTime);
			}
			// Converts text with the platform default charset.
			writeData(data.getBytes());
			Thread.sleep(writeSleepTime);
			
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/*
	 * Prints a graphic in page mode, sending the image data in chunks of rows.
	 */
	@Override
	public void printGraphic(byte[] data, int width, int height) {
		
		if (!this.isConnected())
			return;

		// width is in bytes per row, each byte covering 8 pixels, as the centering math shows.
		// Rows per chunk are chosen to keep each chunk near 1000 bytes; for width 50 that is 20
		// rows, or 1000 bytes.
		int loopCount = 0;
		//how many lines can the data loop be?
		int loopSize = 1000 / width;
		byte[] dataPiece = new byte[width * loopSize];
		
		// This will place the page in the center of the PRINTABLE_WIDTH.
		if (width < 25) {
			// Narrow images are centered; for width 20, (405 - 160) / 2 - 20 = 102. Page height
			// rounds up to a multiple of 8 and then adds 8: 100 becomes 112, and 96 also becomes
			// 112.
			this.modifyPageLayout(((PRINTABLE_WIDTH_IN_PIXELS - width*8) / 2) - MARGIN_WIDTH_IN_PIXELS, 0,
					PRINTABLE_WIDTH_IN_PIXELS, height+(8 - (height%8))+8);
		} else {
			this.modifyPageLayout(0, 0,	PRINTABLE_WIDTH_IN_PIXELS, height+(8 - (height%8))+8);
		}
		try {
			Thread.sleep(writeSleepTime);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Sends full chunks only while more data lies beyond the next one. With width 50 and 2500
		// bytes, two chunks go here and the last 500 bytes (10 rows) go in the tail; with exactly
		// 2000 bytes, one chunk goes here and a full 20-row chunk goes in the tail.
		while (((loopCount + 1) * loopSize * width) < data.length) {
			System.arraycopy(data, (loopCount * loopSize * width), dataPiece, 0, loopSize * width);

			// Write the code for the page print
			byte[] command = { 0x1b, 0x58, 52, (byte) width, (byte) loopSize };

			// Add the data to the command
			byte[] dataToPrint = new byte[command.length + dataPiece.length];
			System.arraycopy(command, 0, dataToPrint, 0, command.length);
			System.arraycopy(dataPiece, 0, dataToPrint, command.length,	dataPiece.length);

			try {
				writeData(dataToPrint, 0, dataToPrint.length);
				Thread.sleep(writeSleepTime * 2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loopCount++;
		}
		int end = data.length - (loopCount * loopSize * width);
		System.err.println("end = "+end);
		System.arraycopy(data, (loopCount * loopSize * width), dataPiece, 0,
				end);

		// Write the code for the page print
		byte[] command = { 0x1b, 0x58, 52, (byte) width, (byte) (end / width) };

		// Add the data to the command
		byte[] dataToPrint = new byte[command.length + end];
		System.arraycopy(command, 0, dataToPrint, 0, command.length);
		System.arraycopy(dataPiece, 0, dataToPrint, command.length, end);
		try {

			writeData(dataToPrint, 0, dataToPrint.length);

			Thread.sleep(writeSleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			String string_data = "";
			byte[] linefeed = new byte[string_data.getBytes().length];
			System.arraycopy(string_data.getBytes(), 0, linefeed, 0,	linefeed.length);
			writeData(linefeed, 0, linefeed.length);

			Thread.sleep(writeSleepTime);
			
			// Reset the printer after the write
			byte[] command_reset = { 0x1b, 0x40};
			// isInPageMode stays true after this reset, so the next print still sends the
			// standard-mode command first.
			writeData(command_reset, 0, command_reset.length);

			Thread.sleep(writeSleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends two commands, each followed by a pause, and then marks page mode as set even if a
	 * write failed.
	 */
	private void modifyPageLayout(int start_x, int start_y, int page_width, int page_height) {
		// Negative start offsets are clamped to zero before encoding.
		if(start_x < 0) start_x = 0;
		if(start_y < 0) start_y = 0;
		
		byte[] command_one = {0x1b, 0x4c};

		 // Each value is sent as low byte then high byte; for example, 405 becomes 149, 1.
		 byte[] command_two = { 0x1b, 0x57,
				(byte)((start_x % 256)),
				((byte)(start_x / 256)),
				(byte)((start_y % 256)),
				((byte)(start_y / 256)),
				(byte)(page_width % 256),
				((byte)(page_width / 256)),
				(byte)(page_height % 256),
				((byte)(page_height / 256)) };

		try {
			writeData(command_one);
			Thread.sleep(writeSleepTime);

			writeData(command_two);
			Thread.sleep(writeSleepTime);
		} catch (Exception e) {
			e.printStackTrace();
		}

		isInPageMode = true;

	}

	@Override
	public int getCharsPerLine() {
		// A fixed 42 characters per line, not affected by page layout.
		return WOOSIM_MAX_CHARS_PER_LINE;
	}

	@Override
	public int getDeviceIndex() {
		return WOOSIM_PORTi_SC30;
	}



}
