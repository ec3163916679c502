package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.ICAWriteItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;

class V3JavaReducer extends BufferReducer
{
  private boolean reductionEnabled;

  // Private Constants
  private static final int COMPRESSIBILITY_COUNTDOWN = 6 ;
  private static final int MIN_BIG_BLOCK_LENGTH = 450 ;
  private static final int MAX_QUEUED_VIRTUAL_WRITES = 50 ;
  private static final int DEFAULT_CLT_TO_SVR_CODERS = 4 ;
  private static final int BASE_CHANNEL = 63 ;
  private static final int CDM_CHANNEL = 10 ;
  private static final int NULL_CHANNEL = 62 ;
  private static final int CHANNEL_SHIFT = 2 ;
  private static final int COMPRESSED_FLAG = 0x01 ;
  private static final int COMPLETED_FLAG  = 0x02 ;
  private static final int HEADER_LENGTH = 4 ;
  private static final int ENCODED_LENGTH_SHIFT = 7 ;
  private static final int ENCODED_LENGTH_MASK = 0x007F ;
  private static final int ENCODED_LENGTH_CONTINUES_FLAG = 0x0080 ;
  private static final byte ESCAPE = (byte) 0xF8 ;
  private static final int DEFINE_NUMBER_CODERS = 0 ;
  private static final int ASSIGN_CODER = 1 ;
  private static final int ACTION_CHECK    = -1 ;
  private static final int ACTION_COMPRESS =  0 ;
  private static final int ACTION_COPY     =  1 ;
  
  private final boolean bandwidthThrottleCompression ;
  private int[] compressibilityTestCountdown ;
  private V3HeaderStore headerStore ;
  private V3Coder v3Coder ;
  private int maxRawDataPerOutputPacket;

  private int[] reducerMapChannelToEncoder ;

  public V3JavaReducer ()
  {
    boolean bandwidthThrottleCompressionProp = true;
    try
    {
      bandwidthThrottleCompressionProp = Boolean.getBoolean ("com.pelvaro.JICA.bandwidthThrottleCompression");
    }
    catch (final SecurityException ignored)
    {
      // Keep bandwidth compression throttling on in case of security exception
    }	  
    bandwidthThrottleCompression = bandwidthThrottleCompressionProp;
    
    byte[] header = new byte[HEADER_LENGTH];
    headerStore = new V3HeaderStore (header, HEADER_LENGTH-1);
  }

  @Override
  public void init (int historyPower, int otherPower)
  {
    if (historyPower > 0)
    {
      v3Coder = new V3Coder ((byte)historyPower, DEFAULT_CLT_TO_SVR_CODERS, true);
      compressibilityTestCountdown = new int[64];
      reducerMapChannelToEncoder = new int[64];
      reductionEnabled = true;
    }
    else
    {
      reductionEnabled = false;
    }
    maxRawDataPerOutputPacket = 1 << historyPower;
  }

  @Override
  public boolean reduce (final byte  inputData [],
                         final int   dataStart,
                         final int   dataLength,
                               VirtualWriteQueue outputQueue,
                         final RedExOutputBuffer outputStream,
                         WDContext  wdContext,
                         HighThroughputContext highThroughputContext) {

    // Add specified data as high priority operation
    outputQueue.addHighPriorityItem(new ICAWriteItem
                                    (inputData, dataStart, dataLength));

    return reduce (outputQueue,
                   outputStream,
                   wdContext, highThroughputContext);
  }

