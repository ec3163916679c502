/*
 * Encrypting output stream over an SSL socket. Each write makes sure the handshake has started and
 * splits the plaintext into pieces that fit one TLS record with room for protocol overhead. Native
 * code encrypts each piece into a shared 16384-byte output buffer under a lock on the socket, and
 * the result goes to the underlying stream. close writes a native-generated close record but does
 * not close the lower stream. A context of 0 means the session has ended; writes and close then
 * only log.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class CitrixSSLOutputStream extends OutputStream
{
	/**
	 * 16384 bytes is the largest plaintext a TLS record may carry, and it bounds both the output
	 * buffer and the chunk size.
	 */
	public static final int MAX_TLS_RECORD_SIZE = 16384;

	private int bytesProcessed;
	private final CitrixSSLSocket ctxSocket;
	private OutputStream lowerOut;
	private byte [] oneByte = new byte[1];
	/**
	 * Shared by every write and close on this stream, so its contents are only valid until the
	 * next native call fills it.
	 */
	private byte[] output = new byte[MAX_TLS_RECORD_SIZE];

	CitrixSSLOutputStream(CitrixSSLSocket socket, OutputStream outStream)
	{
		ctxSocket = socket;
		lowerOut = outStream;
	}

	/**
	 * Encrypts data into output and returns the number of bytes produced.
	 */
	private native int encryptData(long context, byte[] buffer, int offset, int length, byte[] output);

	/**
	 * Generates the SSL close record into output and returns its length.
	 */
	private native int generateClose(long context, byte[] output);
	
	@Override
	public void close() throws IOException
	{
		if (CCK.isDebugEnabled())
		{
			Debug.logd("CitrixSSLOutputStream.close() enter");
		}
		final long nativeContext = ctxSocket.getContext();
		if (0 == nativeContext)
		{
			Debug.logw("SSL context already closed. Doing nothing.");
			
		}
		else
		{
			int length;
			synchronized (ctxSocket)
			{
				// The close record is generated under the socket lock like encryption, and a
				// length of 0 or less writes nothing.
				length = generateClose(nativeContext, output);
			}
			if (length > 0)
			{
				if (CCK.isDebugEnabled()) 
				{
					Debug.logd("writing close packet of %d bytes to lower...", length);
				}
				lowerOut.write(output, 0, length);
			}
		}
	}
	
	@Override
	public void flush() throws IOException
	{
		/*
		 * Nothing to do
		 */ 
	}

	
	@Override
	public void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException
	{
		if (CCK.isDebugEnabled())
		{
			Debug.logd("CitrixSSLOutputStream.write() trying to write %d bytes...", count);
		}
		if (buffer == null)
		{
			throw new IllegalArgumentException("buffer is null!");
		}
		if ((offset < 0) || (count < 0) || (offset + count > buffer.length))
		{
			throw new IndexOutOfBoundsException();
		}

		// The handshake is ensured before the context is read so the first write finds an
		// established session.
		ctxSocket.startHandshakeIfNeeded();
		
		if (CCK.isDebugEnabled()) 
		{
			Debug.logd("writing %d bytes at position %d",count,offset);
		}
		
		
		long context = ctxSocket.getContext();
		if (0 == context)
		{
			Debug.loge("attempt to write to socket after closing it! Ignoring");
		}
		else
		{
			// Each chunk leaves room for the record overhead plus 100 spare bytes; with an
			// overhead of 29 this is 16384 - 29 - 100 = 16255.
			int maxChunkSize = MAX_TLS_RECORD_SIZE - ctxSocket.getProtocolOverhead() - 100;
			int processed = 0;
			if (count > maxChunkSize)
			{
				// With 16255-byte chunks, a count of 40000 gives 2 full chunks and a tail of 40000
				// - 32510 = 7490 bytes; a count that is an exact multiple sends no tail.
				int numChunks = count / maxChunkSize;
				for (int i = 0; i < numChunks; i++)
				{
					if (CCK.isDebugEnabled())
					{
						Debug.logd("--- writing chunk %d out of %d (%d bytes) ---", i + 1, numChunks, maxChunkSize);
					}
					sendEncryptedChunk(context, buffer, offset, maxChunkSize);
					if (CCK.isDebugEnabled())
					{
						// processed is only summed for the debug message and plays no part in what
						// is sent.
						processed += this.bytesProcessed;
						Debug.logd("--- processed %d out of %d bytes ---", processed, count);
					}
					offset += maxChunkSize;
				}
				int tail = count % maxChunkSize;
				if (tail != 0)
				{
					if (CCK.isDebugEnabled())
					{
						Debug.logd("--- writing remaining %d bytes ---", tail);
					}
					sendEncryptedChunk(context, buffer, offset, tail);
				}
			}
			else
			{
				if (CCK.isDebugEnabled())
				{
					Debug.logd("--- writing %d bytes ---",  count);
				}
				sendEncryptedChunk(context, buffer, offset, count);
			}
		}
	}
	
	@Override
	public void write(int oneByte) throws IOException
	{
		this.oneByte[0] = (byte)oneByte;
		write(this.oneByte, 0, 1);
	}

	/**
	 * Loops over native encryption of the chunk, advancing offset and reducing remaining by each
	 * value encryptData returns, and writes each non-empty result to the lower stream.
	 */
	private void sendEncryptedChunk(long context, byte[] buffer, int offset, int count) throws IOException
	{
		int remaining = count;
		int length;
		for (;;)
		{
			synchronized (ctxSocket)
			{
				length = encryptData(context, buffer, offset, remaining, output);
				offset += length;
				remaining -= length;
			}
			if (length > 0)
			{
				try
				{
					if (CCK.isDebugEnabled())
					{
						Debug.logd("writing %d bytes to lower", length);
					}
					lowerOut.write(output, 0, length);
				}
				catch (Throwable e)
				{
					// checkPostponed runs on the failing path before the write error is rethrown,
					// just as it runs after a successful write.
					ctxSocket.checkPostponed();
					throw e;
				}
			}
			ctxSocket.checkPostponed();
			// Another pass runs only while the bytesProcessed field is positive, differs from
			// count and input remains; a negative value raises CitrixSSLException, and anything
			// else ends the loop.
			if (bytesProcessed > 0  && bytesProcessed != count && remaining > 0)
			{
				continue;
			}
			if (bytesProcessed < 0)
			{
				String logMsg = String.format(Locale.US, "encryptData() returned %d, writing close packet...",
						bytesProcessed);
				if (CCK.isDebugEnabled())
				{
					Debug.logd(logMsg);
				}
				throw new CitrixSSLException(logMsg);
			}
			break;
		}
	}
}
