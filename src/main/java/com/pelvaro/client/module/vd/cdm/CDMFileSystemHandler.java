/*
 * Answers client drive-mapping requests against the local file system. Each request method checks
 * permission through CDMContext, resolves the incoming path with FileManipulator, does the file or
 * directory work and returns a reply from CDMVirtualDriver that carries a numeric error code. Open
 * and create store an IFileContext under a 16-bit handle in fileContexts, and later read, write,
 * seek, size and close calls look it up there. Directory searches keep unfinished listings in
 * findContexts so findNext can continue them, and writes sent in bursts are tracked per handle so
 * that failures can be logged with the file names recorded by the Plus variants. Until
 * setConnectValidFlags is called, find entries are sized with the shorter non-UTF-8 length.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.net.Uri;

import display.DeviceUtils;

import app.cas.events.SessionInfo;

import app.featureflag.FeatureFlagManager;

import app.logging2.Logger2;

import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.util.DiacriticComposer;
import com.pelvaro.hdx.client.util.IntHashtable;
import com.pelvaro.hdx.client.util.LittleEndianCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Holds per-session state shared by the request methods: the open file handles, pending directory
 * listings, burst-write bookkeeping, the names of tracked files and the checksum mapping table.
 * Handles given to the client come from associateContext, and 65535 is the value replies carry
 * when no handle or context was assigned.
 */
final class CDMFileSystemHandler
{
    private static final String TAG = "CDMFileSystemHandler";
    private static final int MAX_FILE_SIZE = 64;
    public static final int CDM_LONGFILE_NAMES = 1;
    public static final int CDM_ANSI_CHARS = 2;
    public static final int CDM_UTF8_CHARS = 8;
    private static final int CONNECT_VALID_UTF8 = 16;
    /**
     * Resolves client paths into local ones (toCdmPath, fileFromPath) and supplies short-name
     * logic and DOS timestamps.
     */
    private final FileManipulator fileManipulator;
    /**
     * Maps each open-file handle to its IFileContext. Entries are added by createFile and openFile
     * and removed by closeFile or closeAll.
     */
    private final IntHashtable fileContexts;
    /**
     * Maps each find context number to the FindContext of a listing that did not fit in one reply.
     */
    private final IntHashtable findContexts;
    private final CDMContext cdmContext;
    private final SessionComponents display;
    /**
     * Together with validFlag, set by setConnectValidFlags. isUtf8Supported reads both fields.
     */
    private int cdmVersion;
    private int validFlag;
    private CDMUtils cdmUtils;
    /**
     * Keyed by the handle of a newly created file. An entry is added only on a successful create
     * while the analytics feature flag is on, and removeTransferInfo drops it.
     */
    private Map<Integer, SessionInfo> fileDownloadMap;
    /**
     * writeId value for a plain write. Any other writeId marks the handle as being in a burst.
     */
    private static final byte WRITE = 4;
    /**
     * writeId whose failures are recorded as burst errors and reported when the file is closed.
     */
    private static final byte WRITE_IN_BURST = 26;
    private int OPEN_PLUS_HEADER_LENGTH_MIN;
    private int OPEN_HEADER_LENGTH;
    private int ATTRIBS_PLUS_HEADER_LENGTH_MIN;
    private static final int MAX_TRACKED_FILES = 32;
    /**
     * Handles currently inside a write burst, packed at the front of the array. nrOfCurrentBursts
     * gives how many slots are used, and at most 32 are kept.
     */
    private int[] currentBursts;
    /**
     * Handles whose burst write failed, packed the same way as currentBursts, with
     * nrOfCurrentBurstErrors as the count.
     */
    private int[] currentBurstErrors;
    private int nrOfCurrentBursts;
    private int nrOfCurrentBurstErrors;
    /**
     * Fixed slots pairing a handle with the client path it was opened under, so that error
     * messages can name files. Empty slots are null.
     */
    private TrackedFileNames[] trackedFiles;
    /**
     * Byte-to-value table used by addCRC. It stays all zeros until getCRCData fills it, and
     * getCRCData uses a zero in slot 1 as the sign that filling is still needed.
     */
    private char[] crcMappingTable;
    private static boolean crcMappingTableInitialised;
    /**
     * Static, so once any handler in the process has sent the mapping table, later CRC replies
     * from every handler leave it out.
     */
    private static boolean crcMappingTableSent;
    /**
     * The values 0 to 3 that getCRCData stores in errorCode and sends as the first byte of its
     * reply correspond to these four names.
     */
    private static final int CRC_FAILURE = 0;
    private static final int CRC_TOO_MANY = 1;
    private static final int CRC_GOOD_DATA = 2;
    private static final int CRC_GOOD_DATA_PLUS_MAPPING_TABLE = 3;
    /**
     * Scratch status written and read only inside getCRCData.
     */
    private int errorCode;
    /**
     * Loaded once, on the first construction, and shared by all instances. It supplies the error
     * and title strings for displayError.
     */
    private static ResourceBundle engineMessages;
    
    CDMFileSystemHandler(final CDMContext cdmContext, final SessionComponents display) {
        this.fileContexts = new IntHashtable();
        this.findContexts = new IntHashtable();
        this.fileDownloadMap = new HashMap<Integer, SessionInfo>();
        this.OPEN_PLUS_HEADER_LENGTH_MIN = 12;
        this.OPEN_HEADER_LENGTH = 12;
        this.ATTRIBS_PLUS_HEADER_LENGTH_MIN = 16;
        this.currentBursts = new int[32];
        this.currentBurstErrors = new int[32];
        this.nrOfCurrentBursts = 0;
        this.nrOfCurrentBurstErrors = 0;
        this.trackedFiles = new TrackedFileNames[MAX_TRACKED_FILES];
        this.crcMappingTable = new char[256];
        this.fileManipulator = new FileManipulator(cdmContext);
        this.cdmContext = cdmContext;
        this.display = display;
        if (CDMFileSystemHandler.engineMessages == null) {
            CDMFileSystemHandler.engineMessages = LocalizedStrings.getBundle();
        }
        this.cdmUtils = new CDMUtils();
    }
    
    /**
     * Folds a name into a nonzero 16-bit checksum. Bytes are mapped through crcMappingTable four
     * at a time into a 32-bit word, each word is added to the next term of a running
     * Fibonacci-like sequence, and the sum modulo 63997 is XORed into the result. An empty or null
     * name gives 0, and a result of 0 otherwise becomes 1. Example with the table filled: "AB"
     * maps to 14 and 21, so the tail word is 14 | 21<<8 = 5390; adding 2971215073 gives
     * 2971220463, which mod 63997 is 31744.
     */
    private int addCRC(final String shortFileName, final String charSet) {
        if (shortFileName == null || shortFileName.length() == 0) {
            return 0;
        }
        byte[] byteStream;
        try {
            // The charset named by the client decides the bytes. If it is unknown or fails, the
            // platform default encoding is used instead.
            byteStream = shortFileName.getBytes(charSet);
        }
        catch (Exception e) {
            byteStream = shortFileName.getBytes();
        }
        int i = 0;
        int checksum = 0;
        // two consecutive Fibonacci numbers seed the running sequence added to each block
        long current = 1836311903L;
        long previous = 1134903170L;
        final char[] mappingTable = this.crcMappingTable;
        // Handles whole four-byte groups only. The 1 to 3 bytes left over are folded in by the
        // tail block below.
        while (i <= byteStream.length - 4) {
            final long code = (mappingTable[byteStream[i] & 0xFF] | mappingTable[byteStream[i + 1] & 0xFF] << 8 | mappingTable[byteStream[i + 2] & 0xFF] << 16 | mappingTable[byteStream[i + 3] & 0xFF] << 24) & 0xFFFFFFFFL;
            i += 4;
            // Sums are masked to 32 bits so the sequence wraps like unsigned arithmetic instead of
            // growing in the long.
            final long next = previous + current & 0xFFFFFFFFL;
            checksum ^= (int)((0xFFFFFFFFL & code + next) % 63997);
            previous = current;
            current = next;
        }
        if (i < byteStream.length) {
            long code2 = mappingTable[byteStream[i++] & 0xFF];
            if (i < byteStream.length) {
                code2 |= (mappingTable[byteStream[i++] & 0xFF] & 0xFF) << 8;
                if (i < byteStream.length) {
                    code2 |= (mappingTable[byteStream[i++] & 0xFF] & 0xFF) << 16;
                }
            }
            // The tail uses the next sequence term without advancing the sequence, because nothing
            // follows it.
            checksum ^= (int)((0xFFFFFFFFL & (code2 & 0xFFFFFFFFL) + (previous + current & 0xFFFFFFFFL)) % 63997);
        }
        // Each XORed term is below 63997, so the mask only trims the int to 16 bits. Zero is
        // reserved for empty input, so it is replaced by 1.
        checksum = (0xFFFF & checksum);
        if (checksum == 0) {
            checksum = 1;
        }
        return checksum;
    }
    
