/*
 * Incoming channel bytes passed to consumeData are copied into a power-of-two ring buffer, and the
 * read, skip and string methods drain it in little-endian order, while writeBytes and writeAck
 * hand outgoing data and acknowledgements to the WinstationDriver queue. head is advanced only on
 * the consuming side and tail only by the reading methods, each through a volatile field. A side
 * that lacks data or space records the amount in dataNeeded or spaceNeeded and waits on this
 * object, and the other side notifies once its count reaches that amount. Closing through
 * endConsuming or endWriting wakes all waiters, so pending reads throw EOFException and pending
 * input is dropped.
 */
package com.pelvaro.client.module.wd;

import display.DeviceUtils;

import com.pelvaro.client.module.DataConsumer;
import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.WriteStream;
import com.pelvaro.client.module.vd.VirtualDriverException;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;

public class VirtualStream implements DataConsumer, ReadStream, WriteStream {

	/**
	 * Wait limit in milliseconds, so a waiter rechecks the buffer and the closed flag every ten
	 * seconds even if no notify arrives.
	 */
	private static final long TIMEOUT = 10000;

	/**
	 * Amount a blocked side is waiting for; Integer.MAX_VALUE means nobody waits, so the count
	 * comparisons after each transfer never notify.
	 */
	private volatile int spaceNeeded = Integer.MAX_VALUE;
	private volatile int dataNeeded = Integer.MAX_VALUE;
	private volatile boolean isClosed = false;
	/**
	 * Reused two-byte scratch for the frame length written by writeFrameHeader.
	 */
	private final byte frameHeader[] = new byte[2];
	/**
	 * Scratch buffers for readString that are only ever replaced by larger ones, never shrunk.
	 */
	private byte stringBuffer[] = new byte[0];
	private char unicodeBuffer[] = new char[0];

	private final int channel;
	private final WinstationDriver wd;
	private final boolean traceBottlenecks;

	// ringbuffer member variables
	private final int size;
	/**
	 * size is a power of two, so index & mask equals index modulo size, and (head - tail) & mask
	 * stays right when the difference is negative.
	 */
	private final int mask;
	/**
	 * Transfers are split into pieces of at most a quarter of the buffer, so each waiter asks for
	 * at most that much.
	 */
	private final int maxChunk;
	private final byte buffer[];
	//Index of first element in buffer containing valid data
	private volatile int tail;
	//Index of first element in buffer in which to place new data
	private volatile int head;
	private final boolean isFramed;

	public VirtualStream(int channel, WinstationDriver wd, int size, boolean isFramed, boolean traceBottlenecks) {
		// size & (size - 1) clears the lowest set bit, so it is zero only for powers of two: 4096
		// & 4095 is 0, while 12 & 11 is 8 and is rejected.
		if (size == 0 || ((size & (size - 1)) != 0))
			throw new IllegalArgumentException("maxSize " + size + " is not a power of 2");

		this.channel = channel;
		this.wd = wd;
		this.traceBottlenecks = traceBottlenecks;

		// ringbuffer member variables
		this.size = size;
		this.mask = size - 1;
		this.maxChunk = size / 4;
		this.buffer = new byte[size];
		this.tail = 0;
		this.head = 0;
		this.isFramed = isFramed;
	}

