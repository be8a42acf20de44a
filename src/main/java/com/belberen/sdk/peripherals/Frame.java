package com.belberen.sdk.peripherals;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

class Frame {
	//Frame Tag
	public static final byte FRAME_ACK = (byte) '\u0006';
	public static final byte FRAME_NACK = (byte) '\u0015';
	
	//Frame Function
	public static final byte FRAME_ENQ = (byte) '\u0005';
	public static final byte FRAME_PRINT_DATA = (byte) 'D';
	public static final byte FRAME_PRINT_DATA_IDLETIME = (byte) 'U';
	public static final byte FRAME_PRINT_DATA_POWEROFFTIME = (byte) 'V';
	public static final byte FRAME_PRINT_DATA_MSR = (byte) 'H';
	public static final byte FRAME_RESPONSE_STATUS = (byte) 'S';
	public static final byte FRAME_QUERY_STATUS = (byte) 'Q';
	public static final byte FRAME_EOT = (byte) '\u0004';
	public static final byte FRAME_ETX = (byte) '\u0003';
	public static final byte FRAME_DL = (byte) 'L';
	public static final byte FRAME_PIN = (byte) 'M';
	public static final byte FRAME_SMARTCARD_READ = (byte) 'N';
	public static final byte FRAME_ENCRYPTED_MSR = (byte) 0x90;
	public static final byte FRAME_GET_PRINTER_INFO = (byte) 0x9d;

	
	//Frame Table	
	private static Hashtable<String,Byte> htCmd = new Hashtable<String,Byte>();
	static {
		htCmd.put("ACK", new Byte(FRAME_ACK));
		htCmd.put("NACK", new Byte(FRAME_NACK));
		htCmd.put("ENQ", new Byte(FRAME_ENQ));
		htCmd.put("D", new Byte(FRAME_PRINT_DATA));
		htCmd.put("U", new Byte(FRAME_PRINT_DATA_IDLETIME));
		htCmd.put("V", new Byte(FRAME_PRINT_DATA_POWEROFFTIME));
		htCmd.put("H", new Byte(FRAME_PRINT_DATA_MSR));
		htCmd.put("S", new Byte(FRAME_RESPONSE_STATUS));
		htCmd.put("Q", new Byte(FRAME_QUERY_STATUS));
		htCmd.put("EOT", new Byte(FRAME_EOT));
		htCmd.put("ETX", new Byte(FRAME_ETX));
		htCmd.put("DL", new Byte(FRAME_DL));
		htCmd.put("P", new Byte(FRAME_PIN));
		htCmd.put("SR", new Byte(FRAME_SMARTCARD_READ));
		htCmd.put("GetInfo", new Byte(FRAME_GET_PRINTER_INFO));
	}

	//COMMAND
	public static final byte[] FRAME_ENQ_COMMAND = new byte[] { (byte) '\u00c0', FRAME_ENQ, (byte) '\u00c1' };

	public static final byte[] FRAME_EOT_COMMAND = new byte[] {(byte)'\u00c0',FRAME_EOT,(byte)'\u00C1'};
	public static final byte[] FRAME_ETX_COMMAND = new byte[] {(byte)'\u00C0',FRAME_ETX,(byte)'\u00C1'};
	
	private static Hashtable<Byte,String> htCmdStr = new Hashtable<Byte,String>();
	static {
		htCmdStr.put(new Byte(FRAME_ACK), "ACK");
		htCmdStr.put(new Byte(FRAME_NACK), "NACK");
		htCmdStr.put(new Byte(FRAME_ENQ), "ENQ");
		htCmdStr.put(new Byte(FRAME_PRINT_DATA), "D");
		htCmdStr.put(new Byte(FRAME_RESPONSE_STATUS), "S");
		htCmdStr.put(new Byte(FRAME_PRINT_DATA_MSR), "H");
		htCmdStr.put(new Byte(FRAME_QUERY_STATUS), "Q");
		htCmdStr.put(new Byte(FRAME_EOT), "EOT");
		htCmdStr.put(new Byte(FRAME_ETX), "ETX");
		htCmdStr.put(new Byte(FRAME_DL), "DL");
		htCmdStr.put(new Byte(FRAME_PIN), "P");	
		htCmdStr.put(new Byte(FRAME_SMARTCARD_READ), "SR");
		htCmdStr.put(new Byte(FRAME_GET_PRINTER_INFO), "GetInfo");		
		
	}
	