    /**
     * Produces the checksum record for one directory entry. A name that is already a valid short
     * name gets a 2-byte record with its own checksum. Any other name gets 4 bytes: the checksum
     * of the long name followed by the checksum of the short name that FileManipulator derives
     * from it. Names longer than 255 characters are cut to 255 first.
     */
    private byte[] addCRCData(String shortFileName, final String charSet) {
        if (shortFileName.length() > 255) {
            shortFileName = shortFileName.substring(0, 255);
        }
        byte[] content = null;
        if (this.fileManipulator.isValidShortName(shortFileName, charSet)) {
            content = new byte[2];
            LittleEndianCodec.writeInt16At(content, 0, this.addCRC(shortFileName, charSet));
        }
        else {
            content = new byte[4];
            // The return value of the first 16-bit write is used as the offset of the second one,
            // so the two values sit back to back in the 4-byte array.
            LittleEndianCodec.writeInt16At(content, LittleEndianCodec.writeInt16At(content, 0, this.addCRC(shortFileName, charSet)), this.addCRC(this.fileManipulator.getShortName(null, shortFileName, charSet), charSet));
        }
        return content;
    }
    
    /**
     * Stores the pair in the first free slot. When all 32 slots are taken the name is not
     * recorded, and later error messages leave that file out.
     */
    private void addTrackedFileName(final int handle, final String fileName) {
        for (int i = 0; i < MAX_TRACKED_FILES; ++i) {
            if (this.trackedFiles[i] == null) {
                this.trackedFiles[i] = new TrackedFileNames(handle, fileName);
                break;
            }
        }
    }
    
    /**
     * Registers obj under a new number derived from the low 16 bits of its hash code and returns
     * that number, which becomes the handle or context sent to the client.
     */
    private static int associateContext(final IntHashtable contextTable, final Object obj) {
        final int snippet = 0xFFFF & obj.hashCode();
        final int context = generateContext(snippet, contextTable);
        contextTable.put(context, obj);
        return context;
    }
    
    /**
     * Called on close. If the handle had a failed burst write, a disk-write error naming the file
     * is logged and the flag is cleared, so it is reported only once.
     */
    private void checkForBurstError(final int context) {
        for (int i = 0; i < this.nrOfCurrentBurstErrors; ++i) {
            if (this.currentBurstErrors[i] == context) {
                this.displayError("DISK_WRITE_ERROR", 1, new int[] { context });
                this.markAsNotBurstError(context);
                break;
            }
        }
    }
    
    /**
     * Logs one message made of the localized error text followed by one line per handle in
     * fileMarkers that still has a tracked file name. Handles without a name add nothing. Only the
     * first nrFiles entries of fileMarkers are read.
     */
    private void displayError(final String errorMessage, final int nrFiles, final int[] fileMarkers) {
        final String errorString = CDMFileSystemHandler.engineMessages.getString(errorMessage);
        final String titleString = MessageFormat.format(CDMFileSystemHandler.engineMessages.getString("CDM_ACCESS_TITLE"), CDMFileSystemHandler.engineMessages.getString("CDM_TITLE_WRITE"));
        String listString = "";
        for (int i = 0; i < nrFiles; ++i) {
            final int track = fileMarkers[i];
            for (int k = 0; k < MAX_TRACKED_FILES; ++k) {
                if (this.trackedFiles[k] != null && this.trackedFiles[k].handle == track) {
                    listString = listString + this.trackedFiles[k].fileName + "\n";
                    break;
                }
            }
        }
        final String message = errorString + listString;
        this.display.mSessionLogger.logMessage(titleString, message);
    }
    
    /**
     * Linear probing for a free key: start at startContext and step up until a key is unused. When
     * the probe steps onto 65535 it wraps to 0. If it comes back around to the start, it returns
     * 65535, the value the replies use for "no handle". Example: start 10 with 10 and 11 taken
     * returns 12.
     */
    private static int generateContext(final int startContext, final IntHashtable contextTable) {
        int nextContext = startContext;
        while (contextTable.containsKey(nextContext)) {
            if (++nextContext == startContext) {
                nextContext = 65535;
                break;
            }
            if (nextContext == 65535) {
                nextContext = 0;
            }
        }
        return nextContext;
    }
    
    /**
     * Builds a CRC reply for a folder. Byte 0 holds the status (0 to 3), byte 1 holds 0, bytes 2
     * to 3 hold the little-endian payload length and the payload follows. Status 3 puts the
     * 256-byte mapping table first, then one addCRCData record per entry. Status 2 has records
     * only, because the table was already sent. Status 1 (records would overflow) and status 0
     * (folder missing or empty) carry no payload. The table copy needs maxLengthCRCData of at
     * least 260.
     */
    private byte[] getCRCData(String folderName, final int maxLengthCRCData, final String charsSet) {
        folderName = this.fileManipulator.toCdmPath(folderName, false);
        int crcDataBufferLenMax = maxLengthCRCData - 4;
        final byte[] crcDataBuffer = new byte[crcDataBufferLenMax];
        // Fills the table on first use. Bytes below 128 map by their low five bits, as ((i & 0x1F)
        // + 1) * 7, so 'A' (65) and 'a' (97) both map to 14 and letter case does not change a
        // checksum. All bytes from 128 up map to one shared value.
        if (this.crcMappingTable[1] == '\0') {
            this.crcMappingTable[0] = '\0';
            for (int i = 1; i < 256; ++i) {
                if (i < 128) {
                    this.crcMappingTable[i] = (char)(((i & 0x1F) + 1) * 7);
                }
                else {
                    this.crcMappingTable[i] = '\u00e7';
                }
            }
            CDMFileSystemHandler.crcMappingTableInitialised = true;
        }
        final byte[] mappingTableBytes = new byte[256];
        for (int j = 0; j < 256; ++j) {
            mappingTableBytes[j] = (byte)this.crcMappingTable[j];
        }
        int k = 256;
        // The table is sent only once, so k starts after its 256 bytes when it is included and at
        // 0 otherwise.
        if (!CDMFileSystemHandler.crcMappingTableSent) {
            System.arraycopy(mappingTableBytes, 0, crcDataBuffer, 0, 256);
            this.errorCode = 3;
        }
        else {
            this.errorCode = 2;
            k = 0;
        }
        final File folder = new File(folderName);
        if (folder.exists() && folder.isDirectory()) {
            final String[] fileNames = folder.list();
            if (fileNames != null && fileNames.length != 0) {
                for (int i = 0; i < fileNames.length; ++i) {
                    String crcFileName = fileNames[i];
                    // On devices where DeviceUtils reports Knox support, names are composed with
                    // DiacriticComposer before hashing, so the checksums are taken over the
                    // composed form of each name.
                    if (DeviceUtils.hasKnoxSupport()) {
                        crcFileName = DiacriticComposer.compose(fileNames[i]);
                    }
                    final byte[] crcData = this.addCRCData(crcFileName, charsSet);
                    // The comparison is strict and leaves room for the 4-byte header that is added
                    // later. The first record that does not fit sets status 1 and ends the loop by
                    // moving i to the end.
                    if (crcData.length + k < crcDataBufferLenMax) {
                        System.arraycopy(crcData, 0, crcDataBuffer, k, crcData.length);
                        k += crcData.length;
                    }
                    else {
                        this.errorCode = 1;
                        i = fileNames.length;
                    }
                }
            }
            else {
                this.errorCode = 0;
            }
        }
        else {
            this.errorCode = 0;
        }
        // The table counts as sent only when this reply actually carries it. A failure or overflow
        // drops the whole payload, including any table bytes already copied.
        if (this.errorCode == 3) {
            CDMFileSystemHandler.crcMappingTableSent = true;
        }
        else if (this.errorCode == 0 || this.errorCode == 1) {
            k = 0;
        }
        crcDataBufferLenMax = k + 4;
        final byte[] fullData = new byte[crcDataBufferLenMax];
        fullData[0] = (byte)this.errorCode;
        fullData[1] = 0;
        LittleEndianCodec.writeInt16At(fullData, 2, k);
        System.arraycopy(crcDataBuffer, 0, fullData, 4, k);
        return fullData;
    }
    
