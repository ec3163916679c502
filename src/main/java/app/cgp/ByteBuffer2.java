/*
 * Reads values one after another from a byte array through a cursor. position is the next index to
 * read, and remaining counts the bytes still readable. Every read checks remaining first, then
 * advances position and lowers remaining by the same amount. Multi-byte integers are
 * little-endian, and a variable-length integer takes one or two bytes. slice and the copy
 * constructor share the backing array instead of copying it. Each buffer keeps its own cursor, but
 * the bytes are common to all of them.
 */
package app.cgp;

import java.net.ProtocolException;

final public class ByteBuffer2
{
	/**
	 * Backing array; it may be shared with buffers made by slice or by the copy constructor.
	 */
	private byte[] data;
	/**
	 * Bytes still readable from position. For buffers made by slice or the three-argument
	 * constructor, this window can end before data.length.
	 */
	private int remaining;
	private int position;
	
	//
	// Constructors
	//
	
	public ByteBuffer2(byte[] data) {
	    this.data = data;
	    this.remaining = data.length;
	    this.position = 0;
	}
	
	/**
	 * Views remaining bytes of data starting at position. The arguments are not checked against
	 * the array length, so a window out of range fails only when it is read.
	 */
	public ByteBuffer2(byte[] data, int position, int remaining) {
	    this.data = data;
	    this.remaining = remaining;
	    this.position = position;
	}
	
	/**
	 * Copies the cursor but shares the array of other, so advancing this buffer leaves the cursor
	 * of other unchanged.
	 */
	public ByteBuffer2(ByteBuffer2 other) {
	    this.data = other.data;
	    this.remaining = other.remaining;
	    this.position = other.position;
	}
	
	public ByteBuffer2() {
        this.data = new byte[0];
        this.remaining = 0;
        this.position = 0;
    }

    //
	// General Methods
	//

    public final void skip(int count)
    {
        if (count > this.remaining)
        {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        this.position += count;
        this.remaining -= count;
    }
	
    public final byte[] readBytes(int count)
    {
        if (this.remaining < count)
        {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        // The bytes are copied out, so the result does not change if the backing array is later
        // replaced.
        byte[] result = new byte[count]; 
        System.arraycopy(this.data, this.position, result, 0, count);
        this.remaining -= count;
        this.position += count;
        return result;
    }

    /**
     * Works like readBytes but copies into the caller's array. dst must have room for count bytes
     * after offset, or arraycopy throws before the cursor moves.
     */
    public final void readInto(byte[] dst, int offset, int count)
    {
        if (this.remaining < count)
        {
            throw new IllegalStateException("Insufficient data in buffer");
        }
        System.arraycopy(this.data, this.position, dst, offset, count);
        this.remaining -= count;
        this.position += count;
    }

    /**
     * Reads a variable-length count followed by that many bytes.
     */
    public final byte[] readVarBytes()
    {
        // The count is consumed first, so the bytes 03 41 42 43 yield a three-byte array. If fewer
        // bytes follow the count, the exception comes after the count has already been read.
        return this.readBytes(this.readVarInt());
    }

    /**
     * Reads length bytes, each taken as one ISO-8859-1 character.
     */
	public final String readLatin1String(int length)
	{
		if (this.remaining < length)
		{
			throw new IllegalStateException("Insufficient data in buffer");
		}
		char[] buf = new char[length];
		for(int i = 0; i < buf.length; i++) {
			// Masking with 0xFF turns byte -1 into char 255 rather than a negative value, so each
			// byte becomes the character with the same code; position moves inside the loop while
			// remaining is lowered once afterwards.
			buf[i] = (char)(this.data[this.position++] & 0xFF);
		}
		this.remaining -= length;
		return new String(buf);
	}
	
	public final ByteBuffer2 slice(int length)
	{
		if (length > this.remaining)
		{
		    throw new IllegalStateException("Insufficient data in buffer");
		}
		// The slice starts at the current position and shares the array, and this buffer skips
		// past those bytes, so they are read only through the slice.
		ByteBuffer2 result = new ByteBuffer2(this.data, this.position, length);
		this.remaining -= length;
		this.position += length;
		return result;
	}

	public final byte[] readRemaining()
	{
		// On an empty buffer this returns a zero-length array.
		return this.readBytes(this.remaining);
	}
	
	/** Reads a reserved byte and returns it without checking it. */
	public final int readReserved()
	{
		return readUnsignedByte();
	}

	public final void checkReservedByte() throws ProtocolException
	{
		// The byte is consumed even when it is non-zero, so the cursor has already moved past it
		// when the exception is thrown.
		if (readUnsignedByte() != 0)
		{
			throw new ProtocolException("Non-zero reserved byte");
		}
	}
	
    /**
     * Reads a little-endian 16-bit value.
     */
	public final int readShort() 
	{
		if (this.remaining < 2)
		{
		    throw new IllegalStateException("Insufficient data in buffer");
		}
		
		this.remaining -= 2;
		
		int b1 = this.data[this.position++] & 0xFF;
		int b2 = this.data[this.position++] & 0xFF;
		
		// The low byte comes first, so the bytes 34 12 give 0x1234; the result always lies in
		// 0..65535.
		return b2 << 8 | b1;
	}

    /**
     * Reads a little-endian 32-bit value.
     */
	public final int readInt() 
	{
		if (this.remaining < 4)
		{
		    throw new IllegalStateException("Insufficient data in buffer");
		}
		
		this.remaining -= 4;
		
		int b1 = this.data[this.position++] & 0xFF;
		int b2 = this.data[this.position++] & 0xFF;
		int b3 = this.data[this.position++] & 0xFF;
		int b4 = this.data[this.position++] & 0xFF;
		
		// The bytes 01 00 00 80 give 0x80000001, which is negative as an int because b4 reaches
		// the sign bit.
		return b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}

	public final int readUnsignedByte()
	{
		if (this.remaining < 1)
		{
		    throw new IllegalStateException("Insufficient data in buffer");
		}
		
		this.remaining -= 1;
		
		// The result lies in 0..255.
		return this.data[this.position++] & 0xFF;
	}
	
    /**
     * Reads one byte, or two when the high bit of the first is set:
     * the low 7 bits come first, the second byte supplies the bits above them.
     */
	public final int readVarInt()
	{
		if (this.remaining < 1)
		{
		    throw new IllegalStateException("Insufficient data in buffer");
		}
		
		// This value is not masked yet, so a first byte with the high bit set is negative; the
		// branch below keeps only its low 7 bits before combining.
		int b = this.data[this.position++];
		this.remaining -= 1;
		if ((b & 0x80) == 0x80)
		{
			if (this.remaining < 1)
			{
			    throw new IllegalStateException("Insufficient data in buffer");
			}
			int b2 = this.data[this.position++] & 0xFF;
			b = b & 0x7F;
			// Example: the bytes 85 02 give 0x05 | (0x02 << 7) = 261. Single-byte values span
			// 0..127, and two-byte values reach at most 127 + (255 << 7) = 32767.
			b |= b2 << 7;
			this.remaining -= 1;
		}
		return b;
	}

	//
	// Getters and Setters
	//

    public byte[] getData()
    {
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public int getRemaining()
    {
        return remaining;
    }

    /**
     * Neither this setter nor setPosition checks the value against the array length or the other
     * field.
     */
    public void setRemaining(int length)
    {
        this.remaining = length;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int length)
    {
        this.position = length;
    }
}
