package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.ICAWriteItem;
import com.pelvaro.client.module.wd.VirtualQueueItem;
import com.pelvaro.client.module.wd.VirtualWriteItem;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;
import com.pelvaro.client.module.wd.WriteItem;

import java.util.Arrays;

/*
 * Reducer for version 3 of the ICA protocol. The data of the queued write items
 * is compressed, or copied when compression does not pay off, into the output
 * buffer. The headers describing the blocks are collected back to front in a
 * V3HeaderStore and appended to the output after the data.
 */
class V3Reducer extends BufferReducer {

   /**
    * Reducer action for a write item. -1 = undetermined, 0 = compress, 1 = copy.
    */
   private static final int ACTION_CHECK = -1;
   private static final int ACTION_COMPRESS = 0;
   private static final int ACTION_COPY = 1;

   private static final int ASSIGN_CODER = 1;

   /**
    * Channel used for write items that are not virtual channel writes.
    */
   private static final int BASE_CHANNEL = 63;

   /**
    * The client device mapping channel, which is assigned the first coder.
    */
   private static final int CDM_CHANNEL = 10;

   /**
    * Shift of the channel number within the block flags byte.
    */
   private static final int CHANNEL_SHIFT = 2;

   /**
    * Block flag set when the write item has been fully consumed.
    */
   private static final int COMPLETED_FLAG = 2;

   /**
    * Block flag set when the block data is compressed.
    */
   private static final int COMPRESSED_FLAG = 1;

   /**
    * Countdown restarted when the data of a channel does not compress well.
    */
   private static final int COMPRESSIBILITY_COUNTDOWN = 6;

   /**
    * Number of coders requested for client to server data.
    */
   private static final int DEFAULT_CLT_TO_SVR_CODERS = 4;

   private static final int DEFINE_NUMBER_CODERS = 0;

   /**
    * Set on each encoded length byte that is followed by another one.
    */
   private static final int ENCODED_LENGTH_CONTINUES_FLAG = 0x80;

   /**
    * Bits of the length carried by each encoded length byte.
    */
   private static final int ENCODED_LENGTH_MASK = 0x7f;

   /**
    * Number of length bits per encoded length byte.
    */
   private static final int ENCODED_LENGTH_SHIFT = 7;

   /**
    * Escape byte starting a control sequence.
    */
   private static final byte ESCAPE = (byte) 0xf8;

   /**
    * Length of the coder definition sequence, also the initial size of the header store.
    */
   private static final int HEADER_LENGTH = 4;

   /**
    * Maximum number of write items processed in one call.
    */
   private static final int MAX_QUEUED_VIRTUAL_WRITES = 50;

   /**
    * Minimum amount of data for which a compressibility test is worth doing.
    */
   private static final int MIN_BIG_BLOCK_LENGTH = 450;

   private static final int NULL_CHANNEL = 0x3e;

   /**
    * Per channel count of remaining compressibility tests.
    */
   private int[] compressibilityTestCountdown;

   /**
    * History buffer used by the native coder.
    */
   private byte[] m_historyBuffer;

   /**
    * Reducer native coder
    */
   private V3NativeCoder m_v3NativeCoder;

   /**
    * Limit for the raw data reduced into one output packet.
    */
   private int maxRawDataPerOutputPacket;

   /**
    * Reducer encoder map array, holding the encoder index plus one for each channel (0 = not yet assigned).
    */
   private int[] reducerMapChannelToEncoder;

   /**
    * Main boolean compression overall is enabled flag - set at the start of the process
    */
   private boolean reductionEnabled;

   // Note: As this class is not thread safe, this buffer can safely used to store intermediate values
   private int[] m_reducedData = new int[2];
   private final boolean bandwidthThrottleCompression;

   /**
    * Collects the block headers back to front.
    */
   private V3HeaderStore headerStore;

   public V3Reducer() {
      boolean isEnabled = true;

      try {
         // This is controlled with a system property setting
         isEnabled = Boolean.getBoolean("com.pelvaro.JICA.bandwidthThrottleCompression");
      } catch (SecurityException exc) {
         // Property not readable, keep the default
      }

      bandwidthThrottleCompression = isEnabled;
      byte[] header = new byte[HEADER_LENGTH];
      headerStore = new V3HeaderStore(header, HEADER_LENGTH - 1);
   }