	/**
	 * Copies len bytes at head, splitting the copy when it runs past the end; with size 16, head
	 * 14 and len 5, two bytes go to 14 and 15, three to 0..2, and head becomes 3. The caller must
	 * already have made room, as this does not check.
	 */
	private void consumeDataChunk(byte data[], int pos, int len) {
		if (size - head >= len) {
			System.arraycopy(data, pos, buffer, head, len);
			head = (head + len) & mask;
		}
		else {
			int available = size - head;
			int bytesLeft = len - available;
			System.arraycopy(data, pos, buffer, head, available);
			System.arraycopy(data, pos + available, buffer, 0, bytesLeft);
			head = bytesLeft;
		}

		// Bytes now readable; a reader in waitForData is woken only once its requested amount is
		// present.
		int count = (head - tail) & mask;

		if (count >= dataNeeded) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * The free-space formula (tail - head - 1) & mask keeps one slot empty so that head == tail
	 * means empty: with size 16, head 5 and tail 2 there are 3 readable bytes and 12 free.
	 */
	private void consumeDataImpl(byte data[], int pos, int len) throws IOException {

		if (isClosed) {
			return;
		}

		try {
			while (len > maxChunk) {
				if (maxChunk > (((tail - head - 1) & mask))) {
					waitForSpace(maxChunk);
				}
				if (isClosed) {
					return;
				}
				consumeDataChunk(data, pos, maxChunk);
				pos += maxChunk;
				len -= maxChunk;
			}

			// The last piece, at most maxChunk bytes, waits only if it does not fit, but then
			// waits for a full maxChunk of room.
			if (len > (((tail - head - 1) & mask))) {
				waitForSpace(maxChunk);
			}
		}
		catch (EOFException eofe) {
			// ignore this since the stream could've already been closed
		}

		// waitForSpace throws EOFException when the stream closes mid-wait; it is caught above and
		// this check then drops the rest of the data.
		if (isClosed) {
			return;
		}

		consumeDataChunk(data, pos, len);
	}

	// return bytes of valid data available
	public int available() {
		return ((head - tail) & mask);
	}

	public void consumeData(byte[] data, int pos, int len) throws IOException {
		consumeDataImpl(data, pos, len);
	}

	/**
	 * Marks the stream closed and wakes every waiter; readers then throw EOFException once
	 * buffered bytes no longer cover their request, and consumeData discards further input.
	 */
	public synchronized void endConsuming(int status, Throwable error) {
		isClosed = true;
		notifyAll();
	}

	/**
	 * Closes the same way as endConsuming, then reports to the driver: a VirtualDriverException is
	 * passed on, any other error or null is reported as null.
	 */
	public synchronized void endWriting(Throwable error) {
		isClosed = true;
		notifyAll();
		if (error instanceof VirtualDriverException) {
			VirtualDriverException ve = (VirtualDriverException)error;
			wd.reportVDError(ve);
		}
		else {
			wd.reportVDError(null);
		}
	}

	public void endWriting() {
		endWriting(null);
	}

	public synchronized void warn(Throwable error) {
		// do nothing
	}

	public void writeAck(int size) throws IOException {
		wd.queueVirtualAck(channel, size);
	}

	public void flush() {
		// do nothing
	}

	public final int getChannel() {
		return channel;
	}

	/**
	 * Reads at most maxChunk bytes, as readBytes enforces, with the same wrap-around split as
	 * consumeDataChunk, then wakes a writer blocked in waitForSpace if enough room is now free.
	 */
	private void readChunkedBytes(byte[] buf, int pos, int len) throws EOFException {
		int tail = this.tail;

		if (((head - tail) & mask) < len) {
			waitForData(len);
		}

		if (size - tail >= len) {
			System.arraycopy(buffer, tail, buf, pos, len);
			this.tail = tail = (tail + len) & mask;
		}
		else {
			int available = size - tail;
			int bytesLeft = len - available;
			System.arraycopy(buffer, tail, buf, pos, available);
			System.arraycopy(buffer, 0, buf, pos + available, bytesLeft);
			tail = bytesLeft;
			this.tail = tail;
		}

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}
	}

	public byte readByte() throws EOFException {

		if (((head - tail) & mask) < 1) {
			waitForData(1);
		}

		byte val = buffer[tail];
		tail = (tail + 1) & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return val;
	}

	public void readBytes(byte[] buf, int pos, int len) throws EOFException {
		while (len > maxChunk) {
			readChunkedBytes(buf, pos, maxChunk);
			pos += maxChunk;
			len -= maxChunk;
		}

		readChunkedBytes(buf, pos, len);
	}

	/**
	 * Sign-extends the 16-bit value: 0xFFFE has bit 15 set and becomes -2.
	 */
	public int readInt2() throws EOFException {
		int r = readUInt2();
		// sign extend value JIC
		return (r & 0x8000) != 0 ? r | 0xFFFF0000 : r;
	}

