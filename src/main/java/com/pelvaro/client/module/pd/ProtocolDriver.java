/*
 * Base for protocol drivers in a module chain. It forwards end-of-consuming and warnings to the
 * consumer set by setDataConsumer, and end-of-writing to the stream set by setWriteStream, so both
 * setters must run before those calls. It also holds an enabled flag that reset returns to the
 * constructor's value. initialize and addInitResponseData do nothing here.
 */
package com.pelvaro.client.module.pd;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.DataProvider;
import com.pelvaro.client.module.LoadableICAModule;
import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.WriteStreamUser;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

/**
 * This is the base class for defining different Protocol Driver drivers.
 */
public abstract class ProtocolDriver extends LoadableICAModule implements DataConsumer, DataProvider, WriteStream, WriteStreamUser 
{
    public static final int PD_FRAME = 9;
    public static final int PD_ENCRYPT = 11;

    protected DataConsumer gConsumer = null;
    protected WriteStream gWriteStream;
    private final ProtocolDriverParameters pdParams;
    private boolean gEnabled;
    /**
     * Keeps the constructor's initial flag, so reset can undo any later setEnabled call.
     */
    private boolean gDefaultEnabled;

    protected ProtocolDriver(final boolean initEnabled, final ProtocolDriverParameters params)
    {
        super(params);
        gEnabled = initEnabled;
        gDefaultEnabled = initEnabled;
        pdParams = params;
    }
    
    @Override
    public void endConsuming(final int code, final Throwable error)
    {
        // gConsumer starts as null, so calling this before setDataConsumer throws
        // NullPointerException.
        gConsumer.endConsuming(code, error);
    }

    @Override
    public void endWriting(final Throwable error)
    {
        // gWriteStream is null until setWriteStream runs, so calling this earlier throws
        // NullPointerException.
        gWriteStream.endWriting(error);
    }
    
    protected final boolean getEnabled()
    {
        return gEnabled;
    }
    
    public int getProtocolClass()
    {
        return pdParams.protocolClass;
    }

    public void reset()
    {
        // Restores only the enabled flag; the consumer and write stream stay as set.
        setEnabled(gDefaultEnabled);
    }

    @Override
    public void setDataConsumer(final DataConsumer consumer)
    {
        gConsumer = consumer;
    }

    public void setEnabled(final boolean enabled)
    {
        gEnabled = enabled;
    }

    @Override
    public void setWriteStream(final WriteStream stream)
    {
        gWriteStream = stream;
    }

    @Override
    public void warn(final Throwable error)
    {
        gConsumer.warn(error);
    }

    @Override
    public void initialize(PropertySource pSource) throws ModuleException 
    {
    }

    public void addInitResponseData(final OffsetPatchStream dataStream) 
    {
    }
}
