/*
 * Decodes an HTTP chunked transfer-encoded byte stream and hands callers only the chunk payload
 * bytes. read, skip and available serve bytes from a 1024-byte buffer and call fillBuffer when it
 * is empty. fillBuffer first calls readChunkHeader once the current chunk is used up, then reads
 * no more than the rest of that chunk from the source. The window bufferPos..bufferEnd and the
 * counter chunkRead are shared state, and each consumer must advance both together so that chunk
 * boundaries are found. A zero-size chunk sets lastChunk, after which a read with an empty buffer
 * returns -1.
 */
package com.pelvaro.hdx.client.io.net.ip;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;

class ChunkedInputStream extends InputStream {
    private int bufferEnd;
    private int bufferPos;
    /**
     * Payload bytes of the current chunk handed out so far. It is compared with chunkSize to
     * decide when a new header must be parsed.
     */
    private int chunkRead;
    private int chunkSize;
    private final InputStream source;
    private byte[] buffer = new byte[1024];
    private boolean lastChunk = false;
    /**
     * The first header has no chunk data before it, so no line ending is skipped ahead of it.
     */
    private boolean firstRead = true;

    @Override // java.io.InputStream
    public boolean markSupported() {
        return false;
    }

    @Override // java.io.InputStream
    public void mark(int readLimit) {
    }

    public ChunkedInputStream(InputStream inputStream) {
        this.source = inputStream;
    }

    private void readChunkHeader() throws IOException {
        // On every call after the first, bytes up to and including the next byte 10 are discarded.
        // End of stream stops this skip without an error.
        if (!this.firstRead) {
            // Skip the rest of the line that ends the previous chunk
            int skipped;
            do {
                skipped = this.source.read();
                if (skipped < 0) {
                    break;
                }
            } while (skipped != 10);
        } else {
            this.firstRead = false;
        }
        if (!this.lastChunk) {
            // Returns without parsing while the current chunk still has unread bytes. fillBuffer
            // calls this method only once chunkRead has reached chunkSize.
            if (this.chunkRead < this.chunkSize) {
                return;
            }
            StringBuffer lineBuffer = new StringBuffer();
            while (true) {
                int ch = this.source.read();
                if (ch >= 0 && ch != 10) {
                    lineBuffer.append((char) ch);
                } else if (ch < 0) {
                    throw new EOFException("Unexpected end of stream");
                } else {
                    // The line keeps any carriage return, because only byte 10 ends it, and trim
                    // removes it later. Example: "1a;name=v\r" is cut at byte 59 to "1a", which
                    // parses in base 16 as 26, so chunkSize becomes 26.
                    String line = lineBuffer.toString();
                    int indexOf = line.indexOf(59);
                    try {
                        int parseInt = Integer.parseInt((indexOf >= 0 ? line.substring(0, indexOf) : line).trim(), 16);
                        if (parseInt > 0) {
                            this.chunkSize = parseInt;
                        } else if (parseInt >= 0) {
                            this.lastChunk = true;
                        } else {
                            throw new ProtocolException("Invalid HTTP chunk length: " + parseInt);
                        }
                        this.chunkRead = 0;
                        return;
                    } catch (NumberFormatException e) {
                        throw new ProtocolException("Invalid HTTP chunk protocol header: " + line);
                    }
                }
            }
        }
    }

    private void fillBuffer() throws IOException {
        boolean drained;
        // This check comes before any data read, so a chunk that ended on the previous call gets
        // its next header parsed now.
        if (this.chunkRead >= this.chunkSize) {
            readChunkHeader();
        }
        if (!this.lastChunk) {
            int offset = this.bufferEnd;
            int count = 1;
            // When every buffered byte has been consumed, the buffer restarts at index 0.
            // Otherwise new bytes are appended after bufferEnd into the free tail.
            if (offset <= this.bufferPos) {
                drained = true;
            } else {
                drained = false;
            }
            int length = this.buffer.length;
            if (!drained) {
                length -= offset;
            } else {
                this.bufferEnd = 0;
                offset = 0;
                this.bufferPos = 0;
            }
            // Capping the read at the chunk remainder keeps it from running into the following
            // line ending and header. Example: chunkSize 3000, chunkRead 1024 and an empty buffer
            // give min(1976, 1024) = 1024.
            int min = Math.min(this.chunkSize - this.chunkRead, length);
            int read = this.source.read(this.buffer, offset, min);
            // A zero-byte read falls back to a single blocking byte read so that progress is made,
            // and count stays 1 for that byte.
            if (read == 0) {
                int single = this.source.read();
                if (single >= 0) {
                    this.buffer[offset] = (byte) (single & 255);
                } else {
                    throw new ProtocolException("Unexpected EOF");
                }
            } else {
                if (read < 0) {
                    throw new ProtocolException("Unexpected EOS");
                }
                count = read;
            }
            this.bufferEnd += count;
        }
    }

