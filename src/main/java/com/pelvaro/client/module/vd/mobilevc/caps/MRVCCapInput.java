/*
 * Holds the input capability as four two-byte bit masks: device input types, keyboard types,
 * keyboard features and return key types. createFromStream fills them from a VirtualStream.
 * serialize writes a header tagged CAPID_INPUT followed by the same four values in the same order,
 * and toString turns each recognized set bit into a name. The setters let a caller build a
 * capability to send, and the getters expose one that was received.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Input capability
 */
public class MRVCCapInput extends WireCap {
	/**
	 * Four two-byte fields follow the header. The payload-free capabilities in this package use 4,
	 * which is the header alone, so 4 + 4 × 2 = 12.
	 */
	private static final int CAP_SIZE = 12;
	private int mDeviceInputTypes;
	private int mKbdFeatureSupport;
	private int mKbdTypesSupport;
	private int mReturnKeyTypesSupport;

	/**
	 * Reads the fields in wire order, which is not their declaration order: device input types,
	 * keyboard types, keyboard features, then return key types. If the stream runs out, readInt2's
	 * EOFException propagates and no object is returned.
	 */
	public static MRVCCapInput createFromStream(VirtualStream stream) throws EOFException {
		MRVCCapInput input = new MRVCCapInput();
		input.mDeviceInputTypes = stream.readInt2();
		input.mKbdTypesSupport = stream.readInt2();
		input.mKbdFeatureSupport = stream.readInt2();
		input.mReturnKeyTypesSupport = stream.readInt2();
		return input;
	}

	/**
	 * Returns CAP_SIZE, which must stay equal to the bytes serialize writes.
	 */
	public int getSize() {
		return CAP_SIZE;
	}

	public int getmDeviceInputTypes() {
		return this.mDeviceInputTypes;
	}

	public int getmKbdFeatureSupport() {
		return this.mKbdFeatureSupport;
	}

	public int getmKbdTypesSupport() {
		return this.mKbdTypesSupport;
	}

	public int getmReturnKeyTypesSupport() {
		return this.mReturnKeyTypesSupport;
	}

	/**
	 * Writes the header and then the four values in the order createFromStream reads them, so a
	 * round trip keeps each mask in its own field. Swapping two writeInt2 calls would swap those
	 * values for the reader. Each writer returns the offset just past what it wrote, and that
	 * offset feeds the next call; the method returns the final one.
	 */
	public int serialize(byte[] buffer, int offset) {
		int i = VDCapHead.serialize(buffer, offset, MrVcConstants.CAPID_INPUT, CAP_SIZE);
		i = ArrayWriter.writeInt2(buffer, i, this.mDeviceInputTypes);
		i = ArrayWriter.writeInt2(buffer, i, this.mKbdTypesSupport);
		i = ArrayWriter.writeInt2(buffer, i, this.mKbdFeatureSupport);
		i = ArrayWriter.writeInt2(buffer, i, this.mReturnKeyTypesSupport);
		return i;
	}

	public void setmDeviceInputTypes(int deviceInputTypes) {
		this.mDeviceInputTypes = deviceInputTypes;
	}

	public void setmKbdFeatureSupport(int kbdFeatureSupport) {
		this.mKbdFeatureSupport = kbdFeatureSupport;
	}

	public void setmKbdTypesSupport(int kbdTypesSupport) {
		this.mKbdTypesSupport = kbdTypesSupport;
	}

	public void setmReturnKeyTypesSupport(int returnKeyTypesSupport) {
		this.mReturnKeyTypesSupport = returnKeyTypesSupport;
	}

	/**
	 * Appends one name per recognized set bit in each mask, so bits with no test here, such as 0x4
	 * and 0x8 of the feature mask, leave no trace. For example, mDeviceInputTypes = 0x5 gives
	 * INPUT_DISPLAY_KEYBOARD then INPUT_TRACKBALL.
	 */
	public String toString() {
		String str = "CAPID_INPUT. Device Input Types = ";
		if ((this.mDeviceInputTypes & 0x1) != 0) {
			str = str + "INPUT_DISPLAY_KEYBOARD ";
		}
		if ((this.mDeviceInputTypes & 0x2) != 0) {
			str = str + "INPUT_PHYSICAL_KEYBOARD ";
		}
		if ((this.mDeviceInputTypes & 0x4) != 0) {
			str = str + "INPUT_TRACKBALL ";
		}
		if ((this.mDeviceInputTypes & 0x8) != 0) {
			str = str + "INPUT_MOUSE ";
		}
		// Each section label starts with a space right after the previous name's trailing space,
		// so sections are separated by two spaces.
		str = str + " Keyboard Types Support = ";
		if ((this.mKbdTypesSupport & 0x1) != 0) {
			str = str + "KYBD_TYPE_PHYSICAL_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x2) != 0) {
			str = str + "KYBD_TYPE_STANDARD_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x4) != 0) {
			str = str + "KYBD_TYPE_NUMBER_PAD_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x8) != 0) {
			str = str + "KYBD_TYPE_PHONE_PAD_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x10) != 0) {
			str = str + "KYBD_TYPE_URL_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x20) != 0) {
			str = str + "KYBD_TYPE_EMAIL_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x40) != 0) {
			str = str + "KYBD_TYPE_PHONE_NAME_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x80) != 0) {
			str = str + "KYBD_TYPE_NUMBERS_PUNC_SUPPORT ";
		}
		if ((this.mKbdTypesSupport & 0x100) != 0) {
			str = str + "KYBD_TYPE_DECIMAL_POINT_SUPPORT ";
		}
		str = str + " Keyboard Feature Support = ";
		if ((this.mKbdFeatureSupport & 0x1) != 0) {
			str = str + "KYBD_HIDE_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x2) != 0) {
			str = str + "KYBD_AUTO_CORRECT_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x10) != 0) {
			str = str + "KYBD_AUTO_CAPITAL_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x20) != 0) {
			str = str + "KYBD_AUTO_CAPITAL_WORDS_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x40) != 0) {
			str = str + "KYBD_AUTO_CAPITAL_SENTENCES_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x80) != 0) {
			str = str + "KYBD_AUTO_CAPITAL_LETTERS_SUPPORT ";
		}
		if ((this.mKbdFeatureSupport & 0x100) != 0) {
			str = str + "KYBD_RETURN_KEY_TYPE_SUPPORT ";
		}
		str = str + " Keyboard Return Key Type Support = ";
		if ((this.mReturnKeyTypesSupport & 0x1) != 0) {
			str = str + "KYBD_RETURN_KEY_DEFAULT_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x2) != 0) {
			str = str + "KYBD_RETURN_KEY_GO_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x4) != 0) {
			str = str + "KYBD_RETURN_KEY_GOOGLE_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x8) != 0) {
			str = str + "KYBD_RETURN_KEY_JOIN_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x10) != 0) {
			str = str + "KYBD_RETURN_KEY_NEXT_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x20) != 0) {
			str = str + "KYBD_RETURN_KEY_ROUTE_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x40) != 0) {
			str = str + "KYBD_RETURN_KEY_SEARCH_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x80) != 0) {
			str = str + "KYBD_RETURN_KEY_SEND_SUPPORT ";
		}
		if ((this.mReturnKeyTypesSupport & 0x100) != 0) {
			str = str + "KYBD_RETURN_KEY_DONE_SUPPORT ";
		}
		return str;
	}
}