	/**
	 * Bit 23 marks a negative 24-bit value; 0x800000 becomes 0xFF800000, that is -8388608.
	 */
	public int readInt3() throws EOFException {
		int r = readUInt3();
		// sign extend value JIC
		return ((r & 0x00800000) != 0) ? (r | 0xFF000000) : r;
	}

	public int readInt4() throws EOFException {
		// Works on a local copy of tail with unmasked increments; each index is masked when used
		// and the final value when stored, so a value spanning the end of the buffer is read in
		// order.
		int tail = this.tail;

		if (((head - tail) & mask) < 4) {
			waitForData(4);
		}

		// The top byte is not masked, so its sign fills bit 31: bytes 01 00 00 80 give 0x80000001,
		// a negative int.
		int r = (buffer[tail++ & mask] & 0xff) | ((buffer[tail++ & mask] & 0xff) << 8) | ((buffer[tail++ & mask] & 0xff) << 16)
				| (buffer[tail++ & mask] << 24);
		this.tail = tail & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return r;
	}

	public long readLong8() throws EOFException {
		int tail = this.tail;

		if (((head - tail) & mask) < 8) {
			waitForData(8);
		}

		// Each byte is masked and widened to long before shifting so no byte's sign spreads into
		// higher bits.
		long r = ((long)(buffer[tail++ & mask] & 0xff)) | (((long)(buffer[tail++ & mask] & 0xff)) << 8)
				| (((long)(buffer[tail++ & mask] & 0xff)) << 16) | (((long)(buffer[tail++ & mask] & 0xff)) << 24)
				| (((long)(buffer[tail++ & mask] & 0xff)) << 32) | (((long)(buffer[tail++ & mask] & 0xff)) << 40)
				| (((long)(buffer[tail++ & mask] & 0xff)) << 48) | (((long)(buffer[tail++ & mask] & 0xff))<<56);
		this.tail = tail & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return r;
	}

	/**
	 * Reads count bytes into the shared scratch buffer. With unitCode 1 each pair is a
	 * little-endian UTF-16 unit, so an odd count leaves the last byte unused; otherwise the bytes
	 * are decoded with the charset DeviceUtils gives for ASCII, falling back to the platform
	 * default if that name is unsupported.
	 */
	public String readString(int unitCode, int count) throws EOFException {
		if (count > stringBuffer.length) {
			stringBuffer = new byte[count];
		}

		readBytes(stringBuffer, 0, count);

		// if the client (i.e. this App) is using the UTF16-LE encoding
		if (unitCode == 1) {
			// convert to string
			int sc = (count >> 1);
			if (sc > unicodeBuffer.length) {
				unicodeBuffer = new char[sc];
			}
			for (int i = 0, j = 0; i < sc; i++) {
				unicodeBuffer[i] = (char)((stringBuffer[j++] & 0xff) | (stringBuffer[j++] << 8));
			}
			return new String(unicodeBuffer, 0, sc);
		}
		else {
			// ASCII8?
			try {
				return new String(stringBuffer, 0, count, DeviceUtils.getCharsetName("ASCII"));// $NON-NLS-1$
			}
			catch (UnsupportedEncodingException e) {
				return new String(stringBuffer, 0, count);
			}
		}
	}

	public int readUInt1() throws EOFException {
		return readByte() & 0xff;
	}

	public int readUInt2() throws EOFException {
		int tail = this.tail;

		if (((head - tail) & mask) < 2) {
			waitForData(2);
		}

		int r = (buffer[tail++ & mask] & 0xff) | ((buffer[tail++ & mask] & 0xff) << 8);
		this.tail = tail & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return r;
	}

	public int readUInt3() throws EOFException {
		int tail = this.tail;

		if (((head - tail) & mask) < 3) {
			waitForData(3);
		}

		int r = (buffer[tail++ & mask] & 0xff) | ((buffer[tail++ & mask] & 0xff) << 8) | ((buffer[tail++ & mask] & 0xff) << 16);
		this.tail = tail & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return r;
	}

