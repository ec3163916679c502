package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONArray;
import org.json.JSONException;

public class ChromeMessage {

	public static final String CHROME_SMART_CARD_CONNECTOR_ID = "khpfeaanjngmcnplbdlpegiifgpfgdco";
	public static final String EXTRA_ARC_REQUEST = "org.chromium.arc.Request";
	public static final String TAG = "galriNex";

	public static final String ELEMENT_TYPE = "type";
	public static final String ELEMENT_DATA = "data";
	public static final String ELEMENT_REQUEST_ID = "request_id";	// From "Function Call" response
	public static final String ELEMENT_ERROR = "error";				// From "Function Call" response
	public static final String ELEMENT_PAYLOAD = "payload";
	public static final String ELEMENT_ARGS = "arguments";			// To "Function Call" request
	public static final String ELEMENT_FN_NAME = "function_name";	// To "Function Call" request

	private static boolean m_enableMessageLogging;

	public static boolean messageLoggingEnabled(){
		return m_enableMessageLogging;
	}

	protected long msTime(){
		// Durations of up to a few years is possible in nanosecs
		return System.nanoTime()/1000000;
	}

	public JSONArray bytesToJSONArray(byte[] bytes) throws JSONException{
		// Bytes travel as unsigned values 0..255, so 0xff masks off sign extension; byte -1
		// becomes 255, not -1.
		JSONArray ints = new JSONArray();

		// Send over as a series of unsigned int8s
		for(int i=0; i<bytes.length; ++i)
			ints.put(0xff & bytes[i]);

		return ints;
	}

	/**
	 * Reverses bytesToJSONArray: each int is narrowed to its low 8 bits, so 255 and -1 both give
	 * byte 0xFF. An empty array gives an empty byte array.
	 */
	public byte[] jsonIntArrayToBytes(JSONArray ints) throws JSONException{
		byte[] bytes = new byte[ints.length()];

		for(int i=0; i<ints.length(); ++i)
			bytes[i] = (byte)ints.getInt(i);

		return bytes;
	}

}
