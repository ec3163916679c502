package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.IOException;

/**
 * VDCapability representation
 * 
 * this class holds that capability data that we negotiate. Supported
 * capabilities are each defined according to their field(s). Each field is set
 * to a particular value, and we also know whether this capability field is
 * a) A value to min (min)
 * b) A bitmask to and (BitmaskAnd)
 * c) A boolean value to and (BooleanAnd)
 */
public final class VDCapability implements Cloneable {
    private static final int TRUE = 0x01;

    private static final int FALSE = 0x00;

    private static final byte CAP_HEAD_LENGTH = 4;

    /* Default id is invalid. */
    private int id = -1;

    /**
     * One byte array per field, stored little-endian; each array's length is that field's width.
     */
    private byte fields[][];

    /******
     * This contains a type for each field in the cap.
     *****/
    private Type[] types;

    /**
     * count is the number of fields; size is the sum of the field widths without the 4-byte
     * header.
     */
    private int count, size;

    /**
     * Fields start as zeros. Widths {2, 1} give count 2 and size 3.
     */
    private void setupFieldSizes(int[] fieldsizes) {
        count = fieldsizes.length;
        size = 0;
        fields = new byte[count][];
        for (int i = 0; i < count; i++) {
            // Shadows the field size; the sum is built through this.size.
            int size = fieldsizes[i];
            fields[i] = new byte[size];
            this.size += size;
        }
    }

    /**
     * Sets up a capability from a set of fields.
     * 
     * @param id
     *            capability ID
     * @param fieldsizes
     *            the size of each field.
     * @param types
     *            the type of each field.
     * @param value
     *            a single value or an array of values, one per field.
     */
    public VDCapability(int id, int[] fieldsizes, Type[] types, Object value) {
        // A non-array value sets field 0 only; an array must hold at least count entries.
        this(id, fieldsizes, types);
        Class<?> valueClass = value.getClass();
        if (!valueClass.isArray()) {
            /* Set value and size. */
            setField(0, value);
            return;
        }
        Class<?> componentType = valueClass.getComponentType();
        // Primitive arrays other than boolean[] and int[] leave every field zero.
        if (componentType.isPrimitive()) {
            if (componentType == boolean.class) {
                parseArray((boolean[]) value);
            } else if (componentType == int.class) {
                parseArray((int[]) value);
            }
            return;
        }

        // Object arrays must hold Boolean or Integer values matching each field's type.
        parseArray((Object[]) value);
    }

    /**
     * Sets up a capability from a set of fields with an int value for the
     * first field.
     * 
     * @param id
     * @param fieldsizes
     * @param types
     * @param value
     */
    public VDCapability(int id, int[] fieldsizes, Type[] types, int value) {
        this(id, fieldsizes, types);
        setField(0, value);
    }

    /**
     * Sets up a capability from a set of fields with a boolean value for the
     * first field.
     * 
     * @param id
     * @param fieldsizes
     * @param types
     * @param value
     */
    public VDCapability(int id, int[] fieldsizes, Type[] types, boolean value) {
        this(id, fieldsizes, types);
        setField(0, value);
    }

    // Parses array of values into fields
    private void parseArray(Object[] values) {
        // Reads exactly count values; a shorter array throws ArrayIndexOutOfBoundsException.
        for (int i = 0, l = count; i < l; i++) {
            setField(i, values[i]);
        }
    }

    // Parses array of values into fields
    private void parseArray(boolean[] values) {
        for (int i = 0, l = count; i < l; i++) {
            setField(i, values[i]);
        }
    }

    // Parses array of values into fields
    private void parseArray(int[] values) {
        for (int i = 0, l = count; i < l; i++) {
            setField(i, values[i]);
        }
    }

    /**
     * Every public constructor ends up here; types is copied so the caller's array can change
     * later.
     */
    private VDCapability(int id, int[] fieldsizes, Type[] these_types) {
        setupFieldSizes(fieldsizes);
        this.id = id;
        // types must have at least as many entries as fieldsizes, or setField fails on the index.
        types = these_types.clone();
    }

    /**
     * Dummy base constructor.
     * 
     * @param id
     */
    private VDCapability(int id) {
        // Leaves fields and types unset; only clone uses it and fills them in.
        this.id = id;
    }

    /**
     * Instantiates a single field capability.
     * 
     * @param id
     * @param fieldsize
     * @param type
     * @param value
     *            the value for this field.
     */
    public VDCapability(int id, int fieldsize, Type type, int value) {
        this(id, fieldsize, type);
        setField(0, value);
    }