    /**
     * Byte cost of one find entry before its names. It is one byte larger when UTF-8 names are in
     * use, and both find methods use it to decide how many entries fit into the client's byte
     * budget.
     */
    private int getFindStructLength() {
        int length = 12;
        if (this.isUtf8Supported()) {
            length = 13;
        }
        return length;
    }
    
    /**
     * Adds the handle once. Repeated calls keep a single entry, and a handle arriving when 32 are
     * already tracked is ignored.
     */
    private void markAsBurst(final int context) {
        int i = 0;
        while (i < this.nrOfCurrentBursts) {
            if (this.currentBursts[i] == context) {
                return;
            }
            ++i;
        }
        if (this.nrOfCurrentBursts < 32) {
            this.currentBursts[this.nrOfCurrentBursts++] = context;
        }
    }
    
    /**
     * Same rules as markAsBurst, applied to the failed-burst list.
     */
    private void markAsBurstError(final int context) {
        int i = 0;
        while (i < this.nrOfCurrentBurstErrors) {
            if (this.currentBurstErrors[i] == context) {
                return;
            }
            ++i;
        }
        if (this.nrOfCurrentBurstErrors < 32) {
            this.currentBurstErrors[this.nrOfCurrentBurstErrors++] = context;
        }
    }
    
    /**
     * Removes the first matching entry by shifting the later ones left, which keeps the used slots
     * packed at the front and in order.
     */
    private void markAsNotBurst(final int context) {
        for (int i = 0; i < this.nrOfCurrentBursts; ++i) {
            if (this.currentBursts[i] == context) {
                while (i + 1 < this.nrOfCurrentBursts) {
                    this.currentBursts[i] = this.currentBursts[i + 1];
                    ++i;
                }
                --this.nrOfCurrentBursts;
                break;
            }
        }
    }
    
    private void markAsNotBurstError(final int context) {
        for (int i = 0; i < this.nrOfCurrentBurstErrors; ++i) {
            if (this.currentBurstErrors[i] == context) {
                while (i + 1 < this.nrOfCurrentBurstErrors) {
                    this.currentBurstErrors[i] = this.currentBurstErrors[i + 1];
                    ++i;
                }
                --this.nrOfCurrentBurstErrors;
                break;
            }
        }
    }
    
    /**
     * Clears only the first slot holding this handle.
     */
    private void removeTrackedFileName(final int handle) {
        for (int i = 0; i < MAX_TRACKED_FILES; ++i) {
            if (this.trackedFiles[i] != null && this.trackedFiles[i].handle == handle) {
                this.trackedFiles[i] = null;
                break;
            }
        }
    }
    
    /**
     * Reports volume details for the drive that holds filePath. Error 1283 is used when the path
     * may not be read, and 776 when it cannot be resolved or does not exist locally. The volume
     * label is the path that CDMContext gives for the drive, and it is sent even when an error is
     * reported.
     */
    byte[] getVolumeInfo(final int reqID, final int deviceId, final String filePath, final int lastErrorCode, final byte[] fileId) {
        final boolean fileReadAllowed = this.cdmContext.canRead(filePath);
        final String cdmPath = this.fileManipulator.toCdmPath(filePath, false);
        boolean isRemovable = false;
        int errorCode = 0;
        if (!fileReadAllowed) {
            errorCode = 1283;
        }
        else if (cdmPath != null) {
            final File directoryFile = this.fileManipulator.fileFromPath(cdmPath);
            isRemovable = this.cdmContext.isPathRemovable(filePath);
            if (!directoryFile.exists()) {
                errorCode = 776;
            }
        }
        else {
            errorCode = 776;
        }
        final String volumeLabel = this.cdmContext.getPath(this.cdmContext.getDriveFromPath(filePath));
        byte[] content;
        // A lastErrorCode of 5 or more selects the third reply layout, which carries fileId. Lower
        // values use the older layout, which carries the removable flag instead.
        if (lastErrorCode >= 5) {
            content = CDMVirtualDriver.generateVolumeInfo3Reply(reqID, errorCode, fileId, volumeLabel);
        }
        else {
            content = CDMVirtualDriver.buildVolumeInfoReply(reqID, errorCode, isRemovable, volumeLabel);
        }
        return content;
    }
    
    /**
     * Writes data at offset through the open context. Handle state is updated before the write: a
     * plain WRITE ends any burst for the handle, and every other writeId starts or continues one.
     * The reply reports count as written only when the context returns 0, and 0 otherwise. A
     * failed WRITE_IN_BURST is recorded so that closeFile can log it.
     */
    byte[] writeFile(final int reqID, final int fileId, final long offset, final int count, final byte[] data, final byte writeId) {
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(fileId);
        if (writeId == WRITE) {
            this.markAsNotBurst(fileId);
        }
        else {
            this.markAsBurst(fileId);
        }
        // 1283 is kept when the handle is unknown or read-only, and also when the path exists but
        // is not a regular file.
        int errorCode = 1283;
        int countWritten = 0;
        if (fileContext != null && fileContext.isWritable()) {
            if (fileContext.getFile().exists()) {
                if (fileContext.getFile().isFile()) {
                    final String absolutePath = fileContext.getFile().getPath();
                    // The modified time is reset before writing, so a later readFile compares
                    // against the time of this write.
                    fileContext.resetModifiedTime();
                    errorCode = fileContext.write(data, offset, absolutePath);
                }
            }
            else {
                errorCode = 520;
            }
        }
        if (errorCode == 0) {
            countWritten = count;
        }
        if (errorCode != 0 && writeId == WRITE_IN_BURST) {
            this.markAsBurstError(fileId);
        }
        return CDMVirtualDriver.buildWriteReply(reqID, fileId, errorCode, countWritten, writeId);
    }
    
