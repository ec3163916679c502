package com.pelvaro.client.module.pd.rframe;

import com.pelvaro.client.module.pd.ProtocolDriver;
import com.pelvaro.client.module.pd.ProtocolDriverParameters;

/**
 * RFrame Protocol Driver.
 * RFrameProtocolDriver frames the outgoing data by prepending two bytes to the start of each packet
 * indicating the size of that packet, and reassembles incoming packets framed the same way.
 */
public final class RFrameProtocolDriver extends ProtocolDriver {

    private static final boolean DEFAULT_ENABLED = false;

    private static final ProtocolDriverParameters MODULE_PARAMETERS = 
        new ProtocolDriverParameters(
            "Framing", 
            1, 
            1, 
            "PDRFRAME", 
            0x09);
    
    // following a flush, the code operates differently until it
    // gets a complete buffer. 
    private volatile boolean gBufPending;
    
    // low byte of the length, when only one header byte has arrived
    private volatile int gHeader0;
    // if this is true, only the low byte of the length is known
    private volatile boolean gBufLenUnknown;

    // 16 bits max
    private volatile int gBufLen;

    // how much of gBuf we've used
    private volatile int gBufOff;

    // how much of gBuf remaining to be filled
    private volatile int gBufLeft;

    // reconstructed stream
    private volatile byte[] gBuf = new byte[2048];

    public RFrameProtocolDriver() {
        super(DEFAULT_ENABLED, MODULE_PARAMETERS);
    }

    /* (non-Javadoc)
     * @see com.pelvaro.client.module.pd.ProtocolDriver#consumeData(byte[], int, int)
     */
    public void consumeData(byte[] data, int dataIndex, int dataLen) throws Exception {
        if (! getEnabled()) {
            gConsumer.consumeData(data, dataIndex, dataLen);
            return;
        }
        
        // its getting complicated this filter -
        // the code below tries to handle all the possibilities - 
        // a complete buffer and fragmented packet (and one which is flushed)

        // if we have a pending entry before ...
        if (gBufPending) {
            // if the last call was a flush call with only a partial buffer, and a 
            // partial packet (with only a partial flag), we need to do something
            // different
            if (gBufLenUnknown) {
                int b1 = data[dataIndex] & 0xff; 
                gBufLen = gHeader0 | (b1 << 8);
                gBufOff = 0;
                if (gBuf.length < gBufLen) {
                    gBuf = new byte[gBufLen];
                }
                gBufLeft = gBufLen;
                dataIndex++;
                dataLen--;
                gBufLenUnknown = false; 
            } 
            // if gBufLeft > dataLen, then the packet is still not complete ...
            // just reajust gBufOff, and return

            if (gBufLeft > dataLen) {
                System.arraycopy(data, dataIndex, gBuf, gBufOff, dataLen);
                
                // still a pending packet
                gBufOff += dataLen;
                gBufLeft -= dataLen;
                return;
            } else {
                // we've got a packet which filled our previous pending buffer
                // pass it down. 
                
                // copy what we can
                System.arraycopy(data, dataIndex, gBuf, gBufOff, gBufLeft);

                // pass it down
                gConsumer.consumeData(gBuf, 0, gBufLen);
                
                // bump up these numbers to reflect incoming data ...
                dataIndex += gBufLeft;
                dataLen -= gBufLeft;
                
                // turn flag off
                gBufPending = false;
            }
        }

        while (dataLen != 0) {
            
            int thatLen;
            
            // expecting data to be formatted 
            /*
                .        BYTE  PktSize[2];
			    .        BYTE   Data[PktSize];
			    .        BYTE  PktSize[2];
			    .        BYTE   Data[PktSize];
			    
                .            .
                .            .
			    */
            
            if (dataLen < 2) {
                gHeader0 = data[dataIndex] &0xff;
                // only a partial header has arrived
                gBufLenUnknown = true;

                // flush requires the presence of a pending buffer.
                gBufPending = true;
                return;
            }
            
            // compute length, little-endian
            int b0 = data[dataIndex] &0xff;
            int b1 = data[dataIndex + 1] &0xff;
            thatLen = (b1<< 8) | b0;
                        
            dataIndex += 2;
            dataLen -= 2;

            if (thatLen > dataLen) {
                // packet could span the buffer - 
                // make them "pending"
                gBufPending = true;
                
                if (gBuf.length < thatLen) {
                    gBuf = new byte[thatLen];
                }
                System.arraycopy(data, dataIndex, gBuf, 0, dataLen);
                gBufLen = thatLen;
                gBufOff = dataLen;
                gBufLeft = thatLen - dataLen;
                return;
            } else {
                gConsumer.consumeData(data, dataIndex, thatLen);
                dataIndex += thatLen;
                dataLen -= thatLen;
            }
        }
    }    
    
    public synchronized void writeBytes(byte[] bytes, int offset, int length) throws Exception {
        if (getEnabled()) {
            if (offset < 2) {
                byte[] tmp = new byte[length + 2];
                System.arraycopy(bytes, offset, tmp, 2, length);
                bytes = tmp;
                offset = 2;
            }
            bytes[offset-2] = (byte)length;
            bytes[offset-1] = (byte)(length >> 8);
            offset -= 2;
            length += 2;
        }
        gWriteStream.writeBytes(bytes, offset, length);
    }
}
