package com.pelvaro.client.module.wd;

import com.pelvaro.client.module.ReadStream;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/** Read stream that buffers its input until a marker sequence is read,
 *  then replays the buffered bytes before reading from the input again.
 */
public class DiversionStream implements ReadStream {

    public DiversionStream () {
        buffers.addElement (new byte [BUFFER_SIZE]);
    }

    private byte acceptByte () throws IOException {
        // Write position moves first; lastIndex starts at -1 so the first byte lands at index 0.
        // Past slot 511 it rolls to slot 0 of the next buffer, reusing one if present.
        if (++lastIndex == BUFFER_SIZE) {
            ++lastBuffer;
            if (lastBuffer < buffers.size ()) {
                currentBuffer = (byte []) buffers.elementAt (lastBuffer);
            }
            else {
                currentBuffer = new byte [BUFFER_SIZE];
                buffers.addElement (currentBuffer);
            }
            lastIndex = 0;
        }

        ++queued;

        // Stores the byte at the new write slot and returns it, so the caller compares what was
        // queued.
        return currentBuffer [lastIndex] = input.readByte ();
    }

    private byte produceByte () throws IOException {
        byte result = currentBuffer [firstIndex++];
        reduceQueued (1);
        // Reading off the end of the front buffer rotates it to the back and moves to the next
        // one.
        if (firstIndex == BUFFER_SIZE) {
            firstIndex = 0;
            useUpBuffer ();
        }

        return result;
    }

    private int produceUInt1 () throws IOException {
        byte result = currentBuffer [firstIndex++];
        reduceQueued (1);
        if (firstIndex == BUFFER_SIZE) {
            firstIndex = 0;
            useUpBuffer ();
        }

        return result & 0xff;
    }

    private void reduceQueued (int amount) {
        queued -= amount;
        // Restoring stays on only while bytes are queued; the read that empties the queue hands
        // later reads to the input.
        if (queued == 0) restoring = false; // queue is empty - switch back to ordinary stream
        if (queued < 0) {
            System.out.println ("queued = " + queued);
            Thread.dumpStack ();
        }
    }

    /**
     * Moves the front buffer to the back of the list, so lastBuffer drops by one to keep pointing
     * at the same array.
     */
    private void useUpBuffer () throws IOException {
        // used up buffer always becomes last buffer
        // this keeps them nicely reusable
        buffers.removeElementAt (0);
        buffers.addElement (currentBuffer);
        --lastBuffer;
        currentBuffer = (byte []) buffers.elementAt (0);
    }

    /** Keeps reading bytes until either diversion has ended or end of current reservoir: returns true
     *  if still diverting
     */
    public boolean accept () throws IOException {
        // Only what the input already holds is read, so this never blocks waiting for the marker.
        int available = input.available ();
        while (diverting) {
            // Fewer bytes than the marker left means stop and wait for the next call.
            if (available < markerSize) return diverting;

            int phase = 0; // number of marker bytes compared so far
            if (markerSize > 0) {
                while (true) {
                    byte next = acceptByte ();
                    --available;
                    // Non-short-circuit & so phase always advances. A mismatch ends the attempt
                    // with phase below markerSize; the bytes read stay queued and matching
                    // restarts at the next byte.
                    if ((next == marker [phase++]) & (phase < markerSize)) continue;
                    if (next != marker [phase - 1]) phase = 0;
                    break;
                }
            }

            // With an empty marker this is true at once, so diversion ends with nothing read.
            if (phase == markerSize) {
                reduceQueued (phase); // marker bytes are not replayed
                // rewind the write position past the marker
                lastIndex -= phase;
                // Example: lastIndex 1 with a 3-byte marker gives -2, which becomes 510 in the
                // buffer before.
                while (lastIndex < 0) {
                    lastIndex += BUFFER_SIZE;
                    --lastBuffer;
                }

                // Replay starts from the front buffer at firstIndex.
                currentBuffer = (byte []) buffers.elementAt (0);
                diverting = false;
                restoring = queued > 0; // let it start to spew out the bytes
            }
        }

        return diverting;
    }

    /** Queued bytes plus bytes available from the input */
    @Override
    public int available() {
        return queued + input.available ();
    }

    public void close() {
        // clear last half of list
        int size = buffers.size ();
        // Drops the back half of the buffer list and keeps the front half for reuse.
        for (int i = size - 1, stop = Math.max (1, size / 2); i >= stop; --i) {
            buffers.removeElementAt (i);
        }

        return;
    }

