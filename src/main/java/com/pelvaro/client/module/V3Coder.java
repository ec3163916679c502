/*
 * Compresses and expands byte streams with a matched pair of adaptive models: reduce writes a bit
 * stream and expand rebuilds the bytes from it. Both feed every byte into the same history buffer,
 * into a hash table keyed on the previous three bytes, and into per-coder band Huffman models. A
 * byte is either taken from the hash prediction, which a single 0 bit signals and which may open a
 * string copied from the history with an encoded length, or it is coded by a CODER as a band code
 * plus extra bits; after that the symbol moves up one band, and the band frequencies drive
 * periodic MakeHuffmanCodes rebuilds. The constructor sizes the buffers and initCoders builds the
 * coder tables that both directions read, and the decode tables are filled only when the instance
 * is not a reducer. On V3_SPECIAL_THINWIRE_CHANNEL, expand walks the drawing command stream in
 * ExpandThinwireData so that each field uses its own coder, and unfinished commands, bitmap runs
 * and strings carry over between calls in fields.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.HexIntValue;

import app.logging2.Logger2;

/**
 * State persists across calls in instance fields, such as the history position, an open string,
 * the current command and the coder statistics, so reduce or expand calls on one instance must
 * follow the order of the data stream they belong to.
 */
class V3Coder {
    /**
     * Bits of the source-flags byte read in the CMD_TW2_BITBLT case. The palette bit adds a
     * handle, the clip bit adds two unsigned XY fields, and the remote-surface bit replaces the
     * handles with a 16-bit number.
     */
    private static final int BITBLT_SOURCE_BMP_CONTROL_BHAS_PALETTE = 1;
    private static final int BITBLT_SOURCE_BMP_CONTROL_BCLIP = 2;
    private static final int BITBLT_SOURCE_BMP_CONTROL_BFROMREMOTESURFACE = 4;
    /**
     * Codec identifiers taken from the high nibble of a cached bitmap's header byte. Codec 0 makes
     * the bitmap continue methods read plain pixel bytes with no control bytes, and the JPEG id
     * sends 24-bit bitmaps through ContinueBitmapJPEG as opaque object bytes.
     */
    private static final int BMP_CODEC_NULL = 0;
    private static final int BMP_CODEC_ID_JPEG_LOSSY = 3;
    /**
     * Command bytes, read with the T_COMMAND coder and dispatched by the switch in
     * ExpandThinwireData. They are listed by name, not by value, and a byte that matches none of
     * the handled cases stops parsing with error 4.
     */
    private static final int CMD_TW2_ACTIVATE_THINWIRE_REDUCER = 187;
    private static final int CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK = 186;
    private static final int CMD_TW2_BITBLT = 163;
    private static final int CMD_TW2_BITBLT_IMAGE_AVOIDCACHE = 194;
    private static final int CMD_TW2_BITBLT_SPEEDBROWSE = 183;
    private static final int CMD_TW2_BITBLT_TRICK = 161;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT = 168;
    private static final int CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE = 169;
    private static final int CMD_TW2_CACHE_NEW_OBJECT = 166;
    private static final int CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE = 167;
    private static final int CMD_TW2_CACHE_PURGE_MEMORY_CACHE = 173;
    private static final int CMD_TW2_CACHE_READ_DISK_OBJECT = 172;
    private static final int CMD_TW2_CACHE_RECOVERY_MARKER = 176;
    private static final int CMD_TW2_CACHE_WRITE_DISK_COOKIES = 171;
    private static final int CMD_TW2_CACHE_WRITE_DISK_OBJECTS = 170;
    private static final int CMD_TW2_CHANGE_PALETTE = 155;
    private static final int CMD_TW2_CHANGE_SURFACE = 182;
    private static final int CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR = 154;
    private static final int CMD_TW2_CHANGE_TEXT_COLOR = 153;
    private static final int CMD_TW2_CHANGE_TEXT_MODE = 152;
    private static final int CMD_TW2_COMPLEX_CLIP_REGION = 149;
    private static final int CMD_TW2_CREATE_SPEEDBROWSE_IMAGE = 184;
    private static final int CMD_TW2_CREATE_SURFACE = 180;
    private static final int CMD_TW2_DELETE_SPEEDBROWSE_IMAGE = 185;
    private static final int CMD_TW2_DELETE_SURFACE = 181;
    private static final int CMD_TW2_DRAW_PATH = 165;
    private static final int CMD_TW2_END_OF_FRAME = 190;
    private static final int CMD_TW2_EXTEND_BITBLT_IMAGE_AVOIDCACHE = 195;
    private static final int CMD_TW2_FRAME_METRICS = 192;
    private static final int CMD_TW2_FREE_SCREEN_BITS = 179;
    private static final int CMD_TW2_GRADIENT_FILL = 196;
    private static final int CMD_TW2_HANDLE_DISAMBIGUATION_DATA = 193;
    private static final int CMD_TW2_HIDE_MOUSE_POINTER = 146;
    private static final int CMD_TW2_INIT = 144;
    private static final int CMD_TW2_LVB_CHECK_DATA = 191;
    private static final int CMD_TW2_NEW_PATTERN_BRUSH = 151;
    private static final int CMD_TW2_NEW_SOLID_BRUSH = 150;
    private static final int CMD_TW2_NULL_CLIP_REGION = 147;
    private static final int CMD_TW2_PARTIAL_BITBLT_TRICK = 160;
    private static final int CMD_TW2_RESTORE_MOUSE_POINTER = 188;
    private static final int CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS = 178;
    private static final int CMD_TW2_SAVE_SCREEN_BITS = 177;
    private static final int CMD_TW2_SCR_TO_SCR_BLT = 162;
    private static final int CMD_TW2_SET_MOUSE_POINTER = 145;
    private static final int CMD_TW2_SIMPLE_CLIP_REGION = 148;
    private static final int CMD_TW2_SOLID_FILL = 156;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR = 157;
    private static final int CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING = 159;
    private static final int CMD_TW2_SOLID_FILL_NO_CLIPPING = 158;
    private static final int CMD_TW2_START_STOPWATCH = 174;
    private static final int CMD_TW2_STOP_STOPWATCH = 175;
    private static final int CMD_TW2_STRETCHIMAGE_SPEEDBROWSE = 189;
    private static final int CMD_TW2_TEXTOUT = 164;
    /**
     * END_OF_SECTION through FINISH, together with INITIAL, NEXT_BYTE, NEXT_SECTION,
     * NEXT_STRING_BYTE and UNMATCHED_BYTE, are the values 0 to 8 of reduce's expanderState, which
     * its outer loop dispatches again after each continue.
     */
    private static final int END_OF_SECTION = 7;
    private static final int END_OF_SECTION_IN_STRING = 6;
    private static final int END_OF_STRING = 4;
    private static final int FINISH = 8;
    /**
     * When the free room between headPos and the end of the usable history is at most this many
     * bytes, expand and reduce move headPos back to 4 before working. Both directions apply the
     * same rule to the same headPos, so they restart the buffer at the same point.
     */
    private static final int FORCE_WRAP_DISTANCE = 2048;
    private static final byte HIGHEST_STOPPABLE_STATE = 6;
    /**
     * INDEX_NR_OF_BITS through INDEX_EXTRA_BITS_MASK name the four slots of each CODER.bandCodes
     * row as MakeHuffmanCodes fills them: code length, code bits, number of extra bits and the
     * mask of those bits. reduce reads the slots by these positions as literals.
     */
    private static final int INDEX_BIT_PATTERN = 1;
    private static final int INDEX_EXTRA_BITS_MASK = 3;
    private static final int INDEX_NR_OF_BITS = 0;
    private static final int INDEX_NR_OF_EXTRA_BITS = 2;
    private static final int INITIAL = 0;
    /**
     * INITIAL_RECALC_COUNTDOWN matches the first recalcLimit that InitCoder sets, and
     * RECALC_COUNTDOWN_LIMIT matches the cap MakeHuffmanCodes applies; both are written there as
     * literals.
     */
    private static final int INITIAL_RECALC_COUNTDOWN = 50;
    /**
     * A level byte in CMD_TW2_ACTIVATE_THINWIRE_REDUCER above this value stops parsing with error
     * 1.
     */
    private static final int MAX_SUPPORTED_PARSER_LEVEL = 4;
    private static final int NEXT_BYTE = 2;
    private static final int NEXT_SECTION = 1;
    private static final int NEXT_STRING_BYTE = 3;
    /**
     * The 256 symbol indexes of a coder fall into nine bands: index 0, index 1, then 2-3, 4-7 and
     * so on up to 128-255. Each band is one Huffman leaf, and band b above 0 carries b-1 extra
     * bits that pick the index inside it.
     */
    private static final int NR_OF_BANDS = 9;
    /**
     * Bits of the CMD_TW2_DRAW_PATH control byte. The low three bits select strips or segments, 8
     * adds a mix byte, 16 adds a color, and 128 means the path data follows inline; without 128 a
     * handle is read instead.
     */
    private static final int PATH_CONTROL_COLORCHANGE = 16;
    private static final int PATH_CONTROL_MIXCHANGE = 8;
    private static final int PATH_CONTROL_NOT_CACHED = 128;
    private static final int PATH_CONTROL_TYPE = 7;
    private static final int PATH_TYPE_SEGMENTS = 1;
    private static final int PATH_TYPE_STRIPS = 0;
    /**
     * Bits of the CMD_TW2_NEW_PATTERN_BRUSH control byte. The first adds a handle before the brush
     * handle and the second adds an unsigned XY after it.
     */
    private static final int PATTERN_BRUSH_CONTROL_BHAS_PALETTE = 1;
    private static final int PATTERN_BRUSH_CONTROL_BOFFSET = 2;
    private static final int RECALC_COUNTDOWN_LIMIT = 500;
    /**
     * Values of the color-format byte in CMD_TW2_INIT and of the low nibble that gives a cached
     * bitmap's type. 15BPP selects the 16BPP continue method, and 24BPP with the JPEG codec skips
     * pixel parsing.
     */
    private static final int TW2_15BPP = 4;
    private static final int TW2_1BPP = 1;
    private static final int TW2_24BPP = 5;
    private static final int TW2_4BPP = 2;
    private static final int TW2_8BPP = 3;
    /**
     * Object-type byte at the start of a first cache message; it selects which Start and Continue
     * methods parse the object body.
     */
    private static final int TW2_CACHE_OBJ_ID_1BPP_GLYPH = 2;
    private static final int TW2_CACHE_OBJ_ID_BITMAP = 1;
    private static final int TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION = 5;
    private static final int TW2_CACHE_OBJ_ID_INDEX_PALETTE = 4;
    private static final int TW2_CACHE_OBJ_ID_RGB_PALETTE = 3;
    private static final int TW2_CACHE_OBJ_ID_SEGMENT = 7;
    private static final int TW2_CACHE_OBJ_ID_STRIP = 6;
    /**
     * Same value that DoStartBitmap16BPP and DoStartBitmap24BPP write as a literal when a bitmap
     * starts, so every new bitmap begins on the negative-weighting branch.
     */
    private static final int TW2_INITIAL_PHOTOGRAPHIC_WEIGHTING = -10;
    private static final int UNMATCHED_BYTE = 5;
    /**
     * Equals the 860 bytes that initCoders takes from the usable history length for each coder
     * beyond the default count.
     */
    private static final int V3_MAX_CODER_SIZE = 860;
    /**
     * expand runs the command parser only for this channel number; data on any other channel is
     * expanded with the single coder the caller names.
     */
    private static final int V3_SPECIAL_THINWIRE_CHANNEL = 61;
    /**
     * The T_ constants are indexes into redexData_coders and name which adaptive model decodes
     * each kind of field. Several share a value, for example T_NUMBER and T_COLOR_2 are both 16
     * and T_CONTROL and T_BUCKET_3 are both 17, so those fields train one model together. Parsing
     * therefore indexes coders up to 19, through T_HANDLE_LOW.
     */
    private static final byte T_COMMAND = 0;
    private static final byte T_FIRST_BYTE_OF_PIXEL = 3;
    private static final byte T_CONTROL = 17;
    private static final byte T_COLOR_0 = 14;
    private static final byte T_COLOR_1 = 15;
    private static final byte T_COLOR_2 = 16;
    private static final byte T_BUCKET_0 = 14;
    private static final byte T_BUCKET_1 = 15;
    private static final byte T_BUCKET_2 = 16;
    private static final byte T_BUCKET_3 = 17;
    private static final byte T_BUCKET_4 = 18;
    private static final byte T_BUCKET_5 = 19;
    private static final byte T_SMALL_NUMBER = 18;
    private static final byte T_NUMBER = 16;
    private static final byte T_SIGNED_XY = 10;
    private static final byte T_SIGNED_XY_EXTRA = 11;
    private static final byte T_UNSIGNED_XY = 12;
    private static final byte T_UNSIGNED_XY_EXTRA = 13;
    private static final byte T_BITMAP_ENCODING = 2;
    private static final byte T_BITMAP_ENCODING_EXTRA = 8;
    private static final byte T_GLYPH_HANDLE_LOW = 1;
    private static final byte T_HANDLE_LOW = 19;
    private static final byte T_HANDLE_HIGH = 9;
    private static final byte T_START_CLIP_RECTANGLE = 4;
    private static final byte T_OBJECT = 5;
    private static final byte T_SPARE_STOPPABLE = 6;
    private static final byte T_SPARE_NOT_STOPPABLE = 7;
    /**
     * First index of each band, plus a closing entry. After the static block it holds 0, 1, 2, 4
     * ... 128, 256, so band b covers StartOfBand[b] up to StartOfBand[b+1]-1.
     */
    private static final short[] StartOfBand = new short[NR_OF_BANDS + 1];
    /**
     * Extra bits per band: 0 for bands 0 and 1, and b-1 for any band b above that, which is
     * exactly enough to select any index of the band.
     */
    private static final byte[] NrOfExtraBits = new byte[NR_OF_BANDS];
    /**
     * Starting frequencies for a fresh coder: 1 for bands 0 and 1, then the size of the band for
     * the others. The first Huffman tree therefore gives every index the same weight of 1.
     */
    private static final short[] InitialFrequency = new short[NR_OF_BANDS];
    /**
     * Maps a symbol index to its band, for example index 5 to band 3; reduce needs the band before
     * it can look up the band code.
     */
    private static final byte[] IndexToBand = new byte[256];
    /**
     * For each index, the next index of the same band to become a victim. Victims rotate within a
     * band and wrap from its last index back to its first.
     */
    private static final byte[] NextVictim = new byte[256];
    /**
     * Bit counts for string lengths 1 to 127. A length from 2^g to 2^(g+1)-1 uses 2g+1 bits, so 1
     * costs 1 bit, 2 and 3 cost 3 bits, and 64 to 127 cost 13.
     */
    private static final byte[] StringEncodingNrOfBits = new byte[128];
    /**
     * Bit pattern written least significant bit first: g zero bits, a one bit, then the g low bits
     * of the length minus 2^g. For example, 5 has g=2, so the marker 4 plus 1 shifted left by 3
     * gives 12, sent in 5 bits.
     */
    private static final short[] StringEncodingBitPattern = new short[128];
    /**
     * Decoding tables indexed by the next 7 input bits, which always contain the marker of any
     * short length. StringDecodingNrOfBits gives the marker position plus one,
     * StringDecodingBaseIndex gives 2^g, and the next two tables give the count and mask of the
     * extra bits that follow. For input 12, whose lowest set bit is bit 2, they give 3, 4, 2 and
     * 3.
     */
    private static final byte[] StringDecodingNrOfBits = new byte[128];
    private static final byte[] StringDecodingBaseIndex = new byte[128];
    private static final byte[] StringDecodingNrOfExtraBits = new byte[128];
    private static final byte[] StringDecodingExtraBitsMask = new byte[128];
    /**
     * Total size of a packed XY field, chosen by the top two bits of its control byte; the control
     * byte counts toward the total.
     */
    private static final byte[] NrOfXyBytes = {1, 2, 4, 8};
    /**
     * One flag per nibble value, read by IsSourceROP for each nibble of a ROP byte.
     */
    private static final byte SpecialRopCode[] = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    /**
     * DecodeColor reads the first NrOfColorBytes of these, so each byte position of a color has
     * its own coder.
     */
    private static final byte ColorTypes[] = { T_COLOR_0, T_COLOR_1, T_COLOR_2};
    /**
     * Indexed by the low six bits of a bitmap control byte, giving 64 entries. The code splits
     * each entry into a skip count in the low byte and a literal run length in the high byte, and
     * 255 in either byte means the real count follows as a big number.
     */
    private static final int LengthDecodeTable[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266, 511, 512, 513, 514, 515, 516, 767, 768, 1024, 1280, 1536, 1792, 2048, 2304, 2560, 2816, 3072, 3328, 65280, 769, 1025, 1281, 1537, 1793, 65281, 770, 1026, 65282, 65535};
    /**
     * Write target when reduce is called without an output buffer. With bufferInc zero, every
     * write lands in its first two bytes.
     */
    private byte redexData_DummyOutputBuffer[] = new byte[4];
    private int redexData_ActualNrOfCoders;
    /**
     * Mask for the hash-entry bits between the position field and the predicted byte, bits
     * aHistoryBits to 23. These bits hold part of the context, so a lookup can reject an entry
     * left by a different context that hashed to the same slot.
     */
    private int redexData_CheckMask;
    /**
     * Bit reservoir of the expander, consumed from the least significant end. NrOfCompressedBits
     * counts its valid bits, and whenever that count drops to 16 or below another 16-bit word is
     * shifted in above them.
     */
    private int redexData_CompressedBits;
    /**
     * Bytes still belonging to the current multi-part command or cached object. Each Continue
     * method takes the smaller of this count and the bytes left in the current expand call, and
     * clears CurrentCommand when this count reaches zero.
     */
    private int redexData_CurrentLength;
    /**
     * Coder count given to the constructor; initCoders grows the array and shrinks the history
     * only for requests above this count.
     */
    private int redexData_DefaultNrOfCoders;
    private int redexData_EncodingNr;
    /**
     * Right shift used in the hash; the | 1 in initReducerExpander forces it to be odd.
     */
    private int redexData_HashShift;
    private int redexData_HashTableMask;
    /**
     * Usable history length: 2^aHistoryBits minus 4, less 860 bytes for each coder initCoders
     * adds. The wrap checks in expand and reduce measure free room against this value.
     */
    private int redexData_HistoryBufferLength;
    /**
     * Mask of the position field in a hash entry, equal to 2^aHistoryBits minus 1.
     */
    private int redexData_HistoryBufferMask;
    /**
     * Upper bound, set by initCoders, on a decoded string length and on the bytes one expand call
     * may produce.
     */
    private int redexData_MaxVirtualWriteLength;
    /**
     * Counts down the bytes still to produce in the current expand call. ExpandByte and
     * ExpandBytes subtract before producing, so parsing code can size its reads from this value.
     */
    private int redexData_NrOfExpanderBytesRemaining;
    /**
     * -1 when no string is open. 0 when a string has just been fully copied, so the next byte is
     * coded without a hash prediction. Above 0, it counts the bytes still to copy from matchPos.
     */
    private int redexData_StringLength;
    /**
     * Next byte of compressedData to load into the reservoir. It advances by 2 at every refill,
     * even when no bytes are read.
     */
    private int redexData_compressedIndex;
    /**
     * Where the next produced or reduced byte is written in historyBuffer. It starts at 4 so that
     * headPos-1 to headPos-3 are always valid context positions.
     */
    private int redexData_headPos;
    private int redexData_historyBufferPos;
    /**
     * Position in historyBuffer that a string copies from. It advances with each copied byte and
     * is kept between calls while a string is open.
     */
    private int redexData_matchPos;
    private byte[] redexData_compressedData;
    /**
     * Holds every expanded or reduced byte in order. Bytes 0 to 3 are never written, and they
     * serve as the context after each reset to position 4.
     */
    private byte[] redexData_historyBuffer;
    /**
     * Object type and bitmap type from a first cache message, kept so that later extend messages
     * are parsed the same way.
     */
    private byte redexData_CurrentObjectType;
    private byte redexData_CurrentBitmapType;
    /**
     * Bitmap run state: 2 means the next byte is a control byte, and 3 means a literal run was cut
     * off and resumes with CurrentSubLength bytes left.
     */
    private byte redexData_CurrentState;
    /**
     * Expander failure code, which expand checks first. 1 means a string length had too many 7-bit
     * groups, 2 means a length above MaxVirtualWriteLength, and 98 and 99 mean the call failed the
     * history-room check or produced too much output.
     */
    private byte redexData_ExpanderErrorCode;
    /**
     * Number of valid bits in CompressedBits. A refill adds 16 whenever a step leaves 16 or fewer,
     * so the count stays at most 32.
     */
    private byte redexData_NrOfCompressedBits;
    /**
     * Color size in bytes, 1 to 3. CMD_TW2_INIT sets it from its color format and DecodeColor uses
     * it.
     */
    private byte redexData_NrOfColorBytes;
    /**
     * Command-parser failure code. Codes 1 to 4 come from ExpandThinwireData itself, and 11 to 16
     * come from the Continue methods when byte counts do not come out even.
     */
    private byte redexData_ThinwireParserErrorCode;
    /**
     * Indexed by a hash of the three previous bytes. Each entry packs the position after that
     * context minus 4 in the low bits, the context check bits under CheckMask, and the byte that
     * followed in the top 8 bits.
     */
    private int[] redexData_hashTable;
    /**
     * Command whose payload continues into the next expand call, or 0 when there is none;
     * ExpandThinwireData resumes it before reading new command bytes.
     */
    private int redexData_CurrentCommand;
    /**
     * Codec id of the current cached bitmap. 0 selects raw pixels and any other value selects the
     * control-byte run format, except that a 24-bit bitmap with the JPEG id is passed through
     * whole.
     */
    private byte redexData_CurrentCodecID;
    /**
     * Level byte from CMD_TW2_ACTIVATE_THINWIRE_REDUCER; it is only compared against
     * MAX_SUPPORTED_PARSER_LEVEL.
     */
    private int redexData_ThinwireParserLevel;
    /**
     * Scratch nodes for MakeHuffmanCodes. Nine leaves and seven merged nodes use 16 of them, and
     * every rebuild of every coder reuses the same nodes.
     */
    private final NODE[] redexData_Nodes = new NODE[20];
    private CODER[] redexData_coders;
    /**
     * When true, MakeHuffmanCodes skips the decode tables, so the instance can reduce but its
     * coders cannot decode.
     */
    private boolean redexData_Reducer;
    private boolean redexData_FullyInitialized;
    /**
     * Whether the last reduce or expand ended inside a string. reduce's INITIAL state uses it to
     * emit the continuation bit.
     */
    private boolean redexData_InString;
    /**
     * Bound taken from expand's compressed data length. Refills load a word only while
     * compressedIndex is at most this value.
     */
    private int redexData_highestPhysicalUshort;
    /**
     * Sign of the weighting branch that was running when a run was cut off, so the resumed run
     * takes the same branch.
     */
    private int redexData_PhotographicWeightingCarriedOver;
    /**
     * Literal pixel bytes left in a run that was cut off at the end of a call.
     */
    private int redexData_CurrentSubLength;
    /**
     * When true, cached objects and their extensions pass through as plain T_OBJECT bytes, without
     * parsing their headers or pixel runs.
     */
    private boolean redexData_UseLightweightObjectParsing;
    /**
     * Running balance of pixel widths in 16- and 24-bit bitmaps. Its sign at the start of each run
     * selects which layout the pixel bytes of that run use.
     */
    private int redexData_CurrentPhotographicWeighting;

