package com.belberen.sdk.peripherals;

/**
 * Readable dumps of byte buffers for logs.
 */
class ByteConvert
{
	/**
	 * Dumps the whole buffer as hex followed by its printable text.
	 */
	public static String buf2String(String label, byte[] buf)
	{
		if (buf == null)
			return label + "[null]";
		
		return buf2String(label, buf, 0, buf.length, true);
	}
	
	/**
	 * Dumps len bytes from offset as hex, e.g. "label[3] C0 05 C1". With showText the bytes follow
	 * as text, with '.' for bytes that are not printable ASCII.
	 */
	public static String buf2String(String label, byte[] buf, int offset, int len, boolean showText)
	{
		StringBuffer sb = new StringBuffer(label);
		sb.append("[" + len + "]");
		for (int i = offset; i < offset + len; i++)
		{
			sb.append(String.format(" %02X", buf[i]));
		}
		
		if (showText)
		{
			sb.append(" | ");
			for (int i = offset; i < offset + len; i++)
			{
				sb.append((buf[i] >= 0x20 && buf[i] < 0x7F) ? (char) buf[i] : '.');
			}
		}
		return sb.toString();
	}
}
