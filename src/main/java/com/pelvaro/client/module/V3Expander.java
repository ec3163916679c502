/*
 * Turns one V3-framed packet into a flat stream of per-channel writes, using a native coder for
 * compressed payloads. Control bytes are read backwards from the packet's last byte, while payload
 * bytes are consumed forwards from its start, and parsing stops once fewer than three bytes lie
 * between the two cursors. init must run before expand: it creates the native coder and history
 * buffer and clears the channel-to-coder map, which escape commands in later packets then fill.
 * Each expanded or raw payload goes into outputBuffer, headed by a write header unless it belongs
 * to the base channel.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.IntHashtable;

import app.logging2.Logger2;

/**
 *
 * This class implements V3 expansion using the native V3 support
 *
 */
public class V3Expander extends BufferExpander
{
    
    private static final String TAG = "V3Expander";

    private static final int V3_DEFINE_NR_OF_CODERS = 0;
	private static final int V3_ASSIGN_CODER_TO_CHANNEL = 1;
	private static final int V3_INIT_SPECIAL_THINWIRE_CHANNEL = 2;
	private static final int V3_LIGHTWEIGHT_OBJECT_COMPRESSION = 3;
	private static final int V3_HEAVYWEIGHT_OBJECT_COMPRESSION = 4;
	private static final int COMPRESSION_MASK = 0x01;
	private static final int UNCOMPRESSED = 0x00;
	private static final int CHANNEL_MASK = 0xFC;
	private static final int CHANNEL_SHIFT = 2;
	private static final int ESCAPE = 0xF8;
	/**
	 * 0xF8 >>> 2 gives 62, so the special thinwire channel is 61, and BASE_CHANNEL is 0xFF >>> 2 =
	 * 63, which control bytes 0xFC to 0xFF address.
	 */
	private static final int NULL_CHANNEL = ESCAPE >>> CHANNEL_SHIFT;
	private static final int SPECIAL_THINWIRE_CHANNEL = NULL_CHANNEL - 1;
	private static final int BASE_CHANNEL = (CHANNEL_MASK | 0x03) >>> CHANNEL_SHIFT;
	private static final int DEFAULT_MAX_VIRTUAL_WRITE_LENGTH = 64 * 1024;
	private static final int DEFAULT_SVR_TO_CLT_CODERS = 0x20;
	private static final int DEFAULT_THINWIRE_CODERS = 0x14;
	private static final int DEFAULT_OTHER_CODERS = 0x0c;
	/**
	 * Header opcodes picked by addChannelHeader: no length byte, one length byte, or a two-byte
	 * little-endian length.
	 */
	private static final byte WRITE0 = 0x2f;
	private static final byte WRITE1 = 0x30;
	private static final byte WRITE2 = 0x31;
	private V3NativeCoder m_v3NativeCoder;
	/**
	 * Filled by the native expander: [0] expanded length, [1] input bytes consumed, [2] offset of
	 * the expanded bytes in m_historyBuffer.
	 */
	private int[] m_expansionResult = new int[3];
	private int[] m_reductionOutParameters = new int[2];
	private boolean m_bExpansionEnabled;
	/**
	 * Set by the define-coders escape command; coder numbers in later assign and thinwire commands
	 * are checked against it.
	 */
	private int numberOfCoders = 0;
        
	// maps channels to coders
	private IntHashtable channelMap = new IntHashtable();

	/**
	 * Sized from the length the native init returns; the expander writes expanded data here and
	 * the reducer updates it, so later compressed payloads can refer back to earlier data.
	 */
	private byte[] m_historyBuffer;
	private int m_historyBufferLength;

	/**
	 * Cleared at the start of each expand, so its bytes hold only until the next call.
	 */
	SimpleBuffer outputBuffer = new SimpleBuffer();

	public byte[][] buffers() {
		throw new RuntimeException();
	}
    
	public int[] lengths() {
		throw new RuntimeException();
	}
    
	public int[] offsets() {
		throw new RuntimeException();
	}

	/**
	 * The stored length adds one for the channel byte. Example: a 300-byte payload gives 301 =
	 * 0x12D, so WRITE2, 0x2D, 0x01, channel; lengths of 0x10000 or more throw.
	 */
	private void addChannelHeader(int channel, int length)
	{
		length += 1;
		// The header length also counts the channel byte
		if (length == 0)
			return;
		else if (length == 1) {
			outputBuffer.append(WRITE0);
			outputBuffer.append((byte)channel);
		}
		else if (length < 0x100) {
			outputBuffer.append(WRITE1);
			outputBuffer.append((byte)length);
			outputBuffer.append((byte)channel);
		}
		else if (length < 0x10000) {
			outputBuffer.append(WRITE2);
			outputBuffer.append((byte)(length));
			outputBuffer.append((byte)((length) >>> 8));
			outputBuffer.append((byte)channel);
		}
		else
			throw new V3ExpanderException("***Too much virtual data***");
	}