	public long readUInt4() throws EOFException {
		int tail = this.tail;

		if (((head - tail) & mask) < 4) {
			waitForData(4);
		}

		// Casting the top byte to long before the 24-bit shift keeps the result non-negative, 0 to
		// 4294967295, unlike readInt4.
		long r = (buffer[tail++ & mask] & 0xff) | ((buffer[tail++ & mask] & 0xff) << 8) | ((buffer[tail++ & mask] & 0xff) << 16)
				| ((long)(buffer[tail++ & mask] & 0xff)) << 24;
		this.tail = tail & mask;

		int count = (tail - head - 1) & mask;

		if (count >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}

		return r;
	}

	/**
	 * Drops count bytes by moving tail only, without copying them.
	 */
	private void skipChunk(int count) throws EOFException {
		if (((head - tail) & mask) < count) {
			waitForData(count);
		}
		int t = (tail + count) & mask;
		tail = t;
		// Computed from the tail after the skip, so this is the free space measured after these
		// bytes were released.
		int spaceCount = (t - head - 1) & mask;
		if (spaceCount >= spaceNeeded) {
			synchronized (this) {
				notify();
			}
		}
	}

	/**
	 * Split into maxChunk pieces like readBytes so each wait stays within a quarter of the buffer.
	 */
	public void skipBytes(int n) throws EOFException {
		while (n > maxChunk) {
			skipChunk(maxChunk);
			n -= maxChunk;
		}
		skipChunk(n);
	}

	/**
	 * Interrupts are swallowed and the wait continues; only closing ends an unmet wait, with
	 * EOFException.
	 */
	private synchronized void waitForData(int needData) throws EOFException {

		dataNeeded = needData;
		int spaceCount = ((head - tail) & mask); // available()
		while (needData > spaceCount) {

			if (isClosed) {
				throw new EOFException();
			}

			try {
				wait(TIMEOUT);
			}
			catch (InterruptedException e) {
				// keep waiting
			}

			spaceCount = ((head - tail) & mask); // available()
		}

		dataNeeded = Integer.MAX_VALUE;
	}

	/**
	 * Unlike waitForData, an interrupt ends the wait with InterruptedIOException. When tracing is
	 * on and the buffer lacks room on entry, nanosecond timestamps are logged before and after the
	 * wait to expose stalls.
	 */
	private synchronized void waitForSpace(int needSpace) throws IOException {
		spaceNeeded = needSpace;
		try {
			int spaceCount;
			boolean logStalls = false;

			spaceCount = ((tail - head - 1) & mask);
			if (needSpace > spaceCount) {
				logStalls = true;
			}

			if (traceBottlenecks && logStalls && LogHelper.isLevelEnabled(4, 65536L)) {
				LogHelper.logInfo(65536L, "NET: WaitForSpace Before: " + System.nanoTime()); //$NON-NLS-1$
			}

			spaceCount = ((tail - head - 1) & mask);
			while (needSpace > spaceCount) {

				if (isClosed) {
					throw new EOFException();
				}

				wait(TIMEOUT);
				spaceCount = ((tail - head - 1) & mask);
			}

			if (traceBottlenecks && logStalls && LogHelper.isLevelEnabled(4, 65536L)) {
				LogHelper.logInfo(65536L, "NET: WaitForSpace After: " + System.nanoTime()); //$NON-NLS-1$
			}
		}
		catch (InterruptedException e) {
			throw new InterruptedIOException();
		}

		spaceNeeded = Integer.MAX_VALUE;
	}

	/**
	 * In framed mode the length, encoded into two bytes by LittleEndianCodec.writeInt16At, is
	 * pushed into the receive buffer through the same path as consumeData, so readers see it in
	 * the byte stream; unframed streams add nothing.
	 */
	void writeFrameHeader(int len) throws IOException {
		if (isFramed) {
			LittleEndianCodec.writeInt16At(frameHeader, 0, len);
			consumeDataImpl(frameHeader, 0, 2);
		}
	}

	/**
	 * Outgoing data does not touch the ring buffer; it is queued on the driver for this channel.
	 */
	public void writeBytes(byte[] bytes, int offset, int length) {
		wd.queueVirtualWrite(channel, bytes, offset, length);
	}

}