    void removeTransferInfo(final int handle) {
        this.fileDownloadMap.remove(handle);
    }
    
    /**
     * Decides whether a path may be offered as a mapped drive. Null always fails, a removable path
     * passes without checking the disk, and any other path must currently be an existing
     * directory.
     */
    boolean canMapDirectory(final String filePath, final boolean isRemovable) {
        if (filePath == null) {
            Logger2.debug("testPathValid", "returning false due to null");
            return false;
        }
        if (isRemovable) {
            Logger2.debug("testPathValid", "returning true due to removable");
            return true;
        }
        final File directory = new File(filePath);
        if (directory.isDirectory()) {
            return true;
        }
        Logger2.debug("testPathValid", "returning false due to directory");
        return false;
    }
    
    /**
     * Closes every open file and empties the handle table. Close failures are ignored so that one
     * bad stream does not keep the rest open. Find contexts, burst lists and tracked names are
     * left untouched.
     */
    void closeAll() {
        final Enumeration contextEnumeration = this.fileContexts.elements();
        while (contextEnumeration.hasMoreElements()) {
            final IFileContext fileContext = (IFileContext) contextEnumeration.nextElement();
            try {
                fileContext.close();
            }
            catch (IOException ex) {}
        }
        this.fileContexts.clear();
    }
    
    SessionInfo getTransferInfo(final int token) {
        return this.fileDownloadMap.get(token);
    }
    
    /**
     * Ends a handle. The burst-error check must run before removeTrackedFileName, because
     * displayError looks the file name up in trackedFiles. A failed close is logged, and the
     * handle is dropped from the table either way. A reply is returned only when
     * sendCloseCompletionPlus is set, and null otherwise.
     */
    byte[] closeFile(final int reqID, final int fileId, final boolean sendCloseCompletionPlus) {
        this.checkForBurstError(fileId);
        this.markAsNotBurst(fileId);
        this.removeTrackedFileName(fileId);
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(fileId);
        if (fileContext != null) {
            try {
                fileContext.close();
            }
            catch (IOException exception) {
                Logger2.error(TAG, Logger2.stackTraceOf(exception));
            }
        }
        this.fileContexts.remove(fileId);
        byte[] content;
        if (sendCloseCompletionPlus) {
            content = CDMVirtualDriver.buildClosePlusReply(reqID, fileId);
        }
        else {
            content = null;
        }
        return content;
    }
    
    public void checkForBursts() {
        if (this.nrOfCurrentBursts > 0) {
            this.displayError("CONNECTION_WRITE_ERROR", this.nrOfCurrentBursts, this.currentBursts);
        }
        this.nrOfCurrentBursts = 0;
    }
    
    /**
     * Creates an empty file only if none exists. An existing file is logged and left as it is, and
     * I/O errors reach the caller.
     */
    protected void createFile(final File file) throws IOException {
        final boolean fileCreated = file.createNewFile();
        if (!fileCreated) {
            Logger2.error(TAG, "Creating file failed : Named file already exists!");
        }
    }
    
    /**
     * Conditional read: the high and low stamps are joined into one value and compared with the
     * file's modified time, and data is read only when the file is newer. Example: high 2 and low
     * 5 give (2 << 16) + 5 = 131077. A file not newer than that produces a header with countRead 0
     * and the flags set as not updated. The return value is offsetToWriteTo advanced by the bytes
     * read.
     */
    int readFile(final int requestId, final int fId, final long offset, final int len, final long dontCare, final int highDateStamp, final int lowDateStamp, final byte[] buffer, int offsetToWriteTo) {
        final int tSec2000 = highDateStamp << 16;
        final int applicationTimestamp = tSec2000 + lowDateStamp;
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(fId);
        long lastModified = 0L;
        int countRead = 0;
        int errorCode = 0;
        boolean isFileUpdated = false;
        if (fileContext == null) {
            errorCode = 1283;
        }
        else {
            lastModified = fileContext.getModifiedTime(this.fileManipulator);
            isFileUpdated = lastModified > applicationTimestamp;
            // Preset so that an IOException other than FileNotFoundException leaves 65294 in the
            // reply, because that catch does not set a code.
            errorCode = 65294;
            try {
                if (isFileUpdated) {
                    countRead = fileContext.readBytesFromFile(buffer, offsetToWriteTo, offset, len);
                }
                errorCode = 0;
            }
            catch (FileNotFoundException fileNotFoundException) {
                errorCode = 520;
            }
            catch (IOException ex) {}
        }
        CDMVirtualDriver.fillFileInfoHeader(buffer, requestId, fId, errorCode, countRead, lastModified);
        CDMVirtualDriver.fillReplyHeaderFlags(buffer, isFileUpdated);
        offsetToWriteTo += countRead;
        return offsetToWriteTo;
    }
    
