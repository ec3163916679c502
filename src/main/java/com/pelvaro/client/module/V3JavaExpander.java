/*
 * Unpacks a received V3 packet into a list of output slabs. The framing is read from the back of
 * the packet while the payload is taken from the front. expand clears the three parallel vectors,
 * then handles each trailer in one of three ways: it decompresses a block through the shared
 * V3Coder, copies a raw block, or applies an escape command that configures the coders and the
 * channel-to-coder map. init must run before expand, because it creates the coder and sets the
 * enable flag. Afterwards buffers, lengths and offsets return the results as index-aligned arrays.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.IntHashtable;

import java.util.Vector;

import app.logging2.Logger2;

public class V3JavaExpander extends BufferExpander
{
  private static final String TAG = "V3JavaExpander" ;

  // Special commands	
  private static final int V3_DEFINE_NR_OF_CODERS = 0 ;
  private static final int V3_ASSIGN_CODER_TO_CHANNEL = 1 ;
  private static final int V3_INIT_SPECIAL_THINWIRE_CHANNEL = 2 ;
  private static final int V3_LIGHTWEIGHT_OBJECT_COMPRESSION = 3 ;	
  private static final int V3_HEAVYWEIGHT_OBJECT_COMPRESSION = 4 ;	

  //Compressed Data Packet constants
  private static final int ESCAPE = 0xF8 ;

  private static final int CHANNEL_SHIFT = 2 ;
  private static final int CHANNEL_MASK = 0xFC ;
  private static final int COMPRESSION_MASK = 0x01 ;
  private static final int UNCOMPRESSED = 0x00 ;

  /**
   * Blocks on BASE_CHANNEL are emitted as a data slab only, with no virtual-write header slab in
   * front of them.
   */
  private static final int BASE_CHANNEL = 63 ;
  private static final int NULL_CHANNEL = 62 ;
  private static final int SPECIAL_THINWIRE_CHANNEL =  61 ;
  // Defines the default number of coders per Decoder
  private static final int DEFAULT_THINWIRE_CODERS = 20 ;
  private static final int DEFAULT_SVR_TO_CLT_CODERS = 32 ;
  private static final int DEFAULT_OTHER_CODERS = 12 ;

  private static final int DEFAULT_MAX_VIRTUAL_WRITE_LENGTH = 65536 ;

  // Outgoing Virtual write commands
  private static final byte WRITE0 = (byte)'/' ;
  private static final byte WRITE1 = (byte)'0' ;
  private static final byte WRITE2 = (byte)'1' ;

  private static final byte PACKET_VIRTUAL_WRITE0[] = {WRITE0, 0x00 } ;
  private static final byte PACKET_VIRTUAL_WRITE1[] = {WRITE1, 0x00, 0x00 } ;
  private static final byte PACKET_VIRTUAL_WRITE2[] = {WRITE2, 0x00, 0x00, 0x00 } ;

  /**
   * Set true by init only when a positive history power is given. When false, a compressed block,
   * a raw block carrying the history flag, or any of the escape commands 0, 1, 3 or 4 raises
   * V3ExpanderException.
   */
  private boolean m_bExpansionEnabled ;

  private int numberOfCoders = 0 ;
  /**
   * Keys are channel numbers taken from separators or commands, and values are coder indexes. It
   * is filled by escape commands and emptied by init.
   */
  private IntHashtable channelMap = new IntHashtable (); // Maps Channels to coders
  private V3Coder v3Coder ;

  private V3ExpandedData expandedData = new V3ExpandedData();
  private V3ReducedData reducedData   = new V3ReducedData();

  /**
   * Entry i of outputs, offsets and lengths describes the same slab, and every add in this class
   * appends to all three together.
   */
  private Vector<Object> outputs = new Vector<Object>();
  private Vector<Object> offsets = new Vector<Object>();
  private Vector<Object> lengths = new Vector<Object>();

  /**
   * Builds the virtual-write header that announces a block, with one extra length byte counted for
   * the separator. A dataLength of 0 gives the two-byte WRITE0 form holding only the channel.
   * Lengths below 255 give WRITE1 with a one-byte length. Larger lengths give WRITE2 with a
   * little-endian 16-bit length: 300 gives header_len 301 = 0x012D, stored as 0x2D then 0x01.
   * Lengths of 65535 and above throw.
   */
  private void addChannelHeaderSlab (final int channel, final int dataLength)
  {
    //Allow for separator byte
    int header_len = dataLength+1 ;

    if (header_len != 0)
    {
      if (header_len == 1)
      {
        // Create Packet Virtual Write0, setting the channel after cloning 
        final byte[] newPacketVirtualWrite0 = PACKET_VIRTUAL_WRITE0.clone();
        newPacketVirtualWrite0[1] = (byte) channel;
        outputs.addElement(newPacketVirtualWrite0);
        lengths.addElement(newPacketVirtualWrite0.length);
        offsets.addElement(0);
      }
      else if (header_len < 256)
      {
        // Create Packet Virtual Write1, setting the length and channel after cloning 
        final byte[] newPacketVirtualWrite1 = PACKET_VIRTUAL_WRITE1.clone();
        newPacketVirtualWrite1[1] = (byte) header_len;
        newPacketVirtualWrite1[2] = (byte) channel;
        outputs.addElement(newPacketVirtualWrite1);
        lengths.addElement(newPacketVirtualWrite1.length);
        offsets.addElement(0);
      }
      else if (header_len < 65536)
      {
        // Create Packet Virtual Write2, setting the length and channel after cloning 
        final byte[] newPacketVirtualWrite2 = PACKET_VIRTUAL_WRITE2.clone();
        newPacketVirtualWrite2[1] = (byte) (header_len & 0xFF);
        newPacketVirtualWrite2[2] = (byte) ((header_len >>> 8) & 0xFF);
        newPacketVirtualWrite2[3] = (byte) channel;
        outputs.addElement(newPacketVirtualWrite2);
        lengths.addElement(newPacketVirtualWrite2.length);
        offsets.addElement(0);
      } else {
        throw new V3ExpanderException ("***Too much virtual data***") ;
      }
    }
  }
	
  /**
   * Copies the range so the slab keeps its content even when the source array, such as the coder's
   * output buffer, is later reused.
   */
  private void addDataSlab (final byte[] packetData, int offset, int length)
  {
    // Copy the data into a buffer of its own
    byte[] newDataBuffer = new byte[length];
    System.arraycopy(packetData, offset, newDataBuffer, 0, length);

    outputs.addElement(newDataBuffer);
    lengths.addElement(length);
    offsets.addElement(0);
  }
	
  /**
   * Copies the slab references into an array in the order they were added.
   */
  @Override
  public byte[][] buffers()
  {
    byte[][] ret = new byte[outputs.size()][];
    outputs.copyInto(ret);
    return ret;
  }

  /**
   * Walks trailers from the last byte backwards while consuming payloads from dataIndex forwards.
   * The first trailer found at the end therefore describes the first payload at the front. Returns
   * the number of slabs in outputs.
   */
  @Override
  public int expand(final byte[] packetData,
                    int         dataIndex,
                    final int   dataLength)
  {
    // Firstly reset the ResultBuffers
    outputs.removeAllElements();
    offsets.removeAllElements();
    lengths.removeAllElements();

    final int lastIndex = dataIndex+dataLength-1 ;
    int ipNext = lastIndex ;
    // Stops once fewer than three bytes remain between the payload cursor and the trailer cursor.
    while ((ipNext - dataIndex) >= 2)
    {
      final int channel0 ;
      final int separator ;

      int ipNextSep = ipNext-1 ;
      separator = packetData[ipNext] & 0x000000FF ;

      // Separator values are only valid for v3decoder.
      if (separator != ESCAPE)
      {
        final boolean compressed = ((separator & COMPRESSION_MASK) != UNCOMPRESSED) ;
        // Bit 0 of the separator marks compressed data and bits 2 to 7 hold the channel, so
        // separator 0xFD gives channel 63, compressed.
        channel0 = (separator & CHANNEL_MASK) >>> CHANNEL_SHIFT;

        // Extract the length of the data

        int encodedLengthByte = packetData[ipNextSep] & 0x000000FF ;
        int length = encodedLengthByte & 0x7F ;
        int shift = 7 ;
        ipNext = ipNextSep-1 ;
        while ((encodedLengthByte & 0x80) != 0)
          if (shift < 21)
          {
            if (ipNext < dataIndex)
              throw new V3ExpanderException ("***Truncated data length***") ;
            encodedLengthByte = packetData[ipNext] & 0x000000FF ;
            ipNext -= 1 ;
            length |= encodedLengthByte << shift ;
            shift += 7 ;
          }
          else
            throw new V3ExpanderException ("***Corrupt data length " + encodedLengthByte + "***") ;

        if (compressed)
        {
          if (m_bExpansionEnabled)
          {
            // Get the V3Decoder that the channel is mapped onto

            final Integer coderNumber = (Integer)channelMap.get (channel0) ;

            if (coderNumber == null)
            {
              // Raise an exception if channel is not mapped
              throw new V3ExpanderException ("***Undefined decoder***") ;
            }
            else
            {
              // Try to decode the compressed data
              final int endDataIndex = lastIndex - 2 ;
              try
              {
                // The coder reads from dataIndex and reports in expandedData how many input bytes
                // it used and where the expanded bytes lie.
                v3Coder.expand (channel0, coderNumber.byteValue(), packetData, dataIndex,
                                endDataIndex, length, expandedData);
              }
              catch (final V3ExpanderException e)
              {
                Logger2.error (TAG, Logger2.stackTraceToString (e));
                // Propagate the exception to the user
                throw e;

              }

              // The consumed input must end before the trailer bytes already parsed at ipNext+1,
              // otherwise payload and framing would overlap.
              if (dataIndex+expandedData.nrOfBytesConsumed > ipNext+1)
                throw new V3ExpanderException ("***Consumed length " + expandedData.nrOfBytesConsumed + " too long***") ;

              dataIndex += expandedData.nrOfBytesConsumed ;

              // Compressed blocks on the special ThinWire channel are emitted under channel 9.
              int channel = (channel0 == SPECIAL_THINWIRE_CHANNEL) ? 9 : channel0;
						
              if (channel != BASE_CHANNEL)
                addChannelHeaderSlab (channel, expandedData.length);

              addDataSlab (expandedData.data, expandedData.start, expandedData.length);
            }
          }
          else
          {
            throw new V3ExpanderException ("***Expansion not enabled (1)***") ;
          }
        }
        else
        {
          // For raw blocks the lowest length bit flags data that the sender also passed through
          // its coder, so these bytes are added to the local coder's history as well. An encoded
          // value of 41 means 20 bytes with the flag set.
          final boolean potentialCompressedData = ((length & 1) != 0) ;
          length >>>= 1 ;

          if (dataIndex + length > ipNext + 1)
            throw new V3ExpanderException ("***Data length " + length + " too long***") ;

          if (channel0 != BASE_CHANNEL)
            addChannelHeaderSlab (channel0, length);

          // The raw slab is added before the history update, and dataIndex advances only after
          // both, so both steps use the same start offset.
          addDataSlab (packetData, dataIndex, length);

          if (potentialCompressedData)
          {
            if (m_bExpansionEnabled)
            {
              // Get the V3Decoder that the channel is mapped onto

              final int coderNumber = ((Integer)channelMap.get(channel0)).intValue() ;
              // Add History to Coder
              v3Coder.reduce(channel0, coderNumber, packetData, dataIndex, length, null, 0, 0, reducedData);

            }
            else
            {
              throw new V3ExpanderException ("***Expansion not enabled (2)") ;
            }
          }
          dataIndex += length ;
        }
      }
			
      else
      {
        // An escape trailer reads, going backwards: ESCAPE, the parameter count, the command code,
        // then that many parameter bytes.
        final int lengthSpec = packetData[ipNextSep] & 0xFF ;
        // Rejects commands whose parameters would reach into payload already consumed from the
        // front.
        if (ipNextSep - 1 - lengthSpec < dataIndex)
          throw new V3ExpanderException ("***Command length " + lengthSpec + " too long***") ;
        switch (packetData[ipNextSep-1])
        {
        case V3_DEFINE_NR_OF_CODERS:
          // an init message for the number of V3Decoders is expected
          // Sanity checks
          if (lengthSpec < 1 || !m_bExpansionEnabled || v3Coder.isFullyInitialized())
            throw new V3ExpanderException ("***Illegal use of V3_DEFINE_NR_OF_CODERS - fatal error***") ;
          // Sets the coder count that later ASSIGN and ThinWire commands are checked against.
          numberOfCoders = packetData[ipNextSep-2] & 0xFF ;

          v3Coder.initCoders (numberOfCoders, DEFAULT_MAX_VIRTUAL_WRITE_LENGTH);

          break ;
        case V3_ASSIGN_CODER_TO_CHANNEL:
          // an init message for a decoder to channel mapping is expected
          // Sanity checks
          if (lengthSpec < 2 || !m_bExpansionEnabled)
            throw new V3ExpanderException ("*** Illegal use of V3_ASSIGN_CODER_TO_CHANNEL - fatal error ***") ;

          // The first parameter is the channel and the second is the coder index assigned to it.
          final int newChannel = packetData[ipNextSep - 2] & 0xFF ;
          final int newCoderNo = packetData[ipNextSep - 3] & 0xFF ;
          channelMap.put (newChannel, newCoderNo);
          if (newCoderNo >= numberOfCoders)
            throw new V3ExpanderException ("***Coder number too great***") ;

          break ;
        case V3_INIT_SPECIAL_THINWIRE_CHANNEL:

          // an init message allocating the special channel for ThinWire is expected
          // Sanity checks

          if ((lengthSpec < 3 && !m_bExpansionEnabled) || ipNextSep - 3 < dataIndex)
            throw new V3ExpanderException ("*** Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error ***") ;

          final int coderBase = packetData[ipNextSep-1 - 1] ;
          final int coderCount = packetData[ipNextSep-2 - 1] ;
          // Channel 61 is mapped to coderBase plus one, and coderBase plus coderCount must not
          // exceed the defined coder count.
          channelMap.put (SPECIAL_THINWIRE_CHANNEL, (coderBase+1));
          if ((coderBase+coderCount) > numberOfCoders)
            throw new V3ExpanderException ("***Too many coders***") ;

          break ;

        case V3_LIGHTWEIGHT_OBJECT_COMPRESSION:
          if (lengthSpec < 0 || !m_bExpansionEnabled)
            throw new V3ExpanderException ("***Illegal use of V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal error ***") ;
          v3Coder.setUseLightweightObjectParsing (true);
          break ;		  
        case V3_HEAVYWEIGHT_OBJECT_COMPRESSION:
          if (lengthSpec < 0 || !m_bExpansionEnabled)
            throw new V3ExpanderException ("***Illegal use of V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal error ***") ;
          v3Coder.setUseLightweightObjectParsing (false);
          break ;		  			  

        default:
          // Unknown commands are logged and then skipped using their declared parameter count, so
          // the trailers before them still parse.
          Logger2.debug ("expand", "ExpandPacket: Unrecognised special command "
                     + packetData[ipNextSep-1]) ;
        }
        // Skip over the command and its parameters
        ipNext = ipNextSep - 2 - lengthSpec ;
      }
    }

    return outputs.size();
  }

  /**
   * A power with bit 8 set is rejected. A positive power creates a new V3Coder with that power and
   * 32 coders and enables expansion, while zero or below disables it. The channel map is cleared
   * in both cases.
   */
  @Override
  public void init (int maxSvrToCltBytesPerMsSq, int maxCltToSvrBytesPerMsSq)
  {
    int maxBufLenSq = 0;
    if ((maxSvrToCltBytesPerMsSq & 0x100) != 0)
      throw new IllegalArgumentException ("Illegal power for V3 Expander (" + maxSvrToCltBytesPerMsSq + ")" );
    if (maxSvrToCltBytesPerMsSq > 0)
    {
      maxBufLenSq = maxSvrToCltBytesPerMsSq;
      m_bExpansionEnabled = true ;
      v3Coder = new V3Coder ((byte)maxBufLenSq, DEFAULT_SVR_TO_CLT_CODERS, false);
    } 
    else 
    {
      m_bExpansionEnabled = false ; // Decompression if not provided for
    }
    channelMap.clear();
  }

  /**
   * Unboxes the lengths vector into an int array aligned index by index with buffers().
   */
  @Override
  public int[] lengths()
  {
    // Convert vector to 1D array of ints.
    int[] array = new int[lengths.size()];
    for (int i=0; i<array.length; i++)
      array[i] = ((Integer)lengths.elementAt(i)).intValue();
    return array;
  }

  /**
   * Unboxes the offsets vector the same way; every slab added in this class starts at offset 0.
   */
  @Override
  public int[] offsets()
  {
    int[] array = new int[offsets.size()];
    for (int i=0; i<array.length; i++)
      array[i] = ((Integer)offsets.elementAt(i)).intValue();
    return array;
  }
}
