/*
 * Manages a receipt printer that has a card reader on the same link. Card reads are line based:
 * each enableMSR sends a single byte to the device, then listenForData waits for bytes ending in
 * CR LF, strips nulls, parses the tracks with CreditCardUtils and hands a CreditCard to the
 * listener. The two calls repeat through the base listener thread until the listener accepts a
 * card or listening stops. Text printing and raster graphics go through the base writeData, each
 * followed by a sleep sized to the output.
 */
package com.belberen.sdk.peripherals;

import android.content.Context;

import com.belberen.sdk.CreditCard;

import java.io.IOException;

class SH2000Manager extends PeripheralDevice {

        /**
         * Here ETX is the two-character line end that closes a card message.
         */
        private final String ETX = "\r\n";

        private final int SH2000_MAX_CHARS_PER_LINE = 32;

        /**
         * Used only when counting lines in print throws, and doubled as the wait after
         * printGraphic.
         */
        private int writeSleepTime = 150;//default amount of time to make the thread sleep after writing

        /**
         * 5000 / 60 truncates to 83 ms of waiting per printed line.
         */
        private static final int SLEEP_PER_LINE = (1000 * 5) / 60;

        // the number of pixels on the printer for the printable area
        public static final int PRINTABLE_WIDTH_IN_PIXELS = 405;
        public static final int MARGIN_WIDTH_IN_PIXELS = 20;

        public static final int loopSize = 1000;

        public SH2000Manager(Context context,String deviceAddress, PeripheralDeviceListener pdl, boolean verbose, int type) {
                _deviceAddress = deviceAddress;
                _pdl = pdl;
                _verbose = verbose;
                _type = type;
                _context = context;
        }

        // ------ devicetype ----------------------------------------------------------------------
        public int getDeviceIndex() {
                return SH2000;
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

        //------ For Card data reads ----------------------------------------------------------------------

        protected boolean enableMSR() {
                if (!_isConnected) return false;

                try {
                        // A single byte is written through the synchronized writeData before every
                        // read pass. A failed write, or no connection, gives false, which ends the
                        // base listener thread.
                        if (!writeData(new byte[] { 0x06 })) return false;

                        return true;
                }
                catch (Exception ex) {
                        ex.printStackTrace();
                        return false;
                }
        }

        protected void disableMSR() {
        }

        protected boolean listenForData() {
                try {
                        // Drains stale bytes so that a message left from before this pass is not
                        // parsed.
                        while(inputStream.available() > 0) { inputStream.read(); } //clear any existing data

                        while(!stopListening) {
                                //Wait for the header packet to show up
                                byte[] dataBuffer = getbytes(10);
                                if(dataBuffer != null) {
                                        String dataString = new String(dataBuffer);
                                        if(dataString.indexOf(ETX) != -1) {
                                                // Keeps everything before the first CR LF; unlike
                                                // the STX framing of PulsarMeterManager, no start
                                                // byte is required.
                                                dataString = dataString.substring(0, dataString.indexOf(ETX));
                                                String data = "";
                                                int N = dataString.length();
                                                //save off the data while throwing out the nulls
                                                for (int i = 0; i < N;i++) if (dataString.charAt(i) != 0) data += dataString.charAt(i);

                                                DeviceUtils.checkE2EMode(_context);
                                                CreditCardUtils utils = new CreditCardUtils();
                                                // processorRequiresTrackTwo may throw when no
                                                // processor is stored; the catch below turns that
                                                // into Bad_Read.
                                                CreditCardUtils.TrackInfo trackInfo = utils.ParseCard(data);

                                                // Track2_Missing ends the read like a bad read.
                                                if(processorRequiresTrackTwo(_context, trackInfo.track2Data)) {
                                                        _pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Track2_Missing);
                                                        return false;
                                                }

                                                // A missing card number or expiry date reports
                                                // Bad_Read and returns false, so the thread re-arms
                                                // and reads again.
                                                if(trackInfo.cardNumber.equals("") || trackInfo.expDate.equals("")) {
                                                        _pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
                                                        return false;
                                                }

                                                CreditCard cc = new CreditCard();

                                                cc.setTrack1Data(trackInfo.track1Data);
                                                cc.setTrack2Data(trackInfo.track2Data);
                                                cc.setCardNumber(trackInfo.cardNumber);
                                                cc.setExpirationDate(trackInfo.expDate);
                                                cc.setCardHolderName(trackInfo.name);

                                                // Parsing happens before this check, so without a
                                                // listener the card is built and dropped, and false
                                                // starts another pass.
                                                if(_pdl != null) {
                                                        if(_pdl.dataAvailable(cc, PeripheralDeviceListener.CardDataStatus.Good_Read)) return true;
                                                        return false;
                                                } else return false;
                                        }
                                }
                        }
                        // Reached only after stopListening is set.
                        return true;
                } catch(Exception e) {
                        // Any failure, including a stream error passed up from getbytes, is
                        // reported as Bad_Read and returns false, so the thread re-arms and reads
                        // again.
                        if(_pdl != null) _pdl.dataAvailable(null, PeripheralDeviceListener.CardDataStatus.Bad_Read);
                        return false;
                }
        }