   @Override
   public void init(int maxLogWriteLength, int flags) {
      if (maxLogWriteLength > 0) {
         m_v3NativeCoder = new V3NativeCoder();
         int nativeBuffLength[] = new int[1];
         m_v3NativeCoder.nativeHandle = m_v3NativeCoder.v3InitReducerExpander(maxLogWriteLength, DEFAULT_CLT_TO_SVR_CODERS, true, nativeBuffLength);
         m_historyBuffer = new byte[nativeBuffLength[0]];
         compressibilityTestCountdown = new int[BASE_CHANNEL + 1];
         reducerMapChannelToEncoder = new int[BASE_CHANNEL + 1];
         reductionEnabled = true; // Reduction is enabled
      } else {
         reductionEnabled = false; // no reduction
      }

      maxRawDataPerOutputPacket = 1 << maxLogWriteLength;
   }

   @Override
   public boolean reduce(byte[] src, int off, int len, VirtualWriteQueue queue, RedExOutputBuffer outputBuffer, WDContext ctx, HighThroughputContext htCtx) {
      queue.addHighPriorityItem(new ICAWriteItem(src, off, len));
      return reduce(queue, outputBuffer, ctx, htCtx);
   }

   /**
    * Method reduce.
    * 
    * @param queue
    *           VirtualWrite Queue
    * @param outputBuffer
    *           Output Buffer to fill data into
    * @param ctx
    *           WDContext
    * @param htCtx
    *           HighThroughputContext
    * @return true if a write item was only partly written
    */
   @Override
   public boolean reduce(VirtualWriteQueue queue, RedExOutputBuffer outputBuffer, WDContext ctx, HighThroughputContext htCtx) {

      // number of write items fully processed
      int cctr = 0;

      // Headers are built back to front, so resetting the position to the last slot empties the
      // store before each call and drops any headers from the last packet.
      headerStore.setHeaderPos(headerStore.getHeader().length - 1);

      // The coder definition sequence is written only until the native coder reports full
      // initialization, so in practice only the first reduced packet carries it.
      if (reductionEnabled && !m_v3NativeCoder.getFullyInitialized(m_v3NativeCoder.nativeHandle)) {
         // Define the number of coders used
         headerStore.ensureCapacity(HEADER_LENGTH);
         byte[] header = headerStore.getHeader();
         int ptr = headerStore.getHeaderPos();
         // The bytes are written in falling positions, so after the store is read forward they
         // appear in the order count, 0x00, 0x01, ESCAPE.
         header[ptr--] = ESCAPE;
         header[ptr--] = 0x01;
         header[ptr--] = 0x00;
         header[ptr--] = DEFAULT_CLT_TO_SVR_CODERS;

         headerStore.setHeaderPos(ptr);
         m_v3NativeCoder.v3FinishInitialization(m_v3NativeCoder.nativeHandle, DEFAULT_CLT_TO_SVR_CODERS, ctx.getMaxVirtualWriteLength());
      }

      boolean available = false;
      int totalVirtualWriteLength = 0;

      while (!queue.isEmpty() && cctr < MAX_QUEUED_VIRTUAL_WRITES) {
         VirtualQueueItem advancedItem = queue.getHeadItem();
         if (!(advancedItem instanceof WriteItem)) {
            throw new IllegalArgumentException("VirtualWriteQueue cannot contain write items!");
         }
         WriteItem head = (WriteItem) advancedItem;

         // Keep the raw data of one output packet below the limit
         if (reductionEnabled && totalVirtualWriteLength + head.getLength() >= maxRawDataPerOutputPacket) {
            break;
         }

         byte[] headerBuffer = headerStore.getHeader();
         int headerPtr = headerStore.getHeaderPos();
         int outputBufferLength = outputBuffer.getMaxLength();
         // This is the number of header bytes already stored. The slot at headerPtr is free, which
         // is why one is subtracted.
         int contents = headerBuffer.length - headerPtr - 1;
         int budget = outputBufferLength - contents;

         byte[] outputData = new byte[budget];
         Arrays.fill(m_reducedData, 0);
         // The full buffer length is passed instead of budget, and the header contents are
         // subtracted again inside.
         boolean isRequested = reduce(head, headerStore, outputData, 0, outputBufferLength, m_reducedData, htCtx);

         // If no input was consumed, the block did not fit, so the loop stops and the item stays
         // at the head of the queue.
         if (m_reducedData[1] == 0) {
            break;
         }

         totalVirtualWriteLength += m_reducedData[1];

         outputBuffer.copyFromArray(outputData, 0, m_reducedData[0]);
         if (isRequested) { // the item is done
            queue.incrementPosition();
            cctr++;
         } else { // part of the item is left
            // The item is shortened in place, so the next call goes on with its remaining data.
            head.decrementLength(m_reducedData[1]);
            available = true;
         }
      }

      byte[] headerBuffer = headerStore.getHeader();
      int offset = headerStore.getHeaderPos() + 1;
      // The headers go after all the block data, starting one past the last free slot.
      outputBuffer.copyFromArray(headerBuffer, offset, headerBuffer.length - offset);
      return available;
   }