  @Override
  public boolean reduce (VirtualWriteQueue inputQueue,
                         RedExOutputBuffer outputStream,
                         WDContext  wdContext,
                         HighThroughputContext highThroughputContext)
  {
    headerStore.setHeaderPos (headerStore.getHeader().length-1);

    //Are we not yet fully initialised?
    if (reductionEnabled && !v3Coder.isFullyInitialized())
    {
      headerStore.ensureCapacity (4);

      byte[] header    = headerStore.getHeader();
      int headerIndex = headerStore.getHeaderPos();

      header[headerIndex--] = ESCAPE;
      header[headerIndex--] = 1;
      header[headerIndex--] = DEFINE_NUMBER_CODERS;
      header[headerIndex--] = DEFAULT_CLT_TO_SVR_CODERS;
      headerStore.setHeaderPos (headerIndex);

      int maxVirtualWriteLength = wdContext.getMaxVirtualWriteLength();
      v3Coder.initCoders (DEFAULT_CLT_TO_SVR_CODERS, maxVirtualWriteLength);
    }

    int iteration = 0 ;
    int lengthCompressed = 0 ;

    boolean actionsOutstanding = false ;

    // Process each VirtualWriteItem
    while ((!inputQueue.isEmpty()) && (iteration < MAX_QUEUED_VIRTUAL_WRITES))
    {
      // Get the item

      final VirtualQueueItem vqItem = inputQueue.getHeadItem();

      if (!(vqItem instanceof WriteItem))
        throw new IllegalArgumentException ("VirtualWriteQueue cannot contain write items!");

      final WriteItem vwItem = (WriteItem) vqItem;

      // Make sure that the item will fit into one output packet
      // if we are compressing it.

      if (!reductionEnabled ||
          ((vwItem.getLength() + lengthCompressed) < maxRawDataPerOutputPacket))
      {
        byte[] outputBuffer = headerStore.getHeader();
        int outputBuffIndex = headerStore.getHeaderPos();

        int maxLength = outputStream.getMaxLength();
        int reduceDestLength = maxLength -
          ((outputBuffer.length - outputBuffIndex - 1)) ;

        byte[] reduceTarget = new byte [reduceDestLength];

        V3ReducedData vcdR = new V3ReducedData();
        boolean actionCompleted = reduce (vwItem,
                                          headerStore,
                                          reduceTarget, 0, maxLength,
                                          vcdR,
                                          highThroughputContext);

        int bytesConsumed = vcdR.nrOfBytesConsumed ;

        if (bytesConsumed != 0)
        {
          lengthCompressed += bytesConsumed ;

          // Copy the data to the output stream
          outputStream.copyFromArray (reduceTarget, 0, vcdR.nrOfBytesGenerated);
          if (actionCompleted)
          {
            inputQueue.incrementPosition();
            iteration++;
          }
          else
          {
            vwItem.decrementLength (vcdR.nrOfBytesConsumed);
            actionsOutstanding = true ;
          }
        } 
        else 
        {
          break ;
        }
      }
      else
      {
        // The item is too big to be queued, so break out of the loop.
        break;
      }
    }

    byte[] header    = headerStore.getHeader();
    int start = headerStore.getHeaderPos()+1;
    int len = header.length - start;

    outputStream.copyFromArray (header, start, len);

    return actionsOutstanding ;
  }
  
