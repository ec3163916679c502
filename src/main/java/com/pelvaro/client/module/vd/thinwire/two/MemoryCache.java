package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.ThinwireVirtualDriver;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.ProtocolException;

import geometry.CursorPosition;

/**
 * Encapsulates the memory cache for the ThinWire 2 protocol. The memory cache stores raw object data
 * (bitmaps, glyph sets, RGB palettes, CI palettes, clipping regions, line strips and line segments)
 * under handles.
 * <p/>
 * Objects are entered into the cache one at a time. Successive packets to a pending object are used to extend the
 * object's data size. The cache is a sequential queue; objects at the tail are either preserved (copied back to
 * the head with a new handle) or dropped.
 * <p/>
 * Because objects are added to the cache sequentially, the individual sizes of objects are recorded
 * in a 32 bit number at the start of each object entry in the cache.
 * <p/>
 * Decoded bitmaps are kept in a small pool of soft references, and objects can optionally be
 * stored in and reloaded from a disk cache.
 */
final class MemoryCache
{
    /** Object is an expanded bitmap */
    public static final int ID_BITMAP = 1;
    /** Object is a glyph set */
    public static final int ID_GLYPH = 2;
    /** Object is a RGB color palette */
    public static final int ID_RGB_PALETTE = 3;
    /** Object is a indexed-color palette */
    public static final int ID_INDEX_PALETTE = 4;
    /** Object is a clipping region */
    public static final int ID_CLIPPING_REGION = 5;
    /** Object is a set of line strips */
    public static final int ID_LINE_STRIPS = 6;
    /** Object is a set of line segments */
    public static final int ID_LINE_SEGMENTS = 7;

    /** The size of object info in the data store */
    private static final int HEADER_SIZE = 4;
    /** The mask used to quad word align the head pointer */
    private static final int QUAD_MASK = 0xFFFFFFFC;

    /** Mask for the slot index of the decoded bitmap pool (16 slots). */
    private final static int EXPANDED_BITMAP_MASK = 0x0F;
    private static final int EMPTY_EXPANDED_SLOT = -1;

    private static final boolean PROFILE_CACHE = false;


    /** The data stream used to read cache object data. */
    private CacheStream cacheStream = new CacheStream();

    /** The mask applied to the handle to locate the object header's index */
    private int handleMask;
    /** The mask used to constrain head indices to the data area */
    private int memoryIndexMask;
    /** The maximum object size */
    private int maxObjectSize;
    /** Object index of the next object to be added to the cache */
    private int headIndex;
    /** Object index of the last object to be added to the cache (used to undo adding a new object entry) */
    private int lastHeadIndex;
    /** Handle of the next object to be added to the cache */
    private int headHandle;
    /** Handle of the next object to be preserved */
    private int tailHandle;

    /** Actual cache memory size. */
    private int memoryCacheLength;
    /** The area where raw object data is stored. */
    private byte[] dataStore;

    /** Array of bitmap data indices */
    private int[] map;

    /** Expanded bitmap pool. */
    private SoftReference<Bitmap>[] expandedBitmaps = new SoftReference[16];

    /** Map of cache handles to expanded bitmap slots */
    private int[] expandedMap;
    /** Inverse of the above map; slot index to cache handle */
    private int[] inverseExpandedMap = new int[16];

    /** Slot to write next expanded bitmap to */
    private int oldestExpandedIndex = 0;

    /** Disk Cache object */
    private DiskCache diskCache;

    /** The minimum object size that will be stored in disk cache */
    private int minDiskObjectLength = 0;

    /** Driver into which we can divert expected data that is not immediately available */
    private ThinwireVirtualDriver driver;

    /** Hit count - used for profiling */
    private int hits = 0;
    /** Miss count - used for profiling */
    private int misses = 0;

    /** Scratch instance of CursorPosition */
    private CursorPosition ptScratch = new CursorPosition();

    /**
     * Uses LogHelper to trace log a TW2 object held in the cache
     * @param objectlength the length of the object
     * @param handle the cache handle of the object
     * @param dataStore the cache data
     * @param index the index of the object data
     */
    private void TraceTwObject(final int objectlength, final int handle, final byte[] dataStore, final int index)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("TW Object: Length: ").append(objectlength).append(", Cache handle: ").append(handle);
        builder.append(".  Cache data index: ").append(index);


        builder.append(".  Codec: ").append(TwTwoDriver.CodecAsString((byte) ((dataStore[index + 1] >> 4) & 0x7)));
        builder.append(".  Color format: ").append(TwTwoDriver.ColorFormatAsString((byte) (dataStore[index + 1] & 0xf)));

