/*
 * Stand-in for the payment gateway and its licence server (www, webtest and webdev.gateway.example),
 * which cannot be reached here. It is an HTTPS server on 127.0.0.1:443: stubs/hosts points the
 * gateway's names at this machine, and the build makes its key pair, which the test JVM trusts
 * (pom.xml). It does a gateway's work on each transaction it is sent; the licence server always
 * refuses.
 */
package example.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers gateway requests over HTTPS: start builds the TLS context from the PKCS12 key store
 * named by the gateway.keystore and gateway.storepass system properties, then routes three paths,
 * each reading the request body and writing an XML-tagged reply. Transaction handling keeps
 * per-device state across requests: the last sequence number taken from tag A, which each non-void
 * request must exceed, and approval codes keyed by device and that id, which a Void must match and
 * which the Void then removes. Checks run in a fixed order (device tags, sequence, void match,
 * Force code, card number by Luhn or the CE tag, expiration), and the first one that fails decides
 * the reply. The handlers and accessors that share the maps, the request list and the reference
 * counter are synchronized, so test threads can read them while the server runs.
 */
public class GatewayStandIn
{
	/** Leading digits of each card type code from 1 (Visa) to 6 (JCB); other numbers are private (7). */
	private static final String[] CARD_TYPE_PREFIXES = { "4", "5[1-5]|2[2-7]", "3[47]", "6011|65|64[4-9]", "30[0-5]|3[689]", "35" };
	private static final int CARD_TYPE_DISCOVER = 4;

	private final HttpsServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Integer> lastTransactionIds = new HashMap<String, Integer>();
	private final Map<String, String> approvalCodes = new HashMap<String, String>();
	private final Map<String, String> signatures = new HashMap<String, String>();
	private final List<String> transactionRequests = new ArrayList<String>();
	private long lastReferenceNumber = System.currentTimeMillis() / 1000;

