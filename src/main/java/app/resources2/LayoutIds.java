/*
 * Layout resource ids. Two are fixed integers; the other four are read from the generated R class,
 * so only those four follow resource regeneration.
 */
package app.resources2;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public final class LayoutIds {
	public static final int mainLayout = 2130968624;
	public static final int detailLayout = 2130969271;
	public static final int manageUsbDevicesLayout = R.layout.usb_manage_devices;
	public static final int connectingSnackBarLayout = R.layout.usb_connecting_snackbar;
	public static final int usbDeviceItemLayout = R.layout.usb_device_item;
	public static final int advancedPrefLayout = R.layout.usb_advanced_pref;
}
