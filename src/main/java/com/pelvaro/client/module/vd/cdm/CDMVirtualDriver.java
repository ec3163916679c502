/*
 * Serves client drive mapping for a remote session. The server sends file-system requests over a
 * virtual stream, and this driver turns each one into a call on a file-system handler, then writes
 * the reply bytes back. processCommand reads a request code and a major version byte, then passes
 * the stream to a handler that reads the remaining fields in wire order, decodes any names with
 * the current server encoding, and sends whatever the file-system handler returns. initialize must
 * run first to create the drive context and handler and to map external storage as drive C, and
 * setStack supplies the session stack and winstation driver. A connect request then fixes the
 * string encoding and protocol version for later requests, while the static builders lay out reply
 * headers whose first byte is 0x80 plus the request code.
 */
package com.pelvaro.client.module.vd.cdm;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.FlowCdmUser;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.gui.MarkerInterface;
import com.pelvaro.hdx.client.gui.NoOpListener;
import com.pelvaro.hdx.client.gui.StorageAccessManager;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.DialogQueue;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.IcaSessionStack;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.util.LittleEndianCodec;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import app.cas.events.CasEventHandler;
import app.cas.events.SessionInfo;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsTracker;

public final class CDMVirtualDriver extends VirtualDriver implements FlowCdmUser {
    private static final String TAG = "CDMVirtualDriver";
    private Context mContext;
    /**
     * Fixed module parameters handed to the base VirtualDriver constructor; this class never reads
     * them itself.
     */
    private static final VirtualDriverParameters CDM_MODULE_PARAMETERS = new VirtualDriverParameters(
            "Drive Mapping", 1, 4, "CTXCDM ", 0x00020000, 0, 0);
    /**
     * Starts true and is cleared by the first promptOnFirstUse call, so the permission helper's
     * configuration runs at most once per driver instance.
     */
    private boolean bFirstTimeCdmPrompt = true;
    private IcaSessionStack stack;
    /**
     * Static, so one value is shared by every instance and read through the static getter; it is
     * set from the profile in initialize, from the permission helper after a connect request, and
     * from access-change callbacks.
     */
    private static int sdcardAccessLevel;


    // Drive type flags
    private static final byte CDM_FIXED = 2;
    private static final byte CDM_REMOVEABLE = 1;
    /**
     * Removable drives are reported in byte 2 of their drive entry with this value, plus bit 1
     * when the USB drive feature flag is off, giving 65; fixed drives get CDM_FIXED, 2.
     */
    private static final byte CDM_USBDISK = 64;

    // CDM request codes
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final byte CREATE = 0x00;
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private static final byte OPEN = 0x01;
    /**
     * Each request code also indexes headerLengths, and the matching reply's first byte is
     * normally 0x80 plus the code, so READ 0x03 is answered with 0x83 and CONNECT 0x17 with 0x97.
     */
    private static final byte CLOSE = 0x02;
    private static final byte READ = 0x03;
    private static final byte WRITE = 0x04;
    private static final byte FIND_FIRST = 0x05;
    private static final byte FIND_NEXT = 0x06;
    private static final byte FIND_CLOSE = 0x07;
    private static final byte GET_ATTRIBUTES = 0x08;
    private static final byte SET_ATTRIBUTES = 0x09;
    private static final byte GET_DATE_TIME = 0x0A;
    private static final byte SET_DATE_TIME = 0x0B;
    private static final byte DELETE = 0x0C;
    private static final byte RENAME = 0x0D;
    private static final byte CREATE_DIRECTORY = 0x0E;
    private static final byte DELETE_DIRECTORY = 0x0F;
    private static final byte READ_CONDITIONAL = 0x11;
    private static final byte FILE_LOCK = 0x12;
    private static final byte FILE_UNLOCK = 0x13;
    private static final byte FILE_CHANGE_SIZE = 0x14;
    private static final byte FILE_SEEK = 0x15;
    private static final byte VOLUME_INFO = 0x16;
    private static final byte CONNECT = 0x17;
    private static final byte FIND_FIRST_INDEX = 0x18;
    private static final byte WRITE_PRE_BURST = 0x19;
    private static final byte WRITE_IN_BURST = 0x1a;
    private static final byte STOPPED_BURST_WRITES = 0x1b;
    private static final byte CLOSE_PLUS = 0x1c;
    private static final byte CREATE_PLUS = 0x1D;
    private static final byte OPEN_PLUS = 0x1E;
    private static final byte GET_ATTRIBUTES_PLUS = 0x1F;

    /**
     * Flag word value placed in the volume info reply when the total size exceeds SIZE_4GB, which
     * is 2^32 bytes.
     */
    private static final int SIZES_GT_4GB = 0x00000004;
    private static final long SIZE_4GB = 0x100000000L;

    /**
     * Added to a request code to form its reply code in buildWriteReply; 0x80 plus WRITE_IN_BURST
     * 0x1a gives 0x9a.
     */
    private static final int REPLY_CONSTANT = 0x80;

    /**
     * Fixed reply-header length in bytes for each request code, indexed by the code itself:
     * headerLengths[READ] is 12, [VOLUME_INFO] 20, [CONNECT] 10 and [READ_CONDITIONAL] 14. Callers
     * add variable parts such as read data, names or labels to these sizes. The builders in this
     * class never use the -1 entries as sizes; using one as an array length would throw
     * NegativeArraySizeException.
     */
    private static final int[] headerLengths =
            {
                    6, 6, -1, 12, 8, 9, 9, -1, 14, 4,
                    10, 6, 4, 4, 4, 4, -1, 14, 6, 6,
                    6, 10, 20, 10, -1, 8, 8, -1, 4, 0,
                    0, 0
            };

    /**
     * Number of drives announced in addInitResponseData. It is -1 until initialize resets it to 0,
     * becomes 1 when drive C is mapped, and grows by one for each attached device mapped for Linux
     * servers.
     */
    private int driveCount = -1;
    private WinstationDriver wd;
    /**
     * Created in initialize only when storage is mounted or mounted read-only, and set to null by
     * driverShutdown; every request handler calls into it.
     */
    private CDMFileSystemHandler fsh;
    /**
     * Read from the profile in initialize and passed along with download analytics events.
     */
    private String sessionSharingkey;

    /**
     * Created in initialize together with fsh; it holds the drive letters, paths and volume names
     * used by addInitResponseData and by volume info requests.
     */
    private CDMContext cdmContext;
    /**
     * Charset name used to decode request names and encode reply strings: Windows-1252 from
     * initialize, then replaced in handleConnectRequest by the server's encoding, or by code page
     * 65001 when the handler reports UTF-8 support.
     */
    private String serverEncodingForCdm;

    private boolean enableReadAhead;
    private int cdmMaxReadAheadK;

    /**
     * Passed to lock and open calls; true by default and switched to false once drive C is mapped.
     */
    private boolean safeLock = true;
    /**
     * Cleared in initialize before the drive mapping, where it supplies both prompt arguments of
     * setDriveMapping.
     */
    private boolean mustPrompt = true;
    private MarkerInterface cdmPrefDialog;
    /**
     * High protocol version from the last connect request; 0 until one arrives, and passed on to
     * volume info handling.
     */
    private int versionHigh;

    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Created lazily by whichever of promptOnFirstUse or updateSdcardAccessLevelFromDB runs first,
     * with onSdcardAccessChanged as its callback.
     */
    private CDMPermissionHelper mCDMHelper;

    /**
     * Request and window sizes for the high-throughput path, read from the profile in initialize
     * only when drive C gets mapped; otherwise both stay 0.
     */
    private int maxRequestSize2;
    private int maxWindowSize2;

    /**
     * New CDM virtual Driver
     */
    public CDMVirtualDriver() {
        // The drive context, handler and sizes are set up later by initialize, not here.
        super(CDM_MODULE_PARAMETERS);
    }

    /**
     * Marks a reply buffer as a READ_CONDITIONAL reply (0x80 + 0x11 = 0x91) and sets its status
     * words. On failure the 16-bit word at offset 10 becomes 0 and the word at offset 12 becomes
     * 1; on success only the word at 12 is cleared. The buffer must hold at least 14 bytes, which
     * is headerLengths[READ_CONDITIONAL].
     */
    static void fillReplyHeaderFlags(byte[] buf, boolean success) {
        buf[0] = (byte) 0x91;
        if (!success) {
            LittleEndianCodec.writeInt16At(buf, 10, 0);
            LittleEndianCodec.writeInt16At(buf, 12, 1);
        } else {
            LittleEndianCodec.writeInt16At(buf, 12, 0);
        }
    }

