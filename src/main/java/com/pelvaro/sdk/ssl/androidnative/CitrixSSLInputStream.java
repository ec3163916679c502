package com.pelvaro.sdk.ssl.androidnative;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypted input of a CitrixSSLSocket: ciphertext read from the lower stream goes to the native
 * context, which hands back the plain bytes.
 */
class CitrixSSLInputStream extends InputStream {
	private final CitrixSSLSocket socket;
	private final InputStream lowerIn;
	private final byte[] oneByte = new byte[1];

	CitrixSSLInputStream(CitrixSSLSocket socket, InputStream lowerIn) {
		this.socket = socket;
		this.lowerIn = lowerIn;
	}

	/** Feeds length bytes of ciphertext (length 0: none) and decrypts into buffer; -1 asks for more ciphertext, -4 is the peer's close. */
	private native int nativeDecrypt(long context, byte[] input, int length, byte[] buffer, int offset, int count);

	@Override
	public int read() throws IOException {
		return read(oneByte, 0, 1) == 1 ? oneByte[0] & 0xFF : -1;
	}

	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (offset < 0 || count < 0 || offset + count > buffer.length) throw new IndexOutOfBoundsException();
		if (count == 0) return 0;
		socket.ensureHandshake();
		byte[] input = new byte[8192];
		int inputLength = 0;
		for (;;) {
			long context = socket.getContextHandle();
			if (context == 0) return -1;
			int result;
			synchronized (socket) {
				result = nativeDecrypt(context, input, inputLength, buffer, offset, count);
			}
			if (result >= 0) return result;
			if (result == -4) return -1;
			if (result != -1) throw new CitrixSSLException("decrypt returned " + result);
			inputLength = lowerIn.read(input, 0, input.length);
			if (inputLength < 0) return -1;
		}
	}

	@Override
	public int available() {
		return 0;
	}
}