    /** Starts buffering the given input until the marker is read */
    public void initialize (ReadStream stream, byte [] marker, File debug) throws IOException{
        this.marker = marker;
        markerSize = marker.length;
        // A repeat call during diversion only replaces the marker; stream and position stay as
        // they were.
        if (diverting) return;

        // Bytes still queued from a prior diversion are kept, and new bytes go after them.
        if (queued <= 0) {
            lastBuffer = 0;
            firstIndex = 0;
            lastIndex = -1; // acceptByte sets to firstIndex (=lastIndex + 1));
        }

        currentBuffer = (byte []) buffers.elementAt (lastBuffer);

        diverting = true;
        restoring = false;
        input = stream;
    }

    @Override
    public synchronized byte readByte () throws IOException {
        return restoring ? produceByte () : input.readByte ();
    }

    @Override
    public synchronized void readBytes (byte[] data, int offset, int count) throws IOException {
        // first get up to buffer end into buffer then use up buffers
        // down to last
        int amount = Math.min (BUFFER_SIZE - firstIndex, queued);
        // Whole buffer runs are copied while count covers them; the first run ends at the front
        // buffer's end or the queue's end.
        while ((count >= amount) & restoring) {
            System.arraycopy (currentBuffer, firstIndex, data, offset, amount);
            reduceQueued (amount);

            useUpBuffer ();

            firstIndex = 0;
            count -= amount;
            offset += amount;
            amount = Math.min (BUFFER_SIZE, queued);
        }

        // The leftover is served only from the queue while restoring, otherwise straight from the
        // input.
        if ((count <= 0)) return;
        if (restoring) {
            System.arraycopy (currentBuffer, firstIndex, data, offset, count);
            firstIndex += count;
            reduceQueued (count);
        }
        else input.readBytes (data, offset, count);

        return;
    }

    @Override
    public synchronized int readInt2 () throws IOException {
        // Little-endian; only the top byte is signed, so the result is sign-extended.
        return (restoring ? produceUInt1 () : input.readUInt1 ()) |
               (((restoring ? produceByte () : input.readByte ()) << 8));
    }

    @Override
    public synchronized int readInt3 () throws IOException {
        return (restoring ? produceUInt1 () : input.readUInt1 ()) |
               ((restoring ? produceUInt1 () : input.readUInt1 ()) << 8) |
               ((restoring ? produceByte () : input.readByte ()) << 16);
    }

    @Override
    public synchronized int readInt4 () throws IOException {
        return (restoring ? produceUInt1 () : input.readUInt1 ()) |
               ((restoring ? produceUInt1 () : input.readUInt1 ()) << 8) |
               ((restoring ? produceUInt1 () : input.readUInt1 ()) << 16) |
               ((restoring ? produceByte () : input.readByte ()) << 24);
    }

    @Override
    public synchronized String readString (int count,int limit) throws IOException {
        throw new RuntimeException ("Not implemented");
    }

    @Override
    public synchronized int readUInt1 () throws IOException {
        return restoring ? produceUInt1 () : input.readUInt1 ();
    }

    @Override
    public synchronized int readUInt2 () throws IOException {
        return (restoring ? produceUInt1 () : input.readUInt1 ()) |
               (((restoring ? produceUInt1 () : input.readUInt1 ()) << 8));
    }

    @Override
    public synchronized int readUInt3 () throws IOException {
        return (restoring ? produceUInt1 () : input.readUInt1 ()) |
               ((restoring ? produceUInt1 () : input.readUInt1 ()) << 8) |
               ((restoring ? produceUInt1 () : input.readUInt1 ()) << 16);
    }

    public boolean restoring () { return restoring; }

    @Override
    public synchronized void skipBytes (int count) throws IOException {
        // A skip that reaches the queue's length empties the queue and takes the rest from the
        // input.
        int available = queued;
        if (available <= count) {
            input.skipBytes (count - available);
            reduceQueued (queued);
        }
        else {
            reduceQueued (count);
            firstIndex += count;
            // firstIndex can pass several buffers; each one passed is rotated out.
            while (firstIndex >= BUFFER_SIZE) {
                useUpBuffer ();
                firstIndex -= BUFFER_SIZE;
            }
        }
    }

    /**
     * Every buffer is 512 bytes.
     */
    private static final int BUFFER_SIZE = 0x200;

    private byte [] currentBuffer;
    private Vector buffers = new Vector ();
    private int firstIndex;
    private int lastBuffer;
    private int lastIndex;
    /**
     * Count of bytes written but not yet read back; it should never go negative.
     */
    private int queued = 0;

    private boolean diverting = false;
    private boolean restoring = false;
    private byte [] marker;
    private int markerSize;
    private ReadStream input;
}
