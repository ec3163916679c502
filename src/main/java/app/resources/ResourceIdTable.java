package app.resources;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

// Resource ids, each field named after its value in hex.
public final class ResourceIdTable {
	/**
	 * Same rule as the other id class: 0x7F140100 is 0x7F140000 (2132017152) plus 256, which gives
	 * 2132017408.
	 */
	public static final int ID_7F140100;
	public static final int ID_7F140105;
	public static final int ID_7F1401DF;
	/** The theme of the USB redirection's alert dialogs. */
	public static final int extraResourceIdC = R.style.usbAlertDialogTheme;

	static {
		ID_7F140100 = 2132017408;
		ID_7F140105 = 2132017413;
		ID_7F1401DF = 2132017631;
	}
}