    static {
        StartOfBand[0] = 0;
        for (int band = 0; band <= 8; band++) {
            StartOfBand[band + 1] = (short) (1 << band);
        }
        NrOfExtraBits[0] = 0;
        for (int band = 0; band <= 7; band++) {
            NrOfExtraBits[band + 1] = (byte) band;
        }
        InitialFrequency[0] = 1;
        for (int band = 0; band <= 7; band++) {
            InitialFrequency[band + 1] = (short) (1 << band);
        }
        // Each band's indexes, 2^band to 2^(band+1)-1, map back to band+1, which inverts
        // StartOfBand.
        IndexToBand[0] = 0;
        for (int band = 0; band <= 7; band++) {
            byte bandValue = (byte) (band + 1);
            int bandStart = 1 << band;
            for (int j = 0; j < bandStart; j++) {
                IndexToBand[bandStart + j] = bandValue;
            }
        }
        // Within each band the victims rotate through the band's indexes
        NextVictim[0] = 0;
        for (int band = 0; band <= 7; band++) {
            int bandStart = 1 << band;
            int lastOffset = bandStart - 1;
            for (int j = 0; j < lastOffset; j++) {
                int index = bandStart + j;
                NextVictim[index] = (byte) (index + 1);
            }
            // The last index of a band points back to its first; for indexes 4 to 7 the chain is
            // 4, 5, 6, 7, 4.
            NextVictim[lastOffset + bandStart] = (byte) bandStart;
        }
        StringEncodingNrOfBits[0] = 0;
        // Group g covers lengths 2^g up to 2^(g+1)-1 and gives all of them 2g+1 bits.
        for (int group = 0; group <= 6; group++) {
            byte nrOfBits = (byte) (group * 2 + 1);
            int groupStart = 1 << group;
            for (int j = 0; j < groupStart; j++) {
                StringEncodingNrOfBits[groupStart + j] = nrOfBits;
            }
        }
        StringEncodingBitPattern[0] = 0;
        int extraStep = 2;
        int marker = 1;
        // marker is 2^g, a single one bit after g zeros. extra grows by 2^(g+1) per length, so the
        // offset within the group sits just above the marker.
        for (int group = 0; group <= 6; group++) {
            int groupStart = 1 << group;
            int extra = 0;
            for (int j = 0; j < groupStart; j++) {
                StringEncodingBitPattern[groupStart + j] = (short) (marker | extra);
                extra += extraStep;
            }
            extraStep <<= 1;
            marker <<= 1;
        }
        StringDecodingNrOfBits[0] = 0;
        // Entries whose lowest set bit is bit k-1 get k, and they start at 2^(k-1) and repeat
        // every 2^k. Index 0 keeps 0, which the decoders treat as the long-length escape.
        for (int nrOfBits = 1; nrOfBits <= 7; nrOfBits++) {
            int period = 1 << nrOfBits;
            for (int j = period >>> 1; j < 128; j += period) {
                StringDecodingNrOfBits[j] = (byte) nrOfBits;
            }
        }
        StringDecodingBaseIndex[0] = 0;
        // Each entry gets the value of its lowest set bit, which is the first length 2^g of its
        // group.
        for (int baseIndex = 1; baseIndex <= 64; baseIndex <<= 1) {
            int period = baseIndex << 1;
            for (int j = baseIndex; j < 128; j += period) {
                StringDecodingBaseIndex[j] = (byte) baseIndex;
            }
        }
        StringDecodingNrOfExtraBits[0] = 0;
        // Same placement again, storing one less than the marker width, because group g has g
        // extra bits.
        for (int nrOfBits = 1; nrOfBits < 8; nrOfBits++) {
            byte nrOfExtraBits = (byte) (nrOfBits - 1);
            int period = 1 << nrOfBits;
            for (int j = period >>> 1; j < 128; j += period) {
                StringDecodingNrOfExtraBits[j] = nrOfExtraBits;
            }
        }
        // Mask of the extra bits, or 0 when there are none; index 12 maps to 3.
        for (int j = 0; j < StringDecodingNrOfExtraBits.length; j++) {
            byte nrOfExtraBits = StringDecodingNrOfExtraBits[j];
            StringDecodingExtraBitsMask[j] = (byte) (nrOfExtraBits > 0 ? (1 << nrOfExtraBits) - 1 : 0);
        }
    }

    /**
     * One adaptive byte model. symbols lists bytes by index and symbolIndex is its inverse; the
     * Huffman code chooses a band and the extra bits choose the index within it. After each coded
     * byte, the symbol swaps with a rotating victim in the next lower-numbered band, so frequent
     * bytes drift toward bands with fewer extra bits.
     */
    private class CODER {
        final byte[] symbols = new byte[256];
        final byte[] symbolIndex = new byte[256];
        /**
         * For each band, the index in the next lower band that the next symbol coded in this band
         * swaps with. Bands 0 and 1 both point at index 0.
         */
        final byte[] victims = new byte[NR_OF_BANDS];
        /**
         * Counts of symbols coded in each band; each rebuild halves them and adds one, so recent
         * bytes weigh more.
         */
        final int[] bandFrequencies = new int[NR_OF_BANDS];
        /**
         * For each band: code length, code bits, extra-bit count and extra-bit mask, laid out as
         * the INDEX_ constants name them.
         */
        final byte[][] bandCodes = new byte[NR_OF_BANDS][4];
        // Creating extra array having size as maximum possible number, which is 2^8. This is being done
        // so that decode logic become simpler as we don't have to compute every-time where to write the decoding.
        final byte[] decodeTable = new byte[256];
        /**
         * Interval for the next rebuild. It starts at 50 in InitCoder and grows by half at each
         * rebuild, up to 500.
         */
        int recalcLimit;
        /**
         * Ticks left before MakeHuffmanCodes runs again. It only ticks when a Huffman step of this
         * coder triggers a 16-bit refill in expand or a 16-bit flush in reduce.
         */
        int recalcCountdown;
    }

    /**
     * Huffman construction node. While sorting and merging, parent links nodes in ascending weight
     * order; child holds the merged node this one was joined into, and branchBit is the bit that
     * selects this node under it.
     */
    private class NODE {
        int branchBit;
        int child;
        int parent;
        int weight;
    }

    /**
     * Leaves the coders allocated but without Huffman tables; those are built when initCoders
     * runs.
     */
    V3Coder(byte aHistoryBits, int aNrOfCoders, boolean aReducerFlag) {
        initReducerExpander(aHistoryBits, aNrOfCoders, aReducerFlag);
    }

    /**
     * The Start and Continue wrappers only forward to Do methods, and the dispatch code always
     * calls the wrappers.
     */
    private void ContinueBitmap16BPP() {
        DoContinueBitmap16BPP();
    }

    private void ContinueBitmap24BPP() {
        DoContinueBitmap24BPP();
    }

    private void ContinueBitmap8BPP() {
        DoContinueBitmap8BPP();
    }

    /**
     * JPEG bitmaps, bitmaps below 8 bits per pixel, glyphs, palettes, strips and segments are not
     * parsed further; their bytes go through DoContinueGeneralObject with the T_OBJECT coder.
     */
    private void ContinueBitmapJPEG() {
        DoContinueGeneralObject();
    }

    private void ContinueBitmapLessThan8BPP() {
        DoContinueGeneralObject();
    }

    private void ContinueComplexClipRegion() {
        DoContinueComplexClipRegion();
    }

    private void ContinueCurrentCommand() {
        DoContinueCurrentCommand();
    }

    private void ContinueGeneralObject() {
        DoContinueGeneralObject();
    }

    private void ContinueGlyph() {
        DoContinueGeneralObject();
    }

    private void ContinueIndexPalette() {
        DoContinueGeneralObject();
    }

    private void ContinueRgbPalette() {
        DoContinueGeneralObject();
    }

    private void ContinueSegment() {
        DoContinueGeneralObject();
    }

    private void ContinueStrip() {
        DoContinueGeneralObject();
    }

    private void ContinueTextout() {
        DoContinueTextout();
    }

    /**
     * Reads one byte per color byte, each with the coder for its position in ColorTypes.
     */
    private void DecodeColor () {
        int i = 0;
        while (i < redexData_NrOfColorBytes) {
            ExpandByte(ColorTypes[i]);
            ++i;
        }
    }


    /**
     * Reads a two-byte handle, low byte then high byte, with separate coders.
     */
    private void DecodeHandle () {
        ExpandByte(T_HANDLE_LOW);
        ExpandByte(T_HANDLE_HIGH);
    }