	public static final int BYTES_OF_DATA_LENGTH = 4;

	public static final byte NO_CRYPTO = 0;
	//frameMode: FRAME REQUEST|RESPONSE
	public static final int FRAME_REQUEST = 1;
	public static final int FRAME_RESPONSE = 2;

	public static final byte B_ACK = (byte) '\u0006';
	public static final byte B_NACK = (byte) '\u0015';
	public static final byte B_ENQ = (byte) '\u0005';
	public static final byte B_EOT = (byte) '\u0004';
	public static final byte B_ETX = (byte) '\u0003';

	private byte[] bufFrame;

	private byte[] bufData;
	private byte frameType;
	private int frameMode;

	private String frameTypeName;
	private int dataLength;	// The length of printer data
	private byte dataID;		// This is to keep the sequence for printer data 
	private byte[] checkSum;
	
	
	public static final int TYPE_LANGUAGE_ENGLISH = 0;
	public static final int TYPE_LANGUAGE_CHINESE = 1;
	public static final int TYPE_LANGUAGE_DENMARK2 = 10;
	public static final int TYPE_LANGUAGE_FRANCE = 11;
	public static final int TYPE_LANGUAGE_GERMANY = 12;
	public static final int TYPE_LANGUAGE_UK = 13;
	public static final int TYPE_LANGUAGE_DENMARK1 = 14;
	public static final int TYPE_LANGUAGE_SWEDEN = 15;
	public static final int TYPE_LANGUAGE_ITALY = 16;
	public static final int TYPE_LANGUAGE_SPAIN = 17;
	public static final int TYPE_LANGUAGE_JAPAN = 18;
	public static final int TYPE_LANGUAGE_NORWAY = 19;
	
	public static final int TYPE_IMAGE = 2;
	public static final int TYPE_IDLE_TIME = 3;
	public static final int TYPE_POWEROFF_TIME = 4;
	public static final int TYPE_ALIGN_LEFT = 5;
	public static final int TYPE_ALIGN_CENTER = 6;
	public static final int TYPE_ALIGN_RIGHT = 7;
	public static final int TYPE_ALIGN_FONTMULTIPLE = 8;
	
	private static int printDataID = 0;
	

	// Control
	public static final byte B_SOF = (byte) '\u00C0';
	public static final byte B_EOF = (byte) '\u00C1';
	public static final byte B_TRANSFER = (byte) '\u007D';
	public static final byte B_XOR = (byte) '\u0020';
	
	public Frame()
	{
		
	}
	public Frame(int frameType)
	{
		frameMode = frameType;
	}

	public boolean equals(Frame frame) {
		if (bufFrame.length != frame.bufFrame.length)
			return false;
		else
			return compareByteArray(bufFrame, 0, frame.bufFrame, 0,
					bufFrame.length);
	}
	
	public boolean validData(byte[] buf, int offset, int len) {
		if (buf == null) {
			return false;
		}

		boolean isValid = false;

		frameType = buf[offset];
		frameTypeName = htCmdStr.get(new Byte(frameType));
		
		switch (frameType) {
		case FRAME_ACK:
		case FRAME_NACK:
		case FRAME_ENQ:
		case FRAME_QUERY_STATUS:
		case FRAME_EOT:
		case FRAME_ETX:
			bufFrame = new byte[1];
			bufFrame[0] = frameType;
			isValid = true;
			break;
		case FRAME_RESPONSE_STATUS:
			isValid = checkResponseStatus(buf, offset, len);
			break;
		case FRAME_PRINT_DATA:
		case FRAME_PRINT_DATA_MSR:
		case FRAME_PIN:
		case FRAME_SMARTCARD_READ:
		case FRAME_GET_PRINTER_INFO:
			isValid = checkPrintData(buf, offset, len);
			break;
		case FRAME_PRINT_DATA_IDLETIME:
			break;
		case FRAME_PRINT_DATA_POWEROFFTIME:
			break;
		default:
			isValid = false;
			break;
		}
		return isValid;
	}
	
