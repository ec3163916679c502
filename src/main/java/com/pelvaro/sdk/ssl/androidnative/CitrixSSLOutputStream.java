package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypted output of a CitrixSSLSocket: the native context turns plain bytes into TLS records,
 * which go to the lower stream, one record of at most 16 KiB at a time.
 */
class CitrixSSLOutputStream extends OutputStream {
	private static final int MAX_TLS_RECORD_SIZE = 16384;

	private final CitrixSSLSocket socket;
	private final OutputStream lowerOut;
	private final byte[] output = new byte[MAX_TLS_RECORD_SIZE + 2048];

	CitrixSSLOutputStream(CitrixSSLSocket socket, OutputStream lowerOut) {
		this.socket = socket;
		this.lowerOut = lowerOut;
	}

	/** Encrypts count bytes into output; returns the record's length, negative on error. */
	private native int nativeEncrypt(long context, byte[] buffer, int offset, int count, byte[] output);

	/** Writes the close_notify record into output; returns its length. */
	private native int nativeGenerateClose(long context, byte[] output);

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		if (offset < 0 || count < 0 || offset + count > buffer.length) throw new IndexOutOfBoundsException();
		socket.ensureHandshake();
		int chunk = MAX_TLS_RECORD_SIZE - socket.getProtocolOverhead() - 100;
		while (count > 0) {
			long context = socket.getContextHandle();
			if (context == 0) throw new CitrixSSLException("write after close");
			int part = Math.min(count, chunk);
			int length;
			synchronized (socket) {
				length = nativeEncrypt(context, buffer, offset, part, output);
			}
			if (length < 0) throw new CitrixSSLException("encrypt returned " + length);
			lowerOut.write(output, 0, length);
			offset += part;
			count -= part;
		}
	}

	@Override
	public void close() throws IOException {
		long context = socket.getContextHandle();
		if (context == 0) return;
		int length;
		synchronized (socket) {
			length = nativeGenerateClose(context, output);
		}
		if (length > 0) lowerOut.write(output, 0, length);
	}
}
