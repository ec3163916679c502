/*
 * Lists readers with SCardListReaders and offers the names both as strings and as a PC/SC
 * multi-string. call sends the context and a JSON null for the group list. The Response keeps the
 * names found at payload position 1. mszReaders packs them as zero-terminated UTF-8 with a final
 * extra zero, and spaceNeeded counts the matching length in characters.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscListReaders
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected String[] readers;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscListReaders.this.pcscFunction);
			JSONArray jsonReaders = jsonPayload.getJSONArray(1);
			int count = jsonReaders.length();
			readers = new String[count];
			for (int m=0;m<count;m++) {
				readers[m] = jsonReaders.getString(m);
			}
		}

		public byte[] mszReaders() {
			int		m;
			byte[][] readerBytes = new byte[readers.length][];
			// Starts at 1 for the closing zero, then adds each name's byte length plus its own
			// terminator; names "A" and "BC" give 1+2+3 = 6 bytes, laid out as A, 0, B, C, 0, 0.
			int lenMszReaders=1;
			for (m=0;m<readers.length;m++) {
				try {
					readerBytes[m] = readers[m].getBytes("UTF-8");
					lenMszReaders+=readerBytes[m].length+1;
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			final byte[] mszReaders = new byte[lenMszReaders];
			int dest = 0;
			for (m=0;m<readerBytes.length;m++) {
				// A name whose encoding failed stays null and was never counted, so it is skipped
				// here.
				if (readerBytes[m] == null) {
					continue;
				}
				System.arraycopy(readerBytes[m], 0, mszReaders, dest, readerBytes[m].length);
				dest+=readerBytes[m].length+1; // note that last byte is already zero
			}
			return mszReaders;
		}

		public int spaceNeeded() {
			// Uses String.length, which counts UTF-16 chars; an empty list gives 1, the same size
			// as the single zero byte that mszReaders returns.
			int chars=1;
			for (String s : readers) {
				chars+=s.length()+1;
			}
			return chars;
		}
	}

	private static final long msTimeoutForResponse = 10000L;

	public ChromeRequestPcscListReaders(Context androidContext,
	                                    ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardListReaders", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(int hContext) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hContext & 0xffffffffL));
			argsArray.put(JSONObject.NULL);
			final JSONObject response = callWithPcscParameters(argsArray);
			if (response != null) {
				return new Response(response);
			}
		} catch (JSONException e) {
			Log.e("galriNex", e.getMessage());
		}
		return null;
	}

}
