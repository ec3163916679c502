/*
 * Logging helpers that send every message to Android's log under the tag "CCK-JSSE", with a level
 * prefix, plus dumpers that turn byte arrays into single-line strings of the form
 * "[length|contents]".
 */
package com.pelvaro.sdk.ssl.androidnative;

import android.util.Log;

import java.util.Locale;

/**
 * Debug logging helpers, also able to pretty-dump byte arrays
 *
 */
public class Debug {
    /**
     * The log methods here never check this flag; callers test it before logging, as the socket
     * factory does.
     */
    public static boolean isON = false;
	static private String hexDigits = "0123456789ABCDEF";

	public static void log(Exception e) {
		loge("%s: %s", e.getClass().getSimpleName(), e.getMessage());
	}

	/**
	 * Debug output is written at warning priority, so only the "[D]" prefix marks it as debug.
	 */
	public static void logd(String s) {
		Log.w("CCK-JSSE", "[D]==> " + s);
	}

	public static void logd(String format, Object ... args) {
		Log.w("CCK-JSSE", "[D]==> " + String.format(Locale.US, format, args));
	}

	public static void loge(String s) {
		Log.e("CCK-JSSE", "[E]==> " + s);
	}

	public static void loge(String format, Object ... args) {
		Log.e("CCK-JSSE", "[E]==> " + String.format(Locale.US, format, args));
	}

	public static void logw(String s) {
		Log.w("CCK-JSSE", "[W]==> " + s);
	}

	public static void logw(String format, Object ... args) {
		Log.w("CCK-JSSE", "[W]==> " + String.format(Locale.US, format, args));
	}

	/**
	 * Dumps the bytes as unsigned decimal values
	 */
	static public String prettyDecBytes(byte[] buf) {
		StringBuffer sb = new StringBuffer(buf.length*3);

		for (byte b: buf) {

			// Masking gives an unsigned value from 0 to 255, so the byte -1 prints as 255.
			sb.append(b & 0xFF).append(' ');
		}

		// The bytes {1, 2, -1} give "[3|1 2 255]".
		sb = new StringBuffer("[" + buf.length + "|" + sb.toString().trim() + "]");
		return sb.toString();
	}

	/**
	 * Dumps all bytes as hex
	 */
	static public String prettyHexBytes(byte[] buf) {

		return prettyHexBytes(buf, 0, buf.length);
	}

	/**
	 * Dumps len bytes starting at off as hex
	 */
	static public String prettyHexBytes(byte[] buf, int off, int len) {

		StringBuffer sb = new StringBuffer(len*2);
		int b1, b2;

		byte by;

		for (int x=0; x < len; ++x) {

			by = buf[off + x];

			// For the byte 0xA7, the high nibble is 10, giving 'A', and the low nibble is 7,
			// giving "[1|A7]".
			b1 = ((by & 255) >> 4) & 15;
			sb.append(hexDigits.charAt(b1));

			b2 = by & 15;
			sb.append(hexDigits.charAt(b2));
		}

		sb = new StringBuffer("[" + len + "|" + sb.toString() + "]");
		return sb.toString();
	}

	/**
	 * CR and LF are written as the two-character escapes \r and \n, so the quoted result stays on
	 * one line.
	 */
	static public String sensiblyStringified(byte[] buf, int off, int len) {
		String ncrlf[] = {"\\n", "\\r"};
		StringBuffer sb = new StringBuffer(len*2);

		byte by;

		for (int x=0; x < len; ++x) {

			by = buf[off + x];
			if (by == '\r') {
				sb.append(ncrlf[1]);
			} else if (by == '\n') {
				sb.append(ncrlf[0]);
			} else {
				sb.append((char)by);
			}
		}

		sb = new StringBuffer("\"" + sb.toString() + "\"");
		return sb.toString();
	}
}
