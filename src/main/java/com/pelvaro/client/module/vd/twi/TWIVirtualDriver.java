/*
 * Bridges the session's virtual stream to a TWIProcessor: each incoming command is read as an
 * opcode byte plus a length and handed to the processor, while outgoing bytes are written and
 * flushed straight away. The driver reports a seamless capability and forwards logout requests to
 * the processor as a refresh command. initialize must run before setStack, because setStack passes
 * the stack on to the processor that initialize creates.
 */
package com.pelvaro.client.module.vd.twi;

import com.pelvaro.client.module.vd.LogoutRequester;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.capability.Capability;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.capability.SeamlessCap;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.IOException;

public final class TWIVirtualDriver extends VirtualDriver implements LogoutRequester
{
	private static VirtualDriverParameters TWI_MODULE_PARAMETERS = new VirtualDriverParameters("Transparent Windowing",
			1, 
			1, 
			"CTXTWI\0", 8192, 
			1, 
			0);

	private TWIProcessor			processor;
	private IcaSessionStack			stack;	
	/**
	 * Checked only inside initialize, so setLoadNativeLib must be called before initialize to take
	 * effect.
	 */
	private boolean loadNativeLib = true;

	public TWIVirtualDriver()
	{
		super(TWI_MODULE_PARAMETERS);
	} // constructor

	VirtualStream getVirtualStream()
	{
		return this.vStream;
	}

	@Override
	protected final void driverShutdown()
	{
		// The display state is updated only after a fatal termination, and only when the stack
		// reports state 2.
		if(this.terminatedFatally())
		{
			if(this.stack.getDisplayState() == 2)
					this.stack.updateDisplayState();
		}	
	}
			
	@Override
	public CapabilityList getCapabilityList()
	{
		CapabilityList caps = new CapabilityList();
		SeamlessCap seamlessCap = new SeamlessCap(-1);
		caps.addCapability(seamlessCap);
		return caps;
	}

	public TWIProcessor getProcessor()
	{
		return this.processor;
	}

	@Override
	public void initialize(PropertySource property)
	{
		// The processor is created here, so getProcessor returns null, and setStack or
		// logoutRequest would fail, until this has run.
		this.processor = new TWIProcessor();
		this.processor.initialize(this);
		
		if(loadNativeLib)
		{
			System.loadLibrary("usbredirection-native");
		}
	}

	@Override
	public void logoutRequest()
	{
		this.processor.sendRefreshCommand();
	}

	@Override
	protected void processCommand() throws IOException
	{
		// Only the opcode and length are read here; the processor consumes the packet body itself.
		byte op = vStream.readByte();
		int packetLen = vStream.readUInt2();
		this.processor.dispatchPacket(op, packetLen);
	}
	
	@Override
	public void addInitResponseData(OffsetPatchStream os)
	{
	}

	@Override
	public void setCapabilityList(CapabilityList capabilityList)
	{
		SeamlessCap cap = (SeamlessCap)capabilityList.getCapability(Capability.CAPABILITY_SEAMLESS);
	}

	public void setLoadNativeLib(boolean loadNativeLib)
	{
		this.loadNativeLib = loadNativeLib;
	}
	
	@Override
	public void setStack(IcaSessionStack stackIn)
	{
		super.setStack(stackIn);
		this.stack = stackIn;
		this.processor.setStack(this.stack);
	}

	public void writeBytes(byte[] bytes, int offset, int len)
	{
		// Flushing after every write sends the bytes immediately instead of leaving them buffered.
		this.vStream.writeBytes(bytes, offset, len);
		this.vStream.flush();
	}

} // |TWIVirtualDriver|
