/*
 * Holds up to three optional capability records shared by the bind messages and handles their wire
 * form. readCaps fills them from a stream, while the setters let a sender fill them before a
 * subclass calls countCaps, getCapsSize and serializeCaps. Those three methods test presence in
 * the same order (native OS support, string encoding, extended commands), so the count, total size
 * and written bytes agree. An absent capability contributes nothing to any of them.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.scard.caps.SCardCapExtendedCommandSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapNativeOsSCardSupport;
import com.pelvaro.client.module.vd.scard.caps.SCardCapStringEncoding;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class SCardCmdCaps
{

    /**
     * Each capability field is null when absent, and presence is tested only by these null checks.
     */
    private SCardCapExtendedCommandSupport _capExtendedCommandSupport;
    private SCardCapNativeOsSCardSupport _capNativeOsSCardSupport;
    private SCardCapStringEncoding _capStringEncoding;

    /**
     * Package-private, so only classes in this package, such as the bind commands, construct it.
     */
    SCardCmdCaps()
    {
    }

    private boolean hasCapExtendedCommandSupport()
    {
        return _capExtendedCommandSupport != null;
    }

    private boolean hasCapNativeOsSCardSupport()
    {
        return _capNativeOsSCardSupport != null;
    }

    private boolean hasCapStringEncoding()
    {
        return _capStringEncoding != null;
    }

    /**
     * Writes each present capability at the running position and returns the position after the
     * last one. With none present it returns pos unchanged.
     */
    int serializeCaps(byte[] buf, int pos)
    {
        int newPos = pos;
        if (hasCapNativeOsSCardSupport())
            newPos = _capNativeOsSCardSupport.serialize(buf, newPos);
        if (hasCapStringEncoding())
            newPos = _capStringEncoding.serialize(buf, newPos);
        if (hasCapExtendedCommandSupport())
            newPos = _capExtendedCommandSupport.serialize(buf, newPos);
        return newPos;
    }

    /**
     * The number of present capabilities, 0 to 3, which the bind commands write as their block
     * count byte.
     */
    int countCaps()
    {
        int newPos = 0;
        if (hasCapNativeOsSCardSupport())
            newPos++;
        if (hasCapStringEncoding())
            newPos++;
        if (hasCapExtendedCommandSupport())
            newPos++;
        return newPos;
    }

    /**
     * The total bytes of present capabilities, used to size the send buffer before serializeCaps
     * fills it.
     */
    int getCapsSize()
    {
        int newPos = 0;
        if (hasCapNativeOsSCardSupport())
            newPos += _capNativeOsSCardSupport.getSize();
        if (hasCapStringEncoding())
            newPos += _capStringEncoding.getSize();
        if (hasCapExtendedCommandSupport())
            newPos += _capExtendedCommandSupport.getSize();
        return newPos;
    }

    void readCaps(byte capsCount, VirtualStream stream) throws EOFException
    {
        // A negative capsCount, as when a count byte of 128 or more was cast to byte, runs no
        // iterations.
        for (int i = 0; i < capsCount; i++)
        {
            // Each block starts with a generic capability head giving its id and total size.
            VDCapHead vdCapHead = VDCapHead.createFromWire(stream);
            // If an id appears twice, the later block replaces the earlier one.
            switch (vdCapHead.getCapId())
            {
            case 1: // native OS smart card support
                _capNativeOsSCardSupport = SCardCapNativeOsSCardSupport.createFromStream(stream);
                break;
            case 2: // string encoding
                _capStringEncoding = SCardCapStringEncoding.createFromStream(stream);
                break;
            case 3: // extended command support
                _capExtendedCommandSupport = SCardCapExtendedCommandSupport.createFromStream(stream);
                break;
            default:
                // Unknown ids are skipped by their declared size minus the head already read. For
                // example, with capSize 12 and a head size of 4, 8 bytes are skipped.
                stream.skipBytes(vdCapHead.getCapSize() - vdCapHead.getSize());
                break;
            }
        }
    }

    /**
     * getter for _capExtendedCommandSupport
     */
    public SCardCapExtendedCommandSupport getCapExtendedCommandSupport()
    {
        return _capExtendedCommandSupport;
    }

    /**
     * getter for _capNativeOsSCardSupport
     */
    public SCardCapNativeOsSCardSupport getCapNativeOsSCardSupport()
    {
        return _capNativeOsSCardSupport;
    }

    /**
     * getter for _capStringEncoding
     */
    public SCardCapStringEncoding getCapStringEncoding()
    {
        return _capStringEncoding;
    }

    /**
     * setter for _capExtendedCommandSupport
     */
    public void setCapExtendedCommandSupport(SCardCapExtendedCommandSupport capExtendedCommandSupport)
    {
        this._capExtendedCommandSupport = capExtendedCommandSupport;
    }

    /**
     * setter for _capNativeOsSCardSupport
     */
    public void setCapNativeOsSCardSupport(SCardCapNativeOsSCardSupport capNativeOsSCardSupport)
    {
        this._capNativeOsSCardSupport = capNativeOsSCardSupport;
    }

    /**
     * setter for _capStringEncoding
     */
    public void setCapStringEncoding(SCardCapStringEncoding capStringEncoding)
    {
        this._capStringEncoding = capStringEncoding;
    }

    /**
     * Lists all three slots in a fixed order, printing a placeholder for each absent one. The bind
     * commands append this to their own toString output.
     */
    public String toString()
    {
        String ret = "";
        if (hasCapNativeOsSCardSupport())
            ret += (_capNativeOsSCardSupport.toString() + " ");
        else
            ret += ("<CapNativeOsSCardSupport absent> ");
        if (hasCapStringEncoding())
            ret += (_capStringEncoding.toString() + " ");
        else
            ret += ("<CapStringEncoding absent> ");
        if (hasCapExtendedCommandSupport())
            ret += (_capExtendedCommandSupport.toString());
        else
            ret += ("<CapExtendedCommandSupport absent>");
        return ret;
    }
}
