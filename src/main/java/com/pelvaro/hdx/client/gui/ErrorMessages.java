/*
 * Resolves numeric session error codes to localized title and message text through one eagerly
 * built singleton. Its constructor fills a code-to-entry table, and both getters look a code up
 * there, falling back to generic resources for codes without an entry.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.HashMap;

public class ErrorMessages {
  public static final ErrorMessages INSTANCE;
  /**
   * Holds the generic title resource despite its name; unknown codes use it, and every entry
   * stores it as its title.
   */
  private final int code;
  /**
   * Holds the generic format resource that unknown codes are inserted into.
   */
  private final int reason;

  private final HashMap<Integer, MessageEntry> entries;

  private static class MessageEntry {
    final int reason;
    final int code;

    /**
     * The first argument goes to reason and the second to code, so code holds the detail resource
     * and reason holds the title.
     */
    private MessageEntry(int messageId, int code) {
      this.reason = messageId;
      this.code = code;
    }
  }

  static {
    INSTANCE = new ErrorMessages();
  }

  private ErrorMessages() {
    code   = R.string.errorTitle;
    reason = R.string.errorCodeFormat;
    entries = new HashMap<Integer, MessageEntry>();
    final MessageEntry cutOff = new MessageEntry(code, R.string.errorDetail3);
    entries.put(3, cutOff);
    entries.put(4, cutOff);
    entries.put(5, cutOff);
    entries.put(31, new MessageEntry(code, R.string.errorDetail31));
    entries.put(42, new MessageEntry(code, R.string.errorDetail42));

    // Code 44 gets its own entry but the same detail text as codes 3, 4 and 5.
    final MessageEntry ssl =  new MessageEntry(code, R.string.errorDetail3);
    entries.put(44, ssl);

    entries.put(47, new MessageEntry(code, R.string.errorDetail47));

    final MessageEntry sslProxy = new MessageEntry(code, R.string.errorDetail48);
    entries.put(48, sslProxy);
    entries.put(49, sslProxy);

    entries.put(59, new MessageEntry(code, R.string.errorDetail59));

    entries.put(61, new MessageEntry(code, R.string.errorDetail61));
  }

  public String getErrorMessage(final int icaError, final Context context) {
    final MessageEntry entry = entries.get(icaError);

    // Codes without an entry get only the formatted error code; the others get their detail
    // text, which carries the code.
    if (entry == null) {
      return context.getResources().getString(reason, icaError);
    } else {
      return context.getResources().getString(entry.code, icaError);
    }
  }

  public String getErrorTitle(final int icaError, final Context context) {
    final MessageEntry entry = entries.get(icaError);
    if (entry == null) {
      return context.getResources().getString(code);
    } else {
      // A known code's title does not include the code itself.
      return context.getResources().getString(R.string.errorTitlePrefix) + " " +
              context.getResources().getString(entry.reason);
    }
  }
}
