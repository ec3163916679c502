/*
 * Tracks the close state of one channel from both ends and gathers its incoming data. Writes and
 * local close lock on the transport object. A channel is destroyed and removed from the transport
 * only after both the local close and the remote close have happened, in either order. Incoming
 * chunked pieces are stored until an unchunked piece arrives. That piece completes the message,
 * which goes to the service's onReceive as one buffer.
 */
package app.cgp;

import java.util.Vector;

public final class Channel
{
	final int id;
	final ChannelService service;

	private final CgpCore transport;
	private final boolean reliable;
	private final boolean direct;
	/**
	 * remoteClosed and localClosed together decide when destroy runs.
	 */
	private boolean remoteClosed;
	private boolean localClosed;
	private boolean destroyed;
	/**
	 * Chunks of a message that is not yet complete; null when none are pending.
	 */
	private Vector pendingChunks;
	private int pendingLength;
	private byte[] request = null;
	
	Channel(CgpCore transport, ChannelService service, int id, boolean reliable, boolean direct)
	{
		this.transport = transport;
		this.service = service;
		this.id = id;
		this.reliable = reliable;
		this.direct = direct;
	}
	
	public void close(int reason)
	{
		synchronized (transport)
		{
			// A second close, or a close after destroy, is refused, so the transport gets one
			// close per channel.
			if (localClosed || destroyed) throw new IllegalStateException("Channel is already closed");
			localClosed = true;
			transport.sendChannelClose(id, 0, reason);
			// If the remote end closed first, this close completes the pair, so the channel is
			// torn down now.
			if (remoteClosed) destroy();
		}
	}
	
	void onRemoteClose(int flags, int reason)
	{
		this.remoteClosed = true;
		service.onChannelOpened(this);
		// Mirrors close: when the local side closed first, the remote close completes the pair.
		if (localClosed) destroy();
	}
	
	void receive(ByteBuffer2 data, boolean chunked)
	{
		if (destroyed) throw new IllegalStateException("Channel has been destroyed, should not get any more data");
		
		if (chunked)
		{
			// readRemaining copies the bytes out, so the stored chunk does not depend on data
			// afterwards.
			byte[] chunk = data.readRemaining();
			if (pendingChunks == null)
			{
				pendingChunks = new Vector();
				pendingLength = 0;
			}
			pendingChunks.add(chunk);
			pendingLength += chunk.length;
		}
		else
		{
			if (pendingChunks == null)
			{
				service.onReceive(this, data);
			}
			else
			{
				// last piece: join the stored chunks with it and deliver as one buffer
				int length = data.getRemaining() + this.pendingLength;
				// Example: stored chunks of 3 and 4 bytes plus a last piece of 5 bytes give a
				// 12-byte buffer.
				byte[] buffer = new byte[length];
				int pos = 0;
				for (int i = 0; i < pendingChunks.size(); i++)
				{
					byte[] chunk = (byte[]) pendingChunks.get(i);
					System.arraycopy(chunk, 0, buffer, pos, chunk.length);
					pos += chunk.length;
				}
				// The bytes of the last piece go right after the stored chunks, at pos.
				data.readInto(buffer, pos, data.getRemaining());
				// Clearing the list lets the next chunked piece start a new message; pendingLength
				// is reset when that list is created.
				pendingChunks = null;
				service.onReceive(this, new ByteBuffer2(buffer));
			}
		}
	}
	
	void destroy()
	{
		this.destroyed = true;
		transport.removeChannel(this);
	}
	
	byte[] getRequest() { return request; }
	void setRequest(byte[] request) 
	{ 
		if (this.request != null) throw new IllegalStateException("Can only store an open request once per channel");
		this.request = request;
	}

	public void write(byte[] buffer, int offset, int length)
	{
		synchronized (transport)
		{
			if (localClosed || destroyed) throw new IllegalStateException("Channel may no longer be written to");
			// Direct channels hand the bytes to sendPacket without passing this channel; others go
			// through sendData with it.
			if (direct)
			{
				transport.sendPacket(buffer, offset, length);
			}
			else
			{
				transport.sendData(this, buffer, offset, length);
			}
		}
	}
}
