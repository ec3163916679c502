/*
 * Adapts a native UDT socket handle to java.io.InputStream. Every read form funnels into
 * read(byte[], int, int), which hands the request straight to udt_recv, while available() asks the
 * native side for a numeric socket option. The closed flag is the only Java-side state: close()
 * sets it without touching the native socket, and after that reads return -1 and available()
 * returns 0. When a native call fails, the stream itself calls udt_close and udt_cleanup on the
 * handle it shares with its creator, then rethrows.
 */
package com.pelvaro.hdx.client.io.net.ip.udt;

import com.pelvaro.udtlibrary.UDT_JNI;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import app.logging2.Logger2;

class UDTInputStream extends InputStream
{
    private UDT_JNI udtJni;
    private UDT_JNI.UDTSOCKET udtSocket;
    /**
     * Set only by close(). Once true, reads report end of stream and available() reports 0, but
     * the native handle is left as it was.
     */
    private boolean closed;

    public UDTInputStream(UDT_JNI udtJni, UDT_JNI.UDTSOCKET socket)
    {
        this.udtJni = udtJni;
        this.udtSocket = socket;
        closed = false;
    }

    /**
     * Shared failure path for available() and read(). If udt_close or udt_cleanup fails, the
     * IOException thrown here replaces the exception the caller was about to throw.
     */
    private void closeUdtSocket() throws IOException
    {
        Logger2.debug("UDTInputSteam", "closeSocket.in");
        try
        {
            udtJni.udt_close(udtSocket);
            udtJni.udt_cleanup();
        }
        catch (UDT_JNI.UDTException e)
        {
            Logger2.error("UDTInputSteam", "close error.", e);
            throw new IOException(e);
        }
    }

    @Override
    public int available() throws IOException
    {
        if (closed)
        {
            return 0;
        }

        try
        {
            int size = 0;
            // Level 1 and option 22 are passed through as they stand, and any non-Integer result
            // leaves size at 0.
            Object o = udtJni.udt_getsockopt(udtSocket, 1, 22);
            if (o instanceof Integer)
            {
                size = (Integer) o;
            }
            return size;
        }
        catch (UDT_JNI.UDTException e)
        {
            Logger2.failure("UDTInputSteam", "available().get available data size. error.");
            closeUdtSocket();
            throw new IOException(e.getMessage());
        }
    }

    @Override
    public void close()
    {
        closed = true;
    }

    @Override
    public int read() throws IOException
    {
        byte[] dst = new byte[1];
        int result = read(dst);
        if (result < 0)
        {
            return -1;
        }
        // Masking maps the signed byte to 0-255, so a data byte 0xFF returns 255 rather than
        // matching the -1 end marker.
        return dst[0] & 0xFF;
    }

    @Override
    public int read(byte[] dst) throws IOException
    {
        return read(dst, 0, dst.length);
    }

    @Override
    public int read(byte[] dst, int off, int len) throws IOException
    {
        if (closed)
        {
            return -1;
        }

        // Only the array length is checked, not len, so an empty array returns 0 without any
        // native call.
        if (dst.length == 0)
        {
            return 0;
        }

        try
        {
            // The native result is returned unchanged, so the count it reports reaches the caller
            // directly.
            return udtJni.udt_recv(udtSocket, dst, off, len, 0);
        }
        catch (UDT_JNI.UDTException e)
        {
            Logger2.error("UDTInputSteam", "read error.", e);
            closeUdtSocket();
            throw (SocketException) new SocketException().initCause(e);
        }
    }
}
