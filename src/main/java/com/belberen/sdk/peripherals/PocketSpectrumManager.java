/*
 * Drives a device that prints text lines and reports itself as swipe-capable, but its read step
 * finishes at once without reading card data. enableMSR marks a read as pending, and listenForData
 * immediately returns the status to READY. Printing writes each string with CR LF and then waits
 * three seconds.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;

class PocketSpectrumManager extends PeripheralDevice
{
	protected final int READY = 0;
	protected final int PRINT_PENDING = 1;
	protected final int CARD_READ_INIT = 2;
	protected final int CARD_READ_PENDING = 3;
	
	/**
	 * Guards enableMSR: a call made while the status is CARD_READ_PENDING returns false.
	 */
	private int status = READY;
	
	public String text = "";
	
	private final int POCKET_PRINTER_MAX_CHARS_PER_LINE = 32;
	
	StringBuffer cardData = new StringBuffer();
		
	public PocketSpectrumManager(Context context,String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int type)
	{
		_deviceAddress = deviceAddress;			
		_pdl = pdl;
		_verbose = verbose;
		_type = type;
		_context = context;
	}
	
	/**
	 * Reports done at once, so the base listener thread exits after one pass, and the read is no
	 * longer pending.
	 */
	protected synchronized boolean listenForData(){
		status = READY;
		return true;
	}
	
	//------ devicetype  ----------------------------------------------------------------------
	public int getDeviceIndex() {
		return POCKET_SPECTRUM;
	}

	
	public void dataSent() {
	}
	
	private void writeData(byte thebyte) {
		// Locks the stream as the base writeData does; failures are printed, not reported.
		synchronized (outputStream) {
			try {
				outputStream.write(thebyte);
				outputStream.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	protected synchronized boolean enableMSR()
	{
		if (!_isConnected || status == CARD_READ_PENDING)
			return false;
		status = CARD_READ_PENDING;
		// Returns the status to READY before enableMSR returns, so the pending state lasts only
		// for this call, and the base thread's following listenForData ends the thread.
		listenForData();		
		return true;
	}
	
	protected synchronized void disableMSR()
	{
		status = READY;
	}
	
	public void print(String s){
		try{
			s=s+"\r\n";
			try{
				// Writes straight to the stream without the base writeData lock; the caller then
				// blocks for three seconds on each call.
				outputStream.write(s.getBytes());
				outputStream.flush();
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			Thread.sleep(3000);
		}
		catch(Exception ex)	{
			ex.printStackTrace();
		}

	}
	
	public int getCharsPerLine()
	{
		return POCKET_PRINTER_MAX_CHARS_PER_LINE;
	}
	

    public void printGraphic(byte[] graphic, int width, int height) {
            // not supported
    }

    @Override
    public boolean isMsrCapable() {
        return true;
    }

    @Override
    public boolean isPrinterCapable() {
        return true;
    }

    @Override
    public boolean isTaxiMeterCapable() {
        return false;
    }
}
