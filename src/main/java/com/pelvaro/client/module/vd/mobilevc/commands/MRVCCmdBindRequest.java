/*
 * Holds a host-to-client bind-request command: the already-parsed header plus the capability table
 * that MrVcUtil builds from the remaining stream bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.util.Hashtable;

public class MRVCCmdBindRequest implements MRVCHost2ClientCommand {

    private VdCommandHeader m_commandHeader;
    private Hashtable<Integer,WireCap> m_caps;

    public Hashtable<Integer, WireCap> getCaps()
    {
        return m_caps;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Must be called before getCaps or getVdCommandHeader, which return null until then; an
     * EOFException from the stream propagates to the caller.
     */
    public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_caps = MrVcUtil.generateCapsFromWire(vStream);
    }

}
