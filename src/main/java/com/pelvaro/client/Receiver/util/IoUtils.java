/*
 * Small stream helpers. closeThen packages a close-then-continue step as a Runnable,
 * requireNonNull fails fast with a custom message, and copyLong is the 4096-char copy loop that
 * the other copy methods build on. None of the copy methods closes or flushes the streams it is
 * given.
 */
package com.pelvaro.client.Receiver.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class IoUtils {
    public static Runnable closeThen(Closeable fd, String logName, String streamName, Runnable finalBlock){
        // Nothing is closed until the returned Runnable runs.
        return () -> closeAndRunOnFinish(fd, logName, streamName, finalBlock);
    }

    private static void closeAndRunOnFinish(Closeable fd, String logName, String streamName, Runnable finalBlock){
        try{
            if(fd!=null){
                fd.close();
            }
        }catch (IOException e){
            AppLog.error(logName, "Failed to close stream: " + streamName + " with error " + AppLog.getStackTrace(e));
        } finally {
            if(finalBlock!=null){
                finalBlock.run();
            }
        }
    }

    public static <T> T requireNonNull(T obj, String errorMsg){
        if(obj==null){
            throw new RuntimeException(errorMsg);
        }
        return obj;
    }

    public static void copyStream(final InputStream ins, Writer writer) throws IOException {
        // InputStreamReader decodes the bytes with the platform default charset.
        copyReaderToWriterInt(new InputStreamReader(ins), writer);

    }
    
    public static int copyReaderToWriterInt(Reader reader, Writer writer) throws IOException {
        long count = copyLong(reader, writer);
        // Counts above Integer.MAX_VALUE report -1 instead of a wrapped value, but the copy itself
        // still completes in full.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static long copyLong(Reader reader, Writer writer) throws IOException {
        char[] charBuffer = new char[4096];
        long count;
        int n;
        count = 0;
        while (-1 != (n = reader.read(charBuffer))) {
            writer.write(charBuffer, 0, n);
            count += n;
        }
        return count;
    }

    public static String readToString(final InputStream ins) throws IOException {
        final StringWriter writer = new StringWriter();
        copyStream(ins, writer);
        return writer.toString();
    }
}
