/*
 * Defines the fixed numbers a smart-card channel uses on both sides of the wire: card states,
 * reader-state bit flags, card dispositions, context scopes, share modes, protocol bits, 32-bit
 * result codes, buffer limits, one-byte command codes and capability values. Nothing here holds
 * state or runs code, and every member is a public static final constant read by other classes.
 * Request codes lie between 0x00 and 0x20, and each reply here is its request code with the 0x80
 * bit set. Several groups reuse small values such as 1 and 2, so a value's meaning comes from
 * which group it is read as.
 */
package com.pelvaro.client.module.vd.scard;

/**
 * Every field is a compile-time constant, so Java copies its value into each class that reads it;
 * after changing a value, recompile those classes or they keep the old number.
 */
public class SCardConstants {

	public static final String SCARD_VIRTUAL_CHANNEL_NAME = "CTXSCRD";
	/**
	 * Card states count from 0 to 6 and are not bits, so compare them with == and not with a mask:
	 * SPECIFIC (6) & PRESENT (2) gives 2 even though the states differ.
	 */
	public static final int UNKNOWN = 0;
	public static final int ABSENT = 1;
	public static final int PRESENT = 2;
	public static final int SWALLOWED = 3;
	public static final int POWERED = 4;
	public static final int NEGOTIABLE = 5; // Card has been reset and is awaiting PTS negotiation (T=0, T=1 etc.).
	public static final int SPECIFIC = 6;
	/**
	 * The STATE_ flags are single bits from 1 to 512 and can be ORed into one word, tested one by
	 * one as (word & STATE_PRESENT) != 0; STATE_IGNORE shares the value 1 with ABSENT, so a number
	 * alone does not tell the two groups apart.
	 */
	public static final int STATE_IGNORE = 1;
	public static final int STATE_CHANGED = 2;
	public static final int STATE_UNKNOWN = 4;
	public static final int STATE_UNAVAILABLE = 8;
	public static final int STATE_EMPTY = 16;
	public static final int STATE_PRESENT = 32;
	public static final int STATE_ATRMATCH = 64;
	public static final int STATE_EXCLUSIVE = 128;
	public static final int STATE_INUSE = 256;
	public static final int STATE_MUTE = 512;
	/**
	 * STATE_UNAWARE has no bit set, so a mask test for it always yields zero; it can only be
	 * detected by comparing the whole word with 0.
	 */
	public static final int STATE_UNAWARE = 0;
	/**
	 * Dispositions are single values from 0 to 3, not bits, so only one can be passed at a time.
	 */
	public static final int LEAVE_CARD = 0;
	public static final int RESET_CARD = 1;
	public static final int UNPOWER_CARD = 2;
	public static final int EJECT_CARD = 3;
	public static final int MAX_ATR_STRING_SIZE = 36;
	public static final int SCOPE_USER = 0;
	public static final int SCOPE_TERMINAL = 1;
	public static final int SCOPE_SYSTEM = 2;
	/**
	 * Share modes start at 1, so 0 is not a share mode here, unlike scopes, which start at 0.
	 */
	public static final int SHARE_EXCLUSIVE = 1;
	public static final int SHARE_SHARED = 2;
	public static final int SHARE_DIRECT = 3;
	/**
	 * PROTOCOL_UNDEFINED and PROTOCOL_OPTIMAL are both 0 and cannot be told apart by value; T0 and
	 * T1 are bits with values 1 and 2, and T0 | T1 gives 3 with both set.
	 */
	public static final int PROTOCOL_UNDEFINED = 0;
	/**
	 * 0x80000000 is the sign bit and equals Integer.MIN_VALUE, so it reads as negative in Java;
	 * any unsigned comparison needs widening first, as in value & 0xFFFFFFFFL.
	 */
	public static final int PROTOCOL_DEFAULT = 0x80000000;
	public static final int PROTOCOL_T0 = 0x00000001;
	public static final int PROTOCOL_T1 = 0x00000002;
	public static final int PROTOCOL_OPTIMAL = 0x00000000;
	/**
	 * RAW is bit 16, clear of the T0 and T1 bits, so ORing it with them loses nothing.
	 */
	public static final int PROTOCOL_RAW = 0x00010000;
	/**
	 * The 32-bit error codes are negative ints, so all failures compare below
	 * SCARD_S_SUCCESS; the codes are compared whole, never as fields.
	 */
	public static final int SCARD_S_SUCCESS = 0x00000000;
	/**
	 * Only the low byte varies among the result codes: 0x01 to 0x31 run without gaps, so
	 * SCARD_E_NO_MEMORY is 0x80100006 because it is sixth.
	 */
	public static final int SCARD_F_INTERNAL_ERROR = 0x80100001;
	public static final int SCARD_E_CANCELLED = 0x80100002;
	public static final int SCARD_E_INVALID_HANDLE = 0x80100003;
	public static final int SCARD_E_INVALID_PARAMETER = 0x80100004;
	public static final int SCARD_E_INVALID_TARGET = 0x80100005;
	public static final int SCARD_E_NO_MEMORY = 0x80100006;
	public static final int SCARD_F_WAITED_TOO_LONG = 0x80100007;
	public static final int SCARD_E_INSUFFICIENT_BUFFER = 0x80100008;
	public static final int SCARD_E_UNKNOWN_READER = 0x80100009;
	public static final int SCARD_E_TIMEOUT = 0x8010000A;
	public static final int SCARD_E_SHARING_VIOLATION = 0x8010000B;
	public static final int SCARD_E_NO_SMARTCARD = 0x8010000C;
	public static final int SCARD_E_UNKNOWN_CARD = 0x8010000D;
	public static final int SCARD_E_CANT_DISPOSE = 0x8010000E;
	public static final int SCARD_E_PROTO_MISMATCH = 0x8010000F;
	public static final int SCARD_E_NOT_READY = 0x80100010;
	public static final int SCARD_E_INVALID_VALUE = 0x80100011;
	public static final int SCARD_E_SYSTEM_CANCELLED = 0x80100012;
	public static final int SCARD_F_COMM_ERROR = 0x80100013;
	public static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
	public static final int SCARD_E_INVALID_ATR = 0x80100015;
	public static final int SCARD_E_NOT_TRANSACTED = 0x80100016;
	public static final int SCARD_E_READER_UNAVAILABLE = 0x80100017;
	public static final int SCARD_P_SHUTDOWN = 0x80100018;
	public static final int SCARD_E_PCI_TOO_SMALL = 0x80100019;
	public static final int SCARD_E_READER_UNSUPPORTED = 0x8010001A;
	public static final int SCARD_E_DUPLICATE_READER = 0x8010001B;
	public static final int SCARD_E_CARD_UNSUPPORTED = 0x8010001C;
	public static final int SCARD_E_NO_SERVICE = 0x8010001D;
	public static final int SCARD_E_SERVICE_STOPPED = 0x8010001E;
	public static final int SCARD_E_UNEXPECTED = 0x8010001F;
	public static final int SCARD_E_ICC_INSTALLATION = 0x80100020;
	public static final int SCARD_E_ICC_CREATEORDER = 0x80100021;
	public static final int SCARD_E_UNSUPPORTED_FEATURE = 0x80100022;
	public static final int SCARD_E_DIR_NOT_FOUND = 0x80100023;
	public static final int SCARD_E_FILE_NOT_FOUND = 0x80100024;
	public static final int SCARD_E_NO_DIR = 0x80100025;
	public static final int SCARD_E_NO_FILE = 0x80100026;
	public static final int SCARD_E_NO_ACCESS = 0x80100027;
	public static final int SCARD_E_WRITE_TOO_MANY = 0x80100028;
	public static final int SCARD_E_BAD_SEEK = 0x80100029;
	public static final int SCARD_E_INVALID_CHV = 0x8010002A;
	public static final int SCARD_E_UNKNOWN_RES_MNG = 0x8010002B;
	public static final int SCARD_E_NO_SUCH_CERTIFICATE = 0x8010002C;
	public static final int SCARD_E_CERTIFICATE_UNAVAILABLE = 0x8010002D;
	public static final int SCARD_E_NO_READERS_AVAILABLE = 0x8010002E;
	public static final int SCARD_E_COMM_DATA_LOST = 0x8010002F;
	public static final int SCARD_E_NO_KEY_CONTAINER = 0x80100030;
	public static final int SCARD_E_SERVER_TOO_BUSY = 0x80100031;
	/**
	 * The warning codes resume at low byte 0x65, leaving 0x32 to 0x64 without a name, so a
	 * received code in that gap matches no constant here.
	 */
	public static final int SCARD_W_UNSUPPORTED_CARD = 0x80100065;
	public static final int SCARD_W_UNRESPONSIVE_CARD = 0x80100066;
	public static final int SCARD_W_UNPOWERED_CARD = 0x80100067;
	public static final int SCARD_W_RESET_CARD = 0x80100068;
	public static final int SCARD_W_REMOVED_CARD = 0x80100069;
	public static final int SCARD_W_SECURITY_VIOLATION = 0x8010006A;
	public static final int SCARD_W_WRONG_CHV = 0x8010006B;
	public static final int SCARD_W_CHV_BLOCKED = 0x8010006C;
	public static final int SCARD_W_EOF = 0x8010006D;
	public static final int SCARD_W_CANCELLED_BY_USER = 0x8010006E;
	public static final int SCARD_W_CARD_NOT_AUTHENTICATED = 0x8010006F;
	public static final int SCARD_W_CACHE_ITEM_NOT_FOUND = 0x80100070;
	public static final int SCARD_W_CACHE_ITEM_STALE = 0x80100071;
	public static final int SCARD_W_CACHE_ITEM_TOO_BIG = 0x80100072;
	public static final int MAX_SEND_BUFFER_SIZE = 2048;
	public static final int MAX_RECV_BUFFER_SIZE = 2048;
	/**
	 * Derived from the send limit: 2048 - 5 = 2043 bytes of data per packet, so changing
	 * MAX_SEND_BUFFER_SIZE moves this limit too.
	 */
	public static final int MAX_VD_PACKET_DATA_SIZE = MAX_SEND_BUFFER_SIZE - 5;
	/**
	 * A literal equal to CMD_IS_VALID_RM_CONTEXT_REQUEST (0x20), the largest request code here;
	 * unlike HIGHEST_C2H_COMMAND_BYTE it does not follow that constant, so a request above 0x20
	 * needs this raised by hand.
	 */
	public static final int HIGHEST_H2C_COMMAND_BYTE = 0x20;
	/**
	 * Request codes cover 0x00 to 0x20, with 0x02 not assigned to any request.
	 */
	public static final int CMD_BIND_REQUEST = 0x00;
	public static final int CMD_BIND_COMMIT = 0x01;
	/**
	 * Reply equals request | 0x80: BIND_REQUEST 0x00 gives 0x80 and ESTABLISH_CONTEXT_REQUEST 0x05
	 * gives 0x85, while BIND_COMMIT 0x01 has no 0x81 reply here.
	 */
	public static final int CMD_BIND_RESPONSE = 0x80;
	public static final int CMD_RESOURCE_MANAGER_QUERY_RUNNING = 0x03;
	public static final int CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL = 0x04;
	public static final int CMD_ESTABLISH_CONTEXT_REQUEST = 0x05;
	public static final int CMD_RELEASE_CONTEXT_REQUEST = 0x06;
	public static final int CMD_INTRODUCE_READER_REQUEST = 0x07;
	public static final int CMD_FORGET_READER_REQUEST = 0x08;
	public static final int CMD_INTRODUCE_READER_GROUP_REQUEST = 0x09;
	public static final int CMD_FORGET_READER_GROUP_REQUEST = 0x0A;
	public static final int CMD_ADD_READER_TO_GROUP_REQUEST = 0x0B;
	public static final int CMD_REMOVE_READER_FROM_GROUP_REQUEST = 0x0C;
	public static final int CMD_INTRODUCE_CARD_TYPE_REQUEST = 0x0D;
	public static final int CMD_FORGET_CARD_TYPE_REQUEST = 0x0E;
	public static final int CMD_GET_PROVIDER_ID_REQUEST = 0x0F;
	public static final int CMD_LIST_CARD_TYPES_REQUEST = 0x10;
	public static final int CMD_LIST_INTERFACES_REQUEST = 0x11;
	public static final int CMD_LIST_READER_GROUPS_REQUEST = 0x12;
	public static final int CMD_LIST_READERS_REQUEST = 0x13;
	public static final int CMD_LOCATE_CARDS_REQUEST = 0x14;
	public static final int CMD_CONNECT_REQUEST = 0x15;
	public static final int CMD_RECONNECT_REQUEST = 0x16;
	public static final int CMD_DISCONNECT_REQUEST = 0x17;
	public static final int CMD_STATUS_REQUEST = 0x18;
	public static final int CMD_BEGIN_TRANSACTION_REQUEST = 0x19;
	public static final int CMD_END_TRANSACTION_REQUEST = 0x1A;
	public static final int CMD_TRANSACTION_CANCEL_REQUEST = 0x1B;
	public static final int CMD_TRANSMIT_REQUEST = 0x1C;
	public static final int CMD_CONTROL_REQUEST = 0x1D;
	public static final int CMD_GET_READER_CAPABILITIES_REQUEST = 0x1E;
	public static final int CMD_SET_READER_CAPABILITIES_REQUEST = 0x1F;
	public static final int CMD_IS_VALID_RM_CONTEXT_REQUEST = 0x20;
	/**
	 * READERS_STATUS (0x82) pairs with no request, since 0x02 is unassigned; 0x83 matches
	 * RESOURCE_MANAGER_QUERY_RUNNING 0x03 under the 0x80 rule.
	 */
	public static final int CMD_READERS_STATUS = 0x82;
	public static final int CMD_RESOURCE_MANAGER_RUNNING = 0x83;
	public static final int CMD_ESTABLISH_CONTEXT_REPLY = 0x85;
	public static final int CMD_RELEASE_CONTEXT_REPLY = 0x86;
	public static final int CMD_INTRODUCE_READER_REPLY = 0x87;
	public static final int CMD_FORGET_READER_REPLY = 0x88;
	public static final int CMD_INTRODUCE_READER_GROUP_REPLY = 0x89;
	public static final int CMD_FORGET_READER_GROUP_REPLY = 0x8A;
	public static final int CMD_ADD_READER_TO_GROUP_REPLY = 0x8B;
	public static final int CMD_REMOVE_READER_FROM_GROUP_REPLY = 0x8C;
	public static final int CMD_INTRODUCE_CARD_TYPE_REPLY = 0x8D;
	public static final int CMD_FORGET_CARD_TYPE_REPLY = 0x8E;
	public static final int CMD_GET_PROVIDER_ID_REPLY = 0x8F;
	public static final int CMD_LIST_CARD_TYPES_REPLY = 0x90;
	public static final int CMD_LIST_INTERFACES_REPLY = 0x91;
	public static final int CMD_LIST_READER_GROUPS_REPLY = 0x92;
	public static final int CMD_LIST_READERS_REPLY = 0x93;
	public static final int CMD_LOCATE_CARDS_REPLY = 0x94;
	public static final int CMD_CONNECT_REPLY = 0x95;
	public static final int CMD_DISCONNECT_REPLY = 0x97;
	public static final int CMD_STATUS_REPLY = 0x98;
	public static final int CMD_BEGIN_TRANSACTION_REPLY = 0x99;
	public static final int CMD_END_TRANSACTION_REPLY = 0x9A;
	public static final int CMD_TRANSACTION_CANCEL_REPLY = 0x9B;
	public static final int CMD_TRANSMIT_REPLY = 0x9C;
	public static final int CMD_CONTROL_REPLY = 0x9D;
	/**
	 * Listed out of numeric order, yet 0x96 still follows the rule from RECONNECT_REQUEST 0x16.
	 */
	public static final int CMD_RECONNECT_REPLY = 0x96;
	public static final int CMD_GET_READER_CAPABILITIES_REPLY = 0x9E;
	public static final int CMD_SET_READER_CAPABILITIES_REPLY = 0x9F;
	public static final int CMD_IS_VALID_RM_CONTEXT_REPLY = 0xA0;
	/**
	 * Masking 0xA0 with 0xFF leaves 160 unchanged; the bound is derived, so it follows
	 * CMD_IS_VALID_RM_CONTEXT_REPLY if that value changes.
	 */
	public static final int HIGHEST_C2H_COMMAND_BYTE = (CMD_IS_VALID_RM_CONTEXT_REPLY & 0xFF);
	/**
	 * These flags use bit values 2 and 4 and can be ORed together; bit value 1 is unused in this
	 * pair.
	 */
	public static final int FLAG_MORE_COMMANDS = 0x00000002;
	public static final int FLAG_RESULTS_BYTECOUNT_ONLY = 0x00000004;
	/**
	 * 0x200 (512) is above 0xFF, so it can never equal any one-byte command code defined in this
	 * class.
	 */
	public static final int CMD_INTERNAL_READER_STATES_UPDATE = 0x200;
	/**
	 * 0xF1 and 0xF2 fit in one byte but lie above both 0x20 and 0xA0, outside both command ranges
	 * bounded here.
	 */
	public static final int CMD_INTERNAL_AUXILIARY_TRANSMIT_REQUEST = 0xF1;
	public static final int CMD_INTERNAL_AUXILIARY_CONTROL_REQUEST = 0xF2;
	/**
	 * Bits with values 1 and 2, so both can be ORed into one mask of 3.
	 */
	public static final int EXTENDED_TRANSMIT = 0x00000001;
	public static final int EXTENDED_CONTROL = 0x00000002;
	/**
	 * CAP_TYPE_ values 1, 2 and 3 are whole numbers naming capability kinds; the values around
	 * them reuse 1, 2, 4 and 8, so a number means different things depending on which group it is
	 * read as.
	 */
	public static final int CAP_TYPE_NATIVE_OS_SCARD_SUPPORT = 0x00000001;
	/**
	 * These four support values are distinct bits 1, 2, 4 and 8 and do not overlap, so all four
	 * together form the mask 15.
	 */
	public static final int CANCEL_TRANSACTION_SUPPORT = 0x00000001;
	public static final int IS_VALID_RM_CONTEXT_SUPPORT = 0x00000002;
	public static final int CAP_TYPE_STRING_ENCODING = 0x00000002;
	public static final int STRING_ENCODING_ASCII = 0x00000001;
	public static final int STRING_ENCODING_UNICODE = 0x00000002;
	public static final int CAP_TYPE_EXTENDED_COMMAND_SUPPORT = 0x00000003;
	public static final int PROVIDER_CSP = 0x00000002;
	public static final int PROVIDER_PRIMARY = 0x00000001;
	public static final int GET_CARD_TYPE_PROVIDER_NAME_SUPPORT = 0x00000004;
	public static final int SET_CARD_TYPE_PROVIDER_NAME_SUPPORT = 0x00000008;
}
