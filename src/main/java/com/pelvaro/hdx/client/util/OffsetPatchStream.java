package com.pelvaro.hdx.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Builds a byte buffer whose 2- and 4-byte placeholders are later set to offsets of values
 * appended after the data, short values first, then long values.
 */
public final class OffsetPatchStream extends ByteArrayOutputStream {
    
    /**
     * Each entry's tag is the stream position of its placeholder, so entries stay in write order
     * and values are appended in that order.
     */
    private Vector shortFixups= new Vector();
    private Vector longFixups= new Vector();
    
    public OffsetPatchStream() {
    }
    
    /*
     * OffsetPatchStream::addLongFixup
     *
     * Args: byte[] theValue = null or a byte array to be associated with the long fixup. The long
     * fixup values are appended to the end of the buffer. Use a null or empty theValue if you
     * don't want to record a value for this long.
     *
     * Return Value: None.
     *
     * Description: This method writes a 4-byte placeholder at the end of the stream and, if
     * theValue is non-empty, records a fixup entry for it. When the buffer is built, the
     * placeholder is set to the offset at which the value was appended.
     */

    public final void addLongFixup(final byte[] theValue) {
        if (theValue != null && theValue.length != 0) {
            // The tag is taken before the placeholder is written, so it points at the first of the
            // four placeholder bytes.
            final TaggedValue taggedValue= new TaggedValue(size(), theValue);
            longFixups.addElement(taggedValue);
        }
        write(0x00);// place holders
        write(0x00);
        write(0x00);
        write(0x00);
    }
    
    /*
     * OffsetPatchStream::addLongFixupRange
     *
     * Args: byte[] theValue = input buffer to extract the bytes from for the long fixup.
     * iStartOffset = the index in the input buffer at which to start extracting bytes to create the
     * new fixup value for this long fixup. iByteCount = the number of bytes to include in the value
     * created from the input buffer.
     *
     * Return Value: None.
     *
     * Description: Copy a specified number of bytes from the input value into a new byte array,
     * unless the range covers the whole input. The result is then passed to addLongFixup.
     */

    public final void addLongFixupRange(final byte[] theValue, final int iStartOffset, final int iByteCount) {
        byte[] localValue= theValue;
        if (theValue != null) {
            // A full-range request passes the caller's array through without copying, so later
            // changes to it show up in the built buffer.
            if (iStartOffset != 0 || iByteCount != theValue.length) {
                localValue= new byte[iByteCount];
                System.arraycopy(theValue, iStartOffset, localValue, 0, iByteCount);
            }
        }
        addLongFixup(localValue);
    }
    
    /*
     * OffsetPatchStream::addShortFixupByte
     *
     * Args: byte bValue = value of the 1 byte that will define the short fixup.
     *
     * Return Value: None.
     *
     * Description: This method creates a one byte array consisting of the actual value for this
     * short fixup. Then it calls the addShortFixupRange method to do the actual fixup.
     */

    public final void addShortFixupByte(final byte bValue) {
        final byte[] bValueArray= new byte[1];
        bValueArray[0]= bValue;
        addShortFixupRange(bValueArray,0,1);
    }
    
    /*
     * OffsetPatchStream::addShortFixup
     *
     * Args: byte[] theValue = null or a byte array to be associated with the short fixup. The
     * short fixup values are appended to the end of the buffer. Use a null or empty theValue if
     * you don't want to record a value for this short.
     *
     * Return Value: None.
     *
     * Description: This method writes a 2-byte placeholder at the end of the stream and, if
     * theValue is non-empty, records a fixup entry for it. When the buffer is built, the
     * placeholder is set to the offset at which the value was appended.
     */

    public final void addShortFixup(final byte[] theValue) {
        if (theValue != null && theValue.length != 0) {
            final TaggedValue taggedValue= new TaggedValue(size(), theValue);
            shortFixups.addElement(taggedValue);
        }
        write(0x00); // place holders 
        write(0x00);
    }
    
    /*
     * OffsetPatchStream::addShortFixupRange
     *
     * Args: byte[] theValue = input buffer to extract the bytes from for the short fixup.
     * iStartOffset = the index in the input buffer at which to start extracting bytes to create the
     * new fixup value for this short fixup. iByteCount = the number of bytes to include in the
     * value created from the input buffer.
     *
     * Return Value: None.
     *
     * Description: Copy a specified number of bytes from the input value into a new byte array,
     * unless the range covers the whole input. The result is then passed to addShortFixup.
     */

