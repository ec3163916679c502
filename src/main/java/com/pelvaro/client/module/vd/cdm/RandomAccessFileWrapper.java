/*
 * Gives positioned read and write access to a single local file through one RandomAccessFile,
 * which the constructor opens and close releases. Each read and write first seeks to an absolute
 * offset, so calls don't depend on each other's position. The file's DOS timestamp is fetched once
 * and cached until resetModifiedTime, setSizeOfFile or close clears it. Write failures come back
 * as numeric codes, while read, length and resize throw IOException.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

import app.logging2.Logger2;

public class RandomAccessFileWrapper implements IFileContext
{
    private boolean modifiedTimeValid = false;
    private long modifiedTime;

    private final boolean writable;
    private final File file;
    private ICDMUtils cdmUtils;

    private RandomAccessFile rf;

    /*
     * Constructors
     */

    RandomAccessFileWrapper(File file, boolean writable, ICDMUtils cdmUtils) throws IOException
    {
        this.writable = writable;
        this.file = file;

        // In "rw" mode RandomAccessFile creates a missing file; in "r" mode a missing file throws
        // FileNotFoundException from the constructor.
        rf = new RandomAccessFile(file, writable ? "rw" : "r");
        this.cdmUtils = cdmUtils;
    }


    /*
     * Interface methods and overrides
     */

    @Override
    public boolean isWritable()
    {
        return writable;
    }

    @Override
    public File getFile()
    {
        return file;
    }

    @Override
    public void resetModifiedTime()
    {
        modifiedTimeValid = false;
    }

    @Override
    public long getModifiedTime(FileManipulator manipulator)
    {
        // Fetched lazily, so repeated calls cost one manipulator lookup until the cache is
        // invalidated.
        if (!modifiedTimeValid)
        {
            modifiedTime = manipulator.getDosTimestamp(file);
            modifiedTimeValid = true;
        }

        return modifiedTime;
    }

    @Override
    public void initializeIOStreams(Uri path, Context context)
    {
        // Nothing left to do, initialized in constructor
    }

    @Override
    public Uri createFile(String fileName) throws IOException
    {
        if (!file.createNewFile())
        {
            Logger2.warn("RandomAccessFileWrapper", "Named file already exists!");
        }
        return null;
    }

    @Override
    public void close() throws IOException
    {
        // The file reference is dropped even if closing fails, so close is only attempted once.
        try
        {
           if (null != rf)
           {
               try
               {
                   // Syncing pushes buffered data to the device before closing; only sync failures
                   // are swallowed, while close errors still propagate.
                   rf.getFD().sync();
               }
               catch (SyncFailedException ignored)
               {
                   // Not a problem if the sync fails.
               }
               rf.close();
           }
        }
        finally
        {
            rf = null;
            // Clearing the cache makes the next getModifiedTime read the timestamp again after the
            // file's final state is written.
            modifiedTimeValid = false;
        }
    }

    @Override
    public int write(byte[] b, long offset, String path)
    {
        // Starting value is returned unchanged when a SecurityException is caught.
        int error = 1283;
        try
        {
            // Seeking past the end and writing extends the file; the gap's contents are
            // unspecified.
            rf.seek(offset);
            rf.write(b);
            error = 0;
        }
        catch (FileNotFoundException e)
        {
            error = 520;
        }
        catch (EOFException e)
        {
            error = 7436;
        }
        catch (SyncFailedException e)
        {
            error = 7438;
        }
        catch (IOException e)
        {
            // A generic IOException is mapped by whether the path is writable.
            error = (cdmUtils.canWrite(path)) ? 7438 : 1283;
        }
        catch (SecurityException e)
        {
            // do nothing, value is set above
        }
        return error;
    }

    @Override
    public int readBytesFromFile(byte[] b, int off, long offset, int len) throws IOException
    {
        rf.seek(offset);

        // May return fewer than len bytes; callers must loop if they need all of them.
        int num = rf.read(b, off, len);

        // end of file (-1) is reported as 0 bytes read
        return (num < 0) ? 0 : num;
    }

    @Override
    public long length() throws IOException
    {
        return rf.length();
    }

    @Override
    public int setSizeOfFile(long length) throws IOException
    {
        // Changing the length changes the file, so the cached timestamp is invalidated first.
        resetModifiedTime();
        rf.setLength(length);
        return 0;
    }
}
