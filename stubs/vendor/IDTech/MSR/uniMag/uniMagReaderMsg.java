/*
 * Stand-in for IDTech's uniMag audio-jack card reader library: the callbacks through which the
 * reader reports to its owner.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg
{
	void onReceiveMsgCardData(byte flagData, byte[] cardData);
	void onReceiveMsgConnected();
	void onReceiveMsgDisconnected();
	void onReceiveMsgTimeout(String message);
	void onReceiveMsgToConnect();
	void onReceiveMsgToSwipeCard();
	void onReceiveMsgSDCardDFailed(String message);
	boolean getUserGrant(int type, String message);
	void onReceiveMsgFailureInfo(int index, String message);
	void onReceiveMsgAutoConfigProgress(int percent);
	void onReceiveMsgCommandResult(int command, byte[] result);
	void onReceiveMsgAutoConfigCompleted(StructConfigParameters parameters);
	void onReceiveMsgProcessingCardData();
	void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);
	void onReceiveMsgToCalibrateReader();
}