    /**
     * Instantiates a supported single field capability.
     * 
     * @param id
     * @param fieldsize
     * @param type
     * @param value
     */
    public VDCapability(int id, int fieldsize, Type type, boolean value) {
        this(id, fieldsize, type);
        setField(0, value);

    }

    /**
     * Instantiates a supported single field capability.
     * 
     * @param id
     * @param fieldsize
     * @param type
     * @param value
     */
    public VDCapability(int id, int fieldsize, Type type, Object value) {
        this(id, fieldsize, type);
        setField(0, value);

    }

    /**
     * Constructor for supported capability.
     * 
     * @param id
     *            supported capability
     * @param fieldSize
     *            size of the single field.
     * @param type
     *            the type of the field.
     */
    public VDCapability(int id, int fieldSize, Type type) {
        // Wraps the single width and type in one-element arrays.
        this(id, new int[] { fieldSize }, new Type[] { type });
    }

    /**
     * Returns the id for this capability.
     * 
     * @return the id for this capability.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets a value for the associated field id.
     * 
     * @param field
     * @param value
     */
    private void setField(int field, Object value) {
        // A value of the wrong wrapper class throws ClassCastException; a NONE field is left
        // unchanged.
        try {
            Type useType = types[field];
            if (useType == Type.BOOLEAN) {
                parseValue(field, ((Boolean) value).booleanValue() ? TRUE
                        : FALSE);
            } else if (useType == Type.MASK || useType == Type.VALUE) {
                parseValue(field, ((Integer) value).intValue());
            }
        } catch (ClassCastException e) {
            throw e;
        }

    }

    /**
     * Sets a boolean value for the associated field id.
     * 
     * @param field
     * @param value
     */
    private void setField(int field, boolean value) {
        // A VALUE field takes a boolean as 1 or 0.
        Type useType = types[field];
        if (useType == Type.BOOLEAN || useType == Type.VALUE) {
            parseValue(field, value ? TRUE : FALSE);
        } else if (useType == Type.MASK) {
            /* a mask field is left unchanged by a boolean value */
        }
    }

    /**
     * Sets an int value for the associated field id.
     * 
     * @param field
     * @param value
     */
    private void setField(int field, int value) {
        // For a BOOLEAN field any non-zero int is stored as 1.
        Type useType = types[field];
        if (useType == Type.BOOLEAN) {
            parseValue(field, value != FALSE ? TRUE : FALSE);
        } else if (useType == Type.MASK || useType == Type.VALUE) {
            parseValue(field, value);
        }
    }

    /**
     * Returns a value for the associated field id.
     * 
     * @param field
     */
    public int getField(int field) {
        // Rebuilds the value little-endian from at most four bytes; a 4-byte field with top bit
        // set comes back negative.
        byte[] data = fields[field];

        int size = data.length;
        int value = 0;
        for (int i = 0; i < size; i++) {
            /* Mask with 0xFF prevents sign-extending the byte. */
            value |= (data[i] & 0xFF) << (i * 8);
        }
        return value;
    }

    public byte[] getCapabilityBytes(VDCapabilityList.Format format) {
        byte[] buffer = new byte[size + CAP_HEAD_LENGTH];
        int startIndex = 0;
        if (format == VDCapabilityList.Format.SIZE_FIRST) {
            LittleEndianCodec.writeInt16At(buffer, startIndex, size
                    + CAP_HEAD_LENGTH);
            LittleEndianCodec.writeInt16At(buffer, startIndex + 2, id);
            startIndex = CAP_HEAD_LENGTH;
        } else if (format == VDCapabilityList.Format.SIZE_SECOND) {
            LittleEndianCodec.writeInt16At(buffer, startIndex, id);
            buffer[2] = (byte) (size + CAP_HEAD_LENGTH);
            startIndex = CAP_HEAD_LENGTH;
        }

        for (int i = 0, l = count; i < l; i++) {
            byte[] field = fields[i];
            System.arraycopy(field, 0, buffer, startIndex, field.length);
            startIndex += field.length;
        }

        return buffer;
    }

