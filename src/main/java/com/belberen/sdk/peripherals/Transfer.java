/*
 * Gathers reader data that may arrive in several chunks, then unwraps the frame and turns the
 * payload into per-track text; it also builds outgoing frames and unwraps single responses.
 * checkSOFEOF appends each chunk to a static buffer, and parseData calls it and, once an end
 * marker is seen, passes the gathered bytes through getResponseData, which decodes them, strips
 * the markers and validates them through Frame. The buffer, offset and len are shared by every
 * caller, so the chunks of one message must be fed in order and not mixed with another stream.
 */
package com.belberen.sdk.peripherals;

import java.util.Arrays;

class Transfer
{
    /**
     * Holds the bytes gathered across calls; offset is the next write position and len the filled
     * count, and the two are kept equal after each append.
     */
    private static byte[] receiveBuffer = new byte[1024];
    private static int offset = 0;
    private static int len = 0;

    public static boolean checkSOFEOF(byte[] data)
    {
        int iFrom = 0;
        int iEnd = data.length - 1;
        boolean isend = false;
        // The scan keeps the last start marker seen before the first end marker, so the copy runs
        // from that start through the end marker, or through the last byte when no end marker
        // exists.
        for (int i = 0; i < data.length; i++)
        {
            if (data[i] == Frame.B_SOF)
            {
                iFrom = i ;
            }
            if (data[i] == Frame.B_EOF)
            {
                iEnd = i;
                isend = true;
                break;
            }
        }
        int count = iEnd - iFrom + 1;
        // A start marker after the end marker, or a chunk too big for the space left, drops
        // everything gathered so far and reports no end; for example, with offset 1000 a 30-byte
        // chunk overflows the 24 free bytes.
        if (count < 0 || offset < 0 || count > receiveBuffer.length - offset)
        {
            receiveBuffer = new byte[1024];
            offset = 0;
            len = 0;
            return false;
        }
        System.arraycopy(data, iFrom, receiveBuffer, offset, count);
        offset += count;
        len = offset;
        return isend;
    }

    public static String parseData(byte[] data)
    {
        String ret = null;
        boolean isend = checkSOFEOF(data);
        if (isend)
        {
            byte[] msrdata = getResponseData(Arrays.copyOf(receiveBuffer, len));
            if (msrdata != null)
            {
                int datalen = msrdata.length;
                int processedoffset = 0;
                StringBuffer buf = new StringBuffer();
                while (processedoffset < datalen)
                {
                    // Each record is one track id byte, a four-character ASCII length, then that
                    // many bytes, so '2','0','0','0','5' followed by five bytes yields "Track
                    // Number:2". A length that is not digits makes parseInt throw.
                    int trackid = msrdata[processedoffset];
                    processedoffset ++;
                    if (datalen - processedoffset < 4)
                    {
                        break;
                    }
                    byte[] blen = new byte[4];
                    System.arraycopy(msrdata, processedoffset, blen, 0, 4);
                    int ilen = Integer.parseInt(new String(blen));
                    processedoffset += 4;
                    if (ilen < 0 || ilen > datalen - processedoffset)
                    {
                        break;
                    }
                    byte[] trackinfo = new byte[ilen];
                    System.arraycopy(msrdata, processedoffset, trackinfo, 0,
                            ilen);
                    processedoffset += ilen;
                    buf.append("Track Number:" + (trackid - 0x30) + "\n"
                            + "Track Info:" + new String(trackinfo) + "\n");
                }
                ret = buf.toString();
            }
            // The reset runs once an end marker arrives, whether or not the payload validated, so
            // the next message starts in an empty buffer.
            receiveBuffer = new byte[1024];
            offset = 0;
            len = 0;
            isend = false;
        }

        return ret;
    }

    public static String parsePrinterInfo(byte[] data)
    {
        String ret = null;
        byte[] printerInfo = getResponseData(data);
        if (printerInfo != null)
        {
            ret = new String(printerInfo, 0, printerInfo.length);
        }
        return ret;
    }

    public static byte[] createSendData(byte[] esc, String sMessageID,
            int len, String sData, int type)
    {
        if (esc == null)
        {
            esc = generateEsc(type);

        }
        Frame frame = Frame.generateEscFrame(esc, sMessageID, len, sData);
        if (frame == null)
        {
            return null;
        }
        else
        {
            return Frame.encode(frame.toByteArray(), 0, frame.toByteArray().length);
        }
    }

    public static byte[] generateEsc(int printtype)
    {
        return null;
    }

    public static byte[] getResponseData(byte[] buffer)
    {
        Frame frame = new Frame();
        int offset = 0;

        // Each marker is trimmed only if present, and only bytes that pass validData give a
        // payload.
        byte[] data = Frame.decode(buffer, 0, buffer.length);
        if (data == null || data.length == 0)
        {
            return null;
        }
        int len = data.length;

        if (data[0] == Frame.B_SOF)
        {
            len--;
            offset = 1;
        }

        if (data[data.length - 1] == Frame.B_EOF)
        {
            len--;
        }

        byte[] temp = new byte[len];
        System.arraycopy(data, offset, temp, 0, temp.length);

        boolean ret = frame.validData(temp, 0, temp.length);
        if (ret)
        {
            return frame.getData();
        }
        return null;
    }

    public static final char	MIN_DOUBLE_CHARACTER	= '\u2000';
    /**
     * Characters above U+2000 count as two display columns, so "ab" plus one such character gives
     * 4.
     */
    public static int stringDisplayLength(String str)
    {
        int len = str.length();
        int i;
        for (i=0; i<str.length(); i++)
        {
            char c = str.charAt(i);
            if (c > MIN_DOUBLE_CHARACTER)  // wide character uses two spaces
            	len = len + 1;
        }
        return len;
    }
}