    @Override // java.io.InputStream
    public int available() throws IOException {
        if (this.bufferEnd < 0) {
            return 0;
        }
        // This counts the bytes still buffered.
        int remaining = this.bufferEnd - this.bufferPos;
        if (remaining > 0) {
            return remaining;
        }
        // Pulls from the source only when it reports bytes ready. This may consume a chunk header
        // as a side effect.
        if (!this.lastChunk && this.source.available() > 0) {
            fillBuffer();
        }
        return this.bufferEnd - this.bufferPos;
    }

    @Override // java.io.InputStream, java.io.Closeable, java.lang.AutoCloseable
    public void close() throws IOException {
        try {
            this.source.close();
        } finally {
            // Runs even if closing the source throws.
            this.buffer = null;
        }
    }

    @Override // java.io.InputStream
    public int read() throws IOException {
        if (this.bufferEnd - this.bufferPos < 1) {
            fillBuffer();
            // Checked only after a refill attempt, so bytes buffered before the terminal chunk are
            // still returned first.
            if (this.lastChunk) {
                return -1;
            }
        }
        byte[] data = this.buffer;
        int pos = this.bufferPos;
        byte b = data[pos];
        this.bufferPos = pos + 1;
        this.chunkRead++;
        // Masking yields 0..255, so a data byte cannot be confused with the -1 end marker.
        return b & 255;
    }

    @Override // java.io.InputStream
    public void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    @Override // java.io.InputStream
    public long skip(long n) throws IOException {
        // Returns 0 after the last chunk, as InputStream.skip does at end of stream.
        if (this.lastChunk) {
            return 0L;
        }
        long buffered = this.bufferEnd - this.bufferPos;
        if (buffered > 0) {
            long min = Math.min(n, buffered);
            // The casts cannot overflow, since min is at most the buffered count, which is bounded
            // by the buffer length.
            this.bufferPos = (int) (this.bufferPos + min);
            this.chunkRead = (int) (this.chunkRead + min);
            return min;
        }
        // At most one refill happens per call, so the result may be smaller than n.
        fillBuffer();
        long refilled = this.bufferEnd - this.bufferPos;
        if (refilled > 0) {
            long min2 = Math.min(n, refilled);
            this.bufferPos = (int) (this.bufferPos + min2);
            this.chunkRead = (int) (this.chunkRead + min2);
            return min2;
        }
        return 0L;
    }

    @Override // java.io.InputStream
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override // java.io.InputStream
    public int read(byte[] b, int off, int len) throws IOException {
        // Each call returns at most what one buffer holds and never crosses a chunk boundary, so
        // it can return fewer than len bytes.
        int buffered = this.bufferEnd - this.bufferPos;
        if (buffered > 0) {
            int min = Math.min(buffered, len);
            System.arraycopy(this.buffer, this.bufferPos, b, off, min);
            this.bufferPos += min;
            this.chunkRead += min;
            return min;
        }
        fillBuffer();
        if (this.lastChunk) {
            return -1;
        }
        int refilled = this.bufferEnd - this.bufferPos;
        if (refilled > 0) {
            int min2 = Math.min(refilled, len);
            System.arraycopy(this.buffer, this.bufferPos, b, off, min2);
            this.bufferPos += min2;
            this.chunkRead += min2;
            return min2;
        }
        return 0;
    }
}
