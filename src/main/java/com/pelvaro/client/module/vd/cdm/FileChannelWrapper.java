/*
 * Gives drive-mapping code positional reads and writes on an external-storage file opened through
 * a content URI. initializeIOStreams must run first: it opens a read descriptor and, for writable
 * contexts, a separate read-write descriptor, and wraps each in a stream whose FileChannel does
 * the I/O. Reads, length and truncation throw IOException until then. close releases the streams
 * before their descriptors.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileChannelWrapper implements IFileContext {
    private FileInputStream fis;
    private FileOutputStream fos;
    private File file;
    private boolean writable;
    private ParcelFileDescriptor pfdInput;
    private ParcelFileDescriptor pfdOutput;
    /**
     * Caches the DOS timestamp from getModifiedTime until resetModifiedTime clears it, so later
     * calls skip the file lookup.
     */
    private boolean modifiedTimeValid = false;
    private long modifiedTime;
    /**
     * Channel position after the last read or write, that is, offset plus the bytes moved.
     */
    private long position;
    private ICDMUtils cdmUtils;

    FileChannelWrapper(File file, boolean writable, ICDMUtils utils) {
        this.file = file;
        this.writable = writable;
        this.cdmUtils = utils;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public void resetModifiedTime() {
        modifiedTimeValid = false;
    }

    @Override
    public void close() throws IOException {
        if (fis != null) {
            fis.close();
        }
        if (pfdInput != null) {
            pfdInput.close();
        }
        // The output channel and stream are closed before pfdOutput, and the output descriptor is
        // closed only when a stream was opened on it.
        if (fos != null) {
            fos.getChannel().close();
            fos.close();
            if (pfdOutput != null) {
                pfdOutput.close();
            }
        }
    }

    @Override
    public void initializeIOStreams(Uri treeUri, Context context) throws FileNotFoundException {
        if (treeUri != null) {
            pfdInput = context.getContentResolver().openFileDescriptor(treeUri, "r");
            fis = new FileInputStream(pfdInput.getFileDescriptor());
            if (writable) {
                pfdOutput = context.getContentResolver().openFileDescriptor(treeUri, "rw");
                fos = new FileOutputStream(pfdOutput.getFileDescriptor());
            }
        } else {
            throw new FileNotFoundException("initializeIOStreams : Null treeUri");
        }
    }

    @Override
    public Uri createFile(String path) throws IOException {
        return cdmUtils.createFile(path);
    }

    @Override
    public int setSizeOfFile(long size) throws IOException {
        if (fos != null) {
            // FileChannel.truncate only shrinks: a size at or above the current length leaves the
            // file unchanged.
            fos.getChannel().truncate(size);
        } else {
            throw new IOException("File output stream object is null");
        }
        return 0;
    }

    @Override
    public long getModifiedTime(com.pelvaro.client.module.vd.cdm.FileManipulator manip) {
        if (!modifiedTimeValid) {
            modifiedTime = manip.getDosTimestamp(file);
            modifiedTimeValid = true;
        }
        return modifiedTime;
    }

    @Override
    public int readBytesFromFile(byte[] bytes, int off, long offset, int len)
            throws IOException {
        int numRead;
        if (fis != null) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, off, len);
            FileChannel channel = fis.getChannel();
            // Reads are absolute: the channel is moved to offset first, so calls need no set
            // order. Example: len 4096 at an offset at or past the end reads -1, which is reported
            // as 0.
            channel.position(offset);
            numRead = channel.read(buffer);
            position = channel.position();
        } else {
            throw new IOException("File input stream object is null");
        }
        return numRead < 0 ? 0 : numRead;
    }

    @Override
    public int write(byte[] data, long offset, String path) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        FileChannel channel = fos.getChannel();
        try {
            // A negative offset goes to the IOException branch, giving 1283 if the path is not
            // writable and 7438 otherwise.
            if (offset < 0) {
                throw new IOException("offset < 0: " + offset);
            }
            channel.position(offset);
            channel.write(buffer);
            position = channel.position();
            return 0;
        } catch (final FileNotFoundException ignored) {
            return 520;
        } catch (final EOFException ignored) {
            return 7436;
        } catch (final SyncFailedException ignored) {
            // reported with the generic error code below
        } catch (final IOException ignored) {
            // access denied only when the path is not writable
            if (!cdmUtils.canWrite(path)) {
                return 1283;
            }
        } catch (final SecurityException ignored) {
            return 1283;
        }
        // Reached by SyncFailedException and by an IOException on a path that canWrite still
        // accepts.
        return 7438;
    }

    @Override
    public long length() throws IOException {
        if (fis == null) {
            throw new IOException("File input stream object is null");
        }
        return fis.getChannel().size();
    }
}