   /**
    * Method reduce.
    * 
    * @param wi
    *           WriteItem
    * @param v3HdrStor
    *           V3HeaderStore
    * @param op
    *           output buffer
    * @param opOff
    *           offset in the output buffer
    * @param availOpBufferLen
    *           available length of the output buffer
    * @param result
    *           two element array {number of bytes placed in output buffer, amount of input data processed}
    * @param highThroughputContext
    *           to select the corresponding output rate bandwidth
    * @return true if the write item was fully consumed
    */
   private boolean reduce(WriteItem wi, V3HeaderStore v3HdrStor, byte[] op, int opOff, int availOpBufferLen, int[] result, HighThroughputContext highThroughputContext) {
      boolean complete = false;
      // copy the data instead of using compressed output
      boolean useAlternateMethod = true;
      byte[] header = v3HdrStor.getHeader();
      int headerPtr = v3HdrStor.getHeaderPos();
      // amount of the buffer's contents of the true header
      int redExHeaderLen = header.length - headerPtr;
      // Room for data is what is left after the stored headers and one more HEADER_LENGTH of
      // headroom. With 1000 bytes available and 3 header bytes stored, this gives 1000 - 3 - 4 =
      // 993.
      int netCount = availOpBufferLen - (redExHeaderLen - 1) - HEADER_LENGTH;
      // A result of false with result left at {0, 0} makes the caller stop filling this packet.
      if (netCount < 12) // not enough room left for a block
      {
         return false;
      }
      byte[] iput = wi.getBuffer();
      int iputOff = wi.getOffset();
      int iputLen = wi.getLength();
      // channel for items that are not virtual channel writes
      int channelNumber = BASE_CHANNEL;
      if (wi instanceof VirtualWriteItem) {
         channelNumber = ((VirtualWriteItem) wi).getChannel();
      }

      // The action is decided once per item and kept in the item, so a partly written item keeps
      // its action on the next call, unless the compressibility tests below change it.
      if (wi.getV3Action() == ACTION_CHECK) {
         if (reductionEnabled) {
            wi.setV3Action(ACTION_COMPRESS);
         } else {
            wi.setV3Action(ACTION_COPY);
         }
      }

      // On fast connections, data that does not look compressible is copied
      if ((wi.getV3Action() == ACTION_COMPRESS) && bandwidthThrottleCompression) {
         int dataLooksCompressibleInput = iputLen;
         int dataLooksCompressibleOutput = 0;
         // When the item does not fit, only netCount bytes go in this block, and the rest is
         // counted as the part left over.
         if (iputLen > netCount) {
            dataLooksCompressibleInput = netCount;
            dataLooksCompressibleOutput = iputLen - netCount;
         }
         // The tests only run at output speeds of at least 100000 bytes per second and while the
         // channel's countdown is above zero. A countdown of zero means the tests are off and the
         // data is always compressed.
         if (highThroughputContext.getOutputSpeedInBytesPerSec() >= 100000) {
            if (compressibilityTestCountdown[channelNumber] > 0) {
               if (dataLooksCompressibleInput < MIN_BIG_BLOCK_LENGTH) {
                  // Too small to test
                  if (compressibilityTestCountdown[channelNumber] == COMPRESSIBILITY_COUNTDOWN) {
                     wi.setV3Action(ACTION_COPY);
                     --compressibilityTestCountdown[channelNumber];
                  }
               } else if (dataLooksCompressibleOutput < MIN_BIG_BLOCK_LENGTH) {
                  // The leftover part is too small for a block of its own, so the whole item is
                  // tested.
                  if (!m_v3NativeCoder.DataLooksCompressible(iput, iputOff, dataLooksCompressibleInput + dataLooksCompressibleOutput)) {
                     wi.setV3Action(ACTION_COPY);
                     compressibilityTestCountdown[channelNumber] = COMPRESSIBILITY_COUNTDOWN;
                  } else {
                     --compressibilityTestCountdown[channelNumber];
                  }
               } else if (!m_v3NativeCoder.DataLooksCompressible(iput, iputOff, dataLooksCompressibleInput)) {
                  wi.setV3Action(ACTION_COPY);
                  compressibilityTestCountdown[channelNumber] = COMPRESSIBILITY_COUNTDOWN;
               } else {
                  --compressibilityTestCountdown[channelNumber];
               }
            }
         }
      }
      if (reductionEnabled) {
         // A coder is assigned the first time a channel is seen. The CDM channel gets coder 0 and
         // every other channel shares coder 1.
         if (reducerMapChannelToEncoder[channelNumber] == 0) {
            int logicalChannelIndex = (channelNumber == CDM_CHANNEL) ? 0 : 1;
            // Assign a coder to the channel
            v3HdrStor.ensureCapacity(5);
            header = v3HdrStor.getHeader();
            headerPtr = v3HdrStor.getHeaderPos();
            header[headerPtr--] = ESCAPE;
            header[headerPtr--] = 0x02;
            header[headerPtr--] = 0x01;
            header[headerPtr--] = (byte) channelNumber;
            header[headerPtr--] = (byte) (logicalChannelIndex & 0xFF);
            v3HdrStor.setHeaderPos(headerPtr);
            // The five assignment bytes share the output budget, so the room for data shrinks by
            // the same amount.
            netCount -= 5;
            // The map stores the index plus one, so that 0 can mean unassigned.
            reducerMapChannelToEncoder[channelNumber] = logicalChannelIndex + 1;
         }
      }

      // length value written after the flags
      int numberOfBytesWritten = 0;
      boolean compressionTried = false;
      if (wi.getV3Action() == ACTION_COMPRESS) {
         int encoderChannelIndex = reducerMapChannelToEncoder[channelNumber] - 1;
         m_v3NativeCoder.v3Reducer(m_v3NativeCoder.nativeHandle, m_historyBuffer, channelNumber, encoderChannelIndex, iput, iputOff, iputLen, op, opOff, netCount, result);

         // If the native coder consumed nothing, there is no block to describe, so no flags or
         // length are written.
         if (result[1] == 0) {
            return false;
         }
         // If the output is at least 337 bytes and more than three quarters of the input, the
         // channel goes back to testing. For example, 800 bytes in and 700 bytes out triggers
         // this, since 700 > 600.
         if (result[0] >= 337) {
            // Data compresses poorly, restart the compressibility tests
            if (result[0] > (result[1] * 3) / 4) {
               compressibilityTestCountdown[channelNumber] = COMPRESSIBILITY_COUNTDOWN;
            }
         }
         compressionTried = true;
         if (result[0] > result[1]) {
            // Compressed data is larger than its input, copy that input instead
            netCount = result[1];
         } else {
            numberOfBytesWritten = result[1]; // amount of supplied data used up
            useAlternateMethod = false;
         }
      }
      if (useAlternateMethod) {
         if (iputLen <= netCount) {
            netCount = iputLen;
         }
         System.arraycopy(iput, iputOff, op, opOff, netCount);
         // Copied blocks carry the length shifted left, the low bit tells whether compression was tried
         numberOfBytesWritten = netCount << 1;
         if (compressionTried) {
            numberOfBytesWritten |= 1;
         }
         result[1] = netCount;
         result[0] = netCount;
      }

      // The item is complete only when all of its remaining length was consumed in this block.
      if (result[1] >= iputLen) {
         complete = true;
      }

      // The channel goes in bits 2 and up, and the compressed and completed bits go in bits 0 and
      // 1. BASE_CHANNEL 63 gives 0xFC before any flags are set.
      byte flags = (byte) (channelNumber << CHANNEL_SHIFT);
      if (!useAlternateMethod) {
         flags |= COMPRESSED_FLAG;
      }
      if (complete) {
         flags |= COMPLETED_FLAG;
      }
      v3HdrStor.ensureCapacity(1);
      header = v3HdrStor.getHeader();
      headerPtr = v3HdrStor.getHeaderPos();
      header[headerPtr--] = flags;
      v3HdrStor.setHeaderPos(headerPtr);

      // The length is written 7 bits per byte, lowest bits first
      int value = numberOfBytesWritten;
      // Each byte holds 7 bits, and the high bit marks that another byte follows. For example, 601
      // is written as 0xD9 and then 0x04. Because the store is read forward, these appear in
      // reverse order in the output.
      while (value > ENCODED_LENGTH_MASK) {
         v3HdrStor.ensureCapacity(1);
         header = v3HdrStor.getHeader();
         headerPtr = v3HdrStor.getHeaderPos();
         byte by = (byte) ((value & ENCODED_LENGTH_MASK) | ENCODED_LENGTH_CONTINUES_FLAG);
         header[headerPtr--] = by;
         v3HdrStor.setHeaderPos(headerPtr);
         value >>>= ENCODED_LENGTH_SHIFT;
      }
      v3HdrStor.ensureCapacity(1);
      header = v3HdrStor.getHeader();
      headerPtr = v3HdrStor.getHeaderPos();
      header[headerPtr--] = (byte) (value & ENCODED_LENGTH_MASK);
      v3HdrStor.setHeaderPos(headerPtr);
      return complete;
   }
}
