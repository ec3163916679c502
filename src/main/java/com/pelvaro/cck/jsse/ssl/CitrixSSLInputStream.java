/*
 * Input stream that yields decrypted application data for a socket. Each read starts the handshake
 * if needed, then asks the native decryptInto, under the socket's lock, for plaintext from the
 * socket's current native context. A result of -1 while ioBuffer is used up, as tracked by
 * ioBufferLength and ioBufferProcessed, makes it pull up to 8192 raw bytes from lowerIn and retry.
 * Other negative results either trigger renegotiation, signal end of stream or throw.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class CitrixSSLInputStream extends InputStream
{
	private byte[] ioBuffer = new byte[8192];
	private int ioBufferLength = 0;
	private int ioBufferProcessed = 0;
	/**
	 * Reused by the single-byte read() so that each call needs no new allocation.
	 */
	private byte [] myOneByte = new byte[1];
	private final CitrixSSLSocket ctxSocket;
	private InputStream lowerIn;

	CitrixSSLInputStream(CitrixSSLSocket socket, InputStream inStream)
	{
		ctxSocket = socket;
		lowerIn = inStream;
	}

	@Override
	public int available() throws IOException
	{
		// Always reports 0, so callers cannot learn how much plaintext could be read without
		// blocking.
		return 0;
	}

	@Override
	public void close() throws IOException
	{
		// Do nothing
	}
	
	@Override
	public synchronized void mark(int readLimit)
	{
		// Do nothing
	}
	
	@Override
	public boolean markSupported()
	{
		return false;
	}
	
	private native int decryptInto(long context, byte[] buffer, int offset, int length);

	@Override
	public int read() throws IOException
	{
		// Masks to the range 0..255; a result of 0 from the bulk read (lowerIn returning 0) also
		// comes back here as -1.
		if (read(myOneByte, 0, 1) == 1) 
		{
			return myOneByte[0] & 0xFF;
		}
		else
		{
			return -1;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		if (buffer == null)
		{
			throw new IllegalArgumentException("buffer is null!");
		}
		
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int offset, int byteCount) throws IOException
	{
		int bytesProcessed;
		if (CCK.isDebugEnabled())
		{
			Debug.logd("CitrixSSLInputStream.read() trying to read %d bytes...", byteCount);
		}
		if (buffer == null)
		{
			/*
			 * Most likely a violation of the read() contract -- buffer should not be null!
			 */
			throw new IllegalArgumentException("read buffer is null!");
		}
		// A zero-length request throws instead of returning 0.
		if (byteCount == 0)
		{
			throw new IllegalArgumentException("byteCount is zero -- no space to read!");
		}
		if ((offset < 0) || (byteCount < 0) || (offset + byteCount > buffer.length))
		{
			throw new IndexOutOfBoundsException(String.format(Locale.US, "offset=%d, count=%d, len=%d", offset,
					byteCount, buffer.length));
		}
		// The handshake has to finish before decryptInto can produce application data.
		ctxSocket.startHandshakeIfNeeded();
		for (;;)
		{
			// The context is re-read on each pass of the loop, and a value of 0 ends the read with
			// -1.
			final long nativeContext = ctxSocket.getContext();
			if (0 != nativeContext)
			{
				synchronized (ctxSocket)
				{
					bytesProcessed = this.decryptInto(nativeContext, buffer, offset, byteCount);
					if (CCK.isDebugEnabled())
					{
						Debug.logd("processed %d out of %d", ioBufferProcessed, ioBufferLength);
					}
				}
			}
			else
			{
				Debug.loge("attempt to read on finished context!");
				bytesProcessed = -1;
				break;
			}
				

			// Only a -1 with the tracked buffer fully consumed reads more raw bytes; a -1 with
			// bytes still pending falls through and loops again.
			if (bytesProcessed == -1 && ioBufferProcessed == ioBufferLength)
			{
				if (CCK.isDebugEnabled())
				{
					Debug.logd("reading from lower...");
				}
				ioBufferLength = lowerIn.read(ioBuffer, 0, ioBuffer.length);
				if (CCK.isDebugEnabled())
				{
					Debug.logd(ioBufferLength + " read from lower");
				}
				// End of the lower stream resets both counters and leaves bytesProcessed at -1, so
				// the caller sees end of stream.
				if (ioBufferLength == -1)
				{
					ioBufferProcessed = 0;
					ioBufferLength = 0;
					break;
				}
				if (ioBufferLength == 0)
				{
					bytesProcessed = 0;
					break;
				}
				ioBufferProcessed = 0;
			}
			else
			{
				// After renegotiation bytesProcessed is still -2, so the loop retries decryption.
				if (bytesProcessed == -2)
				{
					// renegotiation requested
					ctxSocket.doRenegotiation();
				}
				else if (bytesProcessed == -4)
				{
					// treated as end of stream
					ioBufferProcessed = 0;
					ioBufferLength = 0;
					bytesProcessed = -1;
					break;
				}
				else if (bytesProcessed < -2)
				{
					// Codes -3 and anything below -4 end up here.
					throw new CitrixSSLException("decrypt returned " + bytesProcessed);
				}
			}
			
			// A non-negative result is the number of plaintext bytes written at offset.
			if (bytesProcessed >= 0)
			{
				break;
			}
		} // for (;;)
		if (CCK.isDebugEnabled())
		{
			Debug.logd("java read returned " + bytesProcessed);
		}
		return bytesProcessed;
	}

	@Override
	public synchronized void reset() throws IOException
	{
		throw new IOException("reset unsupported");
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		/*
		 *  This wastes memory (allocate byteCount bytes) and cycles but does
		 *  the job faithfully for now.
		 */
		if (byteCount <= 0)
		{
			return 0;
		}
		// The whole skip length is allocated at once, and the single read may return fewer bytes
		// than asked, so skip(10000) can report less than 10000.
		byte [] ignored = new byte[(int)byteCount];
		int skipped = read(ignored);
		// End of stream is reported as 0 bytes skipped.
		return skipped < 0 ? 0 : skipped;
	}

}
