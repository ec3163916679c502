/*
 * Wraps an HTTP entity whose body is gzip-compressed, so that reading its content yields the
 * decompressed bytes. Each getContent call opens a new GZIPInputStream over the wrapped entity's
 * stream. That stream is placed inside another one that closes itself as soon as a read reports
 * end of input. The length is reported as unknown because the decompressed size is not known in
 * advance.
 */
package app.cookie;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipDecodingEntity extends HttpEntityWrapper {

    GzipDecodingEntity(final HttpEntity wrapped) {
        super(wrapped);
    }

    @Override
    public void consumeContent() throws IOException {
        super.consumeContent();
    }

    @Override
    public InputStream getContent() throws IOException {
        final InputStream wrappedis = this.wrappedEntity.getContent();
        // The GZIPInputStream constructor reads the gzip header at once, so a body that is not
        // gzip fails here with an IOException rather than on the first read.
        final GZIPInputStream gzipin = new GZIPInputStream(wrappedis);
        return new EofClosingInputStream(gzipin);
    }

    @Override
    public long getContentLength() {
        // -1 is HttpEntity's value for an unknown length; the wrapped entity's length counts
        // compressed bytes and would not match what callers read.
        return -1L;
    }

    /**
     *
     * Input stream that closes the wrapped stream once the end of input is reached.
     *
     */
    private static class EofClosingInputStream extends InputStream {
        private final InputStream stream;
        private boolean closed = false;   // set once the end of input has closed the stream

        public EofClosingInputStream(final InputStream in) {
            super();
            this.stream = in;
        }

        /**
         * Any negative read result means end of stream. The flag makes the stream close only once,
         * even if the caller keeps reading past the end. The value is returned unchanged, so
         * callers still see -1.
         */
        private int checkEof(final int value) throws IOException {
            if (value < 0 && !this.closed) {
                this.closed = true;
                this.stream.close();
            }
            return value;
        }

        @Override
        public int available() throws IOException {
            return this.stream.available();
        }

        @Override
        public void close() throws IOException {
            // An explicit close always delegates, even after checkEof has already closed the
            // stream; a second close on a GZIPInputStream does nothing.
            this.stream.close();
        }

        @Override
        public synchronized void mark(final int readlimit) {
            this.stream.mark(readlimit);
        }

        @Override
        public boolean markSupported() {
            return this.stream.markSupported();
        }

        @Override
        public int read() throws IOException {
            return this.checkEof(this.stream.read());
        }

        @Override
        public synchronized void reset() throws IOException {
            this.stream.reset();
        }

        @Override
        public long skip(final long n) throws IOException {
            // skip does not go through checkEof, so reaching the end by skipping does not trigger
            // the automatic close.
            return this.stream.skip(n);
        }

        @Override
        public int read(final byte[] b) throws IOException {
            return this.checkEof(this.stream.read(b));
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            // A zero-length request returns 0, not a negative value, so it does not close the
            // stream.
            return this.checkEof(this.stream.read(b, off, len));
        }
    }

}
