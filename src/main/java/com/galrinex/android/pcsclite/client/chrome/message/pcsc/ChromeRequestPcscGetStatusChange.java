/*
 * Waits for reader state changes with SCardGetStatusChange and copies the results back into the
 * caller's SCARD_READERSTATE objects. call sends the context, the wait time and, for each reader,
 * only its name and current state. The Response parses one entry per reader and rejects a nonzero
 * rc by throwing, which call turns into null. updateWithResults then writes the event state and
 * ATR into the caller entries whose reader name matches, and toString renders the event flags as
 * text.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsc.type.SCARD_READERSTATE;
import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscGetStatusChange
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected int count;
		protected String[] szReader;
		protected int[]    dwCurrentState;
		protected int[]    dwEventState;
		protected byte[][] atr;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscGetStatusChange.this.pcscFunction);
			// A nonzero rc is raised as a JSONException; call catches it, logs it and returns
			// null, so a failed call gives callers no per-reader data at all.
			if (rc != 0) {
				throw new JSONException(ChromeRequestPcscGetStatusChange.this.pcscFunction + " returned error");
			}
			final JSONArray arrayOfReaderStates = jsonPayload.getJSONArray(1);
			count = arrayOfReaderStates.length();
			szReader = new String[count];
			dwCurrentState = new int[count];
			dwEventState = new int[count];
			atr = new byte[count][];
			// Each entry must have reader_name, current_state, event_state and atr; any missing
			// key throws and discards the whole response.
			for (int m=0;m<arrayOfReaderStates.length();m++) {
				final JSONObject reader_state = arrayOfReaderStates.getJSONObject(m);
				szReader[m] = reader_state.getString("reader_name");
				dwCurrentState[m] = reader_state.getInt("current_state");
				dwEventState[m] = reader_state.getInt("event_state");
				final JSONArray atrArray = reader_state.getJSONArray("atr");
				atr[m] = jsonIntArrayToBytes(atrArray);
			}
		}

		@Override
		public String toString() {
			// Builds one bracketed group per reader with no separator between groups, such as
			// ["R1" CHANGED PRESENT]["R2" EMPTY]; zero readers give an empty string.
			String desc="";
			for (int m=0;m<count;m++) {
				desc+=String.format("[\"%s\"",szReader[m]);
				// PC/SC SCARD_STATE_* event flags
				if ((dwEventState[m] & 0x0002) != 0) { desc+=" CHANGED"; }
				if ((dwEventState[m] & 0x0020) != 0) { desc+=" PRESENT"; }
				if ((dwEventState[m] & 0x0010) != 0) { desc+=" EMPTY"; }
				if ((dwEventState[m] & 0x0001) != 0) { desc+=" IGNORE"; }
				if ((dwEventState[m] & 0x0004) != 0) { desc+=" UNKNOWN"; }
				if ((dwEventState[m] & 0x0008) != 0) { desc+=" UNAVAILABLE"; }
				if ((dwEventState[m] & 0x0040) != 0) { desc+=" ATRMATCH"; }
				if ((dwEventState[m] & 0x0080) != 0) { desc+=" EXCLUSIVE"; }
				if ((dwEventState[m] & 0x0100) != 0) { desc+=" INUSE"; }
				if ((dwEventState[m] & 0x0200) != 0) { desc+=" MUTE"; }
				if ((dwEventState[m] & 0x0400) != 0) { desc+=" UNPOWERED"; }
				desc+="]";
			}
			return desc;
		}

		/**
		 * Matches entries by reader name. Caller entries with no match keep their old values, and
		 * if two response entries share a name the later one wins. The ATR array is assigned by
		 * reference, so it is shared with this Response.
		 */
		public void updateWithResults(SCARD_READERSTATE[] readers_states) {
			for (SCARD_READERSTATE rs : readers_states) {
				for (int r=0;r<count;r++) {
					if (rs.szReader.equals(szReader[r])) {
						rs.dwEventState = dwEventState[r];
						rs.rgbAtr = atr[r];
					}
				}
			}
		}

	}

	/**
	 * Long.MAX_VALUE, rather than a fixed number of milliseconds as in the other requests, is
	 * handed to the superclass.
	 */
	private static final long msTimeoutForResponse = Long.MAX_VALUE;
	public ChromeRequestPcscGetStatusChange(Context androidContext,
	                                      ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardGetStatusChange", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(final int hContext, final int timeout_ms, 
	                     final SCARD_READERSTATE[] readers_states) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hContext & 0xffffffffL));
			// The wait time is masked too, so -1 is sent as 4294967295.
			argsArray.put(Long.valueOf(timeout_ms & 0xffffffffL));
			final JSONArray arrayOfReaderStates = new JSONArray();
			for (SCARD_READERSTATE rs : readers_states) {
				final JSONObject rsAsJSON = new JSONObject();
				rsAsJSON.put("reader_name",rs.szReader);
				rsAsJSON.put("current_state", Long.valueOf(rs.dwCurrentState & 0xffffffffL));
				arrayOfReaderStates.put(rsAsJSON);
			}
			argsArray.put(arrayOfReaderStates);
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
