/*
 * Reacts to each content change by reading the current input method subtype's locale, turning it
 * into a numeric id and a language tag through HdxUtil, and sending both to the ImeVirtualDriver
 * that the supplied Callable returns. It then records an analytics event with the id in hex. The
 * driver is fetched anew on every change, and a null driver skips both the sync and the event.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.hdx.client.HdxUtil;

import java.util.HashMap;
import java.util.concurrent.Callable;

import analytics.AnalyticsTracker;

/**
 *  This class observers keyboard layout change and then sync it to VM
 */

public class KeyboardLayoutObserver extends ContentObserver {

	private Callable<ImeVirtualDriver> driverProvider;
	private Context context;

	public KeyboardLayoutObserver(Context context, final Handler handler, Callable<ImeVirtualDriver> driverProvider) {
		super(handler);
		this.driverProvider = driverProvider;
		this.context = context;
	}

	public ImeVirtualDriver getDriver() throws Exception {
		return this.driverProvider.call();
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		// An exception from the provider, the locale lookups or the sync ends the handler with
		// nothing tracked.
		try {
			ImeVirtualDriver driver = getDriver();
			if (driver != null) {
				InputMethodManager imeManager = ((InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE));
				InputMethodSubtype imeSubtype = imeManager.getCurrentInputMethodSubtype();
				// A null subtype gives an empty locale name, which is still passed to HdxUtil.
				String localeName = imeSubtype == null ? "" : imeSubtype.getLocale();

				int localeId = HdxUtil.getLocaleId(localeName);
				// Left-pads the hex id to eight digits with zeros, so 0x1a becomes "0000001a".
				String formattedId = String.format("%8s", Integer.toHexString(localeId)).replace(' ', '0');
				String languageTag = HdxUtil.getLocaleTag(localeName);

				driver.syncKeyboardLayoutToServer(formattedId, languageTag);
				HashMap<String, String> eventAttributes = new HashMap<>();
				// Unlike the synced id, this value is not padded, so 0x1a gives "0x1a".
				eventAttributes.put("Mapped_Keyboard_Layout", String.format("0x%s", Integer.toHexString(localeId)));
				AnalyticsTracker.getInstance().trackEvent("Keyboard_Language_Android", eventAttributes);
			}
		}
		catch (Exception e) {
			// failures are ignored
		}

	}
}