    /**
     * Creates or opens a file depending on createOrOpen, which is checked in this order: both 0x4
     * and 0x1 replace the file (an existing one is deleted first), both 0x2 and 0x1 open it or
     * create it when absent, 0x1 alone creates it only if absent (20492 if it exists), and 0x2
     * alone opens an existing file (520 if it is absent). With neither 0x1 nor 0x2 nothing happens
     * and 65294 is returned. Because of this order, 0x7 takes the replace path.
     */
    byte[] createFile(final int reqId, final int openFlags, final int createOrOpen, final int createFlags, final int fileAttributes, final int volumeId, final String filePath, final Context context) {
        int errorCode = 0;
        int fId = 65535;
        final String fileToCreate = this.fileManipulator.toCdmPath(filePath, false);
        if (fileToCreate != null) {
            final CDMUtils.StorageType storageType = this.cdmUtils.getStorageType(fileToCreate);
            final File file = this.fileManipulator.fileFromPath(fileToCreate);
            boolean attemptToCreate = true;
            boolean attemptToOpen = true;
            boolean writeAccess = false;
            // Bits 0x1 and 0x2 of openFlags both request write access for the stream that is
            // opened.
            if ((openFlags & 0x1) == 0x1 || (openFlags & 0x2) == 0x2) {
                writeAccess = true;
            }
            final boolean fileExits = file.exists();
            boolean willOpenForWriting = writeAccess;
            // For open-or-create, the request also counts as a write when the file does not exist
            // yet, since creating it writes.
            if ((createOrOpen & 0x3) == 0x3) {
                willOpenForWriting |= (!fileExits | writeAccess);
            }
            if ((createOrOpen & 0x5) == 0x5 || createOrOpen == 1) {
                willOpenForWriting = true;
            }
            if (willOpenForWriting && this.cdmContext.canWrite(filePath)) {
                attemptToCreate = true;
            }
            else {
                attemptToCreate = false;
            }
            // An open can still go ahead without write permission when nothing needs writing and
            // CDMContext allows reading the path.
            if (!attemptToCreate && (willOpenForWriting || !this.cdmContext.canRead(filePath))) {
                attemptToOpen = false;
            }
            else {
                attemptToOpen = true;
            }
            int osHasAccess = 0;
            // The CDMContext check above is repeated against the local path, and osHasAccess is 1
            // only when CDMUtils also reports the file as writable.
            if (attemptToCreate && this.cdmUtils.canWrite(fileToCreate)) {
                osHasAccess = 1;
            }
            boolean createFile = false;
            boolean openFile = false;
            if (!attemptToOpen) {
                errorCode = 1283;
            }
            else if (fileExits && this.fileManipulator.toCdmPath(filePath, true) == null) {
                errorCode = 776;
            }
            else if ((createOrOpen & 0x5) == 0x5) {
                if (attemptToCreate && osHasAccess != 0) {
                    if (fileExits) {
                        try {
                            final boolean deleted = file.delete();
                            if (!deleted) {
                                errorCode = 1283;
                            }
                            else {
                                errorCode = 0;
                                createFile = true;
                            }
                        }
                        catch (SecurityException e) {
                            errorCode = 1283;
                        }
                    }
                    else {
                        errorCode = 0;
                        createFile = true;
                    }
                }
                else {
                    errorCode = 1283;
                }
            }
            else if ((createOrOpen & 0x3) == 0x3) {
                if (!fileExits) {
                    if (attemptToCreate) {
                        createFile = true;
                        errorCode = 0;
                    }
                    else {
                        errorCode = 1283;
                    }
                }
                else if (!willOpenForWriting || osHasAccess != 0) {
                    openFile = true;
                    errorCode = 0;
                }
                else {
                    errorCode = 1283;
                }
            }
            else if ((createOrOpen & 0x2) != 0x2) {
                if ((createOrOpen & 0x1) != 0x1) {
                    errorCode = 0;
                }
                else if (fileExits) {
                    errorCode = 20492;
                }
                else if (attemptToCreate) {
                    createFile = true;
                    errorCode = 0;
                }
                else {
                    errorCode = 1283;
                }
            }
            else if (!fileExits) {
                errorCode = 520;
            }
            else if (!willOpenForWriting || osHasAccess != 0) {
                openFile = true;
                errorCode = 0;
            }
            else {
                errorCode = 1283;
            }
            // A decision with no create and no open that still shows success becomes 65294, so the
            // client never sees error 0 together with handle 65535.
            if (!createFile && !openFile) {
                if (errorCode == 0) {
                    errorCode = 65294;
                }
                fId = 65535;
            }
            else {
                fId = 65535;
                try {
                    // The context is built with the writeAccess from openFlags, and a newly
                    // created file supplies the Uri its streams are opened with. The handle is
                    // assigned only after the streams open, so any failure leaves fId at 65535.
                    final IFileContext fileContext = FileContextFactory.create(file, writeAccess, storageType);
                    Uri uri = null;
                    if (createFile) {
                        uri = fileContext.createFile(fileToCreate);
                    }
                    fileContext.initializeIOStreams(uri, context);
                    fId = associateContext(this.fileContexts, fileContext);
                }
                catch (FileNotFoundException fileNotFoundException) {
                    errorCode = 520;
                }
                catch (SyncFailedException syncFailedException) {
                    errorCode = 7438;
                }
                catch (IOException ioException) {
                    errorCode = 65294;
                }
                catch (SecurityException securityException) {
                    errorCode = 1283;
                }
            }
            // Only files this call created, and only on success, are recorded for transfer
            // reporting, keyed by the handle just given to the client.
            if (createFile && errorCode == 0 && FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_analytics_ws", true)) {
                this.fileDownloadMap.put(fId, new SessionInfo(file.getName(), fileToCreate));
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildCreateReply(reqId, fId, errorCode);
    }
    
    /**
     * Creates one directory through CDMUtils. The creation and write stamps are not used. The
     * result is 20492 when the path already exists, 7438 when creation fails, 776 when the path
     * cannot be resolved and 1283 when writing is not allowed or a SecurityException occurs.
     */
    byte[] createDirectory(final int reqId, final int creationDate, final int creationTime, final int writeDate, final int writeTime, final String filePath) {
        final boolean osHasAccess = this.cdmContext.canWrite(filePath);
        final String fileToCreate = this.fileManipulator.toCdmPath(filePath, false);
        int errorCode = 0;
        if (osHasAccess) {
            if (fileToCreate != null) {
                final File file = this.fileManipulator.fileFromPath(fileToCreate);
                try {
                    if (file.exists()) {
                        errorCode = 20492;
                    }
                    else if (!this.cdmUtils.createDirectory(fileToCreate)) {
                        errorCode = 7438;
                    }
                }
                catch (SecurityException securityException) {
                    errorCode = 1283;
                }
            }
            else {
                errorCode = 776;
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildCreateDirectoryReply(reqId, errorCode);
    }
    
    /**
     * Arguments are passed to createFile by position: descriptorAccess becomes openFlags,
     * openOptions becomes createOrOpen, fileAttributes becomes createFlags, shareAccess becomes
     * fileAttributes and createOptions becomes volumeId. The reply is the create reply followed by
     * the path's attributes.
     */
    byte[] createFilePlus(final int reqId, final int descriptorAccess, final int openOptions, final int fileAttributes, final int shareAccess, final int createOptions, final String filePath, final Context context) {
        final byte[] fileData = this.createFile(reqId, descriptorAccess, openOptions, fileAttributes, shareAccess, createOptions, filePath, context);
        // In the create reply, bytes 2 to 3 hold the handle and bytes 4 to 5 hold the error code,
        // both little-endian.
        final int handle = LittleEndianCodec.readInt16At(fileData, 2);
        final int errorCode = LittleEndianCodec.readInt16At(fileData, 4);
        // Handle numbers can be reused after a close, so leftover burst state is cleared and the
        // new file name is tracked before any write to the handle arrives.
        if (errorCode == 0) {
            this.markAsNotBurst(handle);
            this.markAsNotBurstError(handle);
            this.addTrackedFileName(handle, filePath);
        }
        final byte[] attributeData = this.getAttributes(reqId, filePath);
        return CDMVirtualDriver.concatenateWithLength(fileData, attributeData);
    }
    
    /**
     * Deletes a file through CDMUtils. The code stays 520 when the resolved path is null or does
     * not exist, is 7438 when deletion fails and is 1283 when writing is not allowed.
     */
    byte[] deleteFile(final int reqId, final String filePath) {
        final boolean osHasAccess = this.cdmContext.canWrite(filePath);
        final String fileToDelete = this.fileManipulator.toCdmPath(filePath, true);
        int errorCode = 520;
        if (osHasAccess) {
            if (fileToDelete != null) {
                final File file = this.fileManipulator.fileFromPath(fileToDelete);
                try {
                    if (file.exists()) {
                        boolean fileRemoved;
                        if (!this.cdmUtils.deleteFile(fileToDelete)) {
                            fileRemoved = false;
                        }
                        else {
                            fileRemoved = true;
                        }
                        if (!fileRemoved) {
                            errorCode = 7438;
                        }
                        else {
                            errorCode = 0;
                        }
                    }
                }
                catch (SecurityException securityException) {
                    errorCode = 1283;
                }
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildRenameReply(reqId, errorCode);
    }
    
    /**
     * Deletes a directory through CDMUtils. The code stays 776 when the path cannot be resolved or
     * does not exist, is 7438 when deletion fails and is 1283 without write permission or on a
     * SecurityException.
     */
    byte[] deleteDirectory(final int reqID, final String filePath) {
        final boolean osFolderAccess = this.cdmContext.canWrite(filePath);
        final String folderToDelete = this.fileManipulator.toCdmPath(filePath, true);
        int errorCode = 776;
        if (osFolderAccess) {
            if (folderToDelete != null) {
                final File file = this.fileManipulator.fileFromPath(folderToDelete);
                try {
                    if (file.exists()) {
                        boolean wasDeleted;
                        if (!this.cdmUtils.deleteDirectory(folderToDelete)) {
                            wasDeleted = false;
                        }
                        else {
                            wasDeleted = true;
                        }
                        if (!wasDeleted) {
                            errorCode = 7438;
                        }
                        else {
                            errorCode = 0;
                        }
                    }
                }
                catch (SecurityException securityException) {
                    errorCode = 1283;
                }
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildDeleteDirectoryReply(reqID, errorCode);
    }
    
    /**
     * True only for protocol version 7 or higher with the CONNECT_VALID_UTF8 bit (0x10) set, so it
     * is false until setConnectValidFlags has been called.
     */
    public Boolean isUtf8Supported() {
        return this.cdmVersion >= 7 && (this.validFlag & 0x10) != 0x0;
    }
    
    /**
     * Resizes an open file, but only when the requested size differs from its current length. An
     * equal size returns 0 without touching the file. An IOException leaves 7438, and an unknown,
     * read-only or non-writable handle gives 1283.
     */
    byte[] changeFileSize(final int reqId, final int fId, final long sz) {
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(fId);
        int errorCode = 0;
        if (fileContext != null && fileContext.isWritable() && this.cdmUtils.canWrite(fileContext.getFile().getPath())) {
            errorCode = 7438;
            try {
                if (sz != fileContext.length()) {
                    errorCode = fileContext.setSizeOfFile(sz);
                }
                else {
                    errorCode = 0;
                }
            }
            catch (IOException iOException) {}
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildFileSeekReply(reqId, fId, errorCode);
    }
    
    /**
     * No lock is taken: the reply is 0, or 1283 when the caller passes failed. Only TBD1 is echoed
     * back.
     */
    byte[] lockFile(final int reqId, final int TBD1, final int TBD2, final int TBD3, final int TBD4, final boolean failed) {
        int errorCode = 0;
        if (failed) {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildFileLockReply(reqId, TBD1, errorCode);
    }
    
    /**
     * Reports the current length of an open file. An IOException while reading the length leaves
     * 6414, a vanished file gives 520 and an unknown handle gives 1283.
     */
    byte[] seekFile(final int reqId, final int handle, final long reserved) {
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(handle);
        int errorCode = 0;
        long fileSize = 0L;
        if (fileContext != null) {
            if (fileContext.getFile().exists()) {
                errorCode = 6414;
                try {
                    fileSize = fileContext.length();
                    errorCode = 0;
                }
                catch (IOException iOException) {}
            }
            else {
                errorCode = 520;
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildFileChangeSizeReply(reqId, handle, fileSize, errorCode);
    }
    
    /**
     * Always reports success for the handle without changing any state.
     */
    byte[] unlockFile(final int reqId, final int handle, final int TBD1, final int TBD2) {
        final int errorCode = 0;
        return CDMVirtualDriver.buildFileUnlockReply(reqId, handle, errorCode);
    }
    
    void closeFindContext(final int context) {
        this.findContexts.remove(context);
    }
    
    /**
     * Starts a directory search. Entries that match itemToFind's filter in the parent directory
     * are collected into results, with "." and ".." first when the filter has a prefix. The
     * entries are then packed into the reply until pageSize entries or the byte budget acc is
     * reached. When the budget runs out, the rest of the listing is saved as a FindContext for
     * findNext. Otherwise 4609 is returned and no context is kept.
     */
    byte[] findFirst(final int reqId, final int fId, final int acc, final int pageSize, String filePath) {
        int errorCode = 0;
        int totalSize = 0;
        boolean continueAvailable = false;
        int contextPointer = 65535;
        LongFindStruct[] results = new LongFindStruct[0];
        int i = 0;
        if (!this.cdmContext.canRead(filePath)) {
            errorCode = 1283;
        }
        else {
            filePath = this.fileManipulator.toCdmPath(filePath, false);
            if (filePath == null) {
                errorCode = 776;
            }
            else {
                final File itemToFind = this.fileManipulator.fileFromPath(filePath);
                final File parentDirectory = itemToFind.getParentFile();
                final CDMFileFilter cdmFileFilter = new CDMFileFilter(itemToFind);
                int found = 0;
                if (parentDirectory == null || !parentDirectory.exists()) {
                    errorCode = 776;
                }
                else {
                    try {
                        File[] matchingFiles = parentDirectory.listFiles(cdmFileFilter);
                        if (matchingFiles == null) {
                            matchingFiles = new File[0];
                        }
                        int dotCount = 0;
                        if (cdmFileFilter.hasPrefix()) {
                            dotCount = 2;
                        }
                        // The array is sized for every match plus the dot entries. Entries that
                        // LongFindStruct rejects leave null slots at the end, so found, not the
                        // array length, counts the valid ones.
                        results = new LongFindStruct[matchingFiles.length + dotCount];
                        // listing position starts at fId (never below zero) and moves past every dot entry that was added
                        int position = Math.max(fId, 0);
                        if (dotCount > 0) {
                            LongFindStruct findStruct = LongFindStruct.fromChildFile(new File("."), ".", this.fileManipulator);
                            if (findStruct != null) {
                                results[i] = findStruct;
                                ++i;
                                ++position;
                            }
                            else {
                                // A dot entry that could not be built lowers dotCount, so the
                                // index into matchingFiles below still starts at the right file.
                                --dotCount;
                            }
                            findStruct = LongFindStruct.fromChildFile(new File(".."), "..", this.fileManipulator);
                            if (findStruct != null) {
                                results[i] = findStruct;
                                ++i;
                                ++position;
                            }
                            else {
                                --dotCount;
                            }
                        }
                        // Example: fId 0 with both dots added gives position 2 and dotCount 2, so
                        // matchingFiles[0] is read first. A larger fId skips that many leading
                        // files.
                        for (; position < matchingFiles.length + dotCount; ++position) {
                            final LongFindStruct findStruct2 = LongFindStruct.fromFile(matchingFiles[position - dotCount], this.fileManipulator);
                            if (findStruct2 != null) {
                                results[i] = findStruct2;
                                ++i;
                            }
                        }
                        found = i;
                        errorCode = 0;
                        i = 0;
                        while (i < found && i < pageSize) {
                            final LongFindStruct currentFindStruct = results[i];
                            if (currentFindStruct != null) {
                                // Each entry costs the fixed struct length plus both name lengths.
                                // Example with acc 100 and a 12-byte struct, where every entry has
                                // names of 10 and 8: three entries use 90, a fourth would reach
                                // 120, so the loop stops with i = 3.
                                if (totalSize + this.getFindStructLength() + currentFindStruct.longNameLength + currentFindStruct.shortNameLength > acc) {
                                    continueAvailable = true;
                                    break;
                                }
                                totalSize += this.getFindStructLength() + currentFindStruct.longNameLength + currentFindStruct.shortNameLength;
                            }
                            ++i;
                        }
                    }
                    catch (SecurityException securityException) {
                        errorCode = 1283;
                    }
                }
                if (continueAvailable) {
                    // The saved index is i + 1, the position of the first entry not sent counted
                    // from one, which findNext turns back into a zero-based start.
                    // continueAvailable is set only by the byte-budget check.
                    final FindContext findContext = new FindContext(i + 1, found, results, parentDirectory);
                    contextPointer = associateContext(this.findContexts, findContext);
                }
                else {
                    errorCode = ((errorCode == 0) ? 4609 : errorCode);
                }
            }
        }
        return CDMVirtualDriver.buildFindReply(reqId, errorCode, contextPointer, totalSize, i, results, 0, true, this);
    }
    
    /**
     * Continues a saved search from its stored index and sends entries until the listing ends,
     * pageSize entries have been sent or the byte budget acc is used up. The stored index then
     * moves to the first unsent entry. Reaching the end returns 4609, frees the context and
     * reports 65535. An unknown context returns 1283 with no results.
     */
    byte[] findNext(final int reqId, final int fId, final int acc, final int pageSize) {
        int errorCode = 1283;
        int totalSize = 0;
        int startIndex = 0;
        int endIndex = 0;
        int contextPointer = fId;
        LongFindStruct[] results = null;
        final FindContext findContext = (FindContext) this.findContexts.get(fId);
        if (findContext != null) {
            startIndex = findContext.index - 1;
            results = findContext.structs;
            final int end = findContext.count;
            boolean moreAvailable = true;
            int i = startIndex;
            while (true) {
                if (i >= end) {
                    moreAvailable = false;
                    break;
                }
                // A page limit or budget stop keeps the context and records where the next call
                // must resume, using the same one-based index as findFirst.
                if (i >= startIndex + pageSize) {
                    findContext.index = i + 1;
                    break;
                }
                final LongFindStruct currentFindStruct = results[i];
                if (currentFindStruct != null) {
                    if (totalSize + this.getFindStructLength() + currentFindStruct.longNameLength + currentFindStruct.shortNameLength > acc) {
                        findContext.index = i + 1;
                        break;
                    }
                    totalSize += this.getFindStructLength() + currentFindStruct.longNameLength + currentFindStruct.shortNameLength;
                }
                ++i;
            }
            endIndex = i;
            if (!moreAvailable) {
                errorCode = 4609;
                this.findContexts.remove(fId);
                contextPointer = 65535;
            }
            else {
                errorCode = 0;
            }
        }
        return CDMVirtualDriver.buildFindReply(reqId, errorCode, contextPointer, totalSize, endIndex, results, startIndex, false, this);
    }
    
    /**
     * Returns the size, attribute bits and DOS timestamp of a path. Bit 0x1 is set when the file
     * is not writable, 0x10 for a directory and 0x2 for a hidden file, so a hidden, read-only
     * directory gives 0x13. A missing file gives 520, an unresolvable path 776 and a disallowed
     * read 1283.
     */
    byte[] getAttributes(final int reqId, final String inputFilePath) {
        final boolean osHasAccess = this.cdmContext.canRead(inputFilePath);
        final String filePath = this.fileManipulator.toCdmPath(inputFilePath, false);
        int errorCode = 0;
        int size = 0;
        int fileAttributes = 0;
        long timestamp = 0L;
        if (!osHasAccess) {
            errorCode = 1283;
        }
        else if (filePath != null) {
            final File file = this.fileManipulator.fileFromPath(filePath);
            if (file.exists()) {
                errorCode = 0;
                size = (int)file.length();
                fileAttributes = ((!this.cdmUtils.canWrite(filePath)) ? 1 : 0);
                if (file.isDirectory()) {
                    fileAttributes |= 0x10;
                }
                if (file.isHidden()) {
                    fileAttributes |= 0x2;
                }
                timestamp = this.fileManipulator.getDosTimestamp(file);
            }
            else {
                errorCode = 520;
            }
        }
        else {
            errorCode = 776;
        }
        return CDMVirtualDriver.buildGetAttributesReply(reqId, errorCode, size, fileAttributes, timestamp);
    }
    
    /**
     * The error code is read little-endian from bytes 2 to 3 of the attribute reply. When the file
     * is missing (520), options is nonzero and namePos is positive, CRC data for the folder part
     * of the path (the first namePos characters) is appended, sized to chunkSize minus the 16-byte
     * minimum attribute header.
     */
    byte[] getAttributesPlus(final int reqId, final String filePath, final int namePos, final int options, final int chunkSize, final String charSet) {
        final byte[] attributeReply = this.getAttributes(reqId, filePath);
        byte[] content = null;
        final int errorCode = (0xFF & attributeReply[2]) | (0xFF & attributeReply[3]) << 8;
        // The substring is taken before the condition is checked, so namePos must lie within
        // filePath even when no CRC data is requested.
        final String folderName = filePath.substring(0, namePos);
        if (errorCode == 520 && options != 0 && namePos > 0) {
            final int crcRemainSpace = chunkSize - this.ATTRIBS_PLUS_HEADER_LENGTH_MIN;
            content = this.getCRCData(folderName, crcRemainSpace, charSet);
        }
        return CDMVirtualDriver.concatenatePathReply(attributeReply, content);
    }
    
    /**
     * Returns the modified time of an open file. A vanished file gives 520 and an unknown handle
     * gives 1283.
     */
    byte[] getDateTime(final int reqID, final int handle) {
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(handle);
        int errorCode = 0;
        long modifiedTime = 0L;
        if (fileContext != null) {
            if (fileContext.getFile().exists()) {
                errorCode = 0;
                modifiedTime = fileContext.getModifiedTime(this.fileManipulator);
            }
            else {
                errorCode = 520;
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildGetDateTimeReply(reqID, errorCode, handle, modifiedTime);
    }
    
    /**
     * Must run before any UTF-8-dependent reply, because isUtf8Supported and the find entry
     * lengths read these values.
     */
    public void setConnectValidFlags(final int version, final int flag) {
        this.cdmVersion = version;
        this.validFlag = flag;
    }
    
    /**
     * Opens an existing regular file and registers it under a new handle. Write access (openFlags
     * 0x1 or 0x2) needs CDMContext write permission, and a read-only open needs read permission.
     * The file must then exist (520 otherwise), be readable and, when writing, be writable (1283
     * otherwise). Stream failures become 65294, or 1283 for a SecurityException.
     */
    byte[] openFile(final int reqId, final int openFlags, final String inputFilePath, final boolean failIfExists, final Context context) {
        int errorCode = 0;
        int fId = 65535;
        boolean writeAccess = false;
        if ((openFlags & 0x1) == 0x1 || (openFlags & 0x2) == 0x2) {
            writeAccess = true;
        }
        boolean attemptToOpen = false;
        boolean osHasWriteAccess = false;
        if (writeAccess && this.cdmContext.canWrite(inputFilePath)) {
            attemptToOpen = true;
            osHasWriteAccess = true;
        }
        else {
            attemptToOpen = false;
            osHasWriteAccess = false;
        }
        if (!attemptToOpen && (writeAccess || !this.cdmContext.canRead(inputFilePath))) {
            attemptToOpen = false;
        }
        else {
            attemptToOpen = true;
        }
        if (attemptToOpen && (!writeAccess || osHasWriteAccess)) {
            final String filePath = this.fileManipulator.toCdmPath(inputFilePath, true);
            if (filePath == null) {
                errorCode = 776;
                fId = 65535;
            }
            else {
                final CDMUtils.StorageType storageType = this.cdmUtils.getStorageType(filePath);
                final File file = this.fileManipulator.fileFromPath(filePath);
                // With failIfExists set and openFlags bit 0x10, the request is refused with 1283
                // before the file is looked at.
                if (failIfExists && (openFlags & 0x10) == 0x10) {
                    return CDMVirtualDriver.buildOpenReply(reqId, 1283, 65535);
                }
                final boolean canRead = this.cdmUtils.canRead(filePath);
                final boolean canWrite = this.cdmUtils.canWrite(filePath);
                if (!file.exists()) {
                    errorCode = 520;
                    fId = 65535;
                }
                else if ((!writeAccess || canWrite) && canRead && file.isFile()) {
                    try {
                        final IFileContext fileContext = FileContextFactory.create(file, writeAccess, storageType);
                        // Unlike createFile, the streams are opened with a document Uri that
                        // CDMUtils looks up for the path.
                        final Uri uri = this.cdmUtils.getDocumentUri(filePath);
                        fileContext.initializeIOStreams(uri, context);
                        fId = associateContext(this.fileContexts, fileContext);
                    }
                    catch (IOException ioException) {
                        errorCode = 65294;
                    }
                    catch (SecurityException securityException) {
                        errorCode = 1283;
                    }
                }
                else {
                    errorCode = 1283;
                }
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildOpenReply(reqId, errorCode, fId);
    }
    
    /**
     * Combines openFile, the path's attributes and either a CRC list of the parent folder (when
     * the file is missing) or the first chunk of file data (when the open succeeded and
     * shouldReadData is nonzero). spaceCrc is used both as the length of the folder prefix and as
     * the switch that allows CRC data.
     */
    byte[] openFilePlus(final int reqId, final int openFlags, final String filePath, final int spaceCrc, final int doCrc, final int shouldReadData, final boolean failIfMissing, final int maxChunkSize, final String charSet, final Context context) {
        final byte[] openReplyOrigin = this.openFile(reqId, openFlags, filePath, failIfMissing, context);
        // The value read from bytes 2 to 3 of the open reply, held in errorCode, is what the code
        // passes as the handle below. status holds bytes 4 to 5.
        final int errorCode = (0xFF & openReplyOrigin[2]) | (0xFF & openReplyOrigin[3]) << 8;
        final int status = (0xFF & openReplyOrigin[4]) | (0xFF & openReplyOrigin[5]) << 8;
        if (status == 0) {
            this.markAsNotBurst(errorCode);
            this.markAsNotBurstError(errorCode);
            this.addTrackedFileName(errorCode, filePath);
        }
        final byte[] attributeReply = this.getAttributes(reqId, filePath);
        // Whatever room remains in one chunk, after the 12-byte minimum header and both replies,
        // is the budget for CRC data.
        final int maxDataOrCrcSize = maxChunkSize - (this.OPEN_PLUS_HEADER_LENGTH_MIN + openReplyOrigin.length + attributeReply.length);
        byte[] refDataOrCrcData = null;
        final String folderName = filePath.substring(0, spaceCrc);
        byte[] pFileDataOrCrc = null;
        if (status == 520) {
            if (doCrc != 0 && spaceCrc > 0) {
                refDataOrCrcData = this.getCRCData(folderName, maxDataOrCrcSize, charSet);
            }
        }
        else if (status == 0 && shouldReadData != 0) {
            // The read places data after a 12-byte header slot. readFileBytes returns 12 plus the
            // bytes read, so the copied array holds header and data. Example: maxChunkSize 4096
            // and a 100-byte file give a 4108-byte buffer and a 112-byte result.
            final int readBuffLen = maxChunkSize + this.OPEN_HEADER_LENGTH;
            final byte[] readBuff = new byte[readBuffLen];
            final int countBytesRead = this.readFileBytes(reqId, errorCode, 0L, maxChunkSize, readBuff, this.OPEN_HEADER_LENGTH);
            pFileDataOrCrc = new byte[countBytesRead];
            System.arraycopy(readBuff, 0, pFileDataOrCrc, 0, countBytesRead);
        }
        return CDMVirtualDriver.concatenateOpenReply(openReplyOrigin, attributeReply, refDataOrCrcData, pFileDataOrCrc);
    }
    
    /**
     * Unconditional read into buffer at offsetToWriteTo, with a file info header filled in and the
     * new write offset returned. Unlike readFile, no timestamp comparison is made. The modified
     * time is still fetched after a failed read, so the header carries it along with the error.
     */
    int readFileBytes(final int reqId, final int fId, final long offset, final int length, final byte[] buffer, final int offsetToWriteTo) {
        final IFileContext fileContext = (IFileContext) this.fileContexts.get(fId);
        long lastModified = 0L;
        int errorCode = 0;
        int countRead = 0;
        if (fileContext == null) {
            errorCode = 1283;
        }
        else {
            try {
                countRead = fileContext.readBytesFromFile(buffer, offsetToWriteTo, offset, length);
            }
            catch (FileNotFoundException fileNotFoundException) {
                errorCode = 520;
            }
            catch (IOException ioException) {
                errorCode = 65294;
            }
            lastModified = fileContext.getModifiedTime(this.fileManipulator);
        }
        CDMVirtualDriver.fillFileInfoHeader(buffer, reqId, fId, errorCode, countRead, lastModified);
        return offsetToWriteTo + countRead;
    }
    
    /**
     * Renames a file or folder. Both names need CDMContext write permission (1283 otherwise), and
     * the old name is resolved with the second argument true, the new one with false. A missing
     * source or an existing target gives 20492, an unresolvable path 776 and a failed rename 7438.
     */
    byte[] rename(final int reqId, final String oldName, final String newName) {
        final boolean oldOSWrite = this.cdmContext.canWrite(oldName);
        final boolean newOSWrite = this.cdmContext.canWrite(newName);
        final String oldFilePath = this.fileManipulator.toCdmPath(oldName, true);
        final String newFilePath = this.fileManipulator.toCdmPath(newName, false);
        File oldFolder = null;
        File newFolder = null;
        int errorCode = 0;
        if (oldOSWrite && newOSWrite) {
            if (oldFilePath != null && newFilePath != null) {
                oldFolder = this.fileManipulator.fileFromPath(oldFilePath);
                newFolder = this.fileManipulator.fileFromPath(newFilePath);
                if (oldFolder.exists() && !newFolder.exists()) {
                    try {
                        boolean fileRenamed;
                        if (!this.cdmUtils.renameFile(oldFilePath, newFilePath)) {
                            fileRenamed = false;
                        }
                        else {
                            fileRenamed = true;
                        }
                        if (!fileRenamed) {
                            errorCode = 7438;
                        }
                        else {
                            errorCode = 0;
                        }
                    }
                    catch (SecurityException securityException) {
                        errorCode = 1283;
                    }
                }
                else {
                    errorCode = 20492;
                }
            }
            else {
                errorCode = 776;
            }
        }
        else {
            errorCode = 1283;
        }
        return CDMVirtualDriver.buildDeleteReply(reqId, errorCode);
    }
    
    /**
     * Ignores filePath and osCall and builds the reply from reqId and 0 alone, so the file is left
     * as it is.
     */
    byte[] setAttributes(final int reqId, final String filePath, final int osCall) {
        final int assumeVolumeName = 0;
        return CDMVirtualDriver.buildSetAttributesReply(reqId, assumeVolumeName);
    }
    
    /**
     * Reports success for the handle without applying date or time to the file.
     */
    byte[] setDateTime(final int reqId, final int handle, final int date, final int time) {
        final int errorCode = 0;
        return CDMVirtualDriver.buildSetDateTimeReply(reqId, handle, errorCode);
    }
    
    /**
     * Ends the burst state of each listed handle, while any failed-burst flags stay in place until
     * closeFile reports them.
     */
    void clearBursts(final int[] fileHandlesToMarkAsNotBurst) {
        for (int i = 0; i < fileHandlesToMarkAsNotBurst.length; ++i) {
            this.markAsNotBurst(fileHandlesToMarkAsNotBurst[i]);
        }
    }
    
    static {
        CDMFileSystemHandler.crcMappingTableInitialised = false;
        CDMFileSystemHandler.crcMappingTableSent = false;
    }
    
    private static final class TrackedFileNames
    {
        final int handle;
        final String fileName;
        
        TrackedFileNames(final int handle, final String fileName) {
            this.handle = handle;
            this.fileName = fileName;
        }
    }
    
    /**
     * Saved state of an unfinished search: index is the one-based position of the next entry to
     * send, count is the number of valid entries at the front of structs, and structs is the full
     * array built by findFirst.
     */
    class FindContext
    {
        int index;
        int count;
        LongFindStruct[] structs;
        
        FindContext(final int index, final int count, final LongFindStruct[] structs, final File file) {
            this.index = index;
            this.count = count;
            this.structs = structs;
        }
    }
}