    /**
     * Decodes a name from a request and turns every '?' into '-'. The find handlers use
     * decodeStringRaw instead, so '?' characters in their search masks survive.
     */
    private String decodeString(byte[] buffer, int offset, int nameLength) {
        String cut = decodeStringRaw(buffer, offset, nameLength);
        return cut.replace('?', '-');
    }

    /**
     * Decodes nameLength bytes with serverEncodingForCdm and then cuts the text at the first NUL,
     * so the bytes 'A', 'B', 0, 'C' give "AB".
     */
    private String decodeStringRaw(byte[] buffer, int offset, int nameLength) {
        String p = null;
        Charset charset = Charset.forName(serverEncodingForCdm);
        if (charset != null) {
            CharsetDecoder decoder = charset.newDecoder();
            try {
                // A fresh decoder reports malformed or unmappable input by throwing, which leaves
                // p null and sends the bytes to the platform-default decoding below.
                p = decoder.decode(ByteBuffer.wrap(buffer, offset, nameLength)).toString();
            } catch (CharacterCodingException e) {
                // Cannot decode using the server encoding; fall back to the platform default below.
            }
        }
        if (p == null) {
            // The String constructor replaces bad bytes instead of failing, so p is never null
            // after this.
            p = new String(buffer, offset, nameLength);
        }
        int index = p.indexOf(0x00);
        if (index != -1) {
            return p.substring(0, index);
        }
        return p;
    }

