package app.cgp;

import android.util.Base64;

import app.logging2.Logger2;
import app.network.ica.IcaNetworkState;
import com.pelvaro.hdx.client.HdxUtil;
import connection.lease.LeaseLaunchTracker;
import display.LogUtils;
import capability.AckCapability;
import capability.BindCapability;
import capability.ClientInfoCapability;
import capability.ForwardCapability;
import capability.ReliabilityCapability;
import capability.SecurityContextCapability;
import capability.SecurityTicketCapability;
import capability.ServerInfoCapability;
import capability.WindowCapability;
import com.pelvaro.hdx.client.util.IntHashtable;
import util.VarInt;

import java.net.ProtocolException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class CgpCore {

	// core states
	private static final int STATE_NOT_CONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_SUSPENDED = 3;
	private static final int STATE_RESUMING = 4;
	private static final int STATE_CLOSED = 5;

	private final ChannelCallback transport;
	private final CgpCoreListener listener;

	private ChannelService[] bindServices;
	private ChannelService[] services;

	/**
	 * the current CGP core state.
	 */
	int coreState = 0;

	/**
	 * True while the implementation is waiting for a CGP_FINISH_RESPONSE after the implementation has sent a
	 * CGP_FINISH_REQUEST.
	 */
	private boolean closing = false;

	/**
	 * True if the remote peer has requested to close the CGP connection and is waiting for this side to send a
	 * CGP_FINISH_RESPONSE
	 */
	private boolean finishReceived = false;

	/**
	 * finish ack received.
	 */
	private boolean finishAcked = false;

	// services by their service id
	private final IntHashtable serviceById = new IntHashtable();

	// data members for parsing
	private int parseState = -1;
	private final ByteBuffer2 receiveBuffer = new ByteBuffer2();
	private int payloadLength;
	private int command;

	// data members to manage channels
	private final IntHashtable channelTable = new IntHashtable();
	private Channel currentChannel;
	private Channel realtimeChannel = null;
	private volatile int nextChannelId = 0;

	// data members for reliable communication
	private boolean reliable = false;
	private LinkedList unackedPackets = new LinkedList();
	private int unackedBytes = 0;
	private int reconnectId;
	private byte[] reconnectTicket = null;
	private Payload[] bindCapabilities = null;

	private int sentCount = 0;

	private int ackedMark = 0;
	private int oldestRetained = 1;

	// security ticket
	private boolean hasTicket = false;
	private byte[] securityTicket;
	private int ticketType;
	boolean secondHopPending = false;

	private static final byte[] EMPTY = new byte[0];

	/**
	 * Creates a new CGPCore. This core is not connected by default. you need to call
	 * {@link CgpCore#connect()} before it can be used.
	 * @param listener the listener that will get notifications from the cgp core
	 * @param services a list of the services that we can support.
	 * @param transport receives the security ticket and forward capability data
	 */
	public CgpCore(CgpCoreListener listener, ChannelService[] services, ChannelCallback transport) {
		this.listener = listener;
		this.transport = transport;

		// keep a copy of the services so that we can
		// create the capabilities when connecting
		this.bindServices = services.clone();
		for (int i = 0; i < bindServices.length; i++) {
			app.cgp.ChannelFactory factory = new ChannelFactory(bindServices[i]);
			bindServices[i].register(factory);
		}
	}

	/**
	 * Get connected flag
	 * @return false if connecting or closed, true if connected
	 */
	public synchronized boolean isConnected() {
		return coreState == STATE_CONNECTED;
	}

	/**
	 * Closes the connection by sending a CGP_FINISH_REQUEST.
	 * @param restart true to request a restart instead of a close
	 * @throws IllegalStateException if the core is not connected
	 */
	public synchronized void close(boolean restart) {
		Logger2.debug("Network", "called cgpCore.close with restart =" + restart);
		// make sure we are actually connected
		if (coreState != STATE_CONNECTED) {
			throw new IllegalStateException("The CGPCore has not been connected");
		}

		// clean up and send the finish request
		suspendServices();
		closing = true;
		int subCommand = restart ? 1 : 0; // 1 = restart, 0 = close
		sendFinishRequest(subCommand);
	}


	/**
	 * Suspends a reliable connection so that it can later be resumed with {@link #resume()}.
	 * Only connected sessions can be suspended.
	 * @see #resume()
	 */
	public synchronized void suspend() {
		if (coreState != STATE_CONNECTED) {
			throw new IllegalStateException("The CGPCore is not connected");
		}
		if (!reliable) {
			throw new IllegalStateException("The CGP session is not reliable, cannot suspend");
		}
		changeState(STATE_SUSPENDED);
	}

	/**
	 * Notifies the bound services and the listener that output has been closed.
	 */
	void suspendServices() {
		for (int i = 0; i < services.length; i++) {
			services[i].onStop();
		}
		listener.onOutputClosed();
	}

	/**
	 * Sends the CGP signature followed by the bind request.
	 * @throws IllegalStateException if the core has already been connected
	 */
	public synchronized void connect() {
		if (coreState != STATE_NOT_CONNECTED) {
			throw new IllegalStateException("The CGPCore has already been connected");
		}

		changeState(STATE_CONNECTING);

		Payload[] capabilities = collectCapabilities();
		if (reliable)
			bindCapabilities = capabilities;
		byte[] packet = encodeCapabilities(capabilities);	//capabilities related data

		// prepend the connection signature 
		byte[] signature = CgpConstant.SIGNATURE;
		int headerLen = signature.length;
		byte[] tmp = new byte[headerLen + packet.length];
		System.arraycopy(signature, 0, tmp, 0, headerLen);
		System.arraycopy(packet, 0, tmp, headerLen, packet.length);
		packet = tmp;

		writeToTransport(packet, 0, packet.length);

		parseState = 0;
	}


	/**
	 * Called with data received from the gateway. The data is reassembled into packets and every
	 * complete packet is processed.
	 *
	 * @param data the data bytes
	 * @param offset the offset into the data
	 * @param length the number of bytes 
	 * @throws ProtocolException If the data is not valid or the core is not connected/connecting
	 * @throws IllegalStateException If a state machine error is detected
	 */
	public synchronized void receive(byte[] data, int offset, int length) throws ProtocolException {

		// check that we are connecting/connected/resuming when receiving data 
		if (coreState != STATE_CONNECTING && coreState != STATE_RESUMING && coreState != STATE_CONNECTED)
			throw new ProtocolException("Can't receive data, not connected/connecting");


		while (length > 0) {
			switch (parseState) {
			case -1:
				throw new IllegalStateException("Not ready for data");

			/*
			 * state 0: the stream starts with the CGP signature,
			 * which is collected like the payload of a packet
			 */
			case 0:
				// The signature has no length or command byte, so it is collected as a payload of
				// known length with the pseudo command -1, which processCommand and
				// parseHeaderExtensions treat specially.
				receiveBuffer.setPosition(0);
				receiveBuffer.setRemaining(0);
				payloadLength = CgpConstant.SIGNATURE.length;
				command = -1;

				parseState = 4;
				break;

				/* state 1 -> 2 or 3: read length of following data
				 * state 2 -> 3: read second length byte
				 * state 3 -> 4: read command
				 * state 4 -> 1: read payload and process the packet
				 */

			case 1: { // first length byte
				// The packet length is one or two bytes. With the high bit clear the byte is the
				// whole length; with it set its low 7 bits are the low part and the next byte
				// supplies bits 7 and up. For example 0x85 0x02 gives 5 | (2 << 7) = 261.
				byte first = data[offset];
				payloadLength = first;
				offset++;
				length--;
				if ((first & 0x80) == 0) {
					parseState = 3;
					break;
				}
				payloadLength = (first & 0x7F);
				parseState = 2;
				// The second length byte may arrive in a later call, so parsing stops here and
				// resumes in state 2.
				if (length == 0)
					break;
			}
				//$FALL-THROUGH$

			case 2: // second length byte
				payloadLength = ((data[offset] & 0xFF) << 7) | payloadLength;
				length--;
				parseState = 3;
				offset++;
				if (length == 0)
					break;
				//$FALL-THROUGH$

			case 3: // collect command, decrement payload length
				// The length on the wire covers the command byte as well, so a length of 0 cannot
				// be valid and is rejected.
				payloadLength--;  // command is counted as part of packet length
				if (payloadLength < 0) {
					throw new ProtocolException("Invalid packet length");
				}
				command = data[offset] & 0xFF;
				offset++;
				length--;
				parseState = 4;
				// The buffer is reset for each packet; the array itself is kept and reused if it
				// is large enough.
				receiveBuffer.setPosition(0);
				receiveBuffer.setRemaining(0);

				// wait for more data unless the packet has no payload
				if (length == 0 && payloadLength != 0)
					break;
				//$FALL-THROUGH$

			case 4: // collect payload (associated with command) into a ByteBuffer2
				if (payloadLength > 0) {
					int buflen = receiveBuffer.getData().length;
					// The buffer only grows, so after one large packet later packets reuse that
					// array.
					if (buflen < payloadLength) {
						// make bigger buffer
						receiveBuffer.setData(new byte[payloadLength]);
					}
					// Copies no more than this packet still needs; the rest of the input stays for
					// the next packet in the loop.
					int n = Math.min(length, payloadLength -
											receiveBuffer.getRemaining());
					System.arraycopy(data, offset, receiveBuffer.getData(), 
										receiveBuffer.getRemaining(), n);
					receiveBuffer.setRemaining(receiveBuffer.getRemaining() + n);
					offset += n;
					length -= n;
				}
				
				// A packet is handled only once its whole payload is present. Until then the
				// signature alone is checked against the bytes received so far, so a wrong peer is
				// rejected early.
				if (receiveBuffer.getRemaining() == payloadLength) {
					processCommand(command, receiveBuffer);
					parseState = 1;
				} else {
					// the signature is checked while it arrives
					checkSignature(command, receiveBuffer);
				}
				// Once more than 5 received packets are unacknowledged, an empty NOP is sent; as a
				// reliable packet its header carries the pending ack count.
				if (shouldSendAck()) {
					sendNop();
				}
				break;

			default:
				throw new IllegalStateException("Unknown state in packet parsing");
			}
		}
	}

	/**
	 * set security information.  This is only valid when the core is NOT connected.
	 *
	 * @param type the security ticket type; only type 0 is supported
	 * @param data the security ticket
	 *
	 * @exception IllegalStateException when the core is connected
	 */
	public synchronized void setSecurityTicket(int type, byte[] data) {
		if (coreState != STATE_NOT_CONNECTED) {
			throw new IllegalStateException("You can only set a security ticket before the CGPCore has been connected");
		}

		if (type != 0) {
			throw new IllegalArgumentException("Unknown security ticket type");
		}

		hasTicket = true;
		ticketType = type;
		// make a copy of the security data
		securityTicket = data.clone();
	}

	/**
	 * Enables session reliability. This must be called before the
	 * CGPCore is connected.
	 * @throws IllegalStateException if the CGPCore is no longer in the not connected state
	 */
	public synchronized void enableReliability() {
		if (coreState != STATE_NOT_CONNECTED) {
			throw new IllegalStateException("You can only enable reliability before the CGPCore has been connected");
		}
		reliable = true;
	}

	/**
	 * Sends data on the given channel as a CGP_DATA packet.
	 * @param channel the channel to send on
	 * @param data the data buffer
	 * @param offset the offset into the data
	 * @param len the number of bytes to send
	 */
	synchronized void sendData(Channel channel, byte[] data, int offset, int len) {
		Logger2.debug("Network", "CGPCore. SendData()");
		// The channel id is a variable-length integer placed before the data in the CGP_DATA
		// payload.
		byte[] packet = new byte[VarInt.sizeOf(channel.id)];
		VarInt.writeVarInt(packet, 0, channel.id);
		// buildPacket always copies whole arrays, so a sub-range is copied out first.
		if (offset != 0 || len != data.length) {
			byte[] sub = new byte[len];
			System.arraycopy(data, offset, sub, 0, len);
			data = sub;
		}
		Logger2.debug("Network", "send packet CGP_DATA");
		buildPacket(9, new byte[][] { packet, data }, true);
	}

	/**
	 * Sends a realtime data packet, carrying the pending ack count when there is one.
	 * @param packet packet to be sent
	 * @param offset offset in the packet
	 * @param len length of the packet
	 */
	synchronized void sendPacket(byte[] packet, int offset, int len) {
		// This resets ackedMark. The returned count must therefore go out in this packet, or those
		// acks are lost.
		int ackedCount = pendingAckCount();

		// add the packet length
		int packetLen = len + 1; // length plus command id

		// add the ack count
		if (ackedCount != 0) {
			packetLen += VarInt.sizeOf(ackedCount);
		}

		byte[] cgpHeader = new byte[VarInt.encodedSize(packetLen)];
		int offs = VarInt.writeVarInt(cgpHeader, 0, packetLen);

		// put the real-time data command and ack count
		int ackHoldBuf = -1;
		if (ackedCount == 0) {
			cgpHeader[offs++] = 10; // realtime data
		} else {
			// Command 11 puts the ack count first in the payload, before the realtime data.
			cgpHeader[offs++] = 11; // realtime data with ack count
			ackHoldBuf = offs;
			offs = VarInt.writeVarInt(cgpHeader, offs, ackedCount);
		}

		// copy the actual packet data
		System.arraycopy(packet, offset, cgpHeader, offs, len);

		// The packet is still built and queued when the core is not connected, so it can be resent
		// after a resume.
		if (coreState == STATE_CONNECTED) {
			writeToTransport(cgpHeader, 0, cgpHeader.length);
		}

		// the queued copy carries an ack count of zero
		if (ackHoldBuf != -1) {
			if (VarInt.sizeOf(ackedCount) > 1) {
				cgpHeader[ackHoldBuf] = (byte)0x80;
				cgpHeader[ackHoldBuf + 1] = 0;
			} else {
				cgpHeader[ackHoldBuf] = (byte)0;
			}
		}
		// On a session that is not reliable queueUnacked does nothing, so nothing is kept for
		// resending.
		queueUnacked(cgpHeader);
	}


	/**
	 * add packet to unack list
	 */
	private synchronized void queueUnacked(byte[] packet) {
		// don't do this if we won't be able to unqueue them
		if (!reliable)
			return;
		
		// add packet to queue and update unack bytes count
		unackedPackets.add(packet);
		unackedBytes += packet.length;
	}

	private void sendNop() {
		Logger2.debug("Network", "send packet CGP_NOP");
		// The empty payload still carries the reliability header, which is how a standalone ack is
		// sent.
		sendCommand(5, EMPTY, true);
	}

	private byte[] sendCommand(int cmd, byte[] payload, boolean requiresAck) {
		byte[][] payloads = new byte[][] { payload };
		return buildPacket(cmd, payloads, requiresAck);
	}

	private synchronized byte[] buildPacket(int cmd, byte[][] payloads, boolean requiresAck) {

		// determine the needed size
		int packetLen = 0;
		for (int i = 0; i < payloads.length; i++) {
			packetLen += payloads[i].length;
		}
		// The flags byte is always present here, even when it is zero. Signature and realtime
		// packets are the only ones built without it.
		packetLen += 1;	// space for the CGP command value
		packetLen += 1;	// space for the header extension flags

		int ackedCount = 0;
		int ackFlags = 0;
		boolean ackReq = false;
		if (requiresAck) {
			if (reliable) {
				// Only reliable packets take acks along with them. This call moves ackedMark, so
				// the count must be written below.
				ackedCount = pendingAckCount();
				// adjust the packet length for the reliability header
				packetLen += 1;
				packetLen += ackedCount > 0 ? VarInt.sizeOf(ackedCount) : 0;
				// Bit 3 of the flags enables header extension id 3, the reliability header,
				// matching how parseHeaderExtensions maps bit j to id j.
				ackFlags = 8; // reliability header extension present
				ackReq = true;
			} else {
				// keep it zero if we are not reliable
				ackReq = false;
			}
		}

		byte[] cgpHeader = new byte[VarInt.encodedSize(packetLen)];
		int offs = VarInt.writeVarInt(cgpHeader, 0, packetLen);
		cgpHeader[offs++] = (byte)cmd;
		cgpHeader[offs++] = (byte)ackFlags;

		int ackHoldBuf = -1;
		if (ackReq) {
			if (ackedCount > 0) {
				// requires ack and carries an ack count
				cgpHeader[offs++] = 3;
				ackHoldBuf = offs;
				offs = VarInt.writeVarInt(cgpHeader, offs, ackedCount);
			} else {
				// requires ack only
				cgpHeader[offs++] = 1;
			}
		}

		// copy all of the packet data to the final array
		for (int i = 0; i < payloads.length; i++) {
			System.arraycopy(payloads[i], 0, cgpHeader, offs, payloads[i].length);
			offs += payloads[i].length;
		}

		// As in sendPacket, a packet built while suspended or resuming is only queued, and goes
		// out when the unacked queue is replayed after the bind response.
		if (coreState == STATE_CONNECTED) {
			writeToTransport(cgpHeader, 0, cgpHeader.length);
		}

		// if an ack header is required, then add the packet to unacked queue
		if (ackReq) {
			// the queued copy carries an ack count of zero
			if (ackHoldBuf != -1) {
				if (VarInt.sizeOf(ackedCount) > 1) {
					cgpHeader[ackHoldBuf] = (byte)0x80;
					cgpHeader[ackHoldBuf + 1] = 0;
				} else {
					cgpHeader[ackHoldBuf] = (byte)0;
				}
			}
			queueUnacked(cgpHeader);
		}
		return cgpHeader;
	}

	synchronized void removeChannel(Channel channel) {
		channelTable.remove(channel.id);
		if (realtimeChannel == channel) {
			realtimeChannel = null;
		}
	}

	/**
	 * Only the move to STATE_CONNECTED is reported to IcaNetworkState.
	 */
	void changeState(int state) {
		Logger2.debug("Network", "changeCoreState:" + state);
		coreState = state;
		// mark the network state as connected
		if (state == STATE_CONNECTED) {
			IcaNetworkState.markCgpStatusConnected();
		}
	}


	/*  start of receive() side methods
	 */


	private void checkSignature(int command, ByteBuffer2 dataBuffer)
			throws ProtocolException {
		if (command == -1) {
			// A copy is checked, so this partial check does not consume the bytes that the full
			// check reads once the signature is complete.
			checkCgpSignature(new ByteBuffer2(dataBuffer));
		}
	}


	/**
	 * Parses and handles a command packet.
	 * @param command the command byte from the packet
	 * @param bufferIn a buffer with the remainder of the packet
	 * @throws ProtocolException if the packet is invalid or not expected
	 */
	private void processCommand(int command, ByteBuffer2 bufferIn) throws ProtocolException
	{
		ByteBuffer2 buffer = parseHeaderExtensions(command, bufferIn);

		// Until the bind response arrives, only the signature and CGP_BIND_RESPONSE are accepted.
		if ((coreState == STATE_CONNECTING || coreState == STATE_RESUMING) && 
			(command != 2 && command != -1)) {
			throw new ProtocolException("Command " + command + " not expected before BIND_RESPONSE");
		}

		// The flag survives only while a finish request is the next command. Any other command
		// clears it, so processFinishRequest sees it set only when the finish came straight after
		// the bind.
		if (secondHopPending && command != 3) {
			secondHopPending = false;
		}
		// process the command
		switch (command) {
		case -1:
			Logger2.debug("Network", "CGP_SIGNATURE_COMMAND");
			checkCgpSignature(buffer);
			break;
		case 9: // CGP_DATA
			processChannelData(buffer);
			break;
		case 3:
			Logger2.debug("Network", "CGP_FINISH_REQUEST");
			processFinishRequest(buffer);
			break;
		case 4:
			Logger2.debug("Network", "CGP_FINISH_RESPONSE");
			processFinishResponse(buffer);
			break;
		case 5: // CGP_NOP
			processNop(buffer);
			break;
		case 2:
			Logger2.debug("Network", "CGP_BIND_RESPONSE");
			processBindResponse(buffer);
			break;
		case 7:
			Logger2.debug("Network", "CGP_CHANNEL_OPEN_RESPONSE");
			processChannelOpenResponse(buffer);
			break;
		case 6:
			Logger2.debug("Network", "CGP_CHANNEL_OPEN_REQUEST");
			rejectChannelOpen(buffer);
			break;
		case 1:
			Logger2.debug("Network", "CGP_BIND_REQUEST");
			rejectBindRequest(buffer);
			break;
		case 10: // realtime data
			processRealtimeData(buffer);
			break;
		case 11: // realtime data with ack count
			processAck(buffer);
			break;
		case 8:
			Logger2.debug("Network", "CGP_CHANNEL_CLOSE");
			processChannelClose(buffer);
			break;
		default: // unexpected command
			throw new ProtocolException("Unknown command " + command);
		}
	}

	/**
	 * Processes the CGP header extensions applicable to this packet
	 * @param command the command for this packet
	 * @param buffer the packet buffer
	 * @return a copy of the buffer to read the packet payload from
	 * @throws ProtocolException if the header extensions are invalid
	 */
	private ByteBuffer2 parseHeaderExtensions(int command, ByteBuffer2 buffer)
			throws ProtocolException {

		// Works on a copy, so the read position of the receive buffer does not move.
		buffer = new ByteBuffer2(buffer);

		// the signature and realtime data commands carry no header extensions
		if (command == -1 || command == 10 || command == 11) {
			return buffer;
		}

		// CGP_BIND_REQUEST and CGP_BIND_RESPONSE
		if (command == 1 || command == 2) {
			// Bind packets carry a flags byte that must be zero.
			if (buffer.readUnsignedByte() != 0) {
				throw new ProtocolException("CGP_BIND_REQUEST/RESPONSE must not have header extensions");
			}
			return buffer;
		}

		// Each flags byte holds 7 extension bits plus a continuation bit (0x80). At most 224 / 7 =
		// 32 flag bytes are read.
		int enabledHeaderExtension[] = new int[224];
		int enabledCount = 0;
		int headerExtensionId = 0;
		int flags;
		do {
			flags = buffer.readUnsignedByte();

			// check for header extensions in this byte
			for (int j = 0; j < 7; j++) {
				if ((flags & (1 << j)) != 0) {
					enabledHeaderExtension[enabledCount] = headerExtensionId + j;
					enabledCount++;
				}
			}

			// advance to the next flag byte
			headerExtensionId += 7;
		} while ((flags & 0x80) == 0x80 && headerExtensionId < 224);

		// make sure no illegal header extension ids were received
		if (headerExtensionId > 224) {
			throw new ProtocolException("Too many header extension flag bytes");
		}

		ByteBuffer2 bufHeaderCur = buffer;

		for (int i = 0; i < enabledCount; i++) {
			int id = enabledHeaderExtension[i];
			switch (id) {
			case 0:
				// Extension 0 limits the reads of the later extensions to the stated length.
				int expectedLen = bufHeaderCur.readVarInt();
				bufHeaderCur = bufHeaderCur.slice(expectedLen);
				break;
			case 1:
				throw new UnsupportedOperationException("Channel monitoring is not supported");
			case 2:
				throw new UnsupportedOperationException("Compression is not supported");
			case 3:
				if (!reliable) {
					throw new ProtocolException("Reliabilty header received but reliability not enabled");
				}
				// The reliability header is read from the same buffer as the payload, so it is
				// consumed before the command handler reads the body.
				processReliabilityHeader(bufHeaderCur);
				break;
			default:
				throw new ProtocolException("Unknown header extension");
			} // end of switch statement
		} // end of for loop

		return buffer;
	}

	/**
	 * Reads the reliability header: bit 0 marks a packet that requires an ack,
	 * bit 1 an ack count that follows.
	 * @param buffer the header buffer
	 * @throws ProtocolException if the ack count is invalid
	 */
	private void processReliabilityHeader(ByteBuffer2 buffer) throws ProtocolException {
		int headerFlag = buffer.readUnsignedByte();

		// Bit 0 counts the packet toward the acks this side owes the peer.
		if ((headerFlag & 1) != 0) {
			sentCount++;
		}

		// Bit 1 means the peer acks that many of the packets this side sent.
		if ((headerFlag & 2) != 0) {
			int Acked = buffer.readVarInt();
			unackPackets(Acked);
		}
	}


	void sendFinishRequest(int subType) {
		Logger2.debug("Network", "send packet CGP_FINISH_REQUEST");
		// Finish packets are sent without the reliability header, so they are never queued for
		// resending.
		sendCommand(3, new byte[] { (byte)subType, 0 }, false);
		Logger2.debug("Network", "finished send packet CGP_FINISH_REQUEST");
	}

	void sendFinishResponse(int subType) {
		Logger2.debug("Network", "send packet CGP_FINISH_RESPONSE");
		sendCommand(4, new byte[] { (byte)subType, 0 }, false);
		Logger2.debug("Network", "Finished send packet CGP_FINISH_RESPONSE");
	}


	/**
	 * Called when we receive a response from the bind request we sent
	 */
	private void processBindResponse(ByteBuffer2 buffer) throws ProtocolException {
		int reservedByte1 = buffer.readReserved();
		int reservedByte2 = buffer.readReserved();
		int vcChannels = buffer.readVarInt();
		// Each capability length includes its 6 header bytes: a 2-byte id, a 2-byte version and 2
		// reserved bytes.
		for (int i = 0; i < vcChannels; i++) {
			int dataLen = buffer.readVarInt();
			if (dataLen < 6) {
				throw new ProtocolException("Invalid capability length " + dataLen);
			}
			int capabilityId = buffer.readShort();
			int capabilityVersion = buffer.readShort();
			int reservedByte3 = buffer.readReserved();
			int reservedByte4 = buffer.readReserved();

			// The slice bounds the capability body, so a handler cannot read into the next
			// capability.
			ByteBuffer2 bBuffer = buffer.slice(dataLen - 6);


			switch (coreState) {
			case STATE_CONNECTING:
				dispatchCapability(capabilityId,
						capabilityVersion,
						bBuffer);
				break;

			case STATE_RESUMING:
				dispatchBindCapability(capabilityId,
						capabilityVersion,
						bBuffer);
				break;

			default:
				throw new IllegalStateException("Bind response when not in appropriate state");
			}
		}
		// On resume, every packet the peer has not acked is resent in order before the state
		// becomes connected, so new packets cannot get ahead of them.
		int previousState = coreState;
		if (previousState == STATE_RESUMING) {
			for (Object object : unackedPackets) {
				byte[] cgpHeader = (byte[]) object;
				writeToTransport(cgpHeader, 0, cgpHeader.length);
			}
		}
		changeState(STATE_CONNECTED);
		if (previousState == STATE_CONNECTING) {
			Logger2.debug("Network", "processBindResponse() -> Calling sesnAccepted");
			listener.sessionAccepted();
		} else {
			// previousState == STATE_RESUMING
			Logger2.debug("Network", "processBindResponse() -> Calling sesnResumed()");
			listener.sessionResumed();
		}

	}


	/**
	 * Handles a CGP_FINISH_REQUEST from the remote side and answers it with a CGP_FINISH_RESPONSE.
	 * @param data the packet payload
	 */
	void processFinishRequest(ByteBuffer2 data) throws ProtocolException
	{
		Logger2.debug("Network", "processFinishRequest called");
		int subtype = data.readUnsignedByte();
		// A missing reserved byte is tolerated here, although processFinishResponse does not
		// tolerate it.
		try { //subcommandsize, unused
			data.readReserved();
		} catch (Exception e) {
		}

		// 0 = close, 1 = restart
		if (subtype != 0 &&
			subtype != 1) {
			throw new ProtocolException(
				"Only CLOSE and RESTART finish sub commands are supported");
		}

		finishReceived = true;
		if (secondHopPending) {
			IcaNetworkState.markCgpFinishRequestReceived();
			IcaNetworkState.markConnectedViaGateway();
			Logger2.debug("Network", "SecondHopBlockTCPFallbackHandler is marked");
		}

		// Closing and finishAcked together mean our request was already answered, so this request
		// completes the close, once its response is out: packets go out only while connected.
		if (closing) {
			// finish process initiated by the core
			Logger2.debug("Network", "Finish initiated true");
			sendFinishResponse(subtype);
			if (finishAcked) {
				// both sides have sent a finish request
				changeState(STATE_CLOSED);
				notifyConnectionClosed();
			}
		} else {
			// process initiated by the other side
			suspendServices();
			sendFinishResponse(subtype);
			sendFinishRequest(subtype);
		}
	}

	/**
	 * Notifies the bound services and the listener that the connection has closed.
	 */
	private void notifyConnectionClosed() {
		Logger2.debug("Network", "notifyConnectionClosed is called");
		for (int i = 0; i < services.length; i++) {
			services[i].onStart();
		}
		listener.onIdle();
	}

	/**
	 * Validates the signature.
	 */
	private void checkCgpSignature(ByteBuffer2 inBuf) throws ProtocolException {
		int ind = 0;
		// Checks only as many bytes as have arrived, so it also works on a partial signature.
		while (inBuf.getRemaining() > 0) {
			if ((byte)inBuf.readUnsignedByte() != CgpConstant.SIGNATURE[ind++]) {
				throw new ProtocolException("Unrecognised CGP signature");
			}
		}
	}

	private void processNop(ByteBuffer2 packet) {
		// nop, no action required
	}

	/**
	 * Called when the client receives a FinishResponse. Closes the connection once
	 * both sides have finished.
	 */
	private void processFinishResponse(ByteBuffer2 packet) throws ProtocolException
	{
		Logger2.debug("Network", "processFinishResponse()");

		int subtype = packet.readUnsignedByte();
		packet.readReserved(); //reserved
		Logger2.debug("Network", "subCommand = " 
					+ LogUtils.getTag(CgpConstant.class, "CGP_FINISH_TYPE_", subtype));
		
		// 0 = close, 1 = restart
		if (subtype != 0 &&
			subtype != 1) {
			throw new ProtocolException(
				"Only CLOSE and RESTART finish sub commands are supported");
		}

		finishAcked = true;
		// The connection closes when the peer started the exchange, or when our request was
		// answered after the peer's request had arrived. Otherwise the close waits for the peer's
		// finish request.
		if (!closing || finishReceived) {
			changeState(STATE_CLOSED);
			notifyConnectionClosed();
		}
		
	}

	/**
	 * Bind requests from the remote side are not supported.
	 */
	private void rejectBindRequest(ByteBuffer2 d) throws ProtocolException {
		throw new ProtocolException("CGP_BIND_REQUEST not supported");
	}

	/**
	 * Channel open requests from the remote side are not supported.
	 */
	private void rejectChannelOpen(ByteBuffer2 d) {
		throw new UnsupportedOperationException("CGP_CHANNEL_OPEN_REQUEST not supported");
	}

	/**
	 * Processes the CGP channel open response packet
	 */
	private void processChannelOpenResponse(ByteBuffer2 packet)
			throws ProtocolException {
		int channelId = packet.readVarInt();
		int bCanStart = packet.readShort();
		int bCanStop = packet.readShort();
		packet.readReserved(); // ignored
		packet.readReserved(); // ignored
		int cbExtra = packet.readVarInt();

		currentChannel = findChannel(channelId);
		if (currentChannel == null) {
			throw new ProtocolException("Unknown channel");
		}
		// The service sees the response before the channel may be destroyed for a non-zero
		// bCanStart.
		currentChannel.service.onChannelData(currentChannel, packet, bCanStart, bCanStop);
		if (bCanStart != 0) {
			currentChannel.destroy();
		}
	}

	/**
	 * CGP_CHANNEL_CLOSE means the remote side is closing a channel
	 */
	private void processChannelClose(ByteBuffer2 packet) throws ProtocolException
	{
		int channel = packet.readVarInt();
		//Reserved, ignored
		packet.readReserved();
		packet.readReserved();
		int bStart=packet.readShort();
		int bStop=packet.readShort();

		Channel conn = findChannel(channel);

		if (conn == null) {
			throw new ProtocolException("Unknown channel");
		}

		conn.onRemoteClose( bStart, bStop);
	}

	/**
	 * Processes CGP data received for a channel: a flags byte, the channel id and the data.
	 */
	private void processChannelData(ByteBuffer2 packet) throws ProtocolException
	{
		int datatype = packet.readUnsignedByte(); // flags
		int channelId = packet.readVarInt();

		Channel channel = findChannel(channelId);

		if (channel == null) {
			throw new ProtocolException("Unknown channel");
		}

		// Bit 0 of the flags byte is passed to the channel as a boolean.
		channel.receive(packet, (datatype & 1) == 1);
	}

	/**
	 * Processes CGP realtime data received for the realtime channel
	 *
	 * @param packet  must not contain the packet length or the packet command
	 *
	 * @exception ProtocolException when no realtime channel is open
	 */
	private void processRealtimeData(ByteBuffer2 packet) throws ProtocolException
	{
		Channel chan = getRealtimeChannel();
		if (chan == null) {
			throw new ProtocolException("No realtime channel available");
		}

		// realtime packets count towards the pending ack
		if (reliable) {
			sentCount++;
		}
		chan.receive(packet, false);
	}


	

	/**
	 * Hands the packet to the listener for writing.
	 */
	private synchronized void writeToTransport(byte[] packet, int offset, int len) {		
		listener.writeData(packet, offset, len);
	}

	/**
	 * Checks if enough received packets are waiting for an ack that one should be sent
	 * @return should send ack
	 */
	private boolean shouldSendAck() {
		// Acks go out only while connected and only after more than 5 are pending, so every sixth
		// received packet triggers one.
		return (reliable && (coreState == STATE_CONNECTED)
			&& (sentCount - ackedMark) > 5);
	}

	/**
	 * Processes realtime data that starts with an ack count
	 * @param packet the packet data without command byte and data length
	 */
	private void processAck(ByteBuffer2 packet) throws ProtocolException {
		// The ack count of command 11 comes before the realtime data, so it is read first.
		int ackCount = packet.readVarInt();
		unackPackets(ackCount);

		processRealtimeData(packet);
	}

	/**
	 * Removes packets from the unack list
	 * @param num The count of packets to be removed
	 * @throws ProtocolException
	 */
	private synchronized void unackPackets(int num) throws ProtocolException {
		// A negative count would otherwise move oldestRetained backwards.
		if (num < 0)
			throw new ProtocolException("Cannot unack packets: delta = " + num);

		// oldestRetained is the sequence number of the first queued packet. Removing num packets
		// from the front moves it by num.
		oldestRetained += num;

		// removeFirst throws an exception if there are no more elements in the list; in this case
		// the remote side has acked more than was sent, which is an error.
		try {
			for (int i = 0; i < num; i++) {
				byte[] cgpHeader = (byte[]) unackedPackets.removeFirst();
				unackedBytes -= cgpHeader.length;
			}
		} catch (NoSuchElementException ex) 
        {
			throw new ProtocolException("More ACKs have been received than packets sent: delta = " + num);
        }        
	}

	/**
	 * Returns the number of received packets that have not been acked yet and moves the ackedMark.
	 * @return Number of unacked packets
	 */
	private int pendingAckCount() {
		// Example: sentCount 12 and ackedMark 9 return 3 and set ackedMark to 12, so a second call
		// returns 0.
		int pending = sentCount - ackedMark;
		if (pending > 0) {
			ackedMark = sentCount;
			return pending;
		}
		return 0;
	}

	private Payload[] collectCapabilities() {
		// Create a vector for all of the capabilities
		// starting with the default ones
		Vector caps = new Vector();
		Payload[] def = defaultCapabilities();
		for (int i = 0; i < def.length; i++)
			caps.add(def[i]);

		// Go through the list of services and add the capabilities
		// from each of them if they have any
		for (int i = 0; i < bindServices.length; i++) {
			Payload[] temp = bindServices[i].getDescriptors();
			if (temp != null)
				for (int k = 0; k < temp.length; k++)
					caps.add(temp[k]);
		}


		return (Payload[])caps.toArray(new Payload[caps.size()]);
	}

	private Payload[] defaultCapabilities() {

		Vector defCaps = new Vector();

		// The reliability capability comes first in the bind request when it is enabled.
		if (reliable) {
			defCaps.add(new ReliabilityCapability());
		}
		// do bind capabilities
		defCaps.add(new BindCapability(bindServices));

		// lease launch data or security ticket
		if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
			defCaps.add(new ServerInfoCapability(
				LeaseLaunchTracker.getInstance().getEndpointPublicKey()));
			defCaps.add(new ClientInfoCapability(
				LeaseLaunchTracker.getInstance().getTransactionId()));
			String gatewayConnectionTicket = LeaseLaunchTracker.getInstance().getGatewayConnectionTicket();

			if (!HdxUtil.isNullOrEmpty(gatewayConnectionTicket)) {
				byte[] tokenBytes = Base64.decode(gatewayConnectionTicket, Base64.DEFAULT);

				defCaps.add(new SecurityContextCapability(tokenBytes));
			}
		} else if (hasTicket) {
			defCaps.add(new SecurityTicketCapability(ticketType, securityTicket));
		}

		return (Payload[])defCaps.toArray(new Payload[defCaps.size()]);
	}

	private byte[] encodeCapabilities(Payload[] capabilities) {
		// determine the needed space
		int payloadLen = 0;
		byte[][] payloads = new byte[capabilities.length][];
		for (int i = 0; i < capabilities.length; i++) {
			payloads[i] = capabilities[i].toBytes();
			payloadLen += payloads[i].length;
		}
		// The 4 bytes are the command, the flags byte and two reserved bytes. The rest is the
		// capability count and the capability bodies.
		payloadLen += 4 + VarInt.sizeOf(capabilities.length);

		byte[] data = new byte[VarInt.encodedSize(payloadLen)];

		// create the default header all bind/resume requests will have
		int offs = VarInt.writeVarInt(data, 0, payloadLen);
		data[offs++] = 1; // CGP_BIND_REQUEST
		data[offs++] = 0; // header extension flags
		data[offs++] = 0; // reserved
		data[offs++] = 0; // reserved


		offs = VarInt.writeVarInt(data, offs, capabilities.length);

		for (int i = 0; i < capabilities.length; i++) {
			System.arraycopy(payloads[i], 0, data, offs, payloads[i].length);
			offs += payloads[i].length;
		}

		return data;
	}

	/**
	 * called from processBindResponse when we are resuming a session
	 * @throws ProtocolException if the resume request cannot be served
	 */
	private void dispatchBindCapability(int capabilityId, int capabilityVersion, ByteBuffer2 bBuffer) throws ProtocolException {
		// On resume only the reliability and security ticket capabilities are handled; other ids
		// and versions are skipped.
		switch (capabilityId) {
		case 0:
			switch (capabilityVersion) {
			case 5: // reliability
				processResumeRequest(new ReliabilityCapability(bBuffer));
				break;

			case 6: // security ticket
				onSecurityTicket(new SecurityTicketCapability(bBuffer));
				break;

			}
			break;
		}
	}

	private void dispatchCapability(int capabilityId, int capabilityVersion, ByteBuffer2 bBuffer) throws ProtocolException {
		if (capabilityId == 0) {
			switch (capabilityVersion) {
			case 7:
				ignoreWindowCapability(new WindowCapability(bBuffer));
				break;
			case 8:
				ignoreAckCapability(new AckCapability(bBuffer));
				break;
			case 9:
				handleMessageCapability(new ForwardCapability(bBuffer));
				break;
			case 5:
				handleReliabilityCapability(new ReliabilityCapability(bBuffer));
				break;
			case 6:
				Logger2.info("Network", "SetCapability Security ticket");
				onSecurityTicket(new SecurityTicketCapability(bBuffer));
				break;
			case 1:
				processBindCapability(new BindCapability(bBuffer));
				break;
			}
		} else {
			// A non-zero id names a service by the id assigned in the bind capability. Any other
			// id is a protocol error.
			ChannelService service = (ChannelService)serviceById.get(capabilityId);
			if (service != null) {
				service.onControl(capabilityVersion, bBuffer);
			} else {
				// The server wants to use a service that we didn't enumerate
				// in the bind request.
				throw new ProtocolException("Capability for unregistered service delivered");
			}
		}
	}

	private void onSecurityTicket(SecurityTicketCapability st) {
		ticketType = st.securityType;
		securityTicket = st.securityData;
		transport.onData(securityTicket);
	}

	private void ignoreWindowCapability(WindowCapability ignored) {
	}

	private void ignoreAckCapability(AckCapability ignored) {
	}

	private void handleMessageCapability(ForwardCapability pc) {
		transport.onClose(pc.getData());
	}

	void handleReliabilityCapability(ReliabilityCapability rc) {
		reconnectId = rc.sessionId;
		reconnectTicket = rc.ticket;
		Logger2.debug("Network", "CGPCore.handleReliabilityCapability() Got reconnectTicket");
		if (coreState == STATE_CONNECTING) {
			// An empty reconnect ticket in the first bind response sets secondHopPending.
			if (reconnectTicket.length == 0) {
				secondHopPending = true;
			} else {
				secondHopPending = false;
			}
		}
	}

	private void processResumeRequest(ReliabilityCapability rc) throws ProtocolException  {
		reconnectId = rc.sessionId;
		reconnectTicket = rc.ticket;

		// See if the other side requires us to resend something we already dumped 
		int toResend = rc.resendFrom;
		if (toResend < oldestRetained) {
			throw new ProtocolException("The other side of the connection asked for a message (" + toResend +
				") that this side of the connection no longer has (the oldest message retained by" +
				" this side of the connection is " + oldestRetained + ")."
			);
		}

		unackPackets(toResend - oldestRetained);
	}

	private Channel openChannel(ChannelService targetService,
					boolean reliable, int qualityOfService) {

		// only one realtime channel can be open
		boolean realtime = (qualityOfService == 2);
		if (realtime && realtimeChannel != null) {
			throw new IllegalStateException("A realtime channel has already been opened");
		}

		// set the channelId properly
		int chanId = allocateChannelId();

		Channel ch = new Channel(this, targetService, chanId, reliable, realtime);

		channelTable.put(ch.id, ch);

		if (realtime) {
			realtimeChannel = ch;
		}
		return ch;
	}


	private byte[] buildChannelOpenPacket(int cgpBindingId, int channelId, int reliable, int qos, byte[] data) {
		byte[] buf = new byte[
			VarInt.sizeOf(channelId) +
				2 + // binding id
				1 + // bReliable
				1 + // bRealTime
				2 + // reserved
				VarInt.sizeOf(data.length)];

		int offs = 0;
		// The binding id is written with writeCompact into the 2 bytes reserved for it above.
		offs = VarInt.writeCompact(buf, offs, cgpBindingId);
		offs = VarInt.writeVarInt(buf, offs, channelId);
		buf[offs++] = (byte)reliable;
		buf[offs++] = (byte)qos;
		buf[offs++] = 0;
		buf[offs++] = 0;
		offs = VarInt.writeVarInt(buf, offs, data.length);

		Logger2.debug("Network", "send packet CGP_CHANNEL_OPEN_REQUEST");

		return buildPacket(6, new byte[][] { buf, data }, true);
	}


	private synchronized int allocateChannelId() {
		// skip channel ids that are already in use
		while (channelTable.get(nextChannelId) != null) {
			nextChannelId++;
		}
		int id = nextChannelId++;
		// The id is shifted left once and its low bit holds the signed flag, which isPacketSigned
		// always sets to 0 here.
		return ((id << 1) | (isPacketSigned() ? 1 : 0));
	}


	void sendChannelClose(int id, int bStart, int bStop) {
		// The buffer is the channel id followed by 2 reserved bytes and two 2-byte fields, written
		// compact.
		int bufl = VarInt.sizeOf(id) + 2 + 2 + 2;
		byte[] buf = new byte[bufl];
		int offs = VarInt.writeVarInt(buf, 0, id);
		buf[offs++] = 0; // reserved
		buf[offs++] = 0; // reserved
		offs = VarInt.writeCompact(buf, offs, bStart);
		VarInt.writeCompact(buf, offs, bStop);

		Logger2.debug("Network", "send packet CGP_CHANNEL_CLOSE");
		sendCommand(8, buf, true);
	}


	private void processBindCapability(BindCapability bc) throws ProtocolException {
		int len = bc.count;
		// Only services named in the peer's bind capability are bound, each with the version and
		// id the peer assigned. An unknown name fails the whole bind.
		services = new ChannelService[len];
		for (int i = 0; i < services.length; i++) {
			services[i] = findService(bc.names[i]);
			if (services[i] != null) {
				services[i].bind(bc.versions[i], bc.ids[i]);
				serviceById.put(bc.ids[i], services[i]);
			} else {
				throw new ProtocolException(
					"Unrecognised service name '" +
						bc.names[i] + "' in BindCapability");
			}
		}
	}

	private ChannelService findService(String service) {
		for (int i = 0; i < bindServices.length; i++) {
			if (bindServices[i].getName().equals(service)) {
				return bindServices[i];
			}
		}
		return null;
	}

	private Channel getRealtimeChannel() {
		// only a single realtime channel is supported
		return realtimeChannel;
	}

	private Channel findChannel(int channelId) {
		return (Channel)channelTable.get(channelId);
	}

	private byte[][] collectChannelStates() {
		Vector list = new Vector();

		Enumeration chans = channelTable.elements();
		while (chans.hasMoreElements()) {
			Channel ch = (Channel)chans.nextElement();
			list.add(ch.getRequest());
		}

		return (byte[][])list.toArray(new byte[list.size()][]);
	}

	/**
	 * Resumes a suspended reliable session by sending a new bind request with the reconnect ticket.
	 *
	 * @exception IllegalStateException if the core is not suspended
	 */
	public synchronized void resume() {
		Logger2.info("Network", "CGPCore.Resume() is called");
		if (coreState != STATE_SUSPENDED) {
			throw new IllegalStateException("The CGPCore is not suspended");
		}

		changeState(STATE_RESUMING);
		parseState = 0;

		// The stored bind capabilities are reused, with the reliability and security ticket
		// entries replaced by the current reconnect data.
		Payload[] capabilities = bindCapabilities.clone();
		for (int i = 0; i < capabilities.length; i++) {
			if (capabilities[i] instanceof ReliabilityCapability)
				capabilities[i] =
					new ReliabilityCapability(reconnectId,
						reconnectTicket,
						sentCount + 1,
						collectChannelStates());
			else if (capabilities[i] instanceof SecurityTicketCapability)
				capabilities[i] =
					new SecurityTicketCapability(ticketType, securityTicket);
		}
		byte[] buf = encodeCapabilities(capabilities);
		byte[] hdr = CgpConstant.SIGNATURE;
		byte[] tmp = new byte[hdr.length + buf.length];
		System.arraycopy(hdr, 0, tmp, 0, hdr.length);
		System.arraycopy(buf, 0, tmp, hdr.length, buf.length);
		buf = tmp;
		writeToTransport(buf, 0, buf.length);
		// The resume request itself reports sentCount, so the acks owed up to now are treated as
		// sent.
		ackedMark = sentCount;
	}


	
	private boolean isPacketSigned() {
		return false;
	}


	class ChannelFactory implements app.cgp.ChannelFactory {

		private final ChannelService service;

		ChannelFactory(ChannelService service) {
			this.service = service;
		}

		@Override
		public Channel createChannel(boolean reliable, int qualityOfService, byte[] data) {
			// Runs under the core lock, so opening the channel and building its open packet are
			// one step for other threads.
			synchronized (CgpCore.this) {
				Channel ch = openChannel(service, reliable, qualityOfService);
				byte[] packet = buildChannelOpenPacket(service.getBindingId(),
										ch.id,
										reliable ? 1 : 0,
										qualityOfService,
										data);
				// On a reliable session the open request is kept on the channel, so
				// collectChannelStates can send it again on resume.
				if (CgpCore.this.reliable)
					ch.setRequest(packet);
				return ch;
			}
		}
	}
}