  private boolean reduce (final WriteItem       writeItem,
                          final V3HeaderStore   headerStore,
                          final byte    []      targetBuf,
                                int             targetStart,
                          final int             targetSize,
                                V3ReducedData   completion /* out */,
                                HighThroughputContext highThroughputContext)
  {
    int headerIndex = headerStore.getHeaderPos();
    // Leave room for the channel separator and the encoded length
    int writeSize =
      targetSize - (headerStore.getHeader().length - headerIndex - 1) - 4 ;

    if (writeSize < 12)
      return false ;

    final byte[]   packetData   = writeItem.getBuffer() ;
    final int      dataIndex    = writeItem.getOffset() ;
    final int      dataLength   = writeItem.getLength() ;
    final int      channel      = (writeItem instanceof VirtualWriteItem ?
                                   ((VirtualWriteItem) writeItem).getChannel() : BASE_CHANNEL);

    boolean endReached = false;
    int bytesConsumed = 0 ;
    boolean compressed = true;
    boolean compressionAttempted = false ;

    // Check to see if Compressibility has been established
    if (writeItem.getV3Action() == ACTION_CHECK)
    {
      if (reductionEnabled)
      {
        writeItem.setV3Action(ACTION_COMPRESS);
      }
      else
      {
        writeItem.setV3Action(ACTION_COPY);
      }
    }

    if (writeItem.getV3Action() == ACTION_COMPRESS &&
        bandwidthThrottleCompression)
    {
      // Big-block throttling of compression on fast connections

      int lengthToCheck ;
      int remainderLength = 0;
      if (dataLength > writeSize)
      {
        lengthToCheck  = writeSize;
        remainderLength = dataLength - writeSize ;
      }
      else
      {
        lengthToCheck = dataLength ;
      }

      if (highThroughputContext.getOutputSpeedInBytesPerSec() >= 100000L)
      {
        //Is our compressibility test requested yet?
        if (this.compressibilityTestCountdown[channel] > 0)
        {
          if (lengthToCheck < MIN_BIG_BLOCK_LENGTH)
          { // Too small to check
            if (this.compressibilityTestCountdown[channel] == COMPRESSIBILITY_COUNTDOWN)
            {
              writeItem.setV3Action(ACTION_COPY);
              this.compressibilityTestCountdown[channel]-- ;
            }
          }
          else
          { // A big slab, check it
            final int checkLength ;
            if (remainderLength < MIN_BIG_BLOCK_LENGTH)
            {
              // Small remainder: check the whole slab
              checkLength = lengthToCheck+remainderLength ;
            }
            else
            {
              // Check only the part that fits into the packet
              checkLength = lengthToCheck ;
            }
            if (v3Coder.isCompressible (packetData, dataIndex, checkLength) == false)
            {
              writeItem.setV3Action(ACTION_COPY);
              this.compressibilityTestCountdown[channel] = COMPRESSIBILITY_COUNTDOWN;
            }
            else
            {
              this.compressibilityTestCountdown[channel]-- ;
            }
          }
        }
      }
    }
    if (reductionEnabled  && reducerMapChannelToEncoder[channel] == 0)
    {
      // Assign a coder to this channel
      int encoderNo;
    
      if (channel == CDM_CHANNEL)
        encoderNo = 0;
      else
        encoderNo = 1;

      // Add an assign coder to channel message
      headerStore.ensureCapacity (5);

      byte[] headerBuf   = headerStore.getHeader();
      headerIndex = headerStore.getHeaderPos();

      headerBuf[headerIndex--] = ESCAPE;
      headerBuf[headerIndex--] = 2;
      headerBuf[headerIndex--] = ASSIGN_CODER;
      headerBuf[headerIndex--] = (byte) channel;
      headerBuf[headerIndex--] = (byte) encoderNo;
      headerStore.setHeaderPos (headerIndex);
      writeSize -= 5;
      reducerMapChannelToEncoder[channel] = encoderNo + 1;
    }

    if (writeItem.getV3Action() == ACTION_COMPRESS)
    {
      int coderNo =  reducerMapChannelToEncoder[channel] - 1;
      
      v3Coder.reduce (channel, coderNo,
                      packetData, dataIndex, dataLength,
                      targetBuf, targetStart, writeSize,
                      completion);
      
      bytesConsumed = completion.nrOfBytesConsumed;
      
      if (bytesConsumed == 0)
      {
        // If no bytes are consumed we come out of here as we can't make any progress.
        return false;
      }

      // Restart the compressibility countdown if compression saves less than
      // a quarter on a buffer of at least 337 bytes.
      if (completion.nrOfBytesGenerated >= (337) &&
          completion.nrOfBytesGenerated > (bytesConsumed*3)/4)
      {
        this.compressibilityTestCountdown[channel] = COMPRESSIBILITY_COUNTDOWN ;
      }

      if (completion.nrOfBytesGenerated > bytesConsumed)
        // Then we need to ensure that we can send the data out
        // without it being compressed.
      {
        compressed = false ;
        writeSize = bytesConsumed ;
        bytesConsumed = 0 ;
      }
      else
      {
        compressed = true ;
      }
      compressionAttempted = true ;
    }
    else
    {
      compressed = false ; // Copying
    }

    if (!compressed)
    {
      if (dataLength <= writeSize)
      {
        bytesConsumed = dataLength << 1 ;
        writeSize = dataLength ;
      }
      else
      {
        bytesConsumed = writeSize << 1 ;
      }
      
      System.arraycopy (packetData, dataIndex, targetBuf, targetStart, writeSize);

      if (compressionAttempted)
      {
        bytesConsumed |= 0x01 ;
      }

      // Indicate the number of bytes that were used by the reduceCompress routine
      completion.nrOfBytesConsumed = writeSize ;
      completion.nrOfBytesGenerated = writeSize ;
    }
    	 	 
    // See if we have consumed all the data
    if (completion.nrOfBytesConsumed >= dataLength)
    {
      endReached = true ;
    }  	 	 

    // V3 Decoder channel format
    // The channel separator combines the channel number with
    // a bit indicating whether the payload is compressed or not and whether or not the payload is the
    // last block for the channel
    // Data Not Completed  = 0 in bit 1
    // Compressed/Uncompressed = 1/0 in bit 0

    byte channelSeparator = (byte) (channel << CHANNEL_SHIFT) ;

    if (compressed)
    {
      channelSeparator |= (byte) COMPRESSED_FLAG ;
    }

    if (endReached)
    {
      channelSeparator |= (byte) COMPLETED_FLAG ;
    }
    
    headerStore.ensureCapacity (1);
    
    byte[] headerBuf2   = headerStore.getHeader();
    headerIndex = headerStore.getHeaderPos();

    headerBuf2[headerIndex--] = channelSeparator;
    headerStore.setHeaderPos (headerIndex);

    // Upper bound of 21 bits
    int encodedLength = bytesConsumed;
    while (encodedLength > ENCODED_LENGTH_MASK)
    {
      headerStore.ensureCapacity (1);
      
      byte[] headerBuf3   = headerStore.getHeader();
      headerIndex = headerStore.getHeaderPos();
      
      headerBuf3[headerIndex--] = (byte)
        (ENCODED_LENGTH_CONTINUES_FLAG | (encodedLength & ENCODED_LENGTH_MASK));
      headerStore.setHeaderPos (headerIndex);
      encodedLength >>>= ENCODED_LENGTH_SHIFT ;
    }


    // Store last value of encoded length (<=0x007F)
    headerStore.ensureCapacity (1);
    
    byte[] headerBuf4   = headerStore.getHeader();
    headerIndex = headerStore.getHeaderPos();

    headerBuf4[headerIndex--] = (byte) encodedLength;
    headerStore.setHeaderPos (headerIndex);

    return endReached;
  }
}