    /**
     * Writes this capability to the stream in little-endian format.
     * 
     * @param out
     *            the stream.
     */
    public void writeCapability(OffsetPatchStream out, VDCapabilityList.Format format) {
        // SIZE_FIRST writes the 2-byte total size, then the 2-byte id. The total includes the
        // 4-byte header: two 2-byte fields give 8.
        if (format == VDCapabilityList.Format.SIZE_FIRST) {
            LittleEndianCodec.writeInt16(out, size + CAP_HEAD_LENGTH);

            LittleEndianCodec.writeInt16(out, id);
        } else if (format == VDCapabilityList.Format.SIZE_SECOND) {
            // SIZE_SECOND writes the id, then the size as one byte plus a zero pad byte, so sizes
            // above 255 are truncated.
            LittleEndianCodec.writeInt16(out, id);
            out.write(size + CAP_HEAD_LENGTH);
            out.write(0);
        }

        // Fields go out in index order, each at its own width.
        for (int i = 0, l = count; i < l; i++) {
            byte[] field = fields[i];
            out.write(field, 0, field.length);
        }
    }

    /**
     * Reads this capability from the stream.
     * 
     * @param id
     * @param in
     *            an input stream
     * @param size
     * @throws IOException
     */
    public void readCapability(int id, ReadStream in, int size)
            throws IOException {
        // Reads exactly this capability's own field widths. The size argument is not consulted, so
        // a longer peer capability leaves its extra bytes unread.
        this.id = id;
        for (int i = 0, l = count; i < l; i++) {
            byte[] field = fields[i];
            in.readBytes(field, 0, field.length);
        }
    }

    /**
     * Takes the id from the stream; it must be positioned after the size in a SIZE_FIRST header.
     */
    public void readCapability(ReadStream in) throws IOException {
        readCapability(in.readUInt2(), in, size);
    }

    /**
     * capSize includes the 4-byte header already consumed, so a capSize of 8 skips 4 bytes.
     */
    static void skipCapabilityBody(ReadStream in, int capSize)
            throws IOException {
        /* Size always includes the cap header size */
        in.skipBytes(capSize - CAP_HEAD_LENGTH);
    }

    /**
     * Negotiates this capability with the peer's capability and returns a new
     * capability.
     * 
     * @param peer
     * @return a negotiated capability.
     */
    public VDCapability negotiate(VDCapability peer) {
        // The result takes this capability's id, widths and types; the peer must have at least
        // count fields.
        int[] fieldSizes = new int[count];
        for (int i = 0; i < count; i++) {
            fieldSizes[i] = fields[i].length;
        }
        VDCapability result = new VDCapability(id, fieldSizes, types);
        for (int i = 0; i < count; i++) {
            int peerField = peer.getField(i);
            int serverField = getField(i);
            Type type = types[i];
            // VALUE takes the smaller of the two, MASK the bitwise AND, BOOLEAN true only if both
            // are non-zero, and anything else 0.
            result.parseValue(
                i,
                type == Type.VALUE ? Math.min(serverField, peerField)
                    : type == Type.MASK ? (serverField & peerField) :
                        type == Type.BOOLEAN
                            ? (serverField != FALSE) && (peerField != FALSE)
                                ? TRUE
                                : FALSE
                            : FALSE);
        }
        return result;
    }

    /**
     * Stores the low bytes little-endian; 0x1234 into a 1-byte field keeps 0x34.
     */
    private void parseValue(int field, int value) {
        byte[] fieldData = fields[field];
        int length = fieldData.length;
        if (length == 0) {
            throw new IllegalStateException(
                    "length of a field cannot be 0!");

        }
        for (int i = 0; i < length; i++) {
            fieldData[i] = (byte) ((value >>> (i * 8)) & 0xFF);
        }
    }

    /**
     * Copies each field array, so changing the clone leaves this capability unchanged.
     */
    public Object clone() {
        VDCapability other = new VDCapability(id);
        other.count = count;
        other.size = this.size;
        other.id = this.id;
        other.types = types.clone();
        int numFields = fields.length;
        other.fields = new byte[numFields][];
        for (int i = 0; i < numFields; i++) {
            byte[] fieldData = fields[i];
            other.fields[i] = fieldData.clone();
        }
        return other;
    }

    /**
     * A VDCapability type class that enumerates the different types of a field
     * in a capability.
     * 
     * 
     */
    public final static class Type {
        public static final Type MASK = new Type();

        public static final Type VALUE = new Type();

        static final Type BOOLEAN = new Type();

        public static final Type NONE = new Type();

        private Type() {
            // empty
        }
    }

}
