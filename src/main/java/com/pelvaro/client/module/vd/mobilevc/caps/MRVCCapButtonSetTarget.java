/*
 * Capability carrying one 2-byte button mask: createFromStream reads it, serialize writes it after
 * a capability header of size 6, and toString names the set bits. The mask can also be set
 * directly before serializing.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability which indicates client button features supported by a device
 *
 */
public class MRVCCapButtonSetTarget extends WireCap {

    /**
     * The 2-byte mask written after the header accounts for two of these six bytes.
     */
    private static final int CAP_SIZE = 0x0006;

    public static MRVCCapButtonSetTarget createFromStream(VirtualStream stream) throws EOFException {
        MRVCCapButtonSetTarget cap = new MRVCCapButtonSetTarget();
        cap.m_buttonMask = stream.readInt2();
        return cap;
    }

    /**
     * Mask of button states
     */
    private int m_buttonMask;

    public int getButtonMask() {
        return m_buttonMask;
    }

    @Override
    public int serialize(byte[] dest, int offset) {
        offset = VDCapHead.serialize(dest, offset, MrVcConstants.CAPID_BUTTON_SET_TARGET, CAP_SIZE);
        offset = ArrayWriter.writeInt2(dest, offset, m_buttonMask);
        return offset;
    }

    public void setButtonMask(int buttonMask) {
        m_buttonMask = buttonMask;
    }
    
    /**
     * @see Object#toString()
     */
	@Override
	public String toString() {
		// Only bits 1, 2, 4 and 8 are named; other bits are ignored and a zero mask yields just
		// the prefix. A mask of 5 lists the back and home entries, each followed by a space.
		String s = "CAPID_BUTTON_SET_TARGET Button Mask = ";
		
		if((m_buttonMask & 1) != 0){
			s += "BUTTON_BACK_SUPPORT ";
		}
	
		if((m_buttonMask & 2) != 0){
			s += "BUTTON_SEARCH_SUPPORT ";
		}
		
		if((m_buttonMask & 4) != 0){
			s += "BUTTON_HOME_SUPPORT ";
		}
		
		if((m_buttonMask & 8) != 0){
			s += "BUTTON_MENU_SUPPORT ";
		}
		
		return s;
	}

	@Override
	public int getSize() {
		return CAP_SIZE;
	}
}
