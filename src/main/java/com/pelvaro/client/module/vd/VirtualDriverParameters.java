/*
 * Immutable parameter set for one virtual channel driver. It fills the shared module parameters
 * with the given name, channel index, protocol id and priority plus fixed values (3, "ICA", nulls
 * and 0). It keeps the stream name, header size, capability flags and framing flag in its own
 * final fields.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ModuleParameters;

public final class VirtualDriverParameters extends ModuleParameters
{
	public VirtualDriverParameters(
		final String moduleName, 
		final int channelIndex,
		final int protocolId, 
		final String virtualChannelName, 
		final int streamHeaderSize, 
		final int priority, 
		final int capabilityReplyFlag)
	{
		// The seven-argument form is the unframed case: it forwards framed = false.
		this(moduleName, 
			channelIndex, 
			protocolId, 
			virtualChannelName, 
			streamHeaderSize, 
			priority, 
			capabilityReplyFlag, 
			false);
	}
	
    public VirtualDriverParameters(
	    	final String moduleName,
	    	final int channelIndex, 
	        final int protocolId,
	        final String virtualChannelName, 
	        final int streamHeaderSize, 
	        final int priority,
	        final int capabilityReplyFlag, 
	        final boolean framed) 
    {
        super(moduleName, 3, channelIndex, protocolId, null, "ICA", null, 0,
            priority);
        streamSize = streamHeaderSize;
        streamName = virtualChannelName;
        vdFlags = capabilityReplyFlag;
        streamFramed = framed;
    }

    public final int streamSize;
    public final String streamName;
    public final int vdFlags;
    public final boolean streamFramed;
}