        readUIntXY(dataStore, index + 2, ptScratch);
        builder.append(".  Size: ").append(ptScratch.getX() + 1).append("x").append(ptScratch.getY() + 1);

        LogHelper.logDebug(8L, builder.toString());
    }

    /**
     * Assigns the supplied bitmap to the supplied index. Note that this
     * must referring to an object that is already in the cache (as indicated
     * by the contents of the map). Storing a bitmap for an object that is not
     * in the cache results in undefined behaviour.
     *
     * @param handle     the cache handle of the bitmap to store
     * @param bitmap the bitmap to store
     */
    private final void cacheBitmap(final int handle, final Bitmap bitmap)
    {
        // if we haven't already cached this one...
        if (expandedMap[handle] == EMPTY_EXPANDED_SLOT)
        {
            // see if there's already something in the slot we're going to fill
            // and evict it if necessary
            SoftReference<Bitmap> refExisting = expandedBitmaps[oldestExpandedIndex];

            if (refExisting != null)
            {
                Bitmap existingBitmap = refExisting.get();

                int existingSlot = inverseExpandedMap[oldestExpandedIndex];
                expandedMap[existingSlot] = EMPTY_EXPANDED_SLOT;

                if (existingBitmap != null)
                {
                    existingBitmap.release();
                }
            }

            // cache the bitmap in the slot we've just obtained and update maps
            expandedBitmaps[oldestExpandedIndex] = new SoftReference<Bitmap>(bitmap);
            expandedMap[handle] = oldestExpandedIndex;
            inverseExpandedMap[oldestExpandedIndex] = handle;

            if ((++oldestExpandedIndex & EXPANDED_BITMAP_MASK) == 0)
            {
                // wrap around to the first slot
                oldestExpandedIndex = 0;
            }
        }
    }

    /**
     * Evict the decoded bitmap (if there is one) for the given slot index.
     *
     * @param handle the handle of the bitmap
     */
    private final void evictExpandedBitmap(final int handle)
    {
        int slot = expandedMap[handle];

        if (slot != EMPTY_EXPANDED_SLOT)
        {
            SoftReference<Bitmap> refBitmap = expandedBitmaps[slot];

            if (refBitmap != null)
            {
                Bitmap bitmap = refBitmap.get();

                inverseExpandedMap[slot] = EMPTY_EXPANDED_SLOT;
                expandedMap[handle] = EMPTY_EXPANDED_SLOT;

                if (bitmap != null)
                {
                    bitmap.release();
                }

                expandedBitmaps[slot] = null;
            }
        }
    }

    /**
     * Gets the decoded bitmap for the supplied handle.
     *
     * @param handle the handle of the bitmap to be retrieved
     * @return the bitmap, or null if one was not found in this cache
     */
    private final Bitmap getBitmapFromCache(final int handle)
    {
        final int cursor = expandedMap[handle];

        // figure out where the bitmap should be in the array
        if (cursor != EMPTY_EXPANDED_SLOT)
        {
            SoftReference<Bitmap> refBitmap = expandedBitmaps[cursor];
            Bitmap bitmap = refBitmap.get();
            if (bitmap == null)
            {
                expandedBitmaps[cursor] = null;
                expandedMap[handle] = EMPTY_EXPANDED_SLOT;
            }
            return bitmap;
        }

        return null;
    }


    /**
     * Retrieves the object size in bytes for the supplied index. This value indicates
     * the total number of bytes of data stored at that location or directly following it.
     *
     * @param index the index of the data
     * @return the number of bytes at that location
     */
    private int getObjectSize(final int index)
    {
        // note - this is always on a quad boundary, and accessed by a quad boundary index
        return LittleEndianCodec.readInt32At(dataStore, index);
    }

    /**
     * Initialises the expanded bitmap cache
     * @param slots the number of available slots in the memory cache
     */
    private void initExpandedCache(final int slots)
    {
        expandedMap = new int[slots];
        for (int i = 0; i < expandedMap.length; i++)
        {
            expandedMap[i] = EMPTY_EXPANDED_SLOT;
        }

        for (int i = 0; i < inverseExpandedMap.length; i++)
        {
            inverseExpandedMap[i] = EMPTY_EXPANDED_SLOT;

            SoftReference<Bitmap> ref = expandedBitmaps[i];
            if (ref != null)
            {
                Bitmap bitmap = ref.get();
                if (bitmap != null)
                {
                    bitmap.release();
                }
                expandedBitmaps[i] = null;
            }
        }

    }

    /**
     * Calculates the index of the cache header for the supplied handle.
     *
     * @param handle the handle for which the header is to be calculated
     * @return the index of the header
     */
    private int locateHeader(final int handle)
    {
        return map[handle & handleMask] & memoryIndexMask;
    }

    /**
     * Adds a new cache entry with the supplied length. Calculates a new handle, evicts any expanded bitmaps
     * in that handle, updates the map, saves the last index, updates the head index, and writes the length
     * of the object to memory.
     * <p/>
     * Caller is expected to write the object data to the cache in the usual manner.
     *
     * @param length the length of the object data
     * @return the index at which the object data is to be written
     */
    private int newCacheEntry(final int length)
    {
        final int index = (headIndex + 3) & QUAD_MASK;
        final int handle = headHandle++ & handleMask;
        map[handle] = index;

        evictExpandedBitmap(handle);

        this.lastHeadIndex = this.headIndex;
        this.headIndex = index + HEADER_SIZE + length;
        return LittleEndianCodec.writeInt32At(dataStore, index & memoryIndexMask, length);
    }

    /**
     * Notifies the disk cache and the driver that an object has been read completely.
     *
     * @param objectLength the length of the object
     */
    private void objectComplete(final int objectLength)
    {
        if (this.diskCache != null && objectLength >= minDiskObjectLength)
        {
            diskCache.advanceEarliness();
            driver.completeObjectRead();
        }
    }

    /**
     * Preserves the object whose handle matches the supplied value. Used when
     * advancing the tail. The data is copied to the current head and
     * the head index is raised.
     *
     * @param handle the handle of the object data to preserve
     */
    private void preserve(final int handle)
    {
        final int source = locateHeader(handle);
        final int sourceLength = getObjectSize(source);
        final int target = newCacheEntry(sourceLength);

        // now copy the source data to this new position
        System.arraycopy(dataStore, source + HEADER_SIZE, dataStore, target, sourceLength);
    }

    /**
     * Parses packed point data in one of four UVLE formats. This is read in byte by byte so no additional
     * overheads are incurred. See TW2 spec for details on UVLE.
     *
     * @param array  the array containing the coordinate data
     * @param index  the index into the array where the coordinates start
     * @param result the CursorPosition instance that holds the actual coords read.
     */
    private void readUIntXY(final byte[] array, final int index, final CursorPosition result)
    {
        final int top = array[index] & 0xFF;

        switch (top >> 6)
        {
            case 0: // 3 bit packing
                result.setY((top & 0x38) >> 3);
                result.setX(top & 0x07);
                break;
            case 1: // 6 / 8 bit packing
                result.setY(top & 0x3f);
                result.setX(array[index + 1] & 0xFF);
                break;
            case 2: // 14 / 16 bit packing
                result.setY(((top & 0x3f) << 8) | (array[index + 1] & 0xFF));
                result.setX((array[index + 2] & 0xFF) << 8 | (array[index + 3] & 0xFF));
                break;
            case 3: // 30 / 32 bit packing
                result.setY((top & 0x3F) << 24);
                result.setY(result.getY() | (array[index + 1] & 0xFF) << 16);
                result.setY(result.getY() | (array[index + 2] & 0xFF) << 8);
                result.setY(result.getY() | (array[index + 3] & 0xFF));

                result.setX((array[index + 4] & 0xFF) << 24);
                result.setX(result.getX() | (array[index + 5] & 0xFF) << 16);
                result.setX(result.getX() | (array[index + 6] & 0xFF) << 8);
                result.setX(result.getX() | (array[index + 7] & 0xFF));
                break;
        }
    }

    /**
     * Removes the last added object from the cache. Used to remove an object from the cache where we don't have
     * all the data required (e.g. when reloading from the disk cache).
     */
    private void undoNewCacheEntry()
    {
        --this.headHandle;
        this.headIndex = this.lastHeadIndex;
    }

    /**
     * Caches the specified bitmap, replacing the oldest cached bitmap if necessary
     * @param bitmapHandle the handle of the bitmap to cache
     * @param bitmap the bitmap to cache
     */
    final void storeBitmap(final int bitmapHandle, final Bitmap bitmap)
    {
        cacheBitmap(bitmapHandle & handleMask, bitmap);
    }

    /**
     * Enables caching ThinWire 2 objects in a file cache.
     *
     * @param directory where to store the cache
     * @param maxSize   the maximum size of the disk cache in bytes
     * @return true if it allows creating the cache in the file system else false
     */
    boolean enableDiskCache(final String directory, final int maxSize)
    {
        // we need to be able to store at least 100 entries of the max objects size in the cache
        final int minSize = maxObjectSize * 100;
        if (maxSize < minSize)
        {
            return false;
        }

        final DiskCache cache = new DiskCache(directory, maxSize);
        final boolean valid = cache.isValid();
        if (valid)
        {
            diskCache = cache;
        }
        return valid;
    }

    /**
     * Adds supplementary object data to the previous object added to the cache.
     *
     * @param dataStream the data stream to read the data from.
     * @param completed  true if this was the last bit of data
     * @return the object handle
     * @throws IOException
     */
    int appendObjectData(final TwTwoReadStream dataStream, final boolean completed) throws IOException
    {
        final int length = dataStream.readVarUInt();
        final int handle = headHandle - 1;
        final int index = locateHeader(handle);
        int destination = (headIndex & memoryIndexMask);

        final int objectlength = LittleEndianCodec.readInt32At(dataStore, index) + length;

        if (objectlength <= maxObjectSize)
        {
            headIndex += length;

            // read data; the destination may have wrapped around the end of the data area
            final int position;
            if (destination < index)
            {
                position = destination + memoryCacheLength;
            }
            else
            {
                position = destination;
            }

            // store the new total size
            LittleEndianCodec.writeInt32At(dataStore, index, objectlength);
            dataStream.readBytes(dataStore, position, length);

            if (completed)
            {
                objectComplete(objectlength);
                if (LogHelper.isLevelEnabled(3, 8L))
                {
                    this.TraceTwObject(objectlength, handle, this.dataStore, index + HEADER_SIZE);
                }
            }

        }
        else
        {
            // object overflowed the maximum size for an object. Eat up this data without
            // placing it anywhere, then report it via the exception.
            dataStream.skipBytes(length);
            throw new ProtocolException("Object extra size far too large for me to cope with!");
        }

        return handle;
    }

    /**
     * Returns the cached expanded bitmap at the supplied handle.
     * If there is no bitmap in the cache at this point then
     * null is returned.
     *
     * @param bitmapHandle the handle of the bitmap to retrieve from the cache
     * @return the cached bitmap or null if there wasn't one in this cache
     */
    final Bitmap getCachedBitmap(final int bitmapHandle)
    {
        final int index = (bitmapHandle & handleMask);
        return getBitmapFromCache(index);
    }

    /**
     * Configures the memory cache with the supplied dimensions.
     *
     * @param memorySizeBits   the amount of data storage to allocate, in bits;
     * @param indexSizeBits    the number of bits in the object cache indices;
     * @param maxObjectSize    the maximum size of an object in bytes to store in the cache
     * @param minDiskObjectLen threshold on object length below which object will not be cached on disk, but will be sent across
     * @param driver           the driver into which we can divert expected data that is not available if we have a disk cache miss
     */
    final void configure(final int memorySizeBits, final int indexSizeBits, final int maxObjectSize,
                         final int minDiskObjectLen, final ThinwireVirtualDriver driver)
    {
        this.maxObjectSize = maxObjectSize;
        this.minDiskObjectLength = minDiskObjectLen;
        this.driver = driver;

        // initialise cache access properties
        this.memoryCacheLength = 1 << memorySizeBits;
        this.memoryIndexMask = memoryCacheLength - 1;

        // mask used as a limiting mask for handles
        this.handleMask = 1 << indexSizeBits;
        handleMask -= 1;

        // allocate cache data area, with a margin to permit expansions at,
        // or near, the tail.
        dataStore = new byte[memoryCacheLength + maxObjectSize + 100];
        map = new int[1 << indexSizeBits];
        headIndex = 0;
        tailHandle = 0;
        headHandle = 0;

        //reset Disk cache
        if (diskCache != null)
        {
            diskCache.reset(maxObjectSize + 12);
        }

        initExpandedCache(1 << indexSizeBits);
    }

    /**
     * Adds an object to the cache. The body of the object data is expected to follow immediately in the stream.
     * <p/>
     * The entry is added to the header table at the next head handle.
     *
     * @param dataStream the packet data stream
     * @param completed  true if this was the last packet of data
     * @return the handle of the cache item
     * @throws IOException when something went wrong during object data read
     */
    int addObject(final TwTwoReadStream dataStream, final boolean completed) throws IOException
    {
        final int length = dataStream.readVarUInt();

        if (length > maxObjectSize)
        {
            // object too big - eat it up, then inform outer process.
            dataStream.skipBytes(length);
            throw new ProtocolException("Object size far too large for me to cope with!");
        }

        final int index = newCacheEntry(length);

        // read data
        dataStream.readBytes(dataStore, index, length);

        if (completed)
        {
            objectComplete(length);
            if (LogHelper.isLevelEnabled(3, 8L))
            {
                this.TraceTwObject(length, headHandle - 1, this.dataStore, index);
            }
        }

        return headHandle - 1;
    }

    /**
     * Preserve the objects described by the supplied data: one bit per tail object,
     * set to preserve it, clear to drop its decoded bitmap.
     *
     * @param dataStream the packet data stream
     * @throws IOException when something went wrong during object data read
     */
    void retainObjects(final TwTwoReadStream dataStream) throws IOException
    {
        int count = dataStream.readVarUInt();

        int mask = 0;
        int bitCount = 0;
        while (count > 0)
        {
            if (bitCount == 0)
            {
                mask = dataStream.readUInt1();
                bitCount = 8;
            }

            if ((mask & 0x0001) != 0)
            {
                preserve(tailHandle);
            }
            else
            {
                evictExpandedBitmap(tailHandle & handleMask);
            }

            --bitCount;
            --count;
            mask >>>= 1;

            ++tailHandle;
        }
    }

    /**
     * Reads an object from the disk cache into a new memory cache entry. If the data is not
     * available in the disk cache, the entry is undone and the data is diverted to the driver.
     *
     * @param dataStream the packet data stream
     * @param winstationDriver the window station driver
     * @param driver          the thinwire driver, needed for caching management
     * @return true if requested data was successfully loaded or there is no disk cache;
     *         false if requested data was NOT found in the disk cache.
     * @throws IOException
     */
    boolean loadFromDisk(final TwTwoReadStream dataStream, final WinstationDriver winstationDriver,
                         final ThinwireVirtualDriver driver) throws IOException
    {
        if (diskCache != null)
        {
            final int objectlength = dataStream.readVarUInt();
            final int keyHigh = dataStream.readInt4();
            final int keyLow = dataStream.readInt4();

            if (objectlength < 0 || objectlength > maxObjectSize)
            {
                throw new ProtocolException("Disk object size far too large for me to cope with!");
            }

            final int objIndex = this.newCacheEntry(objectlength);

            boolean fromCache = diskCache.readCachedObject(keyHigh, keyLow, this.dataStore, objIndex, objectlength, winstationDriver);

            if (fromCache)
            {
                diskCache.advanceEarliness();
            }
            else
            {
                // we didn't get what we had expected from the disk cache, so discard the
                // space just made on the cache and divert the command data
                undoNewCacheEntry();
                driver.divert(diskCache.getDirectory(), objectlength, keyHigh, keyLow);
            }
            return fromCache;
        }

        return true;

    }

    /**
     * Returns the data stream through which the cached object
     * data can be read. The same stream instance is reused for every call.
     *
     * @param handle the handle of the cache object to read
     * @return the object data stream
     */
    TwTwoReadStream openObjectStream(final int handle)
    {
        final int index = locateHeader(handle);
        final int objectSize = getObjectSize(index);
        cacheStream.reset(dataStore, index + HEADER_SIZE, objectSize);
        return cacheStream;
    }

    /**
     * Reads a list of cookie / length pairs and passes them to the disk cache.
     *
     * @param dataStream the packet data stream
     * @throws IOException when something went wrong during object data read
     */
    void discardDiskEntries(final TwTwoReadStream dataStream) throws IOException
    {
        if (diskCache == null)
        {
            return;
        }

        int count = dataStream.readUInt1();
        int cookie;
        int length;

        while (count > 0)
        {
            cookie = dataStream.readInt4();
            length = dataStream.readUInt1();

            // apply these values to the disk cache
            diskCache.putCookie(cookie, length);

            --count;
        }
    }

    /**
     * Handle the ThinWire disk cache entries command: writes the listed memory cache
     * objects to the disk cache.
     * <p/>
     * The expected format of each entry is: U2 cache handle, 4 byte id high, 4 byte id low.
     *
     * @param dataStream the packet data stream
     * @throws IOException when something went wrong during object data read
     */
    void storeDiskEntries(final TwTwoReadStream dataStream) throws IOException
    {
        if (diskCache == null)
        {
            return;
        }

        int count = dataStream.readUInt1();
        int cache_handle;
        int idlo;
        int idhi;
        int index;

        while (count > 0)
        {
            cache_handle = dataStream.readUInt2();
            idhi = dataStream.readInt4();
            idlo = dataStream.readInt4();

            // open the cache entry
            index = locateHeader(cache_handle);
            int objectlength = getObjectSize(index);

            // apply cache to disk, provide id, reference data
            diskCache.putObject(idhi, idlo, this.dataStore, index + HEADER_SIZE, objectlength);

            --count;
        }
    }
}