	public int expand(byte[] virtualData, int from, int totalLength) {
		outputBuffer.clear();

		// capsPos walks backwards over control bytes while from walks forwards over payload bytes;
		// the loop needs at least three bytes between them.
		final int lastPos = from + totalLength - 1;
		int capsPos = lastPos;

		while (capsPos - from >= 2) {
			byte virtualDataBuffer[] = virtualData;
			// Bit 0 of the control byte is the compression flag and bits 2 to 7 are the channel.
			boolean compressed = (virtualDataBuffer[capsPos--] & COMPRESSION_MASK) != UNCOMPRESSED;

			// Get the channel
			int channel = (virtualData[capsPos+1] & CHANNEL_MASK) >>> CHANNEL_SHIFT;

			// The whole byte equal to 0xF8 marks a special command rather than channel 62 data.
			if ((virtualData[capsPos+1] & 0xFF) == ESCAPE) {
				// Special commands: parameter length, then the command, then its parameters
				int subType = virtualData[capsPos] & 0xFF;
				capsPos--;
				// Rejects a parameter count that would reach below the payload cursor.
				if (capsPos - subType < from)
					throw new V3ExpanderException("***Special command length " + subType + " exceeds packet***");
				switch(virtualData[capsPos]) {
					case V3_DEFINE_NR_OF_CODERS:
						// Allowed only while the native coder is not yet fully initialized; the
						// coder count is the first parameter byte.
						if (subType >= 0x01 && m_bExpansionEnabled && !m_v3NativeCoder.getFullyInitialized(m_v3NativeCoder.nativeHandle)) {
							numberOfCoders = virtualData[capsPos - 1] & 0xff;
                            m_v3NativeCoder.v3FinishInitialization(m_v3NativeCoder.nativeHandle, (short)numberOfCoders, DEFAULT_MAX_VIRTUAL_WRITE_LENGTH);
						} else throw new V3ExpanderException("***Illegal use of V3_DEFINE_NR_OF_CODERS - fatal error***");
						break;

					case V3_ASSIGN_CODER_TO_CHANNEL:
                        if (subType >= 0x02  && m_bExpansionEnabled) {
                            int coder = virtualData[capsPos - 2] & 0xFF;
                            // The channel is at capsPos-1 and the coder at capsPos-2; the mapping
                            // is stored before the coder number is checked.
                            channelMap.put(virtualData[capsPos - 1] & 0xFF, coder);
                            if (coder >= numberOfCoders)
                                throw new V3ExpanderException("***Coder number too great***");
                        } else throw new V3ExpanderException("*** Illegal use of " +
                                "V3_ASSIGN_CODER_TO_CHANNEL - fatal error ***");
                        break;

					case V3_INIT_SPECIAL_THINWIRE_CHANNEL:
						if (subType < 3 && !m_bExpansionEnabled)
							throw new V3ExpanderException("*** Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error ***");
						if (capsPos - 2 < from)
							throw new V3ExpanderException("*** Illegal use of V3_INITIALISE_SPECIAL_THINWIRE - fatal error ***");
						int reduxStart = virtualData[capsPos - 1];
						int reduxCount = virtualData[capsPos - 2];
						// The special channel is mapped to one past the start coder, and start
						// plus count must not exceed numberOfCoders.
						channelMap.put(SPECIAL_THINWIRE_CHANNEL, reduxStart + 1);
						if (reduxStart + reduxCount > numberOfCoders)
							throw new V3ExpanderException("***Too many coders***");
						break;

					case V3_LIGHTWEIGHT_OBJECT_COMPRESSION:
						if (subType >= 0 && m_bExpansionEnabled) {
              m_v3NativeCoder.v3SetLightObjectParsing(m_v3NativeCoder.nativeHandle);
						} else throw new V3ExpanderException("***Illegal use of V3_LIGHTWEIGHT_OBJECT_COMPRESSION - fatal error ***");
						break;

					case V3_HEAVYWEIGHT_OBJECT_COMPRESSION:
						if (subType >= 0 && m_bExpansionEnabled) {
              m_v3NativeCoder.v3SetHeavyObjectParsing(m_v3NativeCoder.nativeHandle);
						} else throw new V3ExpanderException("***Illegal use of V3_HEAVYWEIGHT_OBJECT_COMPRESSION - fatal error ***");
						break;

					default:
						// Unknown commands are only logged; the step below still skips their
						// parameters, so parsing continues.
						Logger2.debug("expand", "ExpandPacket: Unrecognised special command " + virtualData[capsPos]);
						break;
				}
				// capsPos sits on the command byte; with subType 2 it moves three bytes back, past
				// the command and both parameters, to the next control byte.
				capsPos -= (subType + 1);
			}
			else {
				// Get length of data
				int lengthByte = virtualDataBuffer[capsPos--] & 0xFF;
				int encodedLength = lengthByte & 0x7F; // 7 bits
				// The length is a 7-bit group varint read backwards, at most three bytes. Example:
				// 0x85 then 0x02 gives 5 | (2 << 7) = 261.
				for (int shift = 7; (lengthByte & 0x80) != 0; shift += 7) {
					if (shift >= 21 || capsPos < from)
						throw new V3ExpanderException("***Corrupt data length " + lengthByte + "***");
					lengthByte = virtualDataBuffer[capsPos--] & 0xFF;
					encodedLength |= lengthByte << shift;
				}

				if (compressed) {
					if (m_bExpansionEnabled) {
						Integer decoder = (Integer) channelMap.get(channel);
						if (decoder == null)
							throw new V3ExpanderException("***Undefined decoder***");
						else {
							try {
                m_v3NativeCoder.v3Expander(
                        m_v3NativeCoder.nativeHandle,
                        m_historyBuffer, channel, decoder, virtualData, from, lastPos - 2, encodedLength,
                        m_expansionResult);
							}catch(V3ExpanderException v3EE) {
                Logger2.error(TAG, Logger2.getStackTraceString(v3EE));
								throw v3EE;
							}

							// Did it consume more than it should have?
							if (from + m_expansionResult[1] > capsPos + 1)
								throw new V3ExpanderException("***Consumed length " + m_expansionResult[1] + " too long***");
							// Remapped only after the coder lookup, so the output header names
							// channel 0x09 while the decoder came from channel 61.
							if (channel == SPECIAL_THINWIRE_CHANNEL)
								channel = 0x09; // Thinwire

							from += m_expansionResult[1];

							if (channel != BASE_CHANNEL)
								addChannelHeader(channel, m_expansionResult[0]);

							outputBuffer.appendBytes(m_historyBuffer, m_expansionResult[2], m_expansionResult[0]);
						}
					}
					else throw new V3ExpanderException("***Expansion not enabled (1)***");
				}
				else {
					// For raw data the length's low bit says whether the sender also reduced it.
					// Example: 261 means reduced, with 130 data bytes.
					boolean packetReduced = (encodedLength & COMPRESSION_MASK) != UNCOMPRESSED;
					encodedLength >>>= 1; // Remove compression flag

					if (from + encodedLength > capsPos + 1)
						throw new V3ExpanderException("***Data length " + encodedLength + " too long***");

					if (channel != BASE_CHANNEL)
						addChannelHeader(channel, encodedLength);

					outputBuffer.appendBytes(virtualData, from, encodedLength);

					// Keep history buffer in sync
					if (packetReduced) {
						if (m_bExpansionEnabled) {
							int decoder = (Integer) channelMap.get(channel);
              m_v3NativeCoder.v3Reducer(
                      m_v3NativeCoder.nativeHandle, m_historyBuffer, channel, decoder,
                      virtualData, from, encodedLength, null, 0, 0, m_reductionOutParameters);
						}
						else throw new V3ExpanderException("***Expansion not enabled (2)");
					}

					from += encodedLength;
				}
			}
		}

		return outputBuffer.size;
	}

	public void init(int SDWinBufSize, int compPackMax) {
		// Sizes with bit 0x100 set are rejected; zero or negative sizes turn expansion off, so
		// compressed or reduced data then throws in expand.
		if ((SDWinBufSize & 0x100) != 0)
			throw new IllegalArgumentException("Illegal power for V3 Expander (" + SDWinBufSize + ")");
		else if (SDWinBufSize > 0) {
			int[] rc = new int[1];
      m_v3NativeCoder = new V3NativeCoder();
      m_v3NativeCoder.nativeHandle =
              m_v3NativeCoder.v3InitReducerExpander(
                      SDWinBufSize, DEFAULT_SVR_TO_CLT_CODERS, false, rc);
			m_historyBufferLength = rc[0];
			m_historyBuffer = new byte[m_historyBufferLength ];
			m_bExpansionEnabled = true;
		}
		else
			m_bExpansionEnabled = false;

		// Runs in both branches, so channel-to-coder assignments never carry over from a previous
		// init.
		channelMap.clear();

	}
}