    /**
     * Writes the READ reply header (0x83): the version, a 16-bit result, the low 32 bits of size
     * little-endian at offsets 4 to 7, then the write time at 8 and the write date at 10. Higher
     * bits are dropped, so a size of 0x100000010 goes out as 0x10. The buffer must hold at least
     * 12 bytes.
     */
    static void fillFileInfoHeader(byte[] buf, int CDMMajorVersion, int result, int writeDate, int writeTime,
                                   long size) {
        buf[0] = (byte) 0x83;
        buf[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(buf, 2, result);
        buf[4] = (byte) (size & 0xff);
        buf[5] = (byte) ((size & 0xff00) >> 8);
        buf[6] = (byte) ((size & 0xff0000) >> 16);
        buf[7] = (byte) ((size & 0xff000000) >> 24);
        LittleEndianCodec.writeInt16At(buf, 8, writeTime);
        LittleEndianCodec.writeInt16At(buf, 10, writeDate);
    }

    /**
     * Uses the current server encoding, so replies built after a connect request follow the
     * encoding chosen there.
     */
    private byte[] encodeString(String name) {
        return encodeString(name, serverEncodingForCdm);
    }

    /**
     * CLOSE_PLUS reply (0x9c): four bytes holding the version and the file handle at offset 2.
     */
    static byte[] buildClosePlusReply(int CDMMajorVersion, int hFile) {
        byte[] response = new byte[headerLengths[CLOSE_PLUS]];
        response[0] = (byte) 0x9c;
        response[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(response, 2, hFile);
        return response;
    }

    /**
     * CREATE_DIRECTORY reply (0x8e): four bytes, the version and then a 16-bit value at offset 2.
     */
    static byte[] buildCreateDirectoryReply(int CDMMajorVersion, int hFile) {
        byte[] response = new byte[headerLengths[CREATE_DIRECTORY]];
        response[0] = (byte) 0x8e;
        response[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(response, 2, hFile);
        return response;
    }

    /**
     * Builds the 10-byte CONNECT reply (0x97): a zero word at offset 2, then 16-bit words 1, 10,
     * and 9 or 3 depending on the handler's UTF-8 support. It reads fsh, so the handler must exist
     * when this runs.
     */
    private byte[] generateConnectReply(int CDMMajorVersion) {
        byte[] response = new byte[headerLengths[CONNECT]];

        // basic fields of a request
        response[0] = (byte) 0x97;
        response[1] = (byte) CDMMajorVersion;
        response[2] = 0;
        response[3] = 0;

        // provide the version of the protocol we are talking
        response[4] = (byte) 1;
        response[5] = (byte) 0;

        response[6] = (byte) 10;
        response[7] = 0;

        response[8] = (byte) (fsh.isUtf8Supported() ? 9 : 3);
        response[9] = 0;

        return response;
    }

    /**
     * Builds the volume info reply carrying the volume size, free space, flags and volume label.
     */
    public static byte[] generateVolumeInfo3Reply(int CDMMajorVersion, int CDMMinorVersion, byte[] VolumeLabel, String dirPath) {

        // Layout: a 20-byte fixed header, two 4-byte fields, then the label, so a 6-byte label
        // gives a 34-byte reply. Bytes 24 and 25 carry the label length, and the label starts at
        // offset 28, right after the 28 bytes of fixed fields.
        int FLAGS = 0;

        byte[] response;

        // StatFs reports blocks, so both sizes are block counts times block size, computed as long
        // because blockSize is declared long.
        StatFs stat = new StatFs(dirPath);
        long blockSize = stat.getBlockSize();
        long availSize = stat.getAvailableBlocks() * blockSize;
        long size = stat.getBlockCount() * blockSize;

        // FLAGS becomes SIZES_GT_4GB only when the volume holds more than 2^32 bytes. The total
        // size then goes little-endian into bytes 4 to 7, free space into 8 to 11, and the flag
        // word into 20 to 23.
        if (size > SIZE_4GB) {
            FLAGS = 0x00000004;
        }

        // basic fields of a request
        response = new byte[headerLengths[VOLUME_INFO] + 4 + 4 + VolumeLabel.length];
        response[0] = (byte) 0x96;
        response[1] = (byte) CDMMajorVersion;
        response[2] = (byte) (CDMMinorVersion & 0xff);
        response[3] = (byte) ((CDMMinorVersion & 0xff00) >> 8);

        // FSSIZE
        response[7] = (byte) ((size & 0xff000000) >>> 24);
        response[6] = (byte) ((size & 0x00ff0000) >>> 16);
        response[5] = (byte) ((size & 0x0000ff00) >>> 8);
        response[4] = (byte) (size & 0x000000ff);
        if (FLAGS == SIZES_GT_4GB) {
            response[4] = (byte) ((size & 0x0000ff00000000L) >>> 32);
        }

        // FSFREEINBYTES
        response[11] = (byte) ((availSize & 0xff000000) >>> 24);
        response[10] = (byte) ((availSize & 0x00ff0000) >>> 16);
        response[9] = (byte) ((availSize & 0x0000ff00) >>> 8);
        response[8] = (byte) (availSize & 0x000000ff);
        if (FLAGS == SIZES_GT_4GB) {
            response[8] = (byte) ((availSize & 0x0000ff00000000L) >>> 32);
        }

        // VIRTUAL DRIVER ID
        response[12] = 0x00;
        response[13] = 0x00;
        response[14] = 0x10;
        response[15] = 0x00;

        // diskinterface
        response[19] = 0;
        response[18] = 0;
        response[17] = 0;
        response[16] = 0;

        // SET FLAGS
        response[23] = (byte) ((FLAGS & 0xff000000) >>> 24);
        response[22] = (byte) ((FLAGS & 0x00ff0000) >>> 16);
        response[21] = (byte) ((FLAGS & 0x0000ff00) >>> 8);
        response[20] = (byte) (FLAGS & 0x000000ff);

        // VOLUME LABEL
        // VolumeLabel = 2 byte len;N byte string;
        response[24] = (byte) (VolumeLabel.length & 0xff);
        response[25] = (byte) ((VolumeLabel.length & 0xff00) >>> 8);
        response[26] = 0x00;
        response[27] = 0x00;
        // The label bytes are copied as given, so callers must encode them beforehand.
        System.arraycopy(VolumeLabel, 0, response, 28, VolumeLabel.length);
        return response;
    }

    /**
     * Returns the static level shared by all instances; setSdcardAccessLevel,
     * updateSdcardAccessLevel and initialize are the writers.
     */
    public static int getSdcardAccessLevel() {
        return sdcardAccessLevel;
    }

    /**
     * Builds a CREATE_PLUS reply (0x9d): the prefix without its first byte, a 16-bit suffix
     * length, then the suffix. A 6-byte prefix and a 10-byte suffix give 18 bytes, with the length
     * word at offsets 6 and 7 and the suffix from offset 8. The prefix's own first byte is always
     * overwritten.
     */
    static byte[] concatenateWithLength(final byte[] prefix, final byte[] suffix) {
        // adds the reply byte, the rest of the prefix, the length word of the suffix and finally the suffix.
        byte[] buf = new byte[prefix.length + suffix.length + 2];
        buf[0] = (byte) 0x9d;
        System.arraycopy(prefix, 1, buf, 1, prefix.length - 1);
        int targetOffset = prefix.length - 1 + 1;
        // writeInt16At returns the offset just past the word it wrote, which is where the suffix
        // is copied.
        targetOffset = LittleEndianCodec.writeInt16At(buf, targetOffset, suffix.length);
        System.arraycopy(suffix, 0, buf, targetOffset, suffix.length);
        return buf;
    }

    /**
     * Sends the handler's close reply only when it returns one. The download analytics check runs
     * after the reply in either case, so it sees the byte totals from all earlier writes to this
     * handle.
     */
    private void handleCloseRequest(int CDMMajorVersion, VirtualStream req, boolean isPlus) throws IOException {
        int hFile = req.readUInt2();
        byte[] buf = fsh.closeFile(CDMMajorVersion, hFile, isPlus);
        if (buf != null) {
            sendBuffer(req, buf, 0, buf.length);
        }
        sendFileDownloadCasEvent(hFile);
    }

    /**
     * The length word counts four bytes more than the payload read here. A payload under 6 bytes
     * is rejected, because the version and flags words end at byte 6.
     */
    private void handleConnectRequest(final int CDMMajorVersion, final VirtualStream req) throws IOException {
        int len = req.readUInt2() - 4;
        if (len < 6) {
            throw new ProtocolException("CDM connect request too short: " + len);
        }
        byte[] inBuffer = new byte[len];
        req.readBytes(inBuffer, 0, len);
        // Bytes 2 and 3 hold the high protocol version and bytes 4 and 5 hold the flags, both
        // little-endian; the bytes 0x04, 0x00 give version 4.
        versionHigh = (inBuffer[2] & 0xff) + ((inBuffer[3] & 0xff) << 8);
        final int flags = (inBuffer[4] & 0xff) + ((inBuffer[5] & 0xff) << 8);
        // The flags reach the handler before the reply is built and before the encoding choice
        // below, and both of those query the handler's UTF-8 support.
        if (fsh != null) {
            fsh.setConnectValidFlags(versionHigh, flags);
        }
        // Servers below version 4 get no connect reply, but the encoding setup below still runs.
        if (versionHigh >= 0x00000004) {
            final byte[] response = generateConnectReply(CDMMajorVersion);
            sendBuffer(req, response, 0, response.length);
        }
        // Refresh the access level from the DB
        updateSdcardAccessLevelFromDB();
        // Every later decodeString, encodeString and LongFindStruct name uses the encoding picked
        // here. Requests that arrive before any connect request still use the Windows-1252 default
        // from initialize.
        serverEncodingForCdm = wd.getServerEncoding();
        if (fsh != null && fsh.isUtf8Supported()) {
            // 65001 is the Windows code page number for UTF-8.
            serverEncodingForCdm = DeviceUtils.getWindowsCharset(65001);
        }
        LongFindStruct.setStringEncoding(serverEncodingForCdm);
    }

    /**
     * After the code and version bytes, the fields come in wire order: name length, creation date
     * and time, write date and time, then the name bytes.
     */
    private void handleCreateDirectoryRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int creationDate = req.readUInt2();
        int creationTime = req.readUInt2();
        int writeDate = req.readUInt2();
        int writeTime = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.createDirectory(
                CDMMajorVersion,
                creationDate,
                creationTime,
                writeDate,
                writeTime,
                name);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Same layout as CREATE, with a desired-access word before the name. Unlike CREATE,
     * processCommand does not run the first-use prompt for it.
     */
    private void handleCreatePlusRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int creationDate = req.readUInt2();
        int creationTime = req.readUInt2();
        int writeDate = req.readUInt2();
        int writeTime = req.readUInt2();
        int desiredAccess = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.createFilePlus(
                CDMMajorVersion,
                creationDate,
                creationTime,
                writeDate,
                writeTime,
                desiredAccess,
                name,
                getContext());
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Reads the name length, four date and time words and the desired access, then the name. The
     * handler also receives the Android context, which getContext fetches from the stack on first
     * use.
     */
    private void handleCreateRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int creationDate = req.readUInt2();
        int creationTime = req.readUInt2();
        int writeDate = req.readUInt2();
        int writeTime = req.readUInt2();
        int desiredAccess = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.createFile(
                CDMMajorVersion,
                creationDate,
                creationTime,
                writeDate,
                writeTime,
                desiredAccess,
                name,
                getContext());
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * The request carries only the name length and the name; the handler's reply is sent whole.
     */
    private void handleDeleteDirectoryRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.deleteDirectory(CDMMajorVersion, name);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Deletes by decoded name and sends the handler's reply unchanged.
     */
    private void handleDeleteRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.deleteFile(CDMMajorVersion, name);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * When a transfer record exists, it gets the new size first, so a later close compares the
     * bytes written against this size before sending a download event.
     */
    private void handleFileChangeSizeRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        long size = req.readUInt4();
        if (fsh.getTransferInfo(hFile) != null) {
            fsh.getTransferInfo(hFile).setFileSize(size);
        }
        byte[] buf = fsh.changeFileSize(CDMMajorVersion, hFile, size);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * The starting offset and length are read as signed 32-bit values, followed by a one-byte
     * flags field; safeLock is false once drive C is mapped.
     */
    private void handleFileLockRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        int startingOffset = req.readInt4();
        int length = req.readInt4();
        int flags = req.readUInt1();
        byte[] buf = fsh.lockFile(CDMMajorVersion, hFile, startingOffset, length, flags, safeLock);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Only origin value 2 is passed to the handler and answered; with any other origin the fields
     * are consumed and no reply is sent.
     */
    private void handleFileSeekRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        long offset = req.readUInt4();
        int origin = req.readUInt1();

        if (origin == 2) {
            //OriginEnd
            byte[] buf = fsh.seekFile(CDMMajorVersion, hFile, offset);
            sendBuffer(req, buf, 0, buf.length);
        }
    }

    /**
     * Same fields as a lock request, without the flags byte.
     */
    private void handleFileUnlockRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        int startingOffset = req.readInt4();
        int length = req.readInt4();
        byte[] buf = fsh.unlockFile(CDMMajorVersion, hFile, startingOffset, length);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Releases the search handle on the handler; no reply is sent.
     */
    private void handleFindCloseRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFind = req.readUInt2();
        fsh.closeFindContext(hFind);
    }

    /**
     * The mask is decoded raw so its '?' wildcards are kept. The index level read here is passed
     * where handleFindFirstRequest passes 0.
     */
    private void handleFindFirstIndexRequest(final int CDMMajorVersion, final VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int attrMask = req.readUInt2();
        int indexLevel = req.readUInt2();
        int infoLevel = req.readUInt1();
        byte[] mask = new byte[nameLength];
        req.readBytes(mask, 0, nameLength);
        String m = decodeStringRaw(mask, 0, nameLength);
        byte[] buf = fsh.findFirst(CDMMajorVersion, indexLevel, attrMask, infoLevel, m);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Same fields as FIND_FIRST_INDEX without the index word, so the handler always gets index 0.
     */
    private void handleFindFirstRequest(final int CDMMajorVersion, final VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int attrMask = req.readUInt2();
        int infoLevel = req.readUInt1();
        byte[] mask = new byte[nameLength];
        req.readBytes(mask, 0, nameLength);
        String m = decodeStringRaw(mask, 0, nameLength);
        byte[] buf = fsh.findFirst(CDMMajorVersion, 0, attrMask, infoLevel, m);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Continues a search by handle, asking the handler for at most maxCount entries at the given
     * info level.
     */
    private void handleFindNextRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFind = req.readUInt2();
        int maxCount = req.readUInt2();
        int infoLevel = req.readUInt1();
        byte[] buf = fsh.findNext(CDMMajorVersion, hFind, maxCount, infoLevel);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * The decoded name goes to the handler, and its reply is sent whole.
     */
    private void handleGetAttribsRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.getAttributes(CDMMajorVersion, name);
        sendBuffer(req, buf, 0, buf.length);
    }

    private void handleGetAttributesPlusRequest(final int CDMMajorVersion, final VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int maxCount = req.readUInt2();
        int infoLevel = req.readUInt1();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        int maxSize = 0;
        // High-throughput connections use MaxRequestSize2 from the profile (default 4116); others
        // use the packet-based 1046 or 498. The handler is given 20 bytes less, so a 1046 limit
        // becomes 1026.
        if (wd.canUseWDHighThroughput()) {
            maxSize = getMaxByteCount2();
        } else {
            maxSize = getMaxByteCount();
        }
        byte[] buf = fsh.getAttributesPlus(
                CDMMajorVersion,
                name,
                maxCount,
                infoLevel,
                maxSize - 20,
                serverEncodingForCdm);
        sendBuffer(req, buf, 0, buf.length);
    }

    private void handleGetDateTimeRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        byte[] buf = fsh.getDateTime(CDMMajorVersion, hFile);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Fields are the name length, desired access, access mode, a flags byte and an info-level
     * byte, then the name. The size limit is chosen as in handleGetAttributesPlusRequest, 20 bytes
     * below the per-request maximum.
     */
    private void handleOpenPlusRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int accessDesired = req.readUInt2();
        int accessMode = req.readUInt2();
        int flags = req.readUInt1();
        int infoLevel = req.readUInt1();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        int maxSize = 0;
        if (wd.canUseWDHighThroughput()) {
            maxSize = getMaxByteCount2();
        } else {
            maxSize = getMaxByteCount();
        }
        byte[] buf = fsh.openFilePlus(
                CDMMajorVersion,
                accessMode,
                name,
                accessDesired,
                flags,
                infoLevel,
                safeLock,
                maxSize - 20,
                serverEncodingForCdm,
                getContext());


        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * A plain OPEN carries only the desired access and the name; safeLock and the context are
     * added from this driver.
     */
    private void handleOpenRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int accessDesired = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.openFile(CDMMajorVersion, accessDesired, name, safeLock, getContext());
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * Fields are the file handle, info level, a result word, a 32-bit condition, 32-bit flags,
     * then the requested byte count, named handle. The buffer leaves 14 header bytes before the
     * data. The handler fills it and returns how many bytes to send, which can be fewer than the
     * buffer length.
     */
    private void handleReadConditionalRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        int infoLevel = req.readUInt2();
        int result = req.readUInt2();
        long condition = req.readUInt4();
        long flags = req.readUInt4();
        int handle = req.readUInt2();
        byte[] buf = new byte[headerLengths[READ_CONDITIONAL] + handle];
        int respHandle = 0;
        respHandle = fsh.readFile(
                CDMMajorVersion,
                hFile,
                condition,
                handle,
                flags,
                result,
                infoLevel,
                buf,
                headerLengths[READ_CONDITIONAL]);
        byte[] response = buf;
        sendBuffer(req, response, 0, respHandle);
    }

    /**
     * Reads a file handle, a 32-bit offset and a byte count. A request for 1000 bytes gets a
     * 1012-byte buffer, 12 header bytes plus data, and only the length the handler returns is
     * sent.
     */
    private void handleReadRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        long offset = req.readUInt4();
        int handle = req.readUInt2();
        byte[] buf = new byte[headerLengths[READ] + handle];
        int respHandle = 0;
        respHandle = fsh.readFileBytes(
                CDMMajorVersion,
                hFile,
                offset,
                handle,
                buf,
                headerLengths[READ]);
        byte[] response = buf;
        sendBuffer(req, response, 0, respHandle);
    }