	private boolean checkPrintData(byte[] buf, int offset, int len) {
		byte[] checksum;
		int startPos;
		
		// Byte	: D[id][nnnn][data][chk0][chk1]
		// ID	: '0' ~ '9'
		// Length		: 0000 ~ 9999
		// Data 		: data
		// Check Sum	: XOR of even-position data bytes, XOR of odd-position data bytes
	
		dataID = buf[offset + 1];
		if (dataID < '0' || dataID > '9') {
			return false;					// Wrong data ID		
		}
		
		try {
			String strLength = new String(buf, offset + 2, BYTES_OF_DATA_LENGTH);
			dataLength = Integer.parseInt(strLength);
			if (dataLength < 0 || ( ( 1 + 1 + BYTES_OF_DATA_LENGTH + dataLength + 2 ) != len ))
				return false;
		} catch (Exception e) {
			// Catch any transaction error
			System.err.println("Exception in check");
			return false;
		}
		
		startPos = offset +1 + 1 + BYTES_OF_DATA_LENGTH;
		checksum = calCheckSum(buf, startPos, dataLength);	
	
		if ( (checksum[0] != buf[offset + len - 2] ) || ( checksum[1] != buf[offset + len - 1] ) ) {
			System.err.println("checksum is different");
			return false;
		}

		// Fill in printer data
		bufData = new byte[dataLength];			
		System.arraycopy(buf, startPos, bufData, 0, bufData.length);	
		
		// Fill in check sum
		checkSum = new byte[2];
		checkSum[0] = checksum[0];
		checkSum[1] = checksum[1];
		
		return true;
	}
	
	private boolean checkResponseStatus(byte[] buf, int offset, int len) {
		bufData = new byte[len - 1];
		System.arraycopy(buf, offset + 1, bufData, 0, bufData.length);
		return true;
	}
	
	public boolean storeData(byte[] buf, int offset, int length,
			String frameType) {
		if (buf == null) {
			return false;
		}

		if (buf.length < (offset + length)) {
			return false;
		}

		this.frameType = getFrameTypeByte(frameType);
		this.frameTypeName = frameType;
		this.bufFrame = new byte[length];
		System.arraycopy(buf, offset, bufFrame, 0, length);
		return true;
	}
	
	public boolean storeData(byte[] buf, int offset, int length) {
		if (buf == null) {
			return false;
		}

		if (buf.length < (offset + length)) {
			return false;
		}

		this.bufFrame = new byte[length];
		System.arraycopy(buf, offset, bufFrame, 0, length);
		this.bufData = null;
		
		return true;
	}

	public boolean storeData(String strFrameType, byte[] bufVariableData) {

		this.frameType = getFrameTypeByte(strFrameType);
		this.frameTypeName = strFrameType;

		this.bufFrame = new byte[bufVariableData.length + 1];
		this.bufFrame[0] = getFrameTypeByte(strFrameType);

		System.arraycopy(bufVariableData, 0, bufFrame, 1, bufVariableData.length);

		return true;
	}
	
	public boolean storePrintData(String strFrameType, byte[] bufPrint, int offset, int length) {
		this.bufData = generateFromPrintData(bufPrint, offset, length);
		this.dataID = this.bufData[0];
		this.dataLength = length;
		return storeData(strFrameType, this.bufData);
	}
	
	public String getFrameTypeName() {
		if (frameTypeName != null) {
			return frameTypeName;
		} else {
			return getFrameTypeString(frameType);
		}
	}

	public byte getFrameType() {
		return frameType;
	}


	public boolean matchRequest(Frame request) {
		if (request.getFrameType() == Frame.FRAME_QUERY_STATUS
				&& getFrameType() == Frame.FRAME_RESPONSE_STATUS) {
			return true;
		} else if (request.getFrameType() == Frame.FRAME_PRINT_DATA
				&& getFrameType() == Frame.FRAME_ETX) {
			return true;
		} else {
			return false;
		}

	}
	
