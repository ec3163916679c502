/*
 * Adapts the UDT native send call to java.io.OutputStream for UDTSocket. Every write overload
 * funnels into the three-argument write, which sends in a loop until the whole range is accepted.
 */
package com.pelvaro.hdx.client.io.net.ip.udt;

import com.pelvaro.udtlibrary.UDT_JNI;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

class UDTOutputStream extends OutputStream
{
    /**
     * Only this stream object is marked closed by close(); once set, every write throws
     * IOException, but the native socket stays open.
     */
    private boolean closed;
    private UDT_JNI udtJni;
    private UDT_JNI.UDTSOCKET udtSocket;

    public UDTOutputStream(UDT_JNI udtJni, UDT_JNI.UDTSOCKET socket)
    {
        this.udtJni = udtJni;
        this.udtSocket = socket;
        closed = false;
    }

    @Override
 public void close()
    {
        closed = true;
    }

    @Override
 public void flush() throws IOException
    {
    }

    @Override
 public void write(int oneByte) throws IOException
    {
        byte[] data = new byte[1];
        data[0] = (byte) oneByte;
        write(data);
    }

    @Override
 public void write(byte[] src) throws IOException
    {
        write(src, 0, src.length);
    }

    @Override
 public void write(byte[] buffer, int off, int len) throws IOException
    {
        // The closed check runs before the argument checks, so even a zero-length write on a
        // closed stream throws.
        if (closed)
        {
            throw new IOException("Output stream is closed");
        }

        // A zero length returns quietly even with a bad offset, for example off = -1 with len = 0;
        // any other bad range throws ArrayIndexOutOfBoundsException.
        if (len <= 0 || off < 0 || off + len > buffer.length)
        {
            if (len == 0)
            {
                return;
            }

            throw new ArrayIndexOutOfBoundsException();
        }

        try
        {
            // udt_send may accept only part of the data, so keep sending the remainder.
            while (len > 0)
            {
                int sent = udtJni.udt_send(udtSocket, buffer, off, len, 0);
                off += sent;
                len -= sent;
            }
        }
        catch (UDT_JNI.UDTException e)
        {
            throw (SocketException) new SocketException().initCause(e);
        }
    }
}