        /**
         * Collects bytes until the buffer contains CR LF. The idle counter restarts with each byte,
         * so a message may pause up to timeout sleeps of 10 ms (about 110 ms for 10); after a longer
         * pause the partial data is returned as null. Over 256 bytes also gives null.
         */
        private byte[] getbytes(int timeout) throws IOException {
                int index = 0;
                try {
                        byte[] tempBuffer = new byte[256];
                        int sleepCount = 0;
                        while(true) {
                                if(inputStream.available() > 0) {
                                        byte ch = (byte)inputStream.read();
                                        if (ch != -1)  {
                                                sleepCount = 0;
                                                tempBuffer[index] = ch;
                                                index++;
                                                // The whole 256-byte buffer is decoded each time,
                                                // with zero bytes in its unused tail, so CR LF is
                                                // found as soon as its second byte arrives.
                                                String tempString = new String(tempBuffer);
                                                if (tempString.indexOf(ETX) <= -1) continue;
                                        }

                                        // Reached when the byte read equals -1: the bytes gathered
                                        // so far are returned, or null if there are none.
                                        if(index > 0) {
                                                byte[] results = new byte[index];
                                                System.arraycopy(tempBuffer,0,results,0,index);
                                                return results;
                                        } else return null;
                                }

                                sleepCount++;
                                if (sleepCount > timeout)
                                        return null;
                                try {
                                        Thread.sleep(10);
                                }
                                catch (Exception e){}
                        }
                } catch (IOException ex) {
                        // a failed stream ends the read, and listenForData reports it
                        throw ex;
                } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                }
        }

        public void print(String s) {
                if(!_isConnected) return;

                int count = 0;
                long sleepTime = writeSleepTime;
                try {
                        // split drops trailing empty strings, so text with two lines and a final
                        // newline counts 2 lines and sleeps 166 ms.
                        count = s.split("\n").length;
                        sleepTime = count * SLEEP_PER_LINE;
                } catch (Exception e){}
                try {
                        writeData(s.getBytes());
                        Thread.sleep(sleepTime);
                } catch (Exception ex) {
                        ex.printStackTrace();
                }
        }

        public void printGraphic(byte[] graphic, int width, int height) {
            if(!isConnected()) return;

            // Width and height follow as a low byte then a high byte; for example width 384 gives
            // 128 then 1.
            byte[] command = { 0x1D, 0x76, 0x30, 0x30,
                               (byte)(width % 256), (byte)(width / 256),
                               (byte)(height % 256), (byte)(height / 256) };

            // Header and image go out in one writeData call, so no other locked write can fall
            // between them.
            byte[] output = new byte[command.length + graphic.length];
            System.arraycopy(command, 0, output, 0, command.length);
            System.arraycopy(graphic, 0, output, command.length, graphic.length);

            try {
                writeData(output, 0, output.length);
                // Waits twice writeSleepTime, which is 300 ms, after sending the image.
                Thread.sleep(writeSleepTime * 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public int getCharsPerLine() {
                return SH2000_MAX_CHARS_PER_LINE;
        }
}
