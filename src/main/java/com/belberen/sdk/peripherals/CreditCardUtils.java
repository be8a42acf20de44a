package com.belberen.sdk.peripherals;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the card data that readers deliver into track information.
 */
class CreditCardUtils
{
	/**
	 * ISO 7813 track 1: %B, number, ^, name, ^, expiration YYMM, discretionary data, ?. Masked
	 * numbers carry '*' in place of their middle digits.
	 */
	private static final Pattern TRACK_1 = Pattern.compile("%B([0-9*]{1,19})\\^([^\\^]{0,26})\\^([0-9]{4})[^?]*\\?");
	
	/**
	 * ISO 7813 track 2: ;, number, =, expiration YYMM, discretionary data, ?.
	 */
	private static final Pattern TRACK_2 = Pattern.compile(";([0-9*]{1,19})=([0-9]{4})[^?]*\\?");
	
	private static final byte STX = 0x02;
	private static final byte ETX = 0x03;
	private static final int KSN_LENGTH = 10;
	private static final int HASH_LENGTH = 20;
	
	/**
	 * Labels of the decoded encrypted read in the text made by parseUnimagData.
	 */
	private static final String KSN_LABEL = "\nKSN:";
	private static final String ENCRYPTED_TRACK_LABEL = "\nEncrypted Track ";
	
	/**
	 * Fields are empty strings when absent. The expiration date is MMYY.
	 */
	static class TrackInfo
	{
		String track1Data = "";
		String track2Data = "";
		String cardNumber = "";
		String expDate = "";
		String name = "";
		String ksn = "";
		String last4 = "";
		boolean encrypted = false;
	}
	
	/**
	 * Finds track 1 and track 2 anywhere in the text. Number, name and expiration come from track 1,
	 * or from track 2 when there is no track 1. When the text is an encrypted read made by
	 * parseUnimagData, it also gives the KSN and the last four digits, and the encrypted tracks are
	 * the track data.
	 */
	TrackInfo ParseCard(String raw)
	{
		TrackInfo info = new TrackInfo();
		if (raw == null)
			return info;
		
		Matcher track1 = TRACK_1.matcher(raw);
		if (track1.find())
		{
			info.track1Data = track1.group();
			info.cardNumber = track1.group(1);
			info.name = track1.group(2).trim();
			info.expDate = toMMYY(track1.group(3));
		}
		
		Matcher track2 = TRACK_2.matcher(raw);
		if (track2.find())
		{
			info.track2Data = track2.group();
			if (info.cardNumber.equals(""))
			{
				info.cardNumber = track2.group(1);
				info.expDate = toMMYY(track2.group(2));
			}
		}
		
		info.ksn = labelled(raw, KSN_LABEL);
		if (info.ksn.length() > 0)
		{
			info.encrypted = true;
			info.track1Data = labelled(raw, ENCRYPTED_TRACK_LABEL + "1:");
			info.track2Data = labelled(raw, ENCRYPTED_TRACK_LABEL + "2:");
			if (info.cardNumber.length() >= 4)
				info.last4 = info.cardNumber.substring(info.cardNumber.length() - 4);
		}
		return info;
	}
	
	private static String toMMYY(String yymm)
	{
		return yymm.substring(2) + yymm.substring(0, 2);
	}
	
	/**
	 * Turns a reader's bytes into text. An encrypted read (STX, length low and high, card encode type,
	 * track status, masked track 1 to 3 lengths, mask status, encrypted/hash status, masked tracks,
	 * encrypted tracks padded to 8 bytes, 20-byte hashes, 10-byte KSN, LRC, checksum, ETX) becomes
	 * its masked tracks followed by the KSN and the encrypted tracks in hex. Anything else is taken
	 * as text.
	 */
	String parseUnimagData(byte[] data, boolean isE2E)
	{
		int length = data.length;
		if (length < 13 || data[0] != STX || data[length - 1] != ETX
				|| ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) != length - 6)
		{
			return new String(data, 0, length, StandardCharsets.ISO_8859_1);
		}
		
		int[] trackLength = { data[5] & 0xFF, data[6] & 0xFF, data[7] & 0xFF };
		int maskStatus = data[8];
		int encryptedStatus = data[9];
		int position = 10;
		StringBuffer text = new StringBuffer();
		
		for (int i = 0; i < 3; i++)
		{
			if ((maskStatus & (1 << i)) != 0)
			{
				text.append(new String(data, position, trackLength[i], StandardCharsets.ISO_8859_1));
				position += trackLength[i];
			}
		}
		
		StringBuffer encrypted = new StringBuffer();
		for (int i = 0; i < 3; i++)
		{
			if ((encryptedStatus & (1 << i)) != 0)
			{
				int padded = (trackLength[i] + 7) / 8 * 8;
				encrypted.append(ENCRYPTED_TRACK_LABEL + (i + 1) + ":" + hex(data, position, padded));
				position += padded;
			}
		}
		
		for (int i = 0; i < 3; i++)
		{
			if ((encryptedStatus & (8 << i)) != 0)
				position += HASH_LENGTH;
		}
		
		if ((encryptedStatus & 0x80) != 0)
		{
			text.append(KSN_LABEL + hex(data, position, KSN_LENGTH));
		}
		
		return text.append(encrypted).toString();
	}
	
	private static String hex(byte[] data, int offset, int length)
	{
		byte[] part = new byte[length];
		System.arraycopy(data, offset, part, 0, length);
		return DeviceUtils.byteArrayToString(part);
	}
	
	/**
	 * Reads the text made by parseUnimagData, as ParseCard does.
	 */
	TrackInfo ParseBelbeRenCardRead(String decoded)
	{
		return ParseCard(decoded);
	}
	
	/**
	 * The rest of the line after label, or "" when the label is absent.
	 */
	private static String labelled(String text, String label)
	{
		int start = text.indexOf(label);
		if (start == -1)
			return "";
		
		start += label.length();
		int end = text.indexOf('\n', start);
		return end == -1 ? text.substring(start) : text.substring(start, end);
	}
}