    /**
     * Reads a packed signed XY field and discards its value. The top two bits of the control byte
     * give the size: control 0x85 gives 0x85>>>6 = 2, so the field is four bytes and three more
     * are read with T_SIGNED_XY_EXTRA.
     */
    private void DecodeIntXy () {
        int controlByte = ExpandByte(T_SIGNED_XY) & 255;
        int nrOfExtraBytes = NrOfXyBytes[controlByte >>> 6] - 1;
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_SIGNED_XY_EXTRA, nrOfExtraBytes);
        }
    }


    /**
     * Reads a little-endian base-128 number. Each byte contributes its low 7 bits, and bit 7 means
     * another byte follows; for 0x96 then 0x01 the result is 22 | 1<<7 = 150.
     */
    private int DecodeUint (byte type) {
        int byteValue = ExpandByte(type) & 255;
        int ch1 = byteValue & 127;
        int shiftCounter = 0;
        while ((byteValue & 128) != 0) {
            shiftCounter += 7;
            byteValue = ExpandByte(T_SMALL_NUMBER) & 255;
            ch1 |= (byteValue & 127) << shiftCounter;
            // Stops after the fifth byte, whatever that byte's top bit says.
            if (shiftCounter == 28) {
                break;
            }
        }
        return ch1;
    }


    /**
     * Little-endian 16-bit value from two bytes, each decoded with its own coder.
     */
    private int DecodeUint16 (byte type1, byte type2) {
        int loByte = ExpandByte(type1) & 255;
        int hiByte = ExpandByte(type2) & 255;
        return loByte | hiByte << 8;
    }


    /**
     * Same layout as DecodeIntXy, but with the unsigned coders.
     */
    private void DecodeUintXy () {
        int controlByte = ExpandByte(T_UNSIGNED_XY) & 255;
        int nrOfExtraBytes = NrOfXyBytes[controlByte >>> 6] - 1;
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_UNSIGNED_XY_EXTRA, nrOfExtraBytes);
        }
    }


    /**
     * Parses as much of a 16-bit cached bitmap as this call can produce. With codec 0 the body is
     * raw two-byte pixels. Otherwise it is a series of control bytes, each followed by an optional
     * literal run; a pixel in the run takes one byte when the first byte's top bit is clear and
     * two bytes when it is set. nrOfPixels tracks a byte budget, not a pixel count, and a budget
     * left over or overrun at the end sets error 12.
     */
    private void DoContinueBitmap16BPP() {
        HexIntValue h = new HexIntValue(0);
        int tempPhotographicWeighting = this.redexData_CurrentPhotographicWeighting;
        int currentLength = this.redexData_CurrentLength;
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;
        // The budget is the smaller of the object bytes left and the bytes this call still
        // produces. CurrentLength drops by the whole budget up front, so every byte of the budget
        // must be consumed here.
        int nrOfPixels = Math.min(currentLength, nrOfExpanderBytesRemaining);
        currentLength -= nrOfPixels;
        this.redexData_CurrentLength = currentLength;
        // When the object ends within this budget the command is finished, and the next byte
        // ExpandThinwireData reads is a new command byte.
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }
        if (nrOfPixels > 0) {
            if (this.redexData_CurrentCodecID != 0) {
                int currentSubLength;
                boolean needCtrlByte;
                int savedPhotographicWeighting = tempPhotographicWeighting;
                // State 3 means the previous call stopped inside a literal run, so no control byte
                // is read and the remaining run length is reused.
                if (this.redexData_CurrentState == 3) {
                    currentSubLength = this.redexData_CurrentSubLength;
                    needCtrlByte = false;
                    // only the sign of the carried over value is used for the first run
                    tempPhotographicWeighting = this.redexData_PhotographicWeightingCarriedOver;
                } else {
                    currentSubLength = 0;
                    needCtrlByte = true;
                }
                while (true) {
                    if (needCtrlByte) {
                        // The control byte itself costs one byte of the budget, and its low six
                        // bits index LengthDecodeTable.
                        int controlByte = ExpandByte(T_BITMAP_ENCODING) & 255;
                        --nrOfPixels;
                        int encodingInfo = LengthDecodeTable[controlByte & 63];
                        int skipLength = encodingInfo & 255;
                        currentSubLength = encodingInfo >>> 8;
                        // Since both parts are bytes, the OR equals 255 whenever either part is
                        // 255, and then an explicit number follows. When both parts are 255, the
                        // run length comes before the skip count. The skip value is decoded only
                        // to charge its bytes to the budget held in h.
                        if ((skipLength | currentSubLength) == 255) {
                            h.setValue(nrOfPixels);
                            if (currentSubLength == 255) {
                                currentSubLength = DoObjDecodeBigNumber(h);
                            }
                            if (skipLength == 255) {
                                DoObjDecodeBigNumber(h);
                            }
                            nrOfPixels = h.getValue();
                        }

                        ++this.redexData_EncodingNr;
                        // Without bit 64, the control byte carries no literal run, whatever the
                        // table entry says.
                        if ((controlByte & 64) == 0) {
                            currentSubLength = 0;
                        }
                    }

                    // A run counts pixels. Each iteration reads one first byte and, depending on
                    // it, a second byte, charging the budget one or two bytes.
                    if (currentSubLength > 0) {
                        // The sign of the weighting picks the branch. In 16-bit data both branches
                        // consume the same bytes and differ only in whether a one-byte pixel
                        // raises or lowers the weighting.
                        if (tempPhotographicWeighting > 0) {
                            tempPhotographicWeighting = savedPhotographicWeighting;
                            while (currentSubLength > 0 && nrOfPixels > 0) {
                                int pixelWeighting = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 255;
                                currentSubLength--;
                                // Top bit clear: a one-byte pixel.
                                if ((pixelWeighting & 128) == 0) {
                                    ++tempPhotographicWeighting;
                                    --nrOfPixels;
                                    continue;
                                }
                                ExpandByte(T_COLOR_1);
                                --tempPhotographicWeighting;
                                nrOfPixels -= 2;
                            }
                            // The budget ran out with pixels left in the run, so the run and the
                            // sign of its branch are saved before stopping; the next call resumes
                            // in state 3.
                            if (currentSubLength > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = 1;
                                this.redexData_CurrentSubLength = currentSubLength;
                                this.redexData_CurrentState = 3;
                                break;
                            }
                        } else {
                            tempPhotographicWeighting = savedPhotographicWeighting;
                            while (currentSubLength > 0 && nrOfPixels > 0) {
                                int pixelWeighting = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 255;
                                currentSubLength--;
                                if ((pixelWeighting & 128) == 0) {
                                    --tempPhotographicWeighting;
                                    --nrOfPixels;
                                    continue;
                                }
                                ExpandByte(T_COLOR_1);
                                ++tempPhotographicWeighting;
                                nrOfPixels -= 2;
                            }
                            if (currentSubLength > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = -1;
                                this.redexData_CurrentSubLength = currentSubLength;
                                this.redexData_CurrentState = 3;
                                break;
                            }
                        }
                        // The updated weighting becomes the base for the next run.
                        savedPhotographicWeighting = tempPhotographicWeighting;
                    }

                    // The budget is used up between runs, so the next call starts with a control
                    // byte.
                    if (nrOfPixels <= 0) {
                        this.redexData_CurrentState = 2;
                        tempPhotographicWeighting = savedPhotographicWeighting;
                        break;
                    }
                    needCtrlByte = true;
                    tempPhotographicWeighting = savedPhotographicWeighting;
                }
            } else {
                // Raw pixels are two bytes each, the first with T_FIRST_BYTE_OF_PIXEL and the
                // second with T_COLOR_1. An odd byte left over remains in nrOfPixels and triggers
                // error 12.
                for (; nrOfPixels >= 2; nrOfPixels -= 2) {
                    ExpandByte(T_FIRST_BYTE_OF_PIXEL);
                    ExpandByte(T_COLOR_1);
                }
            }
        }

        this.redexData_CurrentPhotographicWeighting = tempPhotographicWeighting;

        // Non-zero when the budget was not used up exactly: either an odd leftover, or a pixel
        // that needed more bytes than remained.
        if (nrOfPixels != 0 ) {
            this.redexData_ThinwireParserErrorCode = 12;
        }
    }


    /**
     * Same budget, control-byte and state handling as DoContinueBitmap16BPP, but here the sign of
     * the weighting changes the pixel layout. On the positive branch the first byte's top three
     * bits select a pixel of one to four bytes; on the negative branch a clear top bit means one
     * byte and a set one means four. Raw codec-0 pixels are three bytes each, and an uneven end
     * sets error 13.
     */
    private void DoContinueBitmap24BPP() {
        HexIntValue h = new HexIntValue(0);
        int tempPhotographicWeighting = this.redexData_CurrentPhotographicWeighting;
        int currentLength = this.redexData_CurrentLength;
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;
        int nrOfPixels = Math.min(currentLength, nrOfExpanderBytesRemaining);
        currentLength -= nrOfPixels;
        this.redexData_CurrentLength = currentLength;
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }

        if (nrOfPixels > 0) {
            if (this.redexData_CurrentCodecID != 0) {
                int currentSubLength;
                boolean needCtrlByte;
                int savedPhotographicWeighting = tempPhotographicWeighting;
                if (this.redexData_CurrentState == 3) {
                    currentSubLength = this.redexData_CurrentSubLength;
                    needCtrlByte = false;
                    // only the sign of the carried over value is used for the first run
                    tempPhotographicWeighting = this.redexData_PhotographicWeightingCarriedOver;
                } else {
                    currentSubLength = 0;
                    needCtrlByte = true;
                }

                while (true) {
                    if (needCtrlByte) {
                        int controlByte = ExpandByte(T_BITMAP_ENCODING) & 255;
                        --nrOfPixels;
                        int encodingInfo = LengthDecodeTable[controlByte & 63];
                        int skipLength = encodingInfo & 255;
                        currentSubLength = encodingInfo >>> 8;
                        if ((skipLength | currentSubLength) == 255) {
                            h.setValue(nrOfPixels);
                            if (currentSubLength == 255) {
                                currentSubLength = DoObjDecodeBigNumber(h);
                            }
                            if (skipLength == 255) {
                                DoObjDecodeBigNumber(h);
                            }
                            nrOfPixels = h.getValue();
                        }

                        ++this.redexData_EncodingNr;
                        if ((controlByte & 64) == 0) {
                            currentSubLength = 0;
                        }
                    }

                    if (currentSubLength > 0) {
                        if (tempPhotographicWeighting > 0) {
                            tempPhotographicWeighting = savedPhotographicWeighting;
                            while (currentSubLength > 0 && nrOfPixels > 0) {
                                int pixelWeighting = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 255;
                                currentSubLength--;
                                // Positive branch, top bit clear: the first byte plus T_COLOR_1,
                                // two bytes in all, and the weighting goes up by 1.
                                if ((pixelWeighting & 128) == 0) {
                                    ExpandByte(T_COLOR_1);
                                    ++tempPhotographicWeighting;
                                    nrOfPixels -= 2;
                                    continue;
                                }
                                // Top bits 10: one byte, and the weighting goes up by 2.
                                if ((pixelWeighting & 64) == 0) {
                                    tempPhotographicWeighting += 2;
                                    --nrOfPixels;
                                    continue;
                                }
                                // Top bits 110: the first byte plus two more, three in all, and
                                // the weighting goes down by 1.
                                if ((pixelWeighting & 32) == 0) {
                                    ExpandByte(T_COLOR_1);
                                    ExpandByte(T_COLOR_2);
                                    --tempPhotographicWeighting;
                                    nrOfPixels -= 3;
                                    continue;
                                }
                                // Top bits 111: the first byte plus three color bytes, four in
                                // all, and the weighting goes down by 2.
                                ExpandByte(T_COLOR_0);
                                ExpandByte(T_COLOR_1);
                                ExpandByte(T_COLOR_2);
                                tempPhotographicWeighting -= 2;
                                nrOfPixels -= 4;
                            }
                            if (currentSubLength > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = 1;
                                this.redexData_CurrentSubLength = currentSubLength;
                                this.redexData_CurrentState = 3;
                                break;
                            }
                        } else {
                            tempPhotographicWeighting = savedPhotographicWeighting;
                            while (currentSubLength > 0 && nrOfPixels > 0) {
                                int pixelWeighting = ExpandByte(T_FIRST_BYTE_OF_PIXEL) & 255;
                                currentSubLength--;
                                // Negative branch: a clear top bit is a one-byte pixel that pushes
                                // the weighting further down, and a set bit reads three color
                                // bytes and pulls the weighting up.
                                if ((pixelWeighting & 128) == 0) {
                                    --tempPhotographicWeighting;
                                    --nrOfPixels;
                                    continue;
                                }
                                ExpandByte(T_COLOR_0);
                                ExpandByte(T_COLOR_1);
                                ExpandByte(T_COLOR_2);
                                ++tempPhotographicWeighting;
                                nrOfPixels -= 4;
                            }
                            if (currentSubLength > 0) {
                                this.redexData_PhotographicWeightingCarriedOver = -1;
                                this.redexData_CurrentSubLength = currentSubLength;
                                this.redexData_CurrentState = 3;
                                break;
                            }
                        }
                        savedPhotographicWeighting = tempPhotographicWeighting;
                    }

                    if (nrOfPixels <= 0) {
                        this.redexData_CurrentState = 2;
                        tempPhotographicWeighting = savedPhotographicWeighting;
                        break;
                    }
                    needCtrlByte = true;
                    tempPhotographicWeighting = savedPhotographicWeighting;
                }
            } else {
                // Raw pixels are three bytes each; a remainder of one or two bytes triggers error
                // 13.
                for (; nrOfPixels >= 3; nrOfPixels -= 3) {
                    ExpandByte(T_FIRST_BYTE_OF_PIXEL);
                    ExpandByte(T_COLOR_1);
                    ExpandByte(T_COLOR_2);
                }
            }
        }
        this.redexData_CurrentPhotographicWeighting = tempPhotographicWeighting;
        if (nrOfPixels != 0 ) {
            this.redexData_ThinwireParserErrorCode = 13;
        }
    }


    /**
     * 8-bit pixels are one byte each, so a literal run of n pixels is n bytes expanded in one
     * ExpandBytes call, and with codec 0 the whole budget is raw pixel bytes. Otherwise control
     * bytes and runs alternate as in the 16-bit parser, with state 3 resuming a run cut off by the
     * budget, and a budget overrun sets error 11.
     */
    private void DoContinueBitmap8BPP() {
        int nrOfUnconsumedBytes = 0;
        HexIntValue h = new HexIntValue(0);
        int currentLength = this.redexData_CurrentLength;
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;

        int nrOfPixels = Math.min(currentLength, nrOfExpanderBytesRemaining);
        currentLength -= nrOfPixels;
        this.redexData_CurrentLength = currentLength;
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }

        // Nothing to parse; a negative budget, from counts already below zero, is error 11.
        if (nrOfPixels <= 0) {
            if (nrOfPixels != 0) {
                this.redexData_ThinwireParserErrorCode = 11;
            }
            return;
        }

        if (this.redexData_CurrentCodecID == 0) {
            ExpandBytes(T_FIRST_BYTE_OF_PIXEL, nrOfPixels);
            return;
        }

        int currentSubLength = 0;
        boolean needCtrlByte1 = true;
        // Resume a run left open by the previous call.
        if (this.redexData_CurrentState == 3) {
            currentSubLength = this.redexData_CurrentSubLength;
            needCtrlByte1 = false;
        }

        while (true) {
            if (needCtrlByte1) {
                int controlByte = ExpandByte(T_BITMAP_ENCODING) & 255;
                --nrOfPixels;
                int encodingInfo = LengthDecodeTable[controlByte & 63];
                int skipLength = encodingInfo & 255;
                currentSubLength = encodingInfo >>> 8;
                if ((skipLength | currentSubLength) == 255) {
                    h.setValue(nrOfPixels);
                    if (currentSubLength == 255) {
                        currentSubLength = DoObjDecodeBigNumber(h);
                    }

                    if (skipLength == 255) {
                        DoObjDecodeBigNumber(h);
                    }

                    nrOfPixels = h.getValue();
                }

                ++this.redexData_EncodingNr;
                if ((controlByte & 64) == 0) {
                    currentSubLength = 0;
                }
            }

            if (currentSubLength > 0) {
                // The run reaches or passes the end of the budget, so what fits is taken and the
                // rest is kept for the next call.
                if (currentSubLength >= nrOfPixels) {
                    if (nrOfPixels > 0) {
                        ExpandBytes(T_FIRST_BYTE_OF_PIXEL, nrOfPixels);
                        currentSubLength -= nrOfPixels;
                    } else {
                        // nrOfPixels is zero or below here; zero passes the final check and a
                        // value below zero is reported.
                        nrOfUnconsumedBytes = nrOfPixels;
                    }

                    if (currentSubLength > 0) {
                        this.redexData_CurrentSubLength = currentSubLength;
                        this.redexData_CurrentState = 3;
                        break;
                    }

                    this.redexData_CurrentState = 2;
                    break;
                }

                // The whole run fits, and the budget keeps whatever follows it.
                ExpandBytes(T_FIRST_BYTE_OF_PIXEL, currentSubLength);
                nrOfPixels -= currentSubLength;
            }

            // The budget is used up right after a control byte or a run. A negative value, left
            // when a big number charged more than remained, is kept for the error check.
            if (nrOfPixels <= 0) {
                this.redexData_CurrentState = 2;
                nrOfUnconsumedBytes = nrOfPixels;
                break;
            }

            needCtrlByte1 = true;
        }

        if (nrOfUnconsumedBytes != 0 ) {
            this.redexData_ThinwireParserErrorCode = 11;
        }
    }


    /**
     * Reads rectangles until the budget is gone. Each rectangle is a signed XY, whose control byte
     * uses T_START_CLIP_RECTANGLE, followed by an unsigned XY. Ending below zero means the budget
     * cut a rectangle, which sets error 14.
     */
    private void DoContinueComplexClipRegion() {
        int currentLength = this.redexData_CurrentLength;
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;

        int nrOfPixels = Math.min(currentLength, nrOfExpanderBytesRemaining);
        currentLength -= nrOfPixels;
        this.redexData_CurrentLength = currentLength;
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }

        while (nrOfPixels > 0) {
            int nrOfConsumedBytes = this.DoObjDecodeIntXy(T_START_CLIP_RECTANGLE, nrOfPixels);
            nrOfPixels = this.DoObjDecodeUintXy(nrOfConsumedBytes);
        }

        if (nrOfPixels != 0 ) {
            this.redexData_ThinwireParserErrorCode = 14;
        }

    }


    /**
     * Resumes CurrentCommand with the parser that started it. For cached-object commands, the
     * object and bitmap types stored by the first message choose the parser, so an extend message
     * needs no header of its own.
     */
    private void DoContinueCurrentCommand() {
        switch (this.redexData_CurrentCommand) {
            case 0:
                break;
            case CMD_TW2_TEXTOUT:
                this.ContinueTextout();
                break;
            case CMD_TW2_CACHE_NEW_OBJECT:
            case CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE:
            case CMD_TW2_CACHE_EXTEND_OBJECT:
            case CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE:
                // Lightweight parsing ignores the stored types and passes the body through.
                if (this.redexData_UseLightweightObjectParsing) {
                    this.ContinueGeneralObject();
                } else {
                    switch (this.redexData_CurrentObjectType) {
                        case TW2_CACHE_OBJ_ID_BITMAP: {
                            switch (this.redexData_CurrentBitmapType) {
                                // Types 1 and 2, TW2_1BPP and TW2_4BPP, pass through as plain
                                // object bytes.
                                case 1:
                                case 2:
                                    ContinueBitmapLessThan8BPP();
                                    break;
                                case TW2_8BPP:
                                    ContinueBitmap8BPP();
                                    break;
                                case TW2_15BPP:
                                    ContinueBitmap16BPP();
                                    break;
                                case TW2_24BPP:
                                    // A 24-bit bitmap with the JPEG codec is never split into
                                    // pixels.
                                    if (this.redexData_CurrentCodecID == BMP_CODEC_ID_JPEG_LOSSY) {
                                        this.ContinueBitmapJPEG();
                                    } else {
                                        this.ContinueBitmap24BPP();
                                    }
                                    break;
                            }
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_1BPP_GLYPH: {
                            this.ContinueGlyph();
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_RGB_PALETTE: {
                            this.ContinueRgbPalette();
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_INDEX_PALETTE: {
                            this.ContinueIndexPalette();
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION: {
                            this.ContinueComplexClipRegion();
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_STRIP: {
                            this.ContinueStrip();
                            break;
                        }
                        case TW2_CACHE_OBJ_ID_SEGMENT: {
                            this.ContinueSegment();
                        }
                    }

                }
                break;
            // These commands store a plain byte count and pass their bodies through.
            case CMD_TW2_CACHE_WRITE_DISK_OBJECTS:
            case CMD_TW2_CACHE_PURGE_MEMORY_CACHE:
            case CMD_TW2_HANDLE_DISAMBIGUATION_DATA:
            case CMD_TW2_GRADIENT_FILL:
                ContinueGeneralObject();
        }

    }


    /**
     * Passes up to a budget of object bytes through the T_OBJECT coder without interpreting them.
     */
    private void DoContinueGeneralObject() {
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;
        int nrOfPixels = nrOfExpanderBytesRemaining;
        int currentLength = this.redexData_CurrentLength;
        int nrOfBytesToRead = Math.min(nrOfPixels, currentLength);
        currentLength -= nrOfBytesToRead;
        this.redexData_CurrentLength = currentLength;
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }

        if (nrOfBytesToRead > 0) {
            ExpandBytes(T_OBJECT, nrOfBytesToRead);
        } else if (nrOfBytesToRead < 0 ) {
            this.redexData_ThinwireParserErrorCode = 16;
        }
    }


    /**
     * Reads glyph handles, two bytes each, the low byte with T_GLYPH_HANDLE_LOW and the high byte
     * with T_HANDLE_HIGH; an odd byte left at the end sets error 15.
     */
    private void DoContinueTextout() {
        int currentLength = this.redexData_CurrentLength;
        int nrOfExpanderBytesRemaining = this.redexData_NrOfExpanderBytesRemaining;
        int nrOfPixels = Math.min(currentLength, nrOfExpanderBytesRemaining);
        currentLength -= nrOfPixels;
        this.redexData_CurrentLength = currentLength;
        if (currentLength <= 0) {
            this.redexData_CurrentCommand = 0;
        }

        while (nrOfPixels >= 2) {
            nrOfPixels -= 2;
            ExpandByte(T_GLYPH_HANDLE_LOW);
            ExpandByte(T_HANDLE_HIGH);
        }

        if (nrOfPixels != 0 ) {
            this.redexData_ThinwireParserErrorCode = 15;
        }
    }


    /**
     * Reads an escaped count: one byte, or a 16-bit little-endian value if that byte is 255, or a
     * 32-bit value if the 16-bit one is 65535. 1, 3 or 7 bytes are charged against the budget in
     * bytesLeftValue, which the caller passes in and reads back afterwards.
     */
    private int DoObjDecodeBigNumber (HexIntValue bytesLeftValue) {
        int bytesLeft = bytesLeftValue.getValue();
        int ch1 = ExpandByte(T_BITMAP_ENCODING_EXTRA) & 255;
        --bytesLeft;
        if (ch1 == 255) {
            ch1 = ((ExpandByte(T_NUMBER) & 255) | (ExpandByte(T_NUMBER) & 255) << 8);
            bytesLeft -= 2;
            if (ch1 == 65535) {
                int ch2 = ExpandByte(T_NUMBER) & 255;
                int ch3 = ExpandByte(T_NUMBER) & 255;
                int ch4 = ExpandByte(T_NUMBER) & 255;
                int ch5 = ExpandByte(T_NUMBER) & 255;
                ch1 = 0;
                ch1 |= ch2 << 0;
                ch1 |= ch3 << 8;
                ch1 |= ch4 << 16;
                ch1 |= ch5 << 24;
                bytesLeft -= 4;
            }
        }

        bytesLeftValue.setValue(bytesLeft);
        return ch1;

    }


    /**
     * Like DecodeIntXy, but the control byte uses the given coder and the method returns the
     * budget minus the size of the field.
     */
    private int DoObjDecodeIntXy (byte type, int nrOfBytesToRead) {
        int controlByte = ExpandByte(type) & 255;
        int nrOfExtraBytes = NrOfXyBytes[controlByte >>> 6] - 1;
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_SIGNED_XY_EXTRA, nrOfExtraBytes);
        }

        return nrOfBytesToRead - (nrOfExtraBytes + 1);
    }


    /**
     * Like DecodeUint, but returns the budget minus the bytes read instead of the value.
     */
    private int DoObjDecodeUint(byte type, int nrOfBytesToRead) {
        int byteValue = ExpandByte(type) & 255;
        int shiftCounter = 0;
        --nrOfBytesToRead;
        while ((byteValue & 128) != 0) {
            shiftCounter += 7;
            byteValue = ExpandByte(T_SMALL_NUMBER) & 255;
            --nrOfBytesToRead;
            if (shiftCounter == 28) {
                break;
            }
        }

        return nrOfBytesToRead;
    }


    /**
     * Returns the budget minus the size of the unsigned XY; the DoStart methods apply it to
     * CurrentLength.
     */
    private int DoObjDecodeUintXy(int nrOfBytesToRead) {
        int controlByte = ExpandByte(T_UNSIGNED_XY) & 255;
        int nrOfExtraBytes = NrOfXyBytes[controlByte >>> 6] - 1;
        if (nrOfExtraBytes > 0) {
            ExpandBytes(T_UNSIGNED_XY_EXTRA, nrOfExtraBytes);
        }

        return nrOfBytesToRead - (nrOfExtraBytes + 1);
    }


    /**
     * Charges the bitmap header's unsigned XY against the object length, sets state 2 so the body
     * starts with a control byte, and resets the weighting to its initial negative value.
     */
    private void DoStartBitmap16BPP() {
        this.redexData_CurrentLength = this.DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = 2;
        this.redexData_CurrentPhotographicWeighting = -10;
    }


    private void DoStartBitmap24BPP() {
        this.redexData_CurrentLength = this.DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = 2;
        this.redexData_CurrentPhotographicWeighting = -10;
    }


    /**
     * Same header for 8-bit bitmaps, which keep no weighting.
     */
    private void DoStartBitmap8BPP() {
        this.redexData_CurrentLength = this.DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentState = 2;
    }


    /**
     * Region header: an unsigned XY and a number, both charged against the object length before
     * the rectangles start.
     */
    private void DoStartComplexClipRegion() {
        int byteValue = this.DoObjDecodeUintXy(this.redexData_CurrentLength);
        this.redexData_CurrentLength = this.DoObjDecodeUint(T_NUMBER, byteValue);
    }


    /**
     * Produces one byte, returns it, and appends it to historyBuffer. A pending string byte is
     * copied from matchPos. Otherwise the previous three bytes select a hash entry, and if its
     * check bits match, one flag bit chooses between the entry's predicted byte, which may open a
     * new string, and coding with the given coder. The Huffman path decodes a band and extra bits,
     * maps the index through symbols, and updates the hash entry, band statistics and symbol order
     * in the same way reduce does when it codes that byte.
     */
    private byte ExpandByte(byte coderIndex) {
        // Charged before the byte is produced, for string bytes and coded bytes alike.
        --this.redexData_NrOfExpanderBytesRemaining;
        int stringLength = this.redexData_StringLength;
        // Pending string byte: copy it and leave the hash table untouched, as reduce does while
        // matching.
        if (stringLength > 0) {
            this.redexData_StringLength = stringLength - 1;
            byte[] historyBuffer = this.redexData_historyBuffer;
            byte ch1 = historyBuffer[this.redexData_matchPos++];
            historyBuffer[this.redexData_headPos++] = ch1;
            return ch1;
        }

        int hashTableIndex = -1;
        int nextTwentyFourBits = 0;
        int hashEntry;
        // The byte right after a string is coded directly, with no hash lookup or update, matching
        // UNMATCHED_BYTE in reduce; -1 marks the string closed.
        if (stringLength == 0) {
            this.redexData_StringLength = -1;
            hashEntry = 0;
        } else {
            byte[] historyBuffer = this.redexData_historyBuffer;
            int headPos = this.redexData_headPos;
            // The previous byte goes in bits 24-31, the one before in bits 16-23 and the third in
            // bits 8-15, while the low byte stays clear.
            int historyVal = (historyBuffer[headPos - 1] & 255) << 24 | (historyBuffer[headPos - 2] & 255) << 16 | (historyBuffer[headPos - 3] & 255) << 8;
            // With aHistoryBits of 16, for example, the table has 8192 entries and the shift is
            // 19, so bits from all three context bytes reach the index.
            hashTableIndex = (historyVal >>> 8 ^ historyVal >>> this.redexData_HashShift) & this.redexData_HashTableMask;
            int[] hashTable = this.redexData_hashTable;
            int hashVal = hashTable[hashTableIndex];
            int checkMask = this.redexData_CheckMask;
            // The new entry keeps the context's check bits and the current position minus 4, which
            // fits the position field while headPos stays within the history length; the predicted
            // byte is added in the top 8 bits once it is known.
            hashEntry = historyVal & checkMask | headPos - 4;
            // The check bits are equal, so this context may have been seen before and the stream
            // carries a flag bit next.
            if (((hashVal ^ hashEntry) & checkMask) == 0) {
                int compBits = this.redexData_CompressedBits;
                // Flag 0: the byte is the prediction stored in the entry.
                if ((compBits & 1) == 0) {
                    int shiftedBits = compBits >>> 1;
                    this.redexData_CompressedBits = shiftedBits;
                    byte nrOfBits = (byte) (this.redexData_NrOfCompressedBits - 1);
                    this.redexData_NrOfCompressedBits = nrOfBits;
                    // The stored position plus 4 is where the byte following that context was
                    // written, so a string can continue from there.
                    int matchPos = this.redexData_matchPos = (this.redexData_HistoryBufferMask & hashVal) + 4;
                    byte historyByte = (byte) (hashVal >>> 24);
                    // The entry moves to the current position and keeps its prediction.
                    hashTable[hashTableIndex] = hashEntry | (historyByte & 255) << 24;
                    // The history at that position no longer holds the predicted byte, so only
                    // that one byte is produced and no length follows.
                    if (historyBuffer[matchPos] != historyByte) {
                        this.redexData_headPos = headPos + 1;
                        historyBuffer[headPos] = historyByte;
                        // Refill rule: with 16 or fewer bits left, the next little-endian word is
                        // shifted in above them and the count grows by 16.
                        if (nrOfBits <= 16) {
                            int compressedIndex = this.redexData_compressedIndex;
                            // Past the bound nothing is read. The value already in
                            // nextTwentyFourBits, which is 0 unless it was set earlier in this
                            // call, is shifted in, and the index still advances.
                            if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                            }
                            this.redexData_CompressedBits = shiftedBits | nextTwentyFourBits << nrOfBits;
                            this.redexData_compressedIndex = compressedIndex + 2;
                            this.redexData_NrOfCompressedBits = (byte) (nrOfBits + 16);
                        }
                        return historyByte;
                    }

                    // A string follows, and its length starts here; seven zero low bits escape to
                    // the long form.
                    int bitInfo = shiftedBits & 127;
                    int totalCopiedNr;
                    if (bitInfo == 0) {
                        // long string length: 7 bit groups, each preceded by 7 zero bits
                        totalCopiedNr = 0;
                        int consumedBits = 0;
                        int bits;
                        do {
                            int afterMarker = this.redexData_CompressedBits >>> 7;
                            this.redexData_CompressedBits = afterMarker;
                            totalCopiedNr |= (afterMarker & 127) << consumedBits;
                            int afterGroup = this.redexData_CompressedBits = afterMarker >>> 7;
                            int nrOfRemainingBits = (byte) (this.redexData_NrOfCompressedBits - 14);
                            this.redexData_NrOfCompressedBits = (byte) nrOfRemainingBits;
                            consumedBits += 7;
                            // A third group is rejected with error 1, so a long length carries at
                            // most two 7-bit groups before its short form.
                            if (consumedBits >= 21) {
                                this.redexData_ExpanderErrorCode = 1;
                                return 0;
                            }

                            if (nrOfRemainingBits <= 16) {
                                int compressedIndex = this.redexData_compressedIndex;
                                if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                    nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                                }
                                this.redexData_CompressedBits = afterGroup | nextTwentyFourBits << nrOfRemainingBits;
                                this.redexData_compressedIndex = compressedIndex + 2;
                                this.redexData_NrOfCompressedBits = (byte) (nrOfRemainingBits + 16);
                            }

                            bits = this.redexData_CompressedBits;
                            bitInfo = bits & 127;
                        } while (bitInfo == 0);

                        // The short form ends a long length and is shifted above the groups. For
                        // 300, reduce writes 7 zeros, then 300 & 127 = 44, then the short form of
                        // 300>>>7 = 2, and 44 | 2<<7 gives back 300.
                        int remainingBits = bits >>> StringDecodingNrOfBits[bitInfo];
                        this.redexData_CompressedBits = remainingBits;
                        byte nrOfRemainingBits = this.redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bitInfo];
                        totalCopiedNr |= (StringDecodingBaseIndex[bitInfo] | StringDecodingExtraBitsMask[bitInfo] & remainingBits) << consumedBits;
                        int afterExtraBits = this.redexData_CompressedBits = remainingBits >>> StringDecodingNrOfExtraBits[bitInfo];
                        byte nrOfBitsLeft = (byte) (nrOfRemainingBits - StringDecodingNrOfExtraBits[bitInfo]);
                        this.redexData_NrOfCompressedBits = nrOfBitsLeft;
                        if (nrOfBitsLeft <= 16) {
                            int compressedIndex = this.redexData_compressedIndex;
                            if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                            }
                            this.redexData_CompressedBits = nextTwentyFourBits << nrOfBitsLeft | afterExtraBits;
                            this.redexData_compressedIndex = compressedIndex + 2;
                            this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
                        }

                        // An over-long string stops expansion with error 2 before any byte of it
                        // is copied.
                        if (totalCopiedNr > this.redexData_MaxVirtualWriteLength) {
                            this.redexData_ExpanderErrorCode = 2;
                            return 0;
                        }
                    } else {
                        // Short form: for a marker at bit g, g+1 bits are dropped and g extra bits
                        // are added to 2^g, so pattern 12 reads as 4 | 1 = 5.
                        int remainingBits = shiftedBits >>> StringDecodingNrOfBits[bitInfo];
                        this.redexData_CompressedBits = remainingBits;
                        byte nrOfRemainingBits = this.redexData_NrOfCompressedBits = (byte) (nrOfBits - StringDecodingNrOfBits[bitInfo]);
                        totalCopiedNr = StringDecodingBaseIndex[bitInfo] | StringDecodingExtraBitsMask[bitInfo] & remainingBits;
                        int afterExtraBits = this.redexData_CompressedBits = remainingBits >>> StringDecodingNrOfExtraBits[bitInfo];
                        byte nrOfBitsLeft = (byte) (nrOfRemainingBits - StringDecodingNrOfExtraBits[bitInfo]);
                        this.redexData_NrOfCompressedBits = nrOfBitsLeft;
                        if (nrOfBitsLeft <= 16) {
                            int compressedIndex = this.redexData_compressedIndex;
                            if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                            }
                            this.redexData_CompressedBits = afterExtraBits | nextTwentyFourBits << nrOfBitsLeft;
                            this.redexData_compressedIndex = compressedIndex + 2;
                            this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
                        }
                    }

                    // The first byte of the string is produced now, and later calls copy the rest.
                    byte[] histBuffer = this.redexData_historyBuffer;
                    byte copiedByte = histBuffer[this.redexData_matchPos++];
                    histBuffer[this.redexData_headPos++] = copiedByte;
                    // One byte of the length has already been used.
                    this.redexData_StringLength = totalCopiedNr - 1;
                    return copiedByte;
                }

                // Flag 1: the prediction was wrong and a coded byte follows; the entry is
                // rewritten below with the real byte.
                this.redexData_CompressedBits = compBits >>> 1;
                --this.redexData_NrOfCompressedBits;
            }
        }

        CODER coder = this.redexData_coders[coderIndex];
        int bits = this.redexData_CompressedBits;
        // The low eight bits index decodeTable, whose entry packs the code length in the top
        // nibble and the band in the low nibble.
        byte echo = coder.decodeTable[bits & 255];
        int bitInfo = echo & 15;
        int nrOfConsumedBits = (echo & 255) >> 4;
        int shiftedBits = bits >>> nrOfConsumedBits;
        this.redexData_CompressedBits = shiftedBits;
        byte nrOfRemainingBits = this.redexData_NrOfCompressedBits -= nrOfConsumedBits;
        int extraBitsMask = NrOfExtraBits[bitInfo] & 255;
        // Index within the band: the start of the band plus the extra bits. For band 3 with extra
        // bits 2, the index is 4 | 2 = 6.
        int index = (StartOfBand[bitInfo] | (1 << extraBitsMask) - 1 & shiftedBits) & 255;
        int afterExtraBits = this.redexData_CompressedBits = shiftedBits >>> extraBitsMask;
        byte nrOfBitsLeft = (byte) (nrOfRemainingBits - extraBitsMask);
        this.redexData_NrOfCompressedBits = nrOfBitsLeft;
        byte byteValue = coder.symbols[index];
        // Skipped right after a string, when no entry was looked up.
        if (hashTableIndex >= 0) {
            this.redexData_hashTable[hashTableIndex] = hashEntry | (byteValue & 255) << 24;
        }

        if (nrOfBitsLeft <= 16) {
            int compressedIndex = this.redexData_compressedIndex;
            if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
            }

            this.redexData_CompressedBits = nextTwentyFourBits << nrOfBitsLeft | afterExtraBits;
            this.redexData_compressedIndex = compressedIndex + 2;
            this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
            // The countdown ticks only on refills that follow a Huffman step, as reduce ticks on
            // flushes that follow one; at zero the codes are rebuilt from the current frequencies.
            if (coder.recalcCountdown-- == 0) {
                MakeHuffmanCodes(coder);
            }
        }

        // Statistics update, in the same order as reduce: count the band, take the band's current
        // victim and advance it, then swap the decoded symbol into the victim's index. For index 6
        // in band 3 with victim 2, the symbols at 2 and 6 trade places.
        coder.bandFrequencies[bitInfo]++;
        byte[] Victims = coder.victims;
        int victim = Victims[bitInfo] & 255;
        Victims[bitInfo] = NextVictim[victim];
        byte[] Symbols = coder.symbols;
        int symbolValue = Symbols[victim] & 255;
        byte[] SymbolIndex = coder.symbolIndex;
        SymbolIndex[symbolValue] = (byte) index;
        SymbolIndex[byteValue & 255] = (byte) victim;
        Symbols[victim] = byteValue;
        Symbols[index] = (byte) symbolValue;
        this.redexData_historyBuffer[this.redexData_headPos++] = byteValue;

        return byteValue;
    }

    /**
     * Produces nrOfBytesToProduce bytes with one coder, the same way repeated ExpandByte calls
     * would, but keeps the state in locals between bytes. A string longer than the request leaves
     * its remainder in StringLength for the next call.
     */
    private void ExpandBytes(byte coderIndex, int nrOfBytesToProduce) {
        // The whole count is charged at once.
        this.redexData_NrOfExpanderBytesRemaining -= nrOfBytesToProduce;
        int stringLength = this.redexData_StringLength;
        boolean skipHashCheck;
        // A string left open by the previous call is finished first.
        if (stringLength > 0) {
            int nrOfStringBytesToCopy = Math.min(stringLength, nrOfBytesToProduce);
            this.redexData_StringLength -= nrOfStringBytesToCopy;
            nrOfBytesToProduce -= nrOfStringBytesToCopy;

            while (nrOfStringBytesToCopy > 0) {
                this.redexData_historyBuffer[this.redexData_headPos++] = this.redexData_historyBuffer[this.redexData_matchPos++];
                nrOfStringBytesToCopy--;
            }

            if (nrOfBytesToProduce == 0) {
                return;
            }
            // The string ended inside this request, so the next byte skips the hash lookup.
            this.redexData_StringLength = -1;
            skipHashCheck = true;
        } else if (stringLength == 0) {
            this.redexData_StringLength = -1;
            skipHashCheck = true;
        } else {
            skipHashCheck = false;
        }

        CODER coder = this.redexData_coders[coderIndex];
        int hashTableIndex = -1;
        int hashEntry = 0;
        int nextTwentyFourBits = 0;

        while (true) {
            // Leaving this block with break counts the byte just produced and moves on to the next
            // one.
            produceByte:
            {
                if (!skipHashCheck) {
                    byte[] historyBuffer = this.redexData_historyBuffer;
                    int headPos = this.redexData_headPos;
                    int historyVal = (historyBuffer[headPos - 1] & 255) << 24 | (historyBuffer[headPos - 2] & 255) << 16 | (historyBuffer[headPos - 3] & 255) << 8;
                    hashTableIndex = (historyVal >>> 8 ^ historyVal >>> this.redexData_HashShift) & this.redexData_HashTableMask;
                    int[] hashTable = this.redexData_hashTable;
                    int hashVal = hashTable[hashTableIndex];
                    int checkMask = this.redexData_CheckMask;
                    hashEntry = historyVal & checkMask | headPos - 4;
                    if ((checkMask & (hashVal ^ hashEntry)) == 0) {
                        int compBits = this.redexData_CompressedBits;
                        if ((compBits & 1) == 0) {
                            int shiftedBits = compBits >>> 1;
                            this.redexData_CompressedBits = shiftedBits;
                            int nrOfBits = (byte) (this.redexData_NrOfCompressedBits - 1);
                            this.redexData_NrOfCompressedBits = (byte) nrOfBits;
                            int historyBufferIndex = this.redexData_matchPos = (this.redexData_HistoryBufferMask & hashVal) + 4;
                            byte historyByte = (byte) (hashVal >>> 24);
                            hashTable[hashTableIndex] = (historyByte & 255) << 24 | hashEntry;
                            if (historyBuffer[historyBufferIndex] != historyByte) {
                                this.redexData_headPos = headPos + 1;
                                historyBuffer[headPos] = historyByte;
                                if (nrOfBits <= 16) {
                                    int compressedIndex = this.redexData_compressedIndex;
                                    if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                                    }
                                    this.redexData_CompressedBits = shiftedBits | nextTwentyFourBits << nrOfBits;
                                    this.redexData_compressedIndex = compressedIndex + 2;
                                    this.redexData_NrOfCompressedBits = (byte) (nrOfBits + 16);
                                }
                                // The single predicted byte is the last one requested.
                                if (nrOfBytesToProduce != 1) {
                                    break produceByte;
                                }
                                return;
                            }

                            int bitInfo = shiftedBits & 127;
                            int totalCopiedNr;
                            if (bitInfo == 0) {
                                // long string length: 7 bit groups, each preceded by 7 zero bits
                                totalCopiedNr = 0;
                                int nrOfStringBits = 0;
                                int bits;
                                do {
                                    int afterMarker = this.redexData_CompressedBits >>> 7;
                                    this.redexData_CompressedBits = afterMarker;
                                    totalCopiedNr |= (afterMarker & 127) << nrOfStringBits;
                                    int afterGroup = this.redexData_CompressedBits = afterMarker >>> 7;
                                    int nrOfRemainingBits = (byte) (this.redexData_NrOfCompressedBits - 14);
                                    this.redexData_NrOfCompressedBits = (byte) nrOfRemainingBits;
                                    nrOfStringBits += 7;
                                    if (nrOfStringBits >= 21) {
                                        this.redexData_ExpanderErrorCode = 1;
                                        return;
                                    }

                                    if (nrOfRemainingBits <= 16 ){
                                        int compressedIndex = this.redexData_compressedIndex;
                                        if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                            nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                                        }
                                        this.redexData_CompressedBits = afterGroup | nextTwentyFourBits << nrOfRemainingBits;
                                        this.redexData_compressedIndex = compressedIndex + 2;
                                        this.redexData_NrOfCompressedBits = (byte) (nrOfRemainingBits + 16);
                                    }

                                    bits = this.redexData_CompressedBits;
                                    bitInfo = bits & 127;
                                } while (bitInfo == 0);

                                int remainingBits = bits >>> StringDecodingNrOfBits[bitInfo];
                                this.redexData_CompressedBits = remainingBits;
                                byte nrOfRemainingBits = this.redexData_NrOfCompressedBits -= StringDecodingNrOfBits[bitInfo];
                                totalCopiedNr |= (StringDecodingBaseIndex[bitInfo] | StringDecodingExtraBitsMask[bitInfo] & remainingBits) << nrOfStringBits;
                                int afterExtraBits = this.redexData_CompressedBits = remainingBits >>> StringDecodingNrOfExtraBits[bitInfo];
                                int nrOfBitsLeft = (byte) (nrOfRemainingBits - StringDecodingNrOfExtraBits[bitInfo]);
                                this.redexData_NrOfCompressedBits = (byte) nrOfBitsLeft;
                                if (nrOfBitsLeft <= 16 ){
                                    int compressedIndex = this.redexData_compressedIndex;
                                    if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                                    }
                                    this.redexData_CompressedBits = afterExtraBits | nextTwentyFourBits << nrOfBitsLeft;
                                    this.redexData_compressedIndex = compressedIndex + 2;
                                    this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
                                }

                                if (totalCopiedNr > this.redexData_MaxVirtualWriteLength) {
                                    this.redexData_ExpanderErrorCode = 2;
                                    return;
                                }
                            } else {
                                int remainingBits = shiftedBits >>> StringDecodingNrOfBits[bitInfo];
                                this.redexData_CompressedBits = remainingBits;
                                byte nrOfRemainingBits = this.redexData_NrOfCompressedBits = (byte) (nrOfBits - StringDecodingNrOfBits[bitInfo]);
                                totalCopiedNr = StringDecodingBaseIndex[bitInfo] | StringDecodingExtraBitsMask[bitInfo] & remainingBits;
                                int afterExtraBits = this.redexData_CompressedBits = remainingBits >>> StringDecodingNrOfExtraBits[bitInfo];
                                int nrOfBitsLeft = (byte) (nrOfRemainingBits - StringDecodingNrOfExtraBits[bitInfo]);
                                this.redexData_NrOfCompressedBits = (byte) nrOfBitsLeft;
                                if (nrOfBitsLeft <= 16 ){
                                    int compressedIndex = this.redexData_compressedIndex;
                                    if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                                        nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                                    }
                                    this.redexData_CompressedBits = afterExtraBits | nextTwentyFourBits << nrOfBitsLeft;
                                    this.redexData_compressedIndex = compressedIndex + 2;
                                    this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
                                }
                            }

                            // Only what the request still needs is copied, and the rest stays
                            // pending.
                            int nrOfStringBytesToCopy = Math.min(totalCopiedNr, nrOfBytesToProduce);
                            int remainingStringLength = totalCopiedNr - nrOfStringBytesToCopy;
                            nrOfBytesToProduce -= nrOfStringBytesToCopy;
                            while (nrOfStringBytesToCopy > 0) {
                                this.redexData_historyBuffer[this.redexData_headPos++] = this.redexData_historyBuffer[this.redexData_matchPos++];
                                nrOfStringBytesToCopy--;
                            }

                            // The request was filled inside the string.
                            if (nrOfBytesToProduce == 0) {
                                this.redexData_StringLength = remainingStringLength;
                                return;
                            }

                            // The byte after a copied string is coded without a hash lookup or
                            // update.
                            hashTableIndex = -1;
                        } else {
                            this.redexData_CompressedBits = compBits >>> 1;
                            --this.redexData_NrOfCompressedBits;
                        }
                    }
                }

                byte[] decodeTable = coder.decodeTable;
                int bits = this.redexData_CompressedBits;
                byte decodeTableEntry = decodeTable[bits & 255];
                int band = decodeTableEntry & 15;
                int nrOfConsumedBits = (decodeTableEntry & 255) >> 4;
                int shifted = bits >>> nrOfConsumedBits;
                this.redexData_CompressedBits = shifted;
                byte nrOfRemainingBits = this.redexData_NrOfCompressedBits -= nrOfConsumedBits;
                byte nrOfExtraBits = NrOfExtraBits[band];
                int index = (StartOfBand[band] | shifted & (1 << nrOfExtraBits) - 1) & 255;
                int afterExtraBits = this.redexData_CompressedBits = shifted >>> nrOfExtraBits;
                int nrOfBitsLeft = (byte) (nrOfRemainingBits - nrOfExtraBits);
                this.redexData_NrOfCompressedBits = (byte) nrOfBitsLeft;
                byte symbol = coder.symbols[index];
                if (hashTableIndex >= 0) {
                    this.redexData_hashTable[hashTableIndex] = (symbol & 255) << 24 | hashEntry;
                }

                if (nrOfBitsLeft <= 16) {
                    int compressedIndex = this.redexData_compressedIndex;
                    if (compressedIndex <= this.redexData_highestPhysicalUshort) {
                        nextTwentyFourBits = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, compressedIndex);
                    }

                    this.redexData_CompressedBits = afterExtraBits | nextTwentyFourBits << nrOfBitsLeft;
                    this.redexData_compressedIndex = compressedIndex + 2;
                    this.redexData_NrOfCompressedBits = (byte) (nrOfBitsLeft + 16);
                    if (coder.recalcCountdown-- == 0) {
                        MakeHuffmanCodes(coder);
                    }
                }

                ++coder.bandFrequencies[band];
                byte[] victims = coder.victims;
                int victim = victims[band] & 255;
                victims[band] = NextVictim[victim];
                byte[] symbols = coder.symbols;
                int victimSymbol = symbols[victim] & 255;
                byte[] symbolIndex = coder.symbolIndex;
                symbolIndex[victimSymbol] = (byte) index;
                symbolIndex[symbol & 255] = (byte) victim;
                symbols[victim] = symbol;
                symbols[index] = (byte) victimSymbol;
                this.redexData_historyBuffer[this.redexData_headPos++] = symbol;
                // Later bytes go through the hash check.
                skipHashCheck = false;
            }

            // The last requested byte has been produced.
            if (nrOfBytesToProduce == 1) {
                return;
            }
            --nrOfBytesToProduce;
        }

    }


    /**
     * Parses the drawing command stream byte by byte as it is expanded, only to pick the coder for
     * each field; a value is read only where it decides the shape of what follows. A command whose
     * payload is longer than this call's bytes keeps CurrentCommand and CurrentLength, so the next
     * call resumes it before reading new commands. Some errors set ThinwireParserErrorCode and
     * return at once, while the Continue methods set it without stopping the loop.
     */
    private void ExpandThinwireData() {
        boolean isCurrentCommandPositive;
        if ((this.redexData_CurrentCommand > 0) ) {
            isCurrentCommandPositive = true;
        } else { isCurrentCommandPositive = false; }

        // Resume a payload cut off by the previous call. An unfinished payload takes this call's
        // bytes first, and new commands are read only once it is done.
        if (isCurrentCommandPositive)
            this.ContinueCurrentCommand();

        // Each iteration reads one command byte and its fields.
        while(this.redexData_NrOfExpanderBytesRemaining > 0) {
            int command = ExpandByte(T_COMMAND) & 255;
            switch (command) {
                // INIT reads a flags byte, four bytes, a color-format byte, an unsigned XY and
                // five numbers.
                case CMD_TW2_INIT: {
                    int iFlags = ExpandByte(T_CONTROL) & 255;
                    ExpandBytes(T_NUMBER, 4);
                    int colorFormat = ExpandByte(T_CONTROL) & 255;
                    DecodeUintXy();
                    DecodeUint(T_SMALL_NUMBER);
                    DecodeUint(T_SMALL_NUMBER);
                    DecodeUint(T_NUMBER);
                    DecodeUint(T_NUMBER);
                    DecodeUint(T_NUMBER);
                    // Flags of 3 or more add an extension: a 16-bit length, another 16-bit value,
                    // and then that many bytes.
                    if (iFlags >= 3) {
                        int extraLength = DecodeUint16(T_NUMBER, T_NUMBER);
                        DecodeUint16(T_NUMBER, T_NUMBER);
                        ExpandBytes(T_NUMBER, extraLength);
                    }

                    // The color format sets how many bytes every later color field has, 1 for
                    // formats other than the two named here.
                    if (colorFormat == TW2_24BPP) {
                        this.redexData_NrOfColorBytes = 3;
                    } else if (colorFormat == TW2_15BPP) {
                        this.redexData_NrOfColorBytes = 2;
                    } else {
                        this.redexData_NrOfColorBytes = 1;
                    }
                    break;
                }
                case CMD_TW2_SET_MOUSE_POINTER: {
                    int iFlags = this.ExpandByte(T_CONTROL) & 255;
                    this.DecodeUintXy();
                    // Bit 0 clear adds a control byte, whose own bit 0 adds a handle, and then a
                    // handle; the final handle is always read.
                    if ((iFlags & 1) == 0) {
                        if ((this.ExpandByte(T_CONTROL) & 255 & 1) !=0) {
                            this.DecodeHandle();
                        }

                        this.DecodeHandle();
                    }

                    this.DecodeHandle();
                    break;
                }
                // These commands carry no fields.
                case CMD_TW2_HIDE_MOUSE_POINTER:
                case CMD_TW2_NULL_CLIP_REGION:
                case CMD_TW2_CHANGE_TEXT_MODE:
                case CMD_TW2_RESTORE_MOUSE_POINTER:
                    break;
                case CMD_TW2_SIMPLE_CLIP_REGION:
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    break;
                case CMD_TW2_COMPLEX_CLIP_REGION:
                    this.DecodeIntXy();
                    this.DecodeHandle();
                    break;
                case CMD_TW2_NEW_SOLID_BRUSH:
                case CMD_TW2_CHANGE_TEXT_COLOR:
                case CMD_TW2_CHANGE_TEXT_BACKGROUND_COLOR:
                    this.DecodeColor();
                    break;
                case CMD_TW2_NEW_PATTERN_BRUSH: {
                    int bitInfo = this.ExpandByte(T_CONTROL) & 255;
                    if ((bitInfo & PATTERN_BRUSH_CONTROL_BHAS_PALETTE) !=0) {
                        this.DecodeHandle();
                    }

                    this.DecodeHandle();
                    if ((bitInfo & PATTERN_BRUSH_CONTROL_BOFFSET) !=0) {
                        this.DecodeUintXy();
                    }
                    break;
                }
                case CMD_TW2_CHANGE_PALETTE:
                    this.ExpandByte(T_NUMBER);
                    this.DecodeHandle();
                    break;
                // The fills with a new color read the color first and then the same rectangle as
                // the plain fills.
                case CMD_TW2_SOLID_FILL_NEW_COLOR:
                case CMD_TW2_SOLID_FILL_NEW_COLOR_NO_CLIPPING:
                    this.DecodeColor();
                    // fall through
                case CMD_TW2_SOLID_FILL:
                case CMD_TW2_SOLID_FILL_NO_CLIPPING:
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    break;
                // The partial variant adds a rectangle before the fields it shares with
                // CMD_TW2_BITBLT_TRICK.
                case CMD_TW2_PARTIAL_BITBLT_TRICK:
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    // fall through
                case CMD_TW2_BITBLT_TRICK:
                    this.DecodeHandle();
                    this.DecodeIntXy();
                    break;
                case CMD_TW2_SCR_TO_SCR_BLT:
                    this.ExpandByte(T_CONTROL);
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    this.DecodeIntXy();
                    break;
                case CMD_TW2_BITBLT:
                    // The first control byte is a ROP, and only source ROPs carry the source
                    // fields.
                    if (IsSourceROP(this.ExpandByte(T_CONTROL) & 255)) {
                        int iFlags = this.ExpandByte(T_CONTROL) & 255;
                        if ((iFlags & BITBLT_SOURCE_BMP_CONTROL_BFROMREMOTESURFACE) !=0) {
                            this.DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                        } else {
                            if ((iFlags & BITBLT_SOURCE_BMP_CONTROL_BHAS_PALETTE) != 0) {
                                this.DecodeHandle();
                            }

                            this.DecodeHandle();
                        }

                        // The clip bit adds two unsigned XY fields whether the source is a remote
                        // surface or a handle.
                        if ((iFlags & BITBLT_SOURCE_BMP_CONTROL_BCLIP) != 0) {
                            this.DecodeUintXy();
                            this.DecodeUintXy();
                        }

                        this.DecodeIntXy();
                    } else {
                        this.DecodeIntXy();
                        this.DecodeUintXy();
                    }
                    break;
                case CMD_TW2_TEXTOUT: {
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    // One glyph more than the count byte, each handle two bytes: a count byte of 4
                    // means 5 glyphs and 10 bytes.
                    int nrOfGlyphs = (this.ExpandByte(T_SMALL_NUMBER) & 255) + 1;
                    this.DecodeIntXy();
                    this.redexData_CurrentCommand = CMD_TW2_TEXTOUT;
                    this.redexData_CurrentLength = nrOfGlyphs * 2;
                    // The glyph handles may run past this call, so ContinueTextout takes as many
                    // as fit.
                    this.ContinueTextout();
                    break;
                }
                case CMD_TW2_DRAW_PATH: {
                    // An optional color and an optional mix byte come before the signed XY that
                    // all paths share.
                    int controlByte = this.ExpandByte(T_CONTROL) & 255;
                    if ((controlByte & PATH_CONTROL_COLORCHANGE) != 0) {
                        this.DecodeColor();
                    }

                    if ((controlByte & PATH_CONTROL_MIXCHANGE) != 0) {
                        this.ExpandByte(T_NUMBER);
                    }

                    this.DecodeIntXy();
                    // With bit 128 the path data is inline; otherwise a handle follows the XY.
                    if ((controlByte & PATH_CONTROL_NOT_CACHED) != 0) {
                        switch (controlByte & PATH_CONTROL_TYPE) {
                            case PATH_TYPE_STRIPS: {
                                // Strips: the count byte plus one strips, each with a byte and
                                // then a bound-count byte plus one bounds. A bound byte whose low
                                // six bits are zero is followed by a number.
                                int nrOfStrips = (this.ExpandByte(T_NUMBER) & 255) + 1;
                                int nStrip = 0;

                                while (nStrip < nrOfStrips) {
                                    this.ExpandByte(T_NUMBER);
                                    int nrOfBoundsInStrip = (this.ExpandByte(T_NUMBER) & 255) + 1;
                                    int nBound = 0;

                                    while (nBound < nrOfBoundsInStrip) {
                                        int boundControlByte = this.ExpandByte(T_NUMBER) & 63;
                                        if (boundControlByte == 0) {
                                            this.DecodeUint(T_NUMBER);
                                        }
                                        nBound++;
                                    }
                                    nStrip++;
                                }
                                break;
                            }
                            case PATH_TYPE_SEGMENTS: {
                                // Segments: a 16-bit count plus one, with two signed XY fields
                                // each.
                                int nrOfBounds = this.DecodeUint16(T_NUMBER, T_SMALL_NUMBER) + 1;
                                for (int i = 0; i < nrOfBounds; ++i) {
                                    this.DecodeIntXy();
                                    this.DecodeIntXy();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        this.DecodeHandle();
                    }
                    break;
                }
                case CMD_TW2_CACHE_NEW_OBJECT:
                case CMD_TW2_CACHE_NEW_OBJECT_INCOMPLETE:
                case CMD_TW2_CACHE_EXTEND_OBJECT:
                case CMD_TW2_CACHE_EXTEND_OBJECT_INCOMPLETE: {
                    // The number gives the bytes that follow it, and the header bytes below are
                    // charged against it.
                    int iFlags = this.DecodeUint(T_NUMBER);
                    this.redexData_CurrentLength = iFlags;
                    this.redexData_CurrentCommand = command;
                    // Lightweight parsing skips the type bytes too, so the whole length goes
                    // through as object bytes.
                    if (this.redexData_UseLightweightObjectParsing) {
                        this.ContinueGeneralObject();
                        break;
                    }
                    // True for CMD_TW2_CACHE_NEW_OBJECT and its incomplete variant: (166-166)&2
                    // and (167-166)&2 are 0, and 0^2 is non-zero, while 168 and 169 give 2^2 = 0.
                    boolean bIsFirstMessage = (command - CMD_TW2_CACHE_NEW_OBJECT & 2 ^ 2) != 0;
                    if (bIsFirstMessage) {
                        // A first message starts with the object type byte, which is charged to
                        // the length; extend messages reuse the stored type.
                        int byteValue = this.ExpandByte(T_CONTROL) & 255;
                        --iFlags;
                        byte objectType = this.redexData_CurrentObjectType = (byte) byteValue;
                        this.redexData_CurrentSubLength = 0;
                        this.redexData_CurrentLength = iFlags;
                        if (byteValue == TW2_CACHE_OBJ_ID_BITMAP) {
                            int bitInfo = this.ExpandByte(T_CONTROL) & 255;
                            --iFlags;
                            // The high nibble is the codec and the low nibble the bitmap type.
                            // 0x35 gives codec 3, the JPEG id, and type 5, 24 bits, so no start
                            // method runs and the body passes through.
                            byte codecId = (byte) (bitInfo >>> 4);
                            byte bToStart = (byte) (bitInfo & 15);
                            this.redexData_CurrentBitmapType = bToStart;
                            this.redexData_CurrentCodecID = codecId;
                            this.redexData_CurrentLength = iFlags;
                            // Only 8-bit, 16-bit and non-JPEG 24-bit bitmaps have a header parsed
                            // by a start method.
                            switch (bToStart) {
                                case TW2_1BPP:
                                case TW2_4BPP:
                                    break;
                                case TW2_8BPP:
                                    this.StartBitmap8BPP();
                                    break;
                                case TW2_15BPP:
                                    this.StartBitmap16BPP();
                                    break;
                                case TW2_24BPP:
                                    if (codecId != BMP_CODEC_ID_JPEG_LOSSY) {
                                        this.StartBitmap24BPP();
                                    }
                                    break;
                                // An unknown bitmap type stops parsing with error 2.
                                default:
                                    this.redexData_ThinwireParserErrorCode = 2;
                                    return;
                            }
                        } else {
                            switch (objectType) {
                                case TW2_CACHE_OBJ_ID_1BPP_GLYPH:
                                case TW2_CACHE_OBJ_ID_RGB_PALETTE:
                                case TW2_CACHE_OBJ_ID_INDEX_PALETTE:
                                case TW2_CACHE_OBJ_ID_STRIP:
                                case TW2_CACHE_OBJ_ID_SEGMENT:
                                    break;
                                case TW2_CACHE_OBJ_ID_COMPLEX_RECT_REGION:
                                    this.StartComplexClipRegion();
                                    break;
                                default:
                                    this.redexData_ThinwireParserErrorCode = 3;
                                    return;
                            }
                        }
                    }
                    // Parse as much of the body as this call allows, using the stored types;
                    // extend messages come straight here.
                    this.ContinueCurrentCommand();
                    break;
                }
                case CMD_TW2_CACHE_WRITE_DISK_OBJECTS: {
                    // The byte times ten gives the payload length, so 3 gives 30 bytes.
                    int iFlags = (this.ExpandByte(T_SMALL_NUMBER) & 255) * 10;
                    this.redexData_CurrentCommand = CMD_TW2_CACHE_WRITE_DISK_OBJECTS;
                    this.redexData_CurrentLength = iFlags;
                    this.ContinueGeneralObject();
                    break;
                }
                case CMD_TW2_CACHE_READ_DISK_OBJECT:
                    this.DecodeUint(T_NUMBER);
                    this.ExpandBytes(T_NUMBER, 8);
                    break;
                case CMD_TW2_CACHE_PURGE_MEMORY_CACHE:
                case CMD_TW2_HANDLE_DISAMBIGUATION_DATA: {
                    // The number counts bits, rounded up to bytes, so 9 gives 2.
                    int iFlags = (this.DecodeUint(T_NUMBER) + 7) / 8;
                    // Both commands are stored as the purge command, which
                    // DoContinueCurrentCommand passes through as plain bytes.
                    this.redexData_CurrentCommand = CMD_TW2_CACHE_PURGE_MEMORY_CACHE;
                    this.redexData_CurrentLength = iFlags;
                    this.ContinueGeneralObject();
                    break;
                }
                case CMD_TW2_START_STOPWATCH:
                    this.DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                    break;
                case CMD_TW2_STOP_STOPWATCH:
                    this.DecodeUint16(T_NUMBER, T_SMALL_NUMBER);
                    break;
                case CMD_TW2_CACHE_RECOVERY_MARKER:
                    this.ExpandBytes(T_NUMBER, 20);
                    break;
                case CMD_TW2_SAVE_SCREEN_BITS:
                    this.ExpandByte(T_SMALL_NUMBER);
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    break;
                case CMD_TW2_RESTRORE_AND_FREE_SCREEN_BITS:
                case CMD_TW2_FREE_SCREEN_BITS:
                    this.ExpandByte(T_SMALL_NUMBER);
                    break;
                case CMD_TW2_CREATE_SURFACE:
                    this.DecodeUint(T_NUMBER);
                    this.DecodeUintXy();
                    break;
                case CMD_TW2_DELETE_SURFACE:
                case CMD_TW2_CHANGE_SURFACE:
                    this.DecodeUint(T_NUMBER);
                    break;
                case CMD_TW2_BITBLT_SPEEDBROWSE:
                    this.ExpandBytes(T_NUMBER, 4);
                    this.DecodeIntXy();
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    break;
                case CMD_TW2_CREATE_SPEEDBROWSE_IMAGE:
                    this.ExpandBytes(T_NUMBER, 4);
                    this.ExpandByte(T_CONTROL);
                    this.ExpandBytes(T_NUMBER, 4);
                    this.ExpandByte(T_CONTROL);
                    break;
                case CMD_TW2_DELETE_SPEEDBROWSE_IMAGE:
                    this.ExpandBytes(T_NUMBER, 4);
                    break;
                case CMD_TW2_ASSOCIATE_SPEEDBROWSE_DATA_CHUNK:
                    this.ExpandBytes(T_NUMBER, 4);
                    this.ExpandBytes(T_NUMBER, 4);
                    break;
                case CMD_TW2_ACTIVATE_THINWIRE_REDUCER:
                    this.ExpandBytes(T_CONTROL, 16);
                    // The level byte comes after 16 bytes.
                    this.redexData_ThinwireParserLevel = this.ExpandByte(T_CONTROL) & 255;
                    if (this.redexData_ThinwireParserLevel > MAX_SUPPORTED_PARSER_LEVEL) {
                        this.redexData_ThinwireParserErrorCode = 1;
                        return;
                    }
                    break;
                case CMD_TW2_STRETCHIMAGE_SPEEDBROWSE:
                    this.ExpandBytes(T_NUMBER, 4);
                    this.ExpandByte(T_CONTROL);
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    this.DecodeIntXy();
                    this.DecodeUintXy();
                    break;
                case CMD_TW2_END_OF_FRAME:
                    this.ExpandByte(T_CONTROL);
                    break;
                case CMD_TW2_LVB_CHECK_DATA:
                    // The count byte plus one bytes follow.
                    this.ExpandBytes(T_NUMBER, (this.ExpandByte(T_NUMBER) & 255) + 1);
                    break;
                case CMD_TW2_FRAME_METRICS:
                    // Exactly as many bytes as the count byte says follow.
                    this.ExpandBytes(T_NUMBER, this.ExpandByte(T_NUMBER) & 255);
                    break;
                case CMD_TW2_GRADIENT_FILL: {
                    int iFlags = this.DecodeUint(T_NUMBER);
                    this.redexData_CurrentCommand = CMD_TW2_GRADIENT_FILL;
                    this.redexData_CurrentLength = iFlags;
                    this.ContinueGeneralObject();
                    break;
                }
                default:
                    // An unknown command is logged and parsing stops with error 4.
                    Logger2.info("V3Coder", "Command not Parsed Hex:"+ Integer.toHexString(command));
                    this.redexData_ThinwireParserErrorCode = 4;
                    return;
            }
        }

    }


    /**
     * Resets a coder: identity symbol order, victims at the start of the next lower band, initial
     * frequencies and recalcLimit 50. It then builds the codes, so the countdown starts at 50 and
     * the limit moves to 75.
     */
    private void InitCoder(CODER c) {
        int i = 0;

        byte symbol;
        for(i = 0; i < 256; ++i) {
            symbol = (byte) i;
            c.symbols[i] = symbol;
            c.symbolIndex[i] = symbol;
        }

        for(i = 0; i < NR_OF_BANDS; ++i) {
            if (i == 0) {
                c.victims[i] = 0;
            } else {
                // Band b's victim starts at the first index of band b-1, and bands 0 and 1 both
                // start at index 0.
                c.victims[i] = (byte) StartOfBand[i - 1];
            }

            c.bandFrequencies[i] = InitialFrequency[i];
        }


        c.recalcLimit = 50;
        MakeHuffmanCodes(c);
    }


    /**
     * Looks up each nibble of the ROP byte in SpecialRopCode and returns false only when both
     * nibbles are flagged. Rop 0x00 hits the flagged entry 0 twice and gives false, while 0x12
     * gives true because entries 1 and 2 are not flagged.
     */
    private static boolean IsSourceROP(int rop) {
        byte b0 = SpecialRopCode[rop >>> 4 & 15];
        byte b1 = SpecialRopCode[rop & 15];
        return (b0 & b1) == 0;
    }


    /**
     * Little-endian 16-bit read at any offset; it reads index+1 as well.
     */
    private int LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(byte[] b, int index) {
        int ch1 = b[index];
        int ch2 = b[index + 1];
        return (ch1 & 255) | (ch2 & 255) << 8;
    }


    /**
     * Rebuilds the coder's band codes from bandFrequencies. The nine leaves are sorted by weight
     * into a list, the two lightest nodes are merged seven times, and the last two nodes become
     * the root's children. Each band's code is then read from leaf to root, after which the
     * frequencies are halved and the rebuild interval grows.
     */
    private void MakeHuffmanCodes(CODER c) {
        NODE[] nodeTable = this.redexData_Nodes;
        int[] BandFrequencies = c.bandFrequencies;
        byte[][] BandCodes = c.bandCodes;
        byte[] decodeTable = c.decodeTable;
        boolean bIsReducer = this.redexData_Reducer;
        int lowestNode = 0;
        int highestNode = 0;
        int nextNodeIndex = 1;

        // The first band starts the sorted list alone, as both its lightest and its heaviest node.
        nodeTable[0].weight = BandFrequencies[0];
        nodeTable[0].parent = -1;

        // sort the bands by frequency into a list linked through "parent"
        for (int band = 1; band < NR_OF_BANDS; ++band) {
            int bandFrequency = BandFrequencies[band];
            // A weight no larger than the lightest goes in front, so ties put later bands first; a
            // weight at least as heavy as the heaviest goes at the end.
            if (bandFrequency <= nodeTable[lowestNode].weight) {
                nodeTable[nextNodeIndex].parent = lowestNode;
                lowestNode = nextNodeIndex;
            } else if (bandFrequency >= nodeTable[highestNode].weight) {
                nodeTable[highestNode].parent = nextNodeIndex;
                highestNode = nextNodeIndex;
            } else {
                // Otherwise walk from the lightest node until one at least as heavy is found, and
                // insert before it.
                int nextNode = nodeTable[lowestNode].parent;
                int previousNode = lowestNode;

                while (bandFrequency > nodeTable[nextNode].weight) {
                    previousNode = nextNode;
                    nextNode = nodeTable[nextNode].parent;
                }

                nodeTable[previousNode].parent = nextNodeIndex;
                nodeTable[nextNodeIndex].parent = nextNode;
            }

            nodeTable[nextNodeIndex].weight = bandFrequency;
            nodeTable[nextNodeIndex].child = -1;
            ++nextNodeIndex;
        }

        // repeatedly merge the two lightest nodes
        for (int band = 2; band < NR_OF_BANDS; ++band) {
            // Merge the two lightest: the lightest takes branch bit 0, the next takes 1, and both
            // point at the new node.
            int secondNode = nodeTable[lowestNode].parent;
            int thirdNode = nodeTable[secondNode].parent;
            nodeTable[lowestNode].child = nextNodeIndex;
            nodeTable[lowestNode].branchBit = 0;
            nodeTable[secondNode].child = nextNodeIndex;
            nodeTable[secondNode].branchBit = 1;
            int mergedWeight = nodeTable[lowestNode].weight + nodeTable[secondNode].weight;
            // The merged node goes in front of the third node if it is no heavier; otherwise it
            // goes at the end or at its sorted place, and the third node becomes the new lightest.
            if (mergedWeight <= nodeTable[thirdNode].weight) {
                nodeTable[nextNodeIndex].parent = thirdNode;
                lowestNode = nextNodeIndex;
            } else {
                if (mergedWeight >= nodeTable[highestNode].weight) {
                    nodeTable[highestNode].parent = nextNodeIndex;
                    highestNode = nextNodeIndex;
                } else {
                    int nextNode = nodeTable[thirdNode].parent;
                    int previousNode = thirdNode;

                    while (mergedWeight > nodeTable[nextNode].weight) {
                        previousNode = nextNode;
                        nextNode = nodeTable[nextNode].parent;
                    }

                    nodeTable[previousNode].parent = nextNodeIndex;
                    nodeTable[nextNodeIndex].parent = nextNode;
                }
                lowestNode = thirdNode;
            }

            nodeTable[nextNodeIndex].weight = mergedWeight;
            nodeTable[nextNodeIndex].child = -1;
            ++nextNodeIndex;
        }

        // Two nodes remain after seven merges, and they hang directly below the root, which has no
        // node of its own.
        nodeTable[lowestNode].child = -1;
        nodeTable[lowestNode].branchBit = 0;
        nodeTable[highestNode].child = -1;
        nodeTable[highestNode].branchBit = 1;

        for (int band = 0; band < NR_OF_BANDS; ++band) {
            int node = band;
            int code = 0;
            int codeLength = 0;

            // The leaf's bit is shifted up as each ancestor's bit is added below it, so the bit
            // next to the root ends lowest and is read first from the least significant end of the
            // stream. Bits 1, 0, 1 from the leaf upward give code 5 with length 3.
            do {
                code = code << 1 | nodeTable[node].branchBit;
                node = nodeTable[node].child;
                ++codeLength;
            } while (node >= 0);

            byte nrOfExtraBits = NrOfExtraBits[band];
            BandCodes[band][0] = (byte) codeLength;
            BandCodes[band][1] = (byte) code;
            BandCodes[band][2] = nrOfExtraBits;
            BandCodes[band][3] = (byte) ((1 << nrOfExtraBits) - 1);
            // Reducers never decode, so they skip the table.
            if (!bIsReducer) {
                int iJump = 1 << codeLength;
                // Every byte whose low codeLength bits equal the code maps to this band: length 3
                // and code 5 fill 5, 13, 21 and so on, 32 entries.
                for (int i = code; i < 256; i += iJump) {
                    decodeTable[i] = (byte) (codeLength << 4 | band);
                }
            }
        }

        for (int band = 0; band < NR_OF_BANDS; ++band) {
            // Halve and add one, so 9 becomes 5 and 1 stays 1, and older counts fade.
            BandFrequencies[band] = (BandFrequencies[band] >>> 1) + 1 & '\uffff';
        }

        // The countdown restarts at the current limit, which then grows by half up to 500: 50, 75,
        // 112, 168, 252, 378, then 500.
        int recalcLimit = c.recalcLimit;
        c.recalcCountdown = recalcLimit;
        if (recalcLimit < 500) {
            c.recalcLimit = recalcLimit * 3 >>> 1;
            if (c.recalcLimit > 500) {
                c.recalcLimit = 500;
            }
        }
    }


    /**
     * Points the bit reader at a new compressed block and loads 32 bits. If the previous call
     * ended inside a string, the block opens with a continuation bit; when that bit is 0, a
     * further length follows in the same format as in ExpandByte. That length becomes StringLength
     * directly, since no byte of it has been produced yet. Returns false, with ExpanderErrorCode
     * set, when the length is malformed or too long.
     */
    private boolean RestartExpander(byte[] aCompressedData, int anInitialCompressedIndex, int aNrOfExpanderBytesRemaining, int aHighestPhysicalUshort) {
        this.redexData_compressedData = aCompressedData;
        this.redexData_compressedIndex = anInitialCompressedIndex;
        this.redexData_NrOfExpanderBytesRemaining = aNrOfExpanderBytesRemaining;
        this.redexData_highestPhysicalUshort = aHighestPhysicalUshort;
        int fetchedBytes = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(aCompressedData, anInitialCompressedIndex);
        this.redexData_compressedIndex += 2;
        this.redexData_CompressedBits = fetchedBytes;
        // Beyond the bound, the first word is reused for the upper half.
        if (this.redexData_compressedIndex <= aHighestPhysicalUshort) {
            fetchedBytes = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex);
        }

        this.redexData_compressedIndex += 2;
        this.redexData_CompressedBits |= fetchedBytes << 16;
        this.redexData_NrOfCompressedBits = 32;

        // No open string, so there is nothing more to read.
        if (this.redexData_StringLength == -1) {
            return true;
        }

        // a string was still open at the end of the previous packet
        if ((this.redexData_CompressedBits & 1) != 0) {
            // Bit 1: the string ended at the block boundary, so the next byte is coded without a
            // hash lookup.
            this.redexData_CompressedBits >>>= 1;
            this.redexData_NrOfCompressedBits = (byte) (32 - 1);
            this.redexData_StringLength = 0;
            return true;
        }

        this.redexData_CompressedBits >>>= 1;
        this.redexData_NrOfCompressedBits = (byte) (32 - 1);
        // Bit 0: the string goes on, and seven zero bits select the long form.
        int iLengthOfString = this.redexData_CompressedBits & 127;
        int stringLength;
        if (iLengthOfString == 0) {
            stringLength = 0;
            int consumedBits = 0;
            do {
                this.redexData_CompressedBits >>>= 7;
                stringLength |= (this.redexData_CompressedBits & 127) << consumedBits;
                this.redexData_CompressedBits >>>= 7;
                byte nrOfRemainingBits = this.redexData_NrOfCompressedBits -= 14;
                consumedBits += 7;
                // Same two-group limit as in ExpandByte.
                if (consumedBits >= 21) {
                    this.redexData_ExpanderErrorCode = 1;
                    return false;
                }

                if (nrOfRemainingBits <= 16) {
                    if (this.redexData_compressedIndex <= aHighestPhysicalUshort) {
                        fetchedBytes = LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex);
                    }

                    this.redexData_CompressedBits |= fetchedBytes << this.redexData_NrOfCompressedBits;
                    this.redexData_compressedIndex += 2;
                    this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
                }

                iLengthOfString = this.redexData_CompressedBits & 127;
            } while (iLengthOfString == 0);

            this.redexData_CompressedBits >>>= StringDecodingNrOfBits[iLengthOfString];
            this.redexData_NrOfCompressedBits -= StringDecodingNrOfBits[iLengthOfString];
            stringLength |= (this.redexData_CompressedBits & StringDecodingExtraBitsMask[iLengthOfString] | StringDecodingBaseIndex[iLengthOfString]) << consumedBits;
            // Only the long form can exceed the limit; a short length is at most 127.
            if (stringLength > this.redexData_MaxVirtualWriteLength) {
                this.redexData_ExpanderErrorCode = 2;
                return false;
            }
        } else {
            this.redexData_CompressedBits >>>= StringDecodingNrOfBits[iLengthOfString];
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits - StringDecodingNrOfBits[iLengthOfString]);
            stringLength = this.redexData_CompressedBits & StringDecodingExtraBitsMask[iLengthOfString] | StringDecodingBaseIndex[iLengthOfString];
        }

        // Drop the extra bits and top up the reservoir.
        this.redexData_CompressedBits >>>= StringDecodingNrOfExtraBits[iLengthOfString];
        if ((this.redexData_NrOfCompressedBits -= StringDecodingNrOfExtraBits[iLengthOfString]) <= 16) {
            int refill = this.redexData_compressedIndex <= aHighestPhysicalUshort
                    ? LOAD_LITTLE_ENDIAN_USHORT_UNALIGNED(this.redexData_compressedData, this.redexData_compressedIndex) : fetchedBytes;
            this.redexData_CompressedBits = refill << this.redexData_NrOfCompressedBits | this.redexData_CompressedBits;
            this.redexData_compressedIndex += 2;
            this.redexData_NrOfCompressedBits = (byte) (this.redexData_NrOfCompressedBits + 16);
        }

        // Bytes still to copy from matchPos, which was kept from the previous call.
        this.redexData_StringLength = stringLength;
        return true;
    }


    /**
     * Writes the low byte, then the high byte.
     */
    private void STORE_LITTLE_ENDIAN_USHORT_UNALIGNED(short aNumber, byte[] aBuffer, int anOffset) {
        aBuffer[anOffset] = (byte)aNumber;
        aBuffer[anOffset + 1] = (byte)(aNumber >>> 8 & 255);
    }


    private void StartBitmap16BPP() {
        this.DoStartBitmap16BPP();
    }


    private void StartBitmap24BPP() {
        this.DoStartBitmap24BPP();
    }


    private void StartBitmap8BPP() {
        this.DoStartBitmap8BPP();
    }


    private void StartComplexClipRegion() {
        this.DoStartComplexClipRegion();
    }


    /**
     * Sizes all buffers from aHistoryBits: a history of 2^aHistoryBits bytes with 4 reserved at
     * the front, a hash table of 2^(aHistoryBits-3) entries, and the masks that pack positions and
     * check bits into entries. With 16, the check mask covers bits 16 to 23, which hold the second
     * previous byte.
     */
    private void initReducerExpander(byte aHistoryBits, int aNrOfCoders, boolean aReducerFlag) {
        int nHashBits = aHistoryBits - 3;
        int nHistoryBufferLength = 1 << aHistoryBits;
        this.redexData_coders = new CODER[aNrOfCoders];
        int i;
        this.redexData_HistoryBufferLength = nHistoryBufferLength - 4;
        // One byte more than the usable length plus the four reserved front bytes.
        this.redexData_historyBuffer = new byte[this.redexData_HistoryBufferLength + 1 + 4];
        this.redexData_HistoryBufferMask = nHistoryBufferLength - 1;
        i = 1 << nHashBits;
        this.redexData_hashTable = new int[i];
        // (32 - hash bits) | 1, which is 19 for 16 history bits.
        this.redexData_HashShift = 32 - nHashBits | 1;
        this.redexData_HashTableMask = (i - 1);
        this.redexData_StringLength = -1;
        // The first byte is written at 4, leaving three readable context bytes before it.
        this.redexData_headPos = 4;
        // Bits from aHistoryBits up to 23, above the position field and below the predicted byte.
        this.redexData_CheckMask = this.redexData_HistoryBufferMask ^ 16777215;
        this.redexData_Reducer = aReducerFlag;
        this.redexData_DefaultNrOfCoders = aNrOfCoders;
        this.redexData_UseLightweightObjectParsing = false;

        int index;
        for(index = 0; index < this.redexData_Nodes.length; ++index) {
            this.redexData_Nodes[index] = new NODE();
        }

        for(index = 0; index < this.redexData_coders.length; ++index) {
            this.redexData_coders[index] = new CODER();
        }
    }


    /**
     * Guesses whether data will compress by measuring how far back, on average, each byte value
     * last occurred. Short inputs are always accepted; otherwise a mean distance under 190 means
     * yes. Bytes of a single repeated value have distance 1 and pass, while uniformly random bytes
     * average about 256 and fail.
     */
    boolean isCompressible(byte [] b, int offset, int length) {
        int pos = 256;
        int hist[] = new int[256];
        // Below 350 bytes no estimate is made.
        if (length < 350)
            return true;

        // Each value starts as if last seen at the position equal to its own value, so its first
        // real occurrence has a finite distance.
        for (int i = 0; i < 256; i += 4) {
            hist[i] = i;
            hist[i + 1] = i + 1;
            hist[i + 2] = i + 2;
            hist[i + 3] = i + 3;
        }

        int end = length + 252;
        // The first 128 bytes, at positions 256 to 383, only record positions.
        while (pos < 384) {
            hist[b[offset++] & 255] = pos++;
            hist[b[offset++] & 255] = pos++;
            hist[b[offset++] & 255] = pos++;
            hist[b[offset++] & 255] = pos++;
        }

        // sum of the distances to the previous occurrence of each byte value
        int start = pos;
        int distanceSum = 0;
        // Four bytes per step until pos reaches length + 252; since pos began at 256, this reads
        // fewer than length bytes in all.
        while (pos < end) {
            distanceSum -= hist[b[offset] & 255];
            hist[b[offset++] & 255] = pos++;
            distanceSum -= hist[b[offset] & 255];
            hist[b[offset++] & 255] = pos++;
            distanceSum -= hist[b[offset] & 255];
            hist[b[offset++] & 255] = pos++;
            distanceSum -= hist[b[offset] & 255];
            hist[b[offset++] & 255] = pos++;
        }

        int count = pos - start;
        // distanceSum holds minus the sum of previous positions. Adding roughly the sum of current
        // positions, (start + pos) * count / 2, and dividing by count gives the mean distance.
        return (distanceSum + ((start + pos) * count >> 1)) / count < 190;
    }


    /**
     * Expands aNrOfBytesToExpand bytes from aCompressedData into the history buffer and describes
     * them in anExpandedData as a range of historyBuffer. Thinwire-channel data is parsed command
     * by command, and other channels use the single named coder. After the result fields are
     * filled, any error code, a byte count that does not come out exact, or output over
     * MaxVirtualWriteLength becomes a V3ExpanderException.
     */
    void expand(int aChannel, byte aCoderIndex, byte[] aCompressedData, int anInitialCompressedIndex, int aCompressedDataLength, int aNrOfBytesToExpand, V3ExpandedData anExpandedData) throws V3ExpanderException {
        this.redexData_ThinwireParserErrorCode = 0;
        this.redexData_ExpanderErrorCode = 0;
        // Room left before the end of the usable history.
        int nDistance = this.redexData_HistoryBufferLength + 4 - this.redexData_headPos;
        int nInitialHeadPos;
        // With little room, start again at 4 before expanding.
        if (nDistance <= FORCE_WRAP_DISTANCE) {
            this.redexData_headPos = 4;
        } else if (aNrOfBytesToExpand > nDistance) {
            this.redexData_ExpanderErrorCode = 98;
            throw new V3ExpanderException("WRAP ERROR distance = " + nDistance + ", nrOfBytesToMake = " + aNrOfBytesToExpand + "\n");
        }

        nInitialHeadPos = this.redexData_headPos;
        try {
            if (!this.RestartExpander(aCompressedData, anInitialCompressedIndex, aNrOfBytesToExpand, aCompressedDataLength)) {
                throw new V3ExpanderException("Could not restart expander");
            }

            if (aChannel == V3_SPECIAL_THINWIRE_CHANNEL) {
                this.ExpandThinwireData();
            } else {
                this.ExpandBytes(aCoderIndex, aNrOfBytesToExpand);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new V3ExpanderException("Compressed data out of range: " + e.getMessage());
        }

        this.redexData_InString = this.redexData_StringLength != -1;
        anExpandedData.nrOfBytesConsumed = this.redexData_compressedIndex - anInitialCompressedIndex - ((this.redexData_NrOfCompressedBits & 255) >>> 3);
        anExpandedData.start = nInitialHeadPos;
        anExpandedData.length = this.redexData_headPos - nInitialHeadPos;
        anExpandedData.data = this.redexData_historyBuffer;
        if (this.redexData_ExpanderErrorCode != 0) {
            throw new V3ExpanderException("EXPANDER ERROR "+ this.redexData_ExpanderErrorCode);
        } else if (this.redexData_ThinwireParserErrorCode != 0) {
            throw new V3ExpanderException("THINWIRE PARSER ERROR " + this.redexData_ThinwireParserErrorCode);
        } else if (this.redexData_NrOfExpanderBytesRemaining != 0) {
            throw new V3ExpanderException("TERMINATION ERROR");
        }else if (anExpandedData.length > this.redexData_MaxVirtualWriteLength) {
            this.redexData_ExpanderErrorCode = 99;
            throw new V3ExpanderException("Generated too much data (" + anExpandedData.length + " bytes)");
        }
    }


    boolean initCoders(int nrOfCoders, int aMaxVirtualWriteLength) {
        if (nrOfCoders > this.redexData_DefaultNrOfCoders) {
            int nHistoryBufferExtraSize = (nrOfCoders - this.redexData_DefaultNrOfCoders) * 860;
            if (nHistoryBufferExtraSize >= this.redexData_HistoryBufferLength >>> 1) {
                return false;
            }

            this.redexData_HistoryBufferLength -= nHistoryBufferExtraSize;
            CODER[] newCoderArray = new CODER[nrOfCoders];
            int oldLength = this.redexData_coders.length;
            System.arraycopy(this.redexData_coders, 0, newCoderArray, 0, oldLength);
            this.redexData_coders = newCoderArray;

            for(int ii=oldLength; ii<this.redexData_coders.length; ++ii) {
                this.redexData_coders[ii] = new CODER();
            }
        }

        for(int ii=0; ii<nrOfCoders; ++ii) {
            this.InitCoder(this.redexData_coders[ii]);
        }

        this.redexData_ActualNrOfCoders = nrOfCoders;
        this.redexData_MaxVirtualWriteLength = aMaxVirtualWriteLength;
        this.redexData_FullyInitialized = true;

        return true;
    }


    void reduce(int compressionLevel, int aCoderIndex, byte[] aData, int anInitialDataIndex, int aDataLength, byte[] aBuffer, int anInitialBufferIndex, int aBufferLength, V3ReducedData aReducedData) {
        int historyBufferLength = this.redexData_HistoryBufferLength;
        int nDataLeft = historyBufferLength + 4 - this.redexData_headPos;
        if (nDataLeft <= FORCE_WRAP_DISTANCE) {
            this.redexData_headPos = 4;
            nDataLeft = aDataLength;
        } else if (aDataLength <= nDataLeft) {
            nDataLeft = aDataLength;
        }

        int dataFinger = anInitialDataIndex + nDataLeft;
        byte[] outputBuffer;
        int bufferInc;
        if (aBuffer == null) {
            outputBuffer = this.redexData_DummyOutputBuffer;
            bufferInc = 0;
            aBufferLength = 134217727;
            anInitialBufferIndex = 0;
        } else {
            outputBuffer = aBuffer;
            bufferInc = 2;
        }

        int bufferEnd = aBufferLength + anInitialBufferIndex;
        CODER anCoder = this.redexData_coders[aCoderIndex];
        int hpos = this.redexData_headPos;
        int hbLim = historyBufferLength + 4;
        int hashShift = this.redexData_HashShift;
        int hashTableMask = this.redexData_HashTableMask;
        int histMask = this.redexData_HistoryBufferMask;
        int checkMask = this.redexData_CheckMask;
        aReducedData.nrOfBytesConsumed = 0;
        aReducedData.nrOfBytesGenerated = 0;
        int spaceLeft = bufferEnd - anInitialBufferIndex - 1;
        if (spaceLeft < 6) {
            return;
        }

        int dataRemaining = dataFinger - anInitialDataIndex;
        int halfSpace = spaceLeft >>> 1;
        int dataRegionMax = anInitialDataIndex + (dataRemaining > halfSpace ? halfSpace : dataRemaining);
        int dataRegionPos = anInitialDataIndex;
        int outputPos = anInitialBufferIndex;
        int matchPos = -1;
        int stringStart = -1;
        boolean stringMatched = false;
        int outputShift = 0;
        byte stringBits = -1;
        int outputValue = 0;
        byte lookahead = 0;
        int expanderState = INITIAL;

        while (true) {
            encodeByte:
            {
                endOfString:
                {
                    switch (expanderState) {
                        case INITIAL:
                            if (this.redexData_InString) {
                                matchPos = this.redexData_matchPos;
                                lookahead = aData[dataRegionPos];
                                if (lookahead == this.redexData_historyBuffer[matchPos] && matchPos < hbLim) {
                                    stringStart = matchPos;
                                    outputShift = 1;
                                    expanderState = NEXT_STRING_BYTE;
                                    continue;
                                }
                                outputShift = 1;
                                outputValue = 1;
                                expanderState = UNMATCHED_BYTE;
                                continue;
                            }
                            expanderState = NEXT_BYTE;
                            continue;
                        case NEXT_SECTION: {
                            int available = dataFinger - dataRegionPos;
                            int half = spaceLeft >>> 1;
                            if (available > half) {
                                available = half;
                            }
                            dataRegionMax = dataRegionPos + available;
                            if (stringMatched) {
                                lookahead = aData[dataRegionPos];
                                if (this.redexData_historyBuffer[matchPos] == lookahead && matchPos < hbLim) {
                                    expanderState = NEXT_STRING_BYTE;
                                    stringMatched = false;
                                    break;
                                }
                                expanderState = END_OF_STRING;
                                stringMatched = false;
                                continue;
                            }
                            expanderState = NEXT_BYTE;
                            continue;
                        }
                        case NEXT_BYTE:
                        case UNMATCHED_BYTE:
                            break encodeByte;
                        case NEXT_STRING_BYTE:
                            break;
                        case END_OF_STRING:
                            break endOfString;
                        case END_OF_SECTION_IN_STRING: {
                            // estimate the bits still needed to encode the open string
                            int distance = matchPos - stringStart + 10;
                            stringBits = distance < 128 ? StringEncodingNrOfBits[distance] : distance < 16384 ? (byte) 32 : (byte) 48;
                            stringMatched = true;
                        }
                        // fall through
                        case END_OF_SECTION:
                            if (dataRegionPos < dataFinger) {
                                spaceLeft = bufferEnd - outputPos - (outputShift + stringBits + 7 >>> 3);
                                if (spaceLeft >= 6) {
                                    expanderState = NEXT_SECTION;
                                    continue;
                                }
                            }
                        // fall through
                        case FINISH:
                            this.redexData_headPos = hpos;
                            if (stringMatched) {
                                int stringLength = matchPos - stringStart;
                                while (stringLength >= 128) {
                                    byte groupShift = (byte) (outputShift + 7);
                                    outputValue |= (stringLength & 127) << groupShift;
                                    outputShift = (byte) (groupShift + 7);
                                    stringLength >>>= 7;
                                    if (outputShift >= 16) {
                                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) outputValue, outputBuffer, outputPos);
                                        outputPos += bufferInc;
                                        outputValue >>>= 16;
                                        outputShift = (byte) (outputShift - 16);
                                    }
                                }
                                outputValue |= StringEncodingBitPattern[stringLength] << outputShift;
                                outputShift = (byte) (outputShift + StringEncodingNrOfBits[stringLength]);
                                if (outputShift >= 16) {
                                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) outputValue, outputBuffer, outputPos);
                                    outputPos += bufferInc;
                                    outputValue >>>= 16;
                                    outputShift = (byte) (outputShift - 16);
                                }
                            }
                            for (; outputShift > 0; outputShift = (byte) (outputShift - 8)) {
                                outputBuffer[outputPos] = (byte) outputValue;
                                outputPos += bufferInc >>> 1;
                                outputValue >>>= 8;
                            }
                            this.redexData_InString = stringMatched;
                            this.redexData_matchPos = matchPos;
                            if (stringMatched) {
                                this.redexData_StringLength = 0;
                            } else {
                                this.redexData_StringLength = -1;
                            }
                            aReducedData.nrOfBytesConsumed = dataRegionPos - anInitialDataIndex;
                            aReducedData.nrOfBytesGenerated = outputPos - anInitialBufferIndex;
                            return;
                        default:
                            throw new IllegalStateException("We've had an unknown state!!!:" + expanderState);
                    }

                    byte[] historyBuffer = this.redexData_historyBuffer;
                    while (expanderState == NEXT_STRING_BYTE) {
                        dataRegionPos++;
                        matchPos++;
                        historyBuffer[hpos++] = lookahead;
                        if (dataRegionPos == dataRegionMax) {
                            expanderState = END_OF_SECTION_IN_STRING;
                            continue;
                        }
                        lookahead = aData[dataRegionPos];
                        if (matchPos < hbLim && historyBuffer[matchPos] == lookahead) {
                            continue;
                        }
                        expanderState = END_OF_STRING;
                    }
                    if (expanderState != END_OF_STRING) {
                        continue;
                    }
                }

                int stringLength = matchPos - stringStart;
                while (stringLength >= 128) {
                    byte groupShift = (byte) (outputShift + 7);
                    outputValue |= (stringLength & 127) << groupShift;
                    outputShift = (byte) (groupShift + 7);
                    stringLength >>>= 7;
                    if (outputShift >= 16) {
                        STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) outputValue, outputBuffer, outputPos);
                        outputPos += bufferInc;
                        outputValue >>>= 16;
                        outputShift = (byte) (outputShift - 16);
                    }
                }
                outputValue |= StringEncodingBitPattern[stringLength] << outputShift;
                outputShift = (byte) (outputShift + StringEncodingNrOfBits[stringLength]);
                if (outputShift >= 16) {
                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) outputValue, outputBuffer, outputPos);
                    outputPos += bufferInc;
                    outputValue >>>= 16;
                    outputShift = (byte) (outputShift - 16);
                }
                expanderState = UNMATCHED_BYTE;
            }

            while (expanderState == NEXT_BYTE || expanderState == UNMATCHED_BYTE) {
                if (expanderState == NEXT_BYTE) {
                    lookahead = aData[dataRegionPos];
                    byte[] historyBuffer = this.redexData_historyBuffer;
                    int historyVal = (historyBuffer[hpos - 1] & 255) << 24
                            | (historyBuffer[hpos - 2] & 255) << 16
                            | (historyBuffer[hpos - 3] & 255) << 8;
                    int hashTableIndex = (historyVal >>> 8 ^ historyVal >>> hashShift) & hashTableMask;
                    int[] hashTable = this.redexData_hashTable;
                    int oldHashEntry = hashTable[hashTableIndex];
                    int lookaheadValue = lookahead & 255;
                    if (((oldHashEntry
                            ^ (hashTable[hashTableIndex] = historyVal & checkMask | lookaheadValue << 24 | hpos - 4))
                            & checkMask) == 0) {
                        if (oldHashEntry >>> 24 == lookaheadValue) {
                            matchPos = 4 + (oldHashEntry & histMask);
                            outputShift = (byte) (outputShift + 1);
                            if (historyBuffer[matchPos] != lookahead) {
                                dataRegionPos++;
                                historyBuffer[hpos++] = lookahead;
                                if (outputShift >= 16) {
                                    outputBuffer[outputPos] = (byte) outputValue;
                                    outputBuffer[outputPos + 1] = (byte) (outputValue >>> 8);
                                    outputPos += bufferInc;
                                    outputShift = (byte) (outputShift - 16);
                                    outputValue >>>= 16;
                                }
                                if (dataRegionMax >= dataRegionPos) {
                                    expanderState = END_OF_SECTION;
                                    stringBits = 0;
                                    break;
                                }
                                continue;
                            }
                            stringStart = matchPos;
                            expanderState = NEXT_STRING_BYTE;
                            break;
                        }
                        outputValue |= 1 << outputShift;
                        outputShift = (byte) (outputShift + 1);
                    }
                }

                this.redexData_historyBuffer[hpos] = lookahead;
                int symbolValue = lookahead & 255;
                int symbolIndex = anCoder.symbolIndex[symbolValue] & 255;
                int band = IndexToBand[symbolIndex] & 255;
                byte[] bandCode = anCoder.bandCodes[band];
                hpos++;
                int codedValue = outputValue | (bandCode[1] & 255) << outputShift;
                byte codedShift = (byte) (outputShift + (bandCode[0] & 255));
                outputValue = codedValue | (bandCode[3] & 255 & symbolIndex) << codedShift;
                outputShift = (byte) (codedShift + (bandCode[2] & 255));
                if (outputShift >= 16) {
                    STORE_LITTLE_ENDIAN_USHORT_UNALIGNED((short) outputValue, outputBuffer, outputPos);
                    outputPos += bufferInc;
                    outputValue >>>= 16;
                    outputShift = (byte) (outputShift - 16);
                    if (anCoder.recalcCountdown-- == 0) {
                        MakeHuffmanCodes(anCoder);
                    }
                }
                anCoder.bandFrequencies[band]++;
                byte[] victims = anCoder.victims;
                int victim = victims[band] & 255;
                victims[band] = NextVictim[victim];
                byte[] symbols = anCoder.symbols;
                int victimSymbol = symbols[victim] & 255;
                byte[] symbolIndexes = anCoder.symbolIndex;
                symbolIndexes[victimSymbol] = (byte) symbolIndex;
                symbolIndexes[symbolValue] = (byte) victim;
                symbols[victim] = lookahead;
                symbols[symbolIndex] = (byte) victimSymbol;
                if (++dataRegionPos < dataRegionMax) {
                    expanderState = NEXT_BYTE;
                } else {
                    expanderState = END_OF_SECTION;
                    stringBits = 0;
                }
            }
        }
    }

    boolean isFullyInitialized() {
        return this.redexData_FullyInitialized;
    }

    void setUseLightweightObjectParsing(boolean aControlValue) {
        this.redexData_UseLightweightObjectParsing = aControlValue;
    }
}
