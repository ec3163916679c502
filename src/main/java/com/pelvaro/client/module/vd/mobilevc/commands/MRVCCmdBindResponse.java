/*
 * Builds and sends the bind response. The constructor derives the client capability set from the
 * received capabilities, and send sizes a buffer from that set, writes the command header, the
 * capability-list header and each capability in turn, then writes the whole packet to the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.content.Context;

import com.pelvaro.client.module.vd.VDCapList;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.util.Hashtable;

import app.logging2.Logger2;

public class MRVCCmdBindResponse
{

    private static final String TAG = "MRVCCmdBindResponse";

    private VirtualStream m_vStream;
    private int m_transactionId;
    private Hashtable<Integer,WireCap> m_caps;

    public MRVCCmdBindResponse(VirtualStream _vStream, int transactionId, Hashtable<Integer,WireCap> caps, IMobileDeviceController mdc, Context context) {
        m_vStream = _vStream;
        m_transactionId = transactionId;
        m_caps = MrVcUtil.generateClientCaps(caps, mdc, context);

    }

    private int getBindResponsePacketSize(Hashtable<Integer,WireCap> caps)
    {
        // Each cap's getSize must match what its serialize writes, or the total size put in the
        // header and the buffer length will disagree with the written content.
        int size = 10; // VdCmdHeader size + CAP_LIST_HEADER size
        for (WireCap cap : caps.values()) {
            size += cap.getSize();
        }
        return size;
    }

    public void send()
    {
        VDCapList capList = new VDCapList(m_caps.size());
        int size = getBindResponsePacketSize(m_caps);
        byte[] buffer = new byte[size];
        int index = VdCommandHeader.serialize(buffer,0, size, MrVcConstants.CMD_BIND_RESPONSE, m_transactionId);
        index = capList.serialize(buffer, index);
        // Iterates the same Hashtable as the size calculation, so the summed sizes and the written
        // bytes cover the same caps.
        for (WireCap wCap : m_caps.values()) {
            index = wCap.serialize(buffer,index);
            Logger2.debug(TAG, "sendBindResponse(): " + wCap.toString());
        }
        // Without a stream the packet is still built and logged, but not sent.
        if (m_vStream != null) {
            m_vStream.writeBytes(buffer,0,size);
        }

    }
}