    /**
     * Both names arrive back to back after the two length words: 'from' takes the first fromLength
     * bytes and 'to' the next toLength bytes.
     */
    private void handleRenameRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int fromLength = req.readUInt2();
        int toLength = req.readUInt2();
        byte[] inBuffer = new byte[fromLength + toLength];
        req.readBytes(inBuffer, 0, fromLength + toLength);
        String from = decodeString(inBuffer, 0, fromLength);
        String to = decodeString(inBuffer, fromLength, toLength);
        byte[] buf = fsh.rename(CDMMajorVersion, from, to);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * The info-level word comes before the name bytes; nothing else is read from the request here.
     */
    private void handleSetAttributesRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int nameLength = req.readUInt2();
        int infoLevel = req.readUInt2();
        byte[] inBuffer = new byte[nameLength];
        req.readBytes(inBuffer, 0, nameLength);
        String name = decodeString(inBuffer, 0, nameLength);
        byte[] buf = fsh.setAttributes(CDMMajorVersion, name, infoLevel);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * The date and time are 16-bit words applied to an already open handle.
     */
    private void handleSetDateTimeRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int hFile = req.readUInt2();
        int date = req.readUInt2();
        int time = req.readUInt2();
        byte[] buf = fsh.setDateTime(CDMMajorVersion, hFile, date, time);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * A count word is followed by that many 16-bit file handles. The handler clears their burst
     * state and no reply is sent; a count of 0 passes an empty array.
     */
    private void handleStoppedBurstWritesRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int length = req.readUInt2();
        int[] handles = new int[length];
        for (int i = 0; i < length; i++) {
            handles[i] = req.readUInt2();
        }
        fsh.clearBursts(handles);
    }

    /**
     * The drive name is decoded, its volume name is looked up in the drive context and encoded
     * with the server encoding, and startIndex and the connect version go to the handler with it.
     */
    private void handleVolumeInfoRequest(int CDMMajorVersion, VirtualStream req) throws IOException {
        int fileNameLength = req.readUInt2();
        int startIndex = req.readUInt2();
        byte[] fileName = new byte[fileNameLength];
        req.readBytes(fileName, 0, fileNameLength);
        String drive = decodeString(fileName, 0, fileNameLength);
        byte[] volName = encodeString(cdmContext.getVolumeName(drive));
        byte[] buf = fsh.getVolumeInfo(
                CDMMajorVersion,
                startIndex,
                drive,
                versionHigh,
                volName);
        sendBuffer(req, buf, 0, buf.length);
    }

    /**
     * All three write variants share this path, and requestType is passed on so the reply code
     * follows it through buildWriteReply. The written bytes are added to the transfer record only
     * after the reply is sent; a later close reads that total.
     */
    private void handleWriteRequest(int CDMMajorVersion, VirtualStream req, byte requestType) throws IOException {
        int hFile = req.readUInt2();
        long offset = req.readUInt4();
        int dataLength = req.readUInt2();
        byte[] inBuffer = new byte[dataLength];
        req.readBytes(inBuffer, 0, dataLength);
        byte[] buf = fsh.writeFile(CDMMajorVersion, hFile, offset, dataLength, inBuffer, requestType);
        sendBuffer(req, buf, 0, buf.length);

        if (fsh.getTransferInfo(hFile) != null) {
            fsh.getTransferInfo(hFile).addBytesTransferred(dataLength);
        }
    }

    /**
     * CREATE reply (0x80), six bytes: the version, the result at offset 2 and the file handle at
     * offset 4.
     */
    static byte[] buildCreateReply(final int CDMMajorVersion, final int result, final int hFile) {
        final byte[] r = new byte[headerLengths[CREATE]];
        r[0] = (byte) 0x80;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, hFile);
        return r;
    }

    /**
     * DELETE_DIRECTORY reply (0x8f): four bytes, the version and the result.
     */
    static byte[] buildDeleteDirectoryReply(final int CDMMajorVersion, final int result) {
        final byte[] r = new byte[headerLengths[DELETE_DIRECTORY]];
        r[0] = (byte) 0x8f;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        return r;
    }

    /**
     * Four-byte reply with type byte 0x8c, the version and the result at offset 2.
     */
    static byte[] buildRenameReply(final int CDMMajorVersion, final int result) {
        final byte[] r = new byte[headerLengths[RENAME]];
        r[0] = (byte) 0x8c;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        return r;
    }

    /**
     * Six-byte reply with type byte 0x94: the version, the result at offset 2 and the low 16 bits
     * of the current offset at offset 4.
     */
    static byte[] buildFileSeekReply(final int CDMMajorVersion, final int result, final int currentOffset) {
        final byte[] r = new byte[headerLengths[FILE_CHANGE_SIZE]];
        r[0] = (byte) 0x94;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, currentOffset);
        return r;
    }

    /**
     * FILE_LOCK reply (0x92), six bytes: the result at offset 2 and the locked byte count at
     * offset 4.
     */
    static byte[] buildFileLockReply(final int CDMMajorVersion, final int result, final int byteCount) {
        final byte[] r = new byte[headerLengths[FILE_LOCK]];
        r[0] = (byte) 0x92;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, byteCount);
        return r;
    }

    /**
     * Maps device-attached storage for Linux servers from the session's mounted-drive JSON. It
     * holds three semicolon-separated lists read in parallel by index: file paths, SD card states
     * and volume names. Each entry the stack reports as mapped (positive return) adds one to
     * driveCount. The state and name lists need at least as many entries as the path list. Only
     * JSONException is caught, and nothing happens when the feature is off, the platform check
     * fails, or the JSON is null or empty.
     */
    private void mapAttachedStorageDevices() {
        if (HdxUtil.isDcdmFeatureEnabled()) {
            JSONObject json = getSessionInfo().getMountedDriveInfo();
            if (DeviceUtils.isPlatformVersionOk(getContext()) && null != json) {
                try {
                    if (json.length() != 0) {
                        String driveFilePath = json.get("MountedDriveFilePaths").toString();
                        String driveSdCardState = json.get("MountedDriveSdCardStates").toString();
                        String mountedDriveVolumeNames = json.get("MountedDriveVolumeNames").toString();
                        String[] driveFilePathList = driveFilePath.split(";");
                        String[] driveSdCardStateList = driveSdCardState.split(";");
                        String[] mountedDriveVolumeNamesList = mountedDriveVolumeNames.split(";");
                        for (int i = 0; i < driveFilePathList.length; i++) {
                            if (stack.updateDriveMapping(driveFilePathList[i], driveSdCardStateList[i], mountedDriveVolumeNamesList[i]) > 0) {
                                driveCount++;
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger2.error(TAG, "Exception while updating the drive mapping info for Linux VDA : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Ten-byte reply with type byte 0x95: the result at offset 2, the low 32 bits of the resulting
     * file size at offset 4 and the operation size at offset 8.
     */
    static byte[] buildFileChangeSizeReply(final int CDMMajorVersion, final int result, final long actualFileSize, final int operationSize) {
        final byte[] r = new byte[headerLengths[FILE_SEEK]];
        r[0] = (byte) 0x95;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeLowInt32At(r, 4, actualFileSize);
        LittleEndianCodec.writeInt16At(r, 8, operationSize);
        return r;
    }

    /**
     * FILE_UNLOCK reply (0x93), six bytes: the result at offset 2 and the byte count at offset 4.
     */
    static byte[] buildFileUnlockReply(final int CDMMajorVersion, final int result, final int byteCount) {
        final byte[] r = new byte[headerLengths[FILE_UNLOCK]];
        r[0] = (byte) 0x93;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, byteCount);
        return r;
    }

    /**
     * Builds a FIND_FIRST (0x85) or FIND_NEXT (0x86) reply: a 9-byte header, then byteCount bytes
     * of entries. The header holds the offset at 2, byteCount at 4, the result at 6, and at byte 8
     * the number of entries from begin up to endIndex; that count is one byte, so 256 entries
     * would read as 0. byteCount must match what writeLongFindStructs writes, or the copy overruns
     * the buffer.
     */
    static byte[] buildFindReply(final int CDMMajorVersion, final int result, final int offset, final int byteCount,
                                 final int endIndex, final LongFindStruct[] entries, final int begin, final boolean first, CDMFileSystemHandler handler) {
        final byte[] r = new byte[headerLengths[first ? FIND_FIRST : FIND_NEXT] + byteCount];
        r[0] = (byte) (first ? 0x85 : 0x86);
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, offset);
        LittleEndianCodec.writeInt16At(r, 4, byteCount);
        LittleEndianCodec.writeInt16At(r, 6, result);
        r[8] = (byte) (endIndex - begin);
        writeLongFindStructs(r, 9, entries, endIndex, begin, handler);
        return r;
    }

    /**
     * GET_ATTRIBUTES_PLUS reply (0x9f): the prefix after its first byte, a length word, then the
     * suffix. A null suffix goes out as length 0 with nothing after it.
     */
    static byte[] concatenatePathReply(final byte[] prefix, final byte[] suffix) {
        // adds the reply byte, the rest of the prefix, the length word of the suffix and finally the suffix.
        byte[] buf = new byte[prefix.length + ((suffix != null) ? suffix.length : 0) + 2];
        buf[0] = (byte) 0x9f;
        System.arraycopy(prefix, 1, buf, 1, prefix.length - 1);
        int targetOffset = prefix.length - 1 + 1;
        LittleEndianCodec.writeInt16At(buf, targetOffset, (suffix != null) ? suffix.length : 0);
        targetOffset += 2;
        if (suffix != null && suffix.length != 0) {
            System.arraycopy(suffix, 0, buf, targetOffset, suffix.length);
        }
        return buf;
    }

    /**
     * GET_ATTRIBUTES reply (0x88), 14 bytes, with 32-bit attributes at offset 4 and a 16-bit
     * handle at 8. The 32-bit creation date-time goes out high word first, each word
     * little-endian, so 0x12345678 becomes 34 12 78 56 at offsets 10 to 13.
     */
    static byte[] buildGetAttributesReply(final int CDMMajorVersion, final int result, final int attributes, final int handle, final long creationDateTime) {
        final byte[] r = new byte[headerLengths[GET_ATTRIBUTES]];
        r[0] = (byte) 0x88;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt32At(r, 4, attributes);
        LittleEndianCodec.writeInt16At(r, 8, handle);
        r[10] = (byte) ((creationDateTime & 0x00ff0000) >> 16);
        r[11] = (byte) ((creationDateTime & 0xff000000) >> 24);
        r[12] = (byte) (creationDateTime & 0x000000ff);
        r[13] = (byte) ((creationDateTime & 0x0000ff00) >> 8);
        return r;
    }

    /**
     * GET_DATE_TIME reply (0x8a), 10 bytes: the date word at offset 4, then the 32-bit time at
     * offsets 6 to 9 in the same word-swapped order as buildGetAttributesReply.
     */
    static byte[] buildGetDateTimeReply(final int CDMMajorVersion, final int result, final int date, final long time) {
        final byte[] r = new byte[headerLengths[GET_DATE_TIME]];
        r[0] = (byte) 0x8a;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, date);
        r[6] = (byte) ((time & 0x00ff0000) >> 16);
        r[7] = (byte) ((time & 0xff000000) >> 24);
        r[8] = (byte) (time & 0x000000ff);
        r[9] = (byte) ((time & 0x0000ff00) >> 8);
        return r;
    }

    /**
     * All replies leave through here. The offset and size let the read handlers send only the
     * filled part of a larger buffer.
     */
    private void sendBuffer(final VirtualStream req, final byte[] buffer, final int offset, final int size) throws IOException {
        req.writeBytes(buffer, offset, size);
    }

    /**
     * When the analytics flag allows it, sends a download event for a handle only when the
     * recorded size is nonzero and equals the bytes counted by handleWriteRequest: size 4096 with
     * 4096 bytes written sends it, while 2048 written does not. With the flag on, the record is
     * removed whenever it exists, so a second close of the handle sends nothing. Any exception is
     * logged and dropped, so analytics cannot fail the close.
     */
    private void sendFileDownloadCasEvent(int hFile) {
        try {
            if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_analytics_ws", Boolean.TRUE)) {
                SessionInfo fileInfo = fsh.getTransferInfo(hFile);
                if (fileInfo != null) {
                    if (fileInfo.getFileSize() != 0L && fileInfo.getFileSize() == fileInfo.getBytesTransferred()) {
                        CasEventHandler cas = new CasEventHandler();
                        Logger2.info(TAG,
                                "Sending CAS event for file : " + fileInfo.getFileName() + " : " + fileInfo.getFileSize() + " : " + fileInfo.getBytesTransferred());
                        cas.sendFileDownload(stack.isCapabilityEnabled(),
                                stack.getClientKey(),
                                getContext(),
                                sessionSharingkey,
                                fileInfo);
                    } else {
                        Logger2.info(TAG, "Not sending File.Download event, probably the file not downloaded completely.");
                    }
                    fsh.removeTransferInfo(hFile);
                }
            }
        } catch (Exception ex) {
            Logger2.error(TAG, "Exception while sending File.Download event to event hub : " + ex.toString());
        }
    }

    // SetSdcardAccessLevel
    public static void setSdcardAccessLevel(final int sdCardAccessLevel) {
        // Plain static setter with no analytics; updateSdcardAccessLevel also records the level as
        // an event.
        sdcardAccessLevel = sdCardAccessLevel;
    }

    /**
     * OPEN_PLUS reply (0x9e): the prefix after its first byte, three length words for middle,
     * volume name and file-system name, then those parts in that order; null names count as length
     * 0. A 10-byte prefix, a 4-byte middle, a 6-byte volume name and a null file-system name give
     * 26 bytes: lengths at 10, 12 and 14, the middle at 16 and the name at 20. middle must not be
     * null.
     */
    static byte[] concatenateOpenReply(final byte[] prefix, final byte[] middle, final byte[] volumeName, final byte[] fsName) {
        // adds the reply byte, the rest of the prefix, the three length words and finally the three parts.
        int bufsize = prefix.length + middle.length + 6;
        if (volumeName != null) {
            bufsize += volumeName.length;
        }
        if (fsName != null) {
            bufsize += fsName.length;
        }
        byte[] buf = new byte[bufsize];
        buf[0] = (byte) 0x9e;
        System.arraycopy(prefix, 1, buf, 1, prefix.length - 1);
        int targetOffset = prefix.length - 1 + 1;
        targetOffset = LittleEndianCodec.writeInt16At(buf, targetOffset, middle.length);
        targetOffset = LittleEndianCodec.writeInt16At(buf, targetOffset, (volumeName != null) ? volumeName.length : 0);
        targetOffset = LittleEndianCodec.writeInt16At(buf, targetOffset, (fsName != null) ? fsName.length : 0);
        System.arraycopy(middle, 0, buf, targetOffset, middle.length);
        targetOffset += middle.length;
        if (volumeName != null && volumeName.length != 0) {
            System.arraycopy(volumeName, 0, buf, targetOffset, volumeName.length);
            targetOffset += volumeName.length;
        }
        if (fsName != null && fsName.length != 0) {
            System.arraycopy(fsName, 0, buf, targetOffset, fsName.length);
        }
        return buf;
    }

    /**
     * OPEN reply (0x81), six bytes: the stream handle at offset 2 and the result at offset 4, the
     * reverse of the order buildCreateReply uses.
     */
    static byte[] buildOpenReply(final int CDMMajorVersion, final int result, final int streamHandle) {
        final byte[] r = new byte[headerLengths[OPEN]];
        r[0] = (byte) 0x81;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, streamHandle);
        LittleEndianCodec.writeInt16At(r, 4, result);
        return r;
    }

    /**
     * Four-byte reply with type byte 0x8d, the version and the result at offset 2.
     */
    static byte[] buildDeleteReply(final int CDMMajorVersion, final int result) {
        final byte[] r = new byte[headerLengths[RENAME]];
        r[0] = (byte) 0x8d;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        return r;
    }

    /**
     * SET_ATTRIBUTES reply (0x89), four bytes: the version and the result.
     */
    static byte[] buildSetAttributesReply(final int CDMMajorVersion, final int result) {
        final byte[] r = new byte[headerLengths[SET_ATTRIBUTES]];
        r[0] = (byte) 0x89;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        return r;
    }

    // BUILD AN ARRAY OF LFNS
    private static void writeLongFindStructs(final byte[] buffer, int offset, final LongFindStruct[] inputBuffer, final int max, final int fromIndex, CDMFileSystemHandler fsh) {
        // Writes entries fromIndex up to max, each with 12 metadata bytes: attributes, write date,
        // 32-bit size, write time, short-name length and long-name length, all little-endian. With
        // UTF-8, a 13th byte carries the high byte of the long-name length. The short name and
        // then the long name follow, and offset moves past both, so a non-UTF-8 entry with an
        // 8-byte short name and a 12-byte long name takes 12 + 8 + 12 = 32 bytes.
        for (int i = fromIndex; i < max; i = i + 1) {
            int innerOffset = 0;
            final LongFindStruct result = inputBuffer[i];

            int metaLength = 12;

            buffer[offset + innerOffset + 0] = (byte) (result.attributes & 0xff);
            buffer[offset + innerOffset + 1] = (byte) ((result.attributes & 0xff00) >> 8);

            buffer[offset + innerOffset + 2] = (byte) (result.writeDate & 0xff);
            buffer[offset + innerOffset + 3] = (byte) ((result.writeDate & 0xff00) >> 8);

            buffer[offset + innerOffset + 4] = (byte) (result.fileSize & 0xff);
            buffer[offset + innerOffset + 5] = (byte) ((result.fileSize & 0xff00) >> 8);
            buffer[offset + innerOffset + 6] = (byte) ((result.fileSize & 0xff0000) >> 16);
            buffer[offset + innerOffset + 7] = (byte) ((result.fileSize & 0xff000000) >> 24);

            buffer[offset + innerOffset + 8] = (byte) (result.writeTime & 0xff);
            buffer[offset + innerOffset + 9] = (byte) ((result.writeTime & 0xff00) >> 8);

            buffer[offset + innerOffset + 10] = (byte) (result.shortNameLength & 0xff);
            buffer[offset + innerOffset + 11] = (byte) (result.longNameLength & 0xff);

            // With UTF-8 the long name length takes two bytes
            if (fsh.isUtf8Supported()) {
                buffer[offset + innerOffset + 12] = (byte) ((result.longNameLength & 0xff00) >> 8);
                metaLength = 13;
            }

            // The copy length is read back from byte 10, the one-byte short-name length just
            // written.
            System.arraycopy(result.shortName, 0, buffer, offset + innerOffset + metaLength, buffer[offset + innerOffset + 10]);

            // An empty long name writes nothing after the short name.
            if (result.longNameLength > 0) {
                System.arraycopy(result.longName, 0, buffer, offset + innerOffset + metaLength + buffer[offset + innerOffset + 10], result.longNameLength);
            }
            offset = offset + metaLength + result.shortNameLength + result.longNameLength;
        }
    }

    /**
     * SET_DATE_TIME reply (0x8b), six bytes: the result at offset 2 and the date at offset 4.
     */
    static byte[] buildSetDateTimeReply(final int CDMMajorVersion, final int result, final int date) {
        final byte[] r = new byte[headerLengths[SET_DATE_TIME]];
        r[0] = (byte) 0x8b;
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, date);
        return r;
    }

    /**
     * VOLUME_INFO reply (0x96) of 24 bytes with no label. It holds the result at offset 2, the
     * total and free bytes as low 32 bits at 4 and 8, and identifier bytes at 12 to 15. Bytes 16
     * to 19 are zero, and the flag word at 20 is 2 for a read-only drive and 0 otherwise.
     */
    static byte[] buildVolumeInfoReply(final int CDMMajorVersion, final int result, final boolean readOnly, final String dirPath) {
        final byte[] response = new byte[headerLengths[VOLUME_INFO] + 4];
        response[0] = (byte) 0x96;
        response[1] = (byte) CDMMajorVersion;
        response[2] = (byte) (result & 0xff);
        response[3] = (byte) ((result & 0xff00) >> 8);
        StatFs stat = new StatFs(dirPath);
        int blockSize = stat.getBlockSize();
        long availSize = stat.getAvailableBlocks() * blockSize;
        long size = stat.getBlockCount() * blockSize;
        response[7] = (byte) ((size & 0xff000000) >> 24);
        response[6] = (byte) ((size & 0x00ff0000) >> 16);
        response[5] = (byte) ((size & 0x0000ff00) >> 8);
        response[4] = (byte) (size & 0x000000ff);
        response[11] = (byte) ((availSize & 0xff000000) >> 24);
        response[10] = (byte) ((availSize & 0x00ff0000) >> 16);
        response[9] = (byte) ((availSize & 0x0000ff00) >> 8);
        response[8] = (byte) (availSize & 0x000000ff);
        response[12] = 0x00;
        response[13] = 16;
        response[15] = 0x00;
        response[14] = 0;
        response[19] = 0;
        response[18] = 0;
        response[17] = 0;
        response[16] = 0;
        if (readOnly) {
            response[20] = 2;
            response[23] = 0;
            response[22] = 0;
            response[21] = 0;
            return response;
        }
        // CDM OPERATION FLAGS
        response[23] = 0;
        response[22] = 0;
        response[21] = 0;
        response[20] = 0;
        return response;
    }

    /**
     * Write reply, eight bytes. The type is 0x80 plus the request code, so WRITE gives 0x84 and
     * WRITE_PRE_BURST 0x99, followed by the result at offset 2, the file handle at 4 and the byte
     * count at 6.
     */
    static byte[] buildWriteReply(final int CDMMajorVersion, final int result, final int operationCount, final int fileId, final byte requestCode) {
        final byte[] r = new byte[headerLengths[WRITE]];
        r[0] = (byte) (REPLY_CONSTANT + requestCode);
        r[1] = (byte) CDMMajorVersion;
        LittleEndianCodec.writeInt16At(r, 2, result);
        LittleEndianCodec.writeInt16At(r, 4, fileId);
        LittleEndianCodec.writeInt16At(r, 6, operationCount);
        return r;
    }

    /**
     * Encode the name into a byte array.
     *
     * @param name           String to be encoded to the byte array
     * @param serverEncoding Character encoding
     * @return byte array after conversion
     */
    public static byte[] encodeString(String name, final String serverEncoding) {
        // A null name encodes to an empty array, as does a coding failure below.
        if (name == null) {
            return new byte[0];
        }
        Charset charset = Charset.forName(serverEncoding);
        byte[] replaceArray = {0x2d}; //   '-'
        if (charset != null) {
            CharsetEncoder encoder = charset.newEncoder();
            // Unmappable or malformed characters are replaced by the single byte 0x2D, '-',
            // instead of failing the encode.
            encoder.replaceWith(replaceArray);
            encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            encoder.onMalformedInput(CodingErrorAction.REPLACE);
            try {
                ByteBuffer b = encoder.encode(CharBuffer.wrap(name));
                // encode can return a buffer whose backing array is longer than the encoded bytes,
                // so the bytes up to the limit are copied out before array() is returned.
                if (b.limit() < b.capacity()) {
                    byte[] trimmed = new byte[b.limit()];
                    for (int i = 0; i < b.limit(); i++) {
                        trimmed[i] = b.get(i);
                    }
                    b = ByteBuffer.wrap(trimmed);
                }
                return b.array();
            } catch (CharacterCodingException e) {
                Logger2.error(TAG, "Error message : " + Logger2.getStackTraceString(e));
            }
        }
        return new byte[0];
    }

    /**
     * Requires setStack to have run; walks from the stack's launch info to the window manager's
     * dialog queue.
     */
    DialogQueue getClientDialogManager() {
        return stack.getLaunchInfo().getWindowManager().getDialogManager();
    }

    /**
     * Posts the storage permission request to the main thread, but only when the DCDM feature is
     * on and the current activity has focus; otherwise nothing happens.
     */
    void promptUserForPermission() {
        if (HdxUtil.isDcdmFeatureEnabled() && isCurrentActivityInFocus()) {
            new Handler(Looper.getMainLooper()).post(() -> StorageAccessManager.getInstance().requestAccess(getSessionInfo()));
        }
    }

    /**
     * Stores the level and records it as an analytics event: 1 is tracked as read and write, 2 as
     * read only, and any other value, including the profile default 3, as no access.
     */
    void updateSdcardAccessLevel(final int level) {
        sdcardAccessLevel = level;
        String result = "No_Access";
        switch (level) {
            case 1:
                result = "Read_&_Write";
                break;
            case 2:
                result = "Read_Only";
                break;
        }
        AnalyticsTracker.getInstance().trackEvent("Client_Drive_Mapping", "Storage_Access_Level", result);
    }

    /**
     * Runs the permission helper's configuration once, on the first request of the kinds
     * processCommand marks for it; later calls return at once.
     */
    void promptOnFirstUse() {
        if (bFirstTimeCdmPrompt) {
            bFirstTimeCdmPrompt = false;
            if (mCDMHelper == null) {
                mCDMHelper = new CDMPermissionHelper(getContext(), getSessionInfo(), getClientDialogManager(), this::onSdcardAccessChanged);
            }
            mCDMHelper.configureVDWithAccessValue();
        }
    }

    /**
     * When drive mapping is enabled, reads the stored access level in a supplyAsync task, which
     * runs on the common ForkJoinPool, and sets the static level when the task finishes. Callers
     * such as handleConnectRequest do not wait for it.
     */
    void updateSdcardAccessLevelFromDB() {
        if (CDMContext.isCdmEnabled(getContext())) {
            if (mCDMHelper == null) {
                mCDMHelper = new CDMPermissionHelper(getContext(), getSessionInfo(), getClientDialogManager(), this::onSdcardAccessChanged);
            }
            CompletableFuture<Integer> completableFuture = CompletableFuture.supplyAsync(() -> {
                setSdcardAccessLevel(mCDMHelper.fetchCSTAccess());
                return sdcardAccessLevel;
            });
            completableFuture.thenAccept(result -> Logger2.debug(TAG, "SD Card access level value for current store is: " + result));
        }
    }

    /**
     * Callback from the permission helper: records the new level and, for read and write access
     * (1), asks the platform for storage permission.
     */
    void onSdcardAccessChanged(final int value) {
        updateSdcardAccessLevel(value);
        if (value == 1) {
            promptUserForPermission();
        }
    }

    /**
     * Fills the init response with the drive table: a count word, then four bytes per drive from A
     * to Z (the letter, a zero, the flags and a zero), then seven words, 1 followed by six zeros.
     * Linux servers (family 2) first get attached devices mapped, which can raise driveCount.
     * Drive C mapped as fixed storage gives the entry 0x43 0x00 0x02 0x00.
     */
    @Override
    public void addInitResponseData(final OffsetPatchStream ops) {
        // Linux VDA
        if (stack.getServerFamily() == 2) {
            mapAttachedStorageDevices();
        }
        // Tell the server what we can support
        LittleEndianCodec.writeInt16(ops, driveCount);
        int j = 0;
        byte[] result = new byte[driveCount * 4];
        // Character codes 65 to 90 are 'A' to 'Z'; the scan stops as soon as driveCount entries
        // are filled.
        for (char i = 65; i < 91 && j < driveCount; i++) {
            String drive = cdmContext.getPath(i);
            if (drive != null) {
                int driveOffset = j * 4;
                j++;
                // Drive Letter
                result[driveOffset] = (byte) i;
                result[driveOffset + 1] = 0;

                // Drive Flags
                if (cdmContext.isDriveRemovable(i)) {
                    result[driveOffset + 2] = CDM_USBDISK;
                    // With the USB drive feature flag off, bit 1 is added, giving 65 instead of
                    // 64.
                    if (!FeatureFlagManager.getInstance().isFeatureEnabled(getContext().getString(R.string.cdmUsbDriveSetting), Boolean.TRUE)) {
                        result[driveOffset + 2] |= 1;
                    }
                    result[driveOffset + 3] = 0;
                } else {
                    result[driveOffset + 2] = CDM_FIXED;
                    result[driveOffset + 3] = 0;
                }
            }
        }
        // If fewer mapped letters are found than driveCount, the table is cut to the entries
        // filled; the count word written above keeps its value.
        if (j < driveCount) {
            byte[] old = result;
            result = new byte[4 * j];
            System.arraycopy(old, 0, result, 0, 4 * j);
        }

        ops.addShortFixup(result);
        LittleEndianCodec.writeInt16(ops, 1);
        LittleEndianCodec.writeInt16(ops, 0);
        LittleEndianCodec.writeInt16(ops, 0);
        LittleEndianCodec.writeInt16(ops, 0);
        LittleEndianCodec.writeInt16(ops, 0);
        LittleEndianCodec.writeInt16(ops, 0);
        LittleEndianCodec.writeInt16(ops, 0);
    }

    /**
     * Each command starts with a request code byte and a major version byte, which every handler
     * echoes in its reply. Create, create-directory, delete, delete-directory, find-first,
     * get-attributes, open, rename and volume-info requests first trigger the one-time prompt. An
     * unknown code throws ProtocolException with the code in hex, and the rest of that request is
     * left unread.
     */
    @Override
    protected final void processCommand() throws IOException {
        final byte requestCode = vStream.readByte();
        final int CDMMajorVersion = vStream.readUInt1();
        switch (requestCode) {
            case CLOSE:
                handleCloseRequest(CDMMajorVersion, vStream, false);
                break;
            case CLOSE_PLUS:
                handleCloseRequest(CDMMajorVersion, vStream, true);
                break;
            case CONNECT:
                handleConnectRequest(CDMMajorVersion, vStream);
                break;
            case CREATE:
                promptOnFirstUse();
                handleCreateRequest(CDMMajorVersion, vStream);
                break;
            case CREATE_DIRECTORY:
                promptOnFirstUse();
                handleCreateDirectoryRequest(CDMMajorVersion, vStream);
                break;
            case CREATE_PLUS:
                handleCreatePlusRequest(CDMMajorVersion, vStream);
                break;
            case DELETE:
                promptOnFirstUse();
                handleDeleteRequest(CDMMajorVersion, vStream);
                break;
            case DELETE_DIRECTORY:
                promptOnFirstUse();
                handleDeleteDirectoryRequest(CDMMajorVersion, vStream);
                break;
            case FILE_CHANGE_SIZE:
                handleFileChangeSizeRequest(CDMMajorVersion, vStream);
                break;
            case FILE_LOCK:
                handleFileLockRequest(CDMMajorVersion, vStream);
                break;
            case FILE_SEEK:
                handleFileSeekRequest(CDMMajorVersion, vStream);
                break;
            case FILE_UNLOCK:
                handleFileUnlockRequest(CDMMajorVersion, vStream);
                break;
            case FIND_CLOSE:
                handleFindCloseRequest(CDMMajorVersion, vStream);
                break;
            case FIND_FIRST:
                promptOnFirstUse();
                handleFindFirstRequest(CDMMajorVersion, vStream);
                break;
            case FIND_FIRST_INDEX:
                handleFindFirstIndexRequest(CDMMajorVersion, vStream);
                break;
            case FIND_NEXT:
                handleFindNextRequest(CDMMajorVersion, vStream);
                break;
            case GET_ATTRIBUTES:
                promptOnFirstUse();
                handleGetAttribsRequest(CDMMajorVersion, vStream);
                break;
            case GET_ATTRIBUTES_PLUS:
                handleGetAttributesPlusRequest(CDMMajorVersion, vStream);
                break;
            case GET_DATE_TIME:
                handleGetDateTimeRequest(CDMMajorVersion, vStream);
                break;
            case OPEN:
                promptOnFirstUse();
                handleOpenRequest(CDMMajorVersion, vStream);
                break;
            case OPEN_PLUS:
                handleOpenPlusRequest(CDMMajorVersion, vStream);
                break;
            case READ:
                handleReadRequest(CDMMajorVersion, vStream);
                break;
            case READ_CONDITIONAL:
                handleReadConditionalRequest(CDMMajorVersion, vStream);
                break;
            case RENAME:
                promptOnFirstUse();
                handleRenameRequest(CDMMajorVersion, vStream);
                break;
            case SET_ATTRIBUTES:
                handleSetAttributesRequest(CDMMajorVersion, vStream);
                break;
            case SET_DATE_TIME:
                handleSetDateTimeRequest(CDMMajorVersion, vStream);
                break;
            case STOPPED_BURST_WRITES:
                handleStoppedBurstWritesRequest(CDMMajorVersion, vStream);
                break;
            case VOLUME_INFO:
                promptOnFirstUse();
                handleVolumeInfoRequest(CDMMajorVersion, vStream);
                break;
            case WRITE:
                // All write variants are handled the same way
            case WRITE_PRE_BURST:
            case WRITE_IN_BURST:
                handleWriteRequest(CDMMajorVersion, vStream, requestCode);
                break;
            default:
                throw new ProtocolException("CDM unknown command: " + HdxUtil.toHex(requestCode));
        }
    }

    // Remove drive mapping info using path.
    public int removeDriveMappingInfo(String path) {
        // Returns whatever the drive context reports for unmapping the path.
        return cdmContext.unmapPath(path);
    }

    @Override
    public void setDisplay(final SessionComponents component) {
        // cdmContext exists only after initialize found storage mounted or read-only, so it must
        // be there before this runs.
        super.setDisplay(component);
        cdmContext.setDisplay(component);
    }

    @Override
    public void setStack(final IcaSessionStack s) {
        // wd and stack are needed by connect handling, the packet-size queries, getContext and the
        // dialog manager, so this must run before any of them.
        super.setStack(s);
        wd = s.getWinstationDriver();
        stack = s;
    }

    // Updates the drive mapping info for the given drive.
    public int updateDriveMappingInfo(String drive, String path, String driveProperty) {
        // The drive string is canonicalized before being mapped, and the context's result is
        // returned unchanged.
        String driveLetter = CDMPaths.getCanonicalDirectory(drive);
        return cdmContext.mapDrive(driveLetter, path, driveProperty);
    }

    @Override
    protected void driverShutdown() {
        // Pending bursts are checked before every handle is closed. Once fsh is null, any request
        // handler that runs afterwards throws NullPointerException.
        fsh.checkForBursts();
        fsh.closeAll();
        fsh = null;
    }

    Context getContext() {
        // The context is fetched from the stack once and cached, so setStack must have run before
        // the first call.
        if (mContext == null) {
            mContext = stack.getContext();
        }
        return mContext;
    }

    @Override
    public int getMaxByteCount() {
        // keep the block size below the packet size
        int mwd = wd.getMaxPacketSize();
        // Packets of at least 1460 bytes allow 1046-byte blocks; smaller packets use 498.
        if (mwd >= 1460) {
            return 1046;
        } else {
            return 498;
        }
    }

    @Override
    public int getMaxByteCount2() {
        // Zero unless initialize mapped drive C and read MaxRequestSize2.
        return maxRequestSize2;
    }

    @Override
    public int getMaxWindowSize() {
        // Six blocks per window: 6276 bytes with 1046-byte blocks, or 2988 with 498-byte blocks.
        return getMaxByteCount() * 6;
    }

    @Override
    public int getMaxWindowSize2() {
        return maxWindowSize2;
    }

    /**
     * Handle the input arguments and set up the CDM file handler - maps the
     * available drives
     *
     * @param settings Property of each setting
     */
    @Override
    public final void initialize(final PropertySource settings) {
        // The preference dialog is a no-op listener, and driveCount starts from 0 again before any
        // mapping.
        cdmPrefDialog = new NoOpListener();

        this.driveCount = 0;
        this.sessionSharingkey = settings.getProperty("SessionSharingKey");
        // The profile's access level, defaulting to 3, applies until the permission helper or a
        // connect request replaces it.
        sdcardAccessLevel = PropertySource.PropertyReader.getInt(settings, ICAProfile.sdCardAccessLevelKey, 10, 3);
        File externalDir;
        String state;
        boolean readWriteAccess;
        boolean retryConnect;
        boolean isRemovable;

        // A file-type-association launch maps the given mount point, treats it as removable and
        // mounted, and takes write access from whether the directory is writable.
        if (PropertySource.PropertyReader.getBoolean(settings, "IsFtaAppLaunch", false)) {

            externalDir = new File(PropertySource.PropertyReader.getString(settings, "CdmFtaMountPoint", ""));
            isRemovable = true;
            readWriteAccess = externalDir.canWrite();

            retryConnect = true;
            state = Environment.MEDIA_MOUNTED;

        } else {

            // Otherwise external storage is used: it has read and write access only when fully
            // mounted, and the setup below runs when it is mounted either read-write or read-only.
            state = Environment.getExternalStorageState();
            readWriteAccess = state.equals(Environment.MEDIA_MOUNTED);
            retryConnect = readWriteAccess || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);

            externalDir = Environment.getExternalStorageDirectory();
            isRemovable = Environment.isExternalStorageRemovable(externalDir);
        }

        // For now we just handle the external SD card
        if (retryConnect) {
            // Default to the Windows-1252 encoding
            serverEncodingForCdm = DeviceUtils.getWindowsCharset(1252);
            // With read-only storage, cdmContext and fsh are created but no drive is mapped, so
            // driveCount stays 0; when neither mount state holds, both stay null.
            mustPrompt = false; // disable prompting
            cdmContext = new CDMContext();

            // The handler shares cdmContext, so the drives mapped into the context below are the
            // ones it serves.
            fsh = new CDMFileSystemHandler(cdmContext, display);
            // Map the SD card as drive C:
            if (Environment.MEDIA_MOUNTED.equals(state) && externalDir != null) {
                String path = externalDir.getAbsolutePath();

                // Drive C is mapped only when the handler accepts the directory; its canonical
                // path and the localized SD card volume name are stored with it.
                if (fsh.canMapDirectory(path, false)) {
                    // Map the drive in the context
                    cdmContext.setDriveMapping('C', CDMPaths.getCanonicalDirectory(path), mustPrompt, mustPrompt, readWriteAccess, isRemovable,
                            LocalizedStrings.getBundle().getString("CDM_SDCARD_VOLUME_NAME"));

                    // Mapping C also switches safeLock off and reads the high-throughput sizes
                    // from the profile.
                    driveCount = 1;
                    safeLock = false;
                    enableReadAhead = PropertySource.PropertyReader.getBoolean(
                            settings,
                            "EnableReadAhead",
                            true
                    );
                    int maxWindowSize = PropertySource.PropertyReader.getInt(
                            settings,
                            PropertySource.PropertyReader.buildKey(
                                    "user",
                                    "WFClient",
                                    "MaxWindowSize2"),
                            10,
                            62500
                    );
                    // The window size is capped at 65535, the largest 16-bit value; the profile
                    // default is 62500.
                    maxWindowSize2 = Math.min(
                            maxWindowSize,
                            65535);
                    // MaxRequestSize2 defaults to 4116 and, unlike the window size, is not capped.
                    maxRequestSize2 = PropertySource.PropertyReader.getInt(
                            settings,
                            PropertySource.PropertyReader.buildKey(
                                    "user",
                                    "WFClient",
                                    "MaxRequestSize2"),
                            10,
                            4116);
                }
            }

        }

    }

    private String getCommandString(int cmd) {
        return "";
    }

    private static String getStringFromBytes(final byte[] bytes) {
        return "";
    }
}
