/*
 * Builds one length-prefixed element: an 8-byte header holding the total byte count and the type,
 * each as a little-endian 32-bit value, followed by the added data chunks in order. getData
 * returns the header first, then the same stream objects the caller added, as separate list
 * entries.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

class MMVdElement implements ProtocolConstants
{
    /**
     * Starts at 8 so the count includes the header itself; adding chunks of 10 and 6 bytes gives
     * 24.
     */
    private int mByteCount = 8;
    private long mType = 0;
    private List<ByteArrayOutputStream> mItems = new ArrayList<ByteArrayOutputStream>();
    
    public MMVdElement(long type)
    {
        mType  = type;
    }
    
    public void addData(ByteArrayOutputStream data)
    {
        mItems.add(data);
        mByteCount += data.size();
    }
    
    public int getByteCount()
    {
        return mByteCount;
    }
    
    public List<ByteArrayOutputStream> getData()
    {
        List<ByteArrayOutputStream> result = new ArrayList<ByteArrayOutputStream>(mItems.size()+1);
        
        //Add byte count and type to a seperate byte array and then add it to the result list
        ByteArrayOutputStream header = new ByteArrayOutputStream(8);
        LittleEndianCodec.writeInt32(header,mByteCount);
        // The type is narrowed to int, so only its low 32 bits are written.
        LittleEndianCodec.writeInt32(header,(int)mType);
        result.add(header);
        
        for(ByteArrayOutputStream i : mItems)
        {
            result.add(i);
        }
        
        return result;
    }
    
}