	public boolean like(Frame f) {
		if (this.getFrameType() == f.getFrameType()) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean compareByteArray(byte[] src, int srcOffset,
			byte[] tag, int tagOffset, int len) {
		int srcRealLen = src.length - srcOffset;
		int tagRealLen = tag.length - tagOffset;
		int len2 = len;
		if (srcRealLen < len2 || tagRealLen < len2) {
			if (srcRealLen != tagRealLen) {
				return false;
			} else {
				len2 = srcRealLen;
			}
		}

		for (int i = 0; i < len2; i++) {
			if (src[srcOffset + i] != tag[tagOffset + i]) {
				return false;
			}
		}

		return true;
	}

	public byte[] getData() {
		return this.bufData;
	}

	public byte[] toByteArray() {
		if (bufFrame == null) {
			return new byte[0];
		}

		byte[] buf = new byte[bufFrame.length];
		System.arraycopy(bufFrame, 0, buf, 0, bufFrame.length);
		return buf;
	}	

	public int getFrameMode() {
		return frameMode;
	}

	public void setFrameMode(int frameMode) {
		this.frameMode = frameMode;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		switch (frameMode) {
		case FRAME_REQUEST:
			sb.append("FrameType[REQUEST]");
			break;
		case FRAME_RESPONSE:
			sb.append("FrameType[RESPONSE]");
			break;
		default:
			sb.append("FrameType[Wrong!!! Unsported]");
			break;
		}

		sb.append("\t frameType [");
		sb.append(Integer.toHexString(getFrameType()));
		sb.append("] ");
		sb.append("[");
		sb.append(getFrameTypeName());
		sb.append("]");

		sb.append("\t FrameLength [");
		if (bufFrame == null) {
			sb.append("0");
		} else {
			sb.append(bufFrame.length);
		}
		sb.append("]");

		sb.append("\t BufferData[");
		if (bufFrame == null) {
			sb.append("null");
		} else {
			sb.append(ByteConvert.buf2String("", bufFrame, 0, bufFrame.length,
					false));
		}
		sb.append("]");

		return sb.toString();
	}

	public static Frame generateRequest(String strFrameType,
			int variableDataLength, String strVariableData) {
		return generateFrame(null, FRAME_REQUEST, strFrameType,
				variableDataLength, strVariableData);
	}
	
	public static Frame generateEscFrame(byte[] esc, String strFrameType,
			int variableDataLength, String strVariableData) {
		return generateFrame(esc, FRAME_REQUEST, strFrameType,
				variableDataLength, strVariableData);
	}

	private static int getPrintDataID() {
		printDataID ++;
		if (printDataID >= 10) {
			printDataID = 0;
		}
		
		return printDataID;
	}
	
	public static byte[] generateFromPrintData(byte[] bufPrint, int offset, int length) {
		try {
			byte[] bufGen = new byte[ 1 + BYTES_OF_DATA_LENGTH + length + 2 ];
	
			// [Data ID] - 1 bytes
			bufGen[0] = (byte) ('0' + getPrintDataID());

			// [Data Length] - 4 bytes
			byte[] bufDataLength = String.valueOf(10000 + length ).getBytes("ISO-8859-1");	
			System.arraycopy(bufDataLength, 1, bufGen, 1, bufDataLength.length - 1);
			
			// Print Data
			System.arraycopy(bufPrint, offset, bufGen, 5, length);
			
			// Check sum bytes
			byte[] checksum = calCheckSum(bufPrint, offset, length);
			bufGen[bufGen.length - 2] = checksum[0];
			bufGen[bufGen.length - 1] = checksum[1];

			return bufGen;			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Frame generateFrame(byte[] esc, int iFrameMode, String strFrameType,
			int printDataLength, String strPrintData) {
		
		if (strFrameType == null) {
			return null;
		}
		
		if (strFrameType.equals("D") || strFrameType.equals("U")
				|| strFrameType.equals("V") || strFrameType.equals("H")
				|| strFrameType.equals("P") || strFrameType.equals("SR") 
				|| strFrameType.equals("GetInfo")){
			return generatePrintDataFrame(esc, strFrameType, printDataLength, strPrintData);
		} else if (strFrameType.equals("S")) {
			return null;
		} else if (strFrameType.equals("ACK") || strFrameType.equals("NACK")
				|| strFrameType.equals("ENQ") || strFrameType.equals("Q")
				|| strFrameType.equals("EOT") || strFrameType.equals("ETX")) {
			Frame fReturn = new Frame();
			fReturn.storeData(strFrameType, new byte[0]);
			return fReturn;
		} else {
			return null;
		}		
	}

	
	private static Frame generatePrintDataFrame(byte[] esc, String strFrameType,
			int printDataLength, String strPrintData) {		
		byte[] bufPrintData;
		
		Frame fReturn = new Frame();
		
		if (esc != null) {
			byte[] data = string2Bytes(strPrintData);
			bufPrintData = new byte[esc.length + data.length];
			System.arraycopy(esc, 0, bufPrintData, 0, esc.length);
			System.arraycopy(data, 0, bufPrintData, esc.length, data.length);
		} else {
			bufPrintData = string2Bytes(strPrintData);
		}

		if (bufPrintData == null) {
			bufPrintData = new byte[0];
		}
		
		fReturn = new Frame();
		fReturn.storePrintData(strFrameType, bufPrintData, 0, bufPrintData.length);
	
		return fReturn;
	}	

	private static byte[] string2Bytes(String str) {
		byte[] bufReturn = null;

		if (str == null) {
			bufReturn = new byte[0];
		} else {

			try {
				bufReturn = str.getBytes("ISO-8859-1");
			} catch (Exception e) {
				bufReturn = new byte[str.length()];
				e.printStackTrace();
			}
		}
		return bufReturn;
	}

	
	public byte[] getFrameBuf() {
		if (bufFrame == null || bufFrame.length <= 0) {
			return null;
		} else {
			return bufFrame;
		}
	}
	
	public void setFrameTypeName(String frameTypeName) {
		this.frameTypeName = frameTypeName;
		this.frameType = getFrameTypeByte(frameTypeName);
	}

	public static byte getFrameTypeByte(String str) {
		Byte b = htCmd.get(str);
		if(b==null)
		    return -1;
		else
			return b;		
	}

	public static String getFrameTypeString(byte b) {
		String o = htCmdStr.get(new Byte(b));
		if(o==null)
		    return "";
		else
			return o;		
	}	
	
	public static byte[] calCheckSum(byte[] buf, int offset, int len) {
		byte CS0;
		byte CS1;

		CS0 = 0;
		CS1 = 0;
		boolean isEven = true;
		
		for (int i = 0; i < len; i++) {
			
			if (isEven) {
				CS0 = (byte) (CS0 ^ buf[offset + i]);
			} else {
				CS1 = (byte) (CS1 ^ buf[offset + i]);
			}
			
			isEven = !isEven;
		}

		byte[] checksum = new byte[2];
		
		checksum[0] = CS0;
		checksum[1] = CS1;
		
		return checksum;
	}
	
	public static byte[] encode(byte[] buf, int offset, int len) {
		if (buf == null  ) {
			return new byte[] {B_SOF, B_EOF}; 
		} else if ( offset < 0 || len < 0 ) {
			return null;
		} else if ( offset >= 0 && len >= 0 && (offset + len) > buf.length) {
			return null;	
		}
		
		byte[] bufWork;
		
		// Need more buffer
		bufWork = new byte[len + 2 + countSpecialBytes(buf, offset, len)];
		
		bufWork[0] = B_SOF;
		int pos = 1;
		for (int i = offset; i < len+offset; i++) {
			if ( (buf[i] == B_SOF) || (buf[i] == B_EOF) || (buf[i] == B_TRANSFER) ) {
				bufWork[pos++] = B_TRANSFER;
				bufWork[pos++] = (byte)(0xff&(buf[i] ^ B_XOR));
			} else {
				bufWork[pos++] = buf[i];
			}
		}
		bufWork[pos] = B_EOF;
		
		return bufWork;
	}
	
	private static int countSpecialBytes(byte[] buf, int offset, int len) {
		int count = 0;
		for (int i = offset; i < len+offset; i++) {
			if ( (buf[i] == B_SOF) || (buf[i] == B_EOF) || (buf[i] == B_TRANSFER) ) {
				count++;
			}
		}
		return count;
	}
	
	public static byte[] decode( byte[] buf, int offset, int len) {
		if (buf == null) {
			return null;
		} else if ( offset < 0 || len < 0 ) {
			return null;
		} else if ( offset >= 0 && len >= 0 && (offset + len) > buf.length) {
			return null;	
		}		
		
		int pos = 0;
		int dataLength = len+offset;
		byte[] bufWork = new byte[len];
		
		for ( int i = offset; i < dataLength; i++) {
			if (buf[i] == B_TRANSFER && i + 1 < dataLength) {
				i++;
				bufWork[pos] = (byte)(0xff&(buf[i] ^ B_XOR));
			} else {
				bufWork[pos] = buf[i];
			}
			pos++;
		}
		
		byte[] bufReturn = new byte[pos];
		System.arraycopy(bufWork, 0, bufReturn, 0, bufReturn.length);
		return bufReturn;
	}
	
}
