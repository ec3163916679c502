/*
 * Common contract for an open drive-mapping file, returned by FileContextFactory for both storage
 * types, covering stream setup, positional reads and writes, resizing, cached modification time
 * and closing.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

interface IFileContext {
    File getFile();
    boolean isWritable();
    void resetModifiedTime();
    void close() throws IOException;
    void initializeIOStreams(Uri treeUri, Context context) throws FileNotFoundException;
    Uri createFile(String path) throws IOException;
    int setSizeOfFile(long size) throws IOException;
    long getModifiedTime(FileManipulator manip);
    int readBytesFromFile(byte[] bytes, int off, long offset, int len) throws IOException;
    long length() throws IOException;
    int write(byte[] bytes, long offset, String path);
}