	private GatewayStandIn() throws Exception
	{
		char[] password = System.getProperty("gateway.storepass").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("gateway.keystore")))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/comsgate.asp", exchange -> answer(exchange, transaction(body(exchange))));
		server.createContext("/LicenseRegistration/Default.aspx", exchange -> answer(exchange, registration(body(exchange))));
		server.createContext("/gatewaymanager/Signature/SignatureCapture.asp", exchange -> answer(exchange, saveSignature(body(exchange))));
	}

	public static GatewayStandIn start() throws Exception
	{
		GatewayStandIn gateway = new GatewayStandIn();
		gateway.server.start();
		return gateway;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The bodies of the transaction requests received, form-decoded, oldest first. */
	public synchronized List<String> transactionRequests()
	{
		return new ArrayList<String>(transactionRequests);
	}

	/** The pixel rectangles kept for a reference number, or null. */
	public synchronized String signatureFor(String referenceNumber)
	{
		return signatures.get(referenceNumber);
	}

	private static String body(HttpExchange exchange) throws java.io.IOException
	{
		try (InputStream in = exchange.getRequestBody())
		{
			return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	private static void answer(HttpExchange exchange, String reply) throws java.io.IOException
	{
		byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	private static Map<String, String> form(String body)
	{
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : body.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
				values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	/** The value of the first <name>...</name> in data, or "". */
	public static String tag(String data, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(data);
		return m.find() ? m.group(1) : "";
	}

	/** The licence server: it refuses every registration and unregistration. */
	private String registration(String body)
	{
		Map<String, String> values = form(body);
		String action = "1".equals(values.get("Action")) ? "registration" : "unregistration";
		return "<ResponseCode>1</ResponseCode><ResponseText>License " + values.get("LicenseKey") + " is not valid for workstation "
				+ values.get("WorkstationId") + ": " + action + " refused</ResponseText>";
	}

	private synchronized String saveSignature(String body)
	{
		Map<String, String> values = form(body);
		String reference = values.get("ReferenceNumber");
		String image = values.get("Image");
		if (reference == null || !reference.matches("\\d{12}") || image == null)
			return "<AC>FE6</AC><AD>Invalid Signature Data</AD>";
		signatures.put(reference, image);
		return "<AC>000</AC><AD>Signature Saved</AD>";
	}

	private synchronized String transaction(String body)
	{
		transactionRequests.add(URLDecoder.decode(body, StandardCharsets.UTF_8));
		String data = tag(form(body).getOrDefault("TransactionData", ""), "AB");
		String device = tag(data, "AP");
		if (device.isEmpty() || tag(data, "BB").isEmpty() || tag(data, "BC").isEmpty())
			return reply("FE0", "Device Not Configured");

		String type = "";
		for (Matcher m = Pattern.compile("<C>(.*?)</C>").matcher(data); m.find();)
			type = m.group(1).equals("Retry") ? type : m.group(1);
		boolean isVoid = type.equals("Void");
		String id = tag(data, "A");
		int last = lastTransactionIds.containsKey(device) ? lastTransactionIds.get(device) : 0;
		if (!isVoid)
		{
			int sequence = id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
			if (sequence <= last)
				return reply("FE2", "Out Of Sequence") + "<AF>" + (last + 1) + "</AF>";
			lastTransactionIds.put(device, sequence);
		}

		String number = tag(data, "F");
		String expiration = tag(data, "G");
		String originalCode = tag(data, "AG");
		String key = device + "/" + id;
		if (isVoid && !originalCode.equals(approvalCodes.get(key)))
			return reply("025", "Original Transaction Not Found");
		if (type.equals("Force") && originalCode.isEmpty())
			return reply("FE6", "Original Approval Code Required");
		if (tag(data, "CD").equals("1") ? tag(data, "CE").isEmpty() : !isVoid && !number.isEmpty() && !passesLuhn(number))
			return reply("014", "Invalid Card Number");
		if (!isVoid && expired(expiration))
			return reply("054", "Expired Card");

		String approvalCode = type.equals("Force") ? originalCode : newApprovalCode();
		if (isVoid)
			approvalCodes.remove(key);
		else
			approvalCodes.put(key, approvalCode);

		int cardType = cardType(number);
		StringBuffer reply = new StringBuffer(reply("000", "Approved"));
		reply.append("<AF>" + approvalCode + "</AF>");
		reply.append("<BI>" + String.format("%012d", ++lastReferenceNumber) + "</BI>");
		reply.append("<BZ>" + tag(data, "Z") + "</BZ>");
		reply.append("<BX>" + cardType + "</BX>");
		String avs = avs(!tag(data, "H").isEmpty(), !tag(data, "I").isEmpty(), cardType == CARD_TYPE_DISCOVER);
		if (avs != null)
			reply.append("<AE>" + avs + "</AE>");
		if (!tag(data, "AU").isEmpty())
			reply.append("<AV>M</AV>");
		return reply.toString();
	}

	private static String reply(String code, String text)
	{
		return "<AC>" + code + "</AC><AD>" + text + "</AD>";
	}

	private static boolean passesLuhn(String number)
	{
		if (!number.matches("\\d{12,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < number.length(); i++)
		{
			int digit = number.charAt(number.length() - 1 - i) - '0';
			sum += i % 2 == 0 ? digit : (digit * 2 > 9 ? digit * 2 - 9 : digit * 2);
		}
		return sum % 10 == 0;
	}

	/** An MMYY expiration before the current month. */
	private static boolean expired(String expiration)
	{
		if (!expiration.matches("\\d{4}"))
			return !expiration.isEmpty();
		Calendar now = Calendar.getInstance();
		int month = Integer.parseInt(expiration.substring(0, 2));
		int year = 2000 + Integer.parseInt(expiration.substring(2));
		return month < 1 || month > 12 || year * 12 + month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
	}

	private String newApprovalCode()
	{
		String characters = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789";
		StringBuffer code = new StringBuffer();
		while (code.length() < 6)
			code.append(characters.charAt(random.nextInt(characters.length())));
		return code.toString();
	}

	private static int cardType(String number)
	{
		if (!number.matches("\\d.*"))
			return 0;
		for (int i = 0; i < CARD_TYPE_PREFIXES.length; i++)
		{
			if (number.matches("(" + CARD_TYPE_PREFIXES[i] + ").*"))
				return i + 1;
		}
		return 7;
	}

	/** Y, Z or A for address and zip, zip only or address only; Discover uses A for both and Y for address only. */
	private static String avs(boolean address, boolean zip, boolean discover)
	{
		if (address && zip)
			return discover ? "A" : "Y";
		if (zip)
			return "Z";
		if (address)
			return discover ? "Y" : "A";
		return null;
	}
}
