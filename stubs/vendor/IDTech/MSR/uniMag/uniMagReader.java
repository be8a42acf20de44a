/*
 * Stand-in for IDTech's uniMag audio-jack card reader library. The reader is a device: here it is
 * "plugged in" while the headset jack reports a plugged state (Intent.ACTION_HEADSET_PLUG), and a
 * swipe is the broadcast ACTION_SWIPE carrying the reader's bytes in EXTRA_CARD_DATA, delivered
 * while startSwipeCard() has armed it.
 */
package IDTech.MSR.uniMag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

public class uniMagReader
{
	public static final String ACTION_SWIPE = "IDTech.MSR.uniMag.action.SWIPE";
	public static final String EXTRA_CARD_DATA = "cardData";
	private static final String SDK_VERSION = "uniMag stand-in 1.0";
	private static final String TAG = "uniMagReader";

	private final uniMagReaderMsg owner;
	private final Context context;
	private boolean verbose = false;
	private boolean swiping = false;
	private boolean listening = false;
	private String xmlFileName = "";
	private String xmlVersion = "";

	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (verbose)
				Log.d(TAG, "received " + intent);
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()))
			{
				if (intent.getIntExtra("state", 0) == 1)
				{
					owner.onReceiveMsgToConnect();
					owner.onReceiveMsgConnected();
				}
				else
				{
					owner.onReceiveMsgDisconnected();
				}
			}
			else if (swiping)
			{
				swiping = false;
				owner.onReceiveMsgCardData((byte) 0, intent.getByteArrayExtra(EXTRA_CARD_DATA));
			}
		}
	};

	public uniMagReader(uniMagReaderMsg owner, Context context)
	{
		this.owner = owner;
		this.context = context;
	}

	public void setVerboseLoggingEnable(boolean verbose)
	{
		this.verbose = verbose;
	}

	public void setXMLFileNameWithPath(String path)
	{
		xmlFileName = path;
	}

	/**
	 * Reads the version attribute of the configuration file's root element.
	 */
	public boolean loadingConfigurationXMLFile(boolean update)
	{
		// The update argument is ignored in this stub; in the uniMag SDK, true lets the reader
		// fetch a newer configuration file from the vendor's server.
		try
		{
			xmlVersion = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(xmlFileName))
					.getDocumentElement().getAttribute("version");
			return true;
		}
		catch (Exception e)
		{
			xmlVersion = "";
			owner.onReceiveMsgFailureInfo(0, "Could not load " + xmlFileName + ": " + e);
			return false;
		}
	}

	public String getXMLVersionInfo()
	{
		return xmlVersion;
	}

	public void registerListen()
	{
		if (listening)
			return;
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(ACTION_SWIPE);
		if (Build.VERSION.SDK_INT >= 33)
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		else
			context.registerReceiver(receiver, filter);
		listening = true;
	}

	public void unregisterListen()
	{
		if (!listening)
			return;
		context.unregisterReceiver(receiver);
		listening = false;
		swiping = false;
	}

	public void release()
	{
		unregisterListen();
	}

	public boolean startSwipeCard()
	{
		swiping = listening;
		if (swiping)
			owner.onReceiveMsgToSwipeCard();
		return swiping;
	}

	public void stopSwipeCard()
	{
		swiping = false;
	}

	public boolean isSwipeCardRunning()
	{
		return swiping;
	}

	public String getSDKVersionInfo()
	{
		// This stub returns fixed text, whereas the library reports its own SDK version.
		return SDK_VERSION;
	}

	public String getInfoManufacture()
	{
		return Build.MANUFACTURER;
	}

	public String getInfoModel()
	{
		return Build.MODEL;
	}
}