    public final void addShortFixupRange(final byte[] theValue, final int iStartOffset, final int iByteCount) {
        byte[] localValue= theValue;
        if (theValue != null) {
            // A full-range request passes the caller's array through without copying; a null input
            // skips the copy and records no value.
            if (iStartOffset != 0 || iByteCount != theValue.length) {
                localValue= new byte[iByteCount];
                System.arraycopy(theValue, iStartOffset, localValue, 0, iByteCount);
            }
        }
        addShortFixup(localValue);
    }
    
    /*
     * OffsetPatchStream::reset
     *
     * Args: None.
     *
     * Return Value: None.
     *
     * Description: This is our own over-ridden version of the "reset" method. It is called in order
     * to re-initialize the stream object. It calls the base class version of reset, then empties
     * the short/long fixup vectors.
     */

    @Override
    public final void reset() {
        // Clearing only the bytes would leave fixups whose tags point past the new end, and
        // toByteArray would then index out of range.
        super.reset();
        shortFixups.removeAllElements();
        longFixups.removeAllElements();
    }
    
    /*
     * OffsetPatchStream::toByteArray
     *
     * Args: None.
     *
     * Return Value: A byte array populated with the stream.
     *
     * Description: Returns the stream we've built up thus far in a byte array. If there are
     * fixups, the short fixup values and then the long fixup values are appended after the data,
     * and each placeholder is set to the offset of its value. A short placeholder holds the
     * offset's low and high bytes; a long placeholder holds them at its bytes 0 and 2, with
     * bytes 1 and 3 set to zero.
     */

    @Override
    public final byte[] toByteArray() {
        if (shortFixups.isEmpty() && longFixups.isEmpty())
            return super.toByteArray();
        else {
            // The placeholders are patched in this copy, so the stream's own bytes stay zero and
            // repeated calls give the same result.
            final byte[] buf= super.toByteArray();
            final ByteArrayOutputStream shortBytes= new ByteArrayOutputStream();
            for (final Enumeration e= shortFixups.elements(); e.hasMoreElements();) {
                // the short list comes before the long list
                final int baseOffset= shortBytes.size() + buf.length;
                final TaggedValue fixup= (TaggedValue)e.nextElement();
                final byte[] fixupvalue= (byte[])fixup.getPayload();
                shortBytes.write(fixupvalue, 0, fixupvalue.length);
                // Only 16 bits of the offset are kept, so offsets of 65536 or more wrap without
                // any error.
                buf[fixup.getTag()]= (byte)baseOffset;
                buf[fixup.getTag() + 1]= (byte)(baseOffset >> 8);
            }
            final byte[] shortTable= shortBytes.toByteArray();
            final ByteArrayOutputStream longBytes= new ByteArrayOutputStream();
            for (final Enumeration e= longFixups.elements(); e.hasMoreElements();) {
                // Long values follow all short values, so their offsets include the full short
                // table length.
                final int baseOffset= longBytes.size() + buf.length + shortTable.length;
                final TaggedValue fixup= (TaggedValue)e.nextElement();
                final byte[] fixupvalue= (byte[])fixup.getPayload();
                longBytes.write(fixupvalue, 0, fixupvalue.length);
                buf[fixup.getTag()]= (byte)baseOffset;
                // The offset's low and high bytes go to positions 0 and 2 with zeros between, not
                // as a plain little-endian 32-bit value.
                buf[fixup.getTag() + 1]= 0;
                buf[fixup.getTag() + 2]= (byte)(baseOffset >> 8);
                buf[fixup.getTag() + 3]= 0;
            }
            final byte[] longTable= longBytes.toByteArray();
            final byte[] newbuf= new byte[buf.length + shortTable.length + longTable.length];
            System.arraycopy(buf,0,newbuf,0,buf.length);
            System.arraycopy(shortTable,0,newbuf,buf.length,shortTable.length);
            System.arraycopy(longTable,0,newbuf,buf.length + shortTable.length,longTable.length);
            return newbuf;
        }
    }
    
    /*
     * OffsetPatchStream::toString
     *
     * Args: None.
     *
     * Return Value: The stream output as a string.
     *
     * Description: Ask the stream to turn itself into a string, based on the bytes it contains, and
     * return that to the caller.
     */

    @Override
    public final String toString() {
        // Decodes the patched buffer with the platform default charset.
        final byte[] outputbuf= toByteArray();
        return new String(outputbuf);
    }
    
    @Override
    public void write(final byte[] v) {
        // Routes through write(byte[], int, int), which, unlike the inherited form, declares no
        // IOException.
        write(v, 0, v.length);
    }
    
    @Override
    public final void writeTo(final OutputStream o) throws IOException {
        // Writes the patched buffer, not the raw stream bytes.
        final byte[] theBuffer= toByteArray();
        o.write(theBuffer,0,theBuffer.length);
    }
}
