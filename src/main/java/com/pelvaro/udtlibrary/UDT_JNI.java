/*
 * Wraps a native UDT networking library for Java: the library is loaded and initialize() is called
 * once when the class is first initialised, then each public method checks or converts its Java
 * arguments and hands them to a matching native method. Sockets are held in OPAQUESOCKET holders
 * that carry an integer ID and a valid flag; wrappers that pass a socket to a native method of
 * this class read the ID through getSocketId, which throws UDTException once a holder is
 * invalidated. Addresses cross the boundary as 4-byte IPv4 arrays with ports in one-element
 * arrays, and are rebuilt into InetSocketAddress on return. udt_epoll_wait2 unboxes holder arrays
 * to ints, waits, then writes ready IDs back into the same holders and invalidates the rest.
 */
package com.pelvaro.udtlibrary;

import android.annotation.SuppressLint;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class UDT_JNI {
	
	/**
	 * Error classes as decoded by UDT_ERRCLASS from the top byte of an error code's magnitude.
	 */
	public static final int UDT_ERRCLASS_UDT = 0;
	public static final int UDT_ERRCLASS_OS  = 1;
	public static final int UDT_ERRCLASS_SSL = 2; // UDT-SSL

	/**
	 * Result codes are zero or negative; a code such as UDT_ECONNLOST (-7) decodes through the two
	 * helpers below to class 0, UDT_ERRCLASS_UDT, and code 7.
	 */
	public static final int UDT_SUCCESSFUL        =   0;
	public static final int UDT_ECONNSETUP        =  -1;
	public static final int UDT_ENOSERVER         =  -2;
	public static final int UDT_ECONNREJ          =  -3;
	public static final int UDT_ESOCKFAIL         =  -4;
	public static final int UDT_ESECFAIL          =  -5;
	public static final int UDT_ECONNFAIL         =  -6;
	public static final int UDT_ECONNLOST         =  -7;
	public static final int UDT_ENOCONN           =  -8;

	public static final int UDT_ERESOURCE         =  -9;
	public static final int UDT_ETHREAD           = -10;
	public static final int UDT_ENOMEM            = -11;
	public static final int UDT_EFILE             = -12;
	public static final int UDT_EINVRDOFF         = -13;
	public static final int UDT_ERDPERM           = -14;
	public static final int UDT_EINVWROFF         = -15;
	public static final int UDT_EWRPERM           = -16;

	public static final int UDT_EINVOP            = -17;
	public static final int UDT_EBOUNDSOCK        = -18;
	public static final int UDT_ECONNSOCK         = -19;
	public static final int UDT_EINVPARAM         = -20;
	public static final int UDT_EINVSOCK          = -21;
	public static final int UDT_EUNBOUNDSOCK      = -22;
	public static final int UDT_ENOLISTEN         = -23;
	public static final int UDT_ERDVNOSERV        = -24;
	public static final int UDT_ERDVUNBOUND       = -25;
	public static final int UDT_ESTREAMILL        = -26;
	public static final int UDT_EDGRAMILL         = -27;

	public static final int UDT_EDUPLISTEN        = -28;
	public static final int UDT_ELARGEMSG         = -29;
	public static final int UDT_EINVPOLLID        = -30;
	public static final int UDT_EPEERERR          = -36;

	public static final int UDT_EEPOLL            = -31;
	public static final int UDT_EASYNCFAIL        = -32;
	public static final int UDT_EASYNCSND         = -33;
	public static final int UDT_EASYNCRCV         = -34;

    public static final int UDT_ETIMEOUT          = -35;

	/**
	 * Code for failures raised on the Java side of the binding, set by the UDTException
	 * constructors that take no error number.
	 */
	public static final int UDT_EJNIERROR         = -1000;

	/**
	 * Extract the error class from a UDT error code
	 * @param errorCode Error code as an integer
	 * @return Error class
	 */
	public static int UDT_ERRCLASS(int errorCode) {
		// Works on the magnitude, so -7 and 7 both give class 0; for -16777221 the magnitude is
		// 0x01000005, and shifting right by 24 gives 1, UDT_ERRCLASS_OS. Integer.MIN_VALUE stays
		// negative after negation, and the arithmetic shift then yields -128.
		int absCode = (errorCode < 0) ? -errorCode : errorCode;
        return absCode >> 24;
	}

	/**
	 * Extract the error code from a UDT error code
	 * @param errorCode Error code as an integer
	 * @return Error code
	 */
	public static int UDT_ERRCODE(int errorCode) {
		// Keeps the low 24 bits of the magnitude, dropping the class byte: 0x01000005 gives 5.
		// Integer.MIN_VALUE gives 0.
		int absCode = (errorCode < 0) ? -errorCode : errorCode;
        return absCode & 0x00FFFFFF;
	}


	//////////////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	//

	public static final int UDT_LOG_NONE    = 0;
	public static final int UDT_LOG_ERROR   = 1;
	public static final int UDT_LOG_WARN    = 2;
	public static final int UDT_LOG_DEBUG   = 3;
	public static final int UDT_LOG_VERBOSE = 4;

	// End Constants


	//////////////////////////////////////////////////////////////////////////////////
	// EXCEPTION
	//

	public static class UDTException extends Exception {
		/**
		 * Error number returned by getUdtError; UDT_EJNIERROR unless the int constructor set it.
		 */
		private final int udtError;

		/**
		 * The no-argument and message constructors are package-private and fix the code at
		 * UDT_EJNIERROR; the public int constructor sets the code but no message.
		 */
		UDTException() {
			udtError = UDT_EJNIERROR;
		}

		UDTException(String s) {
			super(s);
			udtError = UDT_EJNIERROR;
		}

		public int getUdtError() {
			return udtError;
		}

		public UDTException(int err) {
			udtError = err;
		}
	}

	// End EXCEPTION


	//////////////////////////////////////////////////////////////////////////////////
	// OPAQUE SOCKET TYPES
	//

	public class OPAQUESOCKET {
		/**
		 * ID handed to native calls; becomes -1 once invalidate runs.
		 */
		private int socketId;
		/**
		 * Cleared by invalidate and never set back to true, since setSocketId leaves it alone.
		 */
		private boolean valid;

		OPAQUESOCKET(int socketId) {
			valid = true;
			this.socketId = socketId;
		}

		/**
		 * Checked before each native call, so an invalidated holder fails in Java instead of
		 * passing -1 to the library.
		 */
		int getSocketId() throws UDTException {
			if (!valid) {
				throw new UDTException("Invalid socket ID");
			}
			return socketId;
		}

		/**
		 * Called by boxSockets on holders past the number of results an epoll wait returned.
		 */
		void invalidate() {
			valid = false;
			socketId = -1;
		}

		/**
		 * Changes the ID without touching valid, so an invalidated holder stays unusable even
		 * after a new ID is written into it.
		 */
		void setSocketId(int socketId) {
			this.socketId = socketId;
		}
	}

	/**
	 * Inner, non-static classes with package-private constructors, so each holder belongs to a
	 * UDT_JNI instance and code outside this package obtains them from methods here such as
	 * udt_socket, udt_accept and udt_getudpsocket.
	 */
	public class UDTSOCKET extends OPAQUESOCKET {
		UDTSOCKET(int socketId) {
			super(socketId);
		}
	}

	public class SYSSOCKET extends OPAQUESOCKET {
		SYSSOCKET(int socketId) {
			super(socketId);
		}
	}

	/**
	 * As a SYSSOCKET subclass, this holder is also accepted by the system-socket epoll calls.
	 */
	public class UDPSOCKET extends SYSSOCKET {
		UDPSOCKET(int socketId) {
			super(socketId);
		}
	}

	/**
	 * Out-parameter for udt_epoll_wait2: after the native call its value is read as the count of
	 * ready sockets in the matching array.
	 */
	public static class MutableInt {
		public int value;

		public MutableInt() {
			value = 0;
		}
	}

	public static class AcceptSocketAddress {
		private AcceptSocketAddress(UDTSOCKET socket, InetSocketAddress address) {
		}
	}

	public static class UDT_TRACEINFO {

	}

	// Modelled on the UNIX socket settings
	private static final int UDT_SOL_SOCKET = 1;	// Socket layer settings

	public static final int UDT_MSS			= 0;	// Maximum segment size
	public static final int UDT_SNDSYN		= 1;	// Send calls block
	public static final int UDT_RCVSYN		= 2;	// Receive calls block
	public static final int UDT_CC			= 3;
	public static final int UDT_FC			= 4;
	public static final int UDT_SNDBUF		= 5;	// Size of the UDT send buffer
	public static final int UDT_RCVBUF		= 6;	// Size of the UDT receive buffer
	public static final int UDT_LINGER		= 7;	// libc linger structure
	public static final int UDT_UDPSNDBUF	= 8;	// Size of the UDP send buffer
	public static final int UDT_UDPRCVBUF	= 9;	// Size of the UDP receive buffer
	public static final int UDT_MAXMSG		= 10;	// Maximum allowable size of a message
	public static final int UDT_MSGTTL		= 11;	// Time (in ms) for which a message is valid
	public static final int UDT_RENDEZVOUS	= 12;	// Rendezvous connection mode
	public static final int UDT_SSL         = 13;   // Whether to enable DTLS
	public static final int UDT_NSGHAFTIMEO = 14;

	public static final int UDT_SNDTIMEO	= 15;	// Send call timeout in ms
	public static final int UDT_RCVTIMEO	= 16; 	// Receive call timeout in ms
	public static final int UDT_REUSEADDR	= 17;	// Whether to reuse the local address in a bind call
	public static final int UDT_MAXBW   	= 18;   // Maximum bandwidth, in bytes per seconds

	public static final int UDT_STATE		= 19;	// Receive only state of the socket
	public static final int UDT_EVENT		= 20;	// Receive only: Get current event state of the socket
	public static final int UDT_SNDDATA		= 21;	// Send only: Unsent data in the sending buffer
	public static final int UDT_RCVDATA		= 22; 	// Receive only: Received and untouched data in the receiving buffer

	// SET ONLY
	public static final int UDT_PAYLOAD	    = 26;	// Maximum packet payload size < UDT_MSS

	// Receive only (eDT specific)
	public static final int UDT_MTUENUMSS   = 27;   // MSS based on end to end MTU
	public static final int UDT_MTUSTARTDISC = 30;  // Mtu start discovery

	/**
	 * The event bits are distinct, so they combine with |: UDT_EPOLL_IN | UDT_EPOLL_ERR is 9.
	 */
	@SuppressLint("ShiftFlags")
	public static final int UDT_EPOLL_ERR = 0x000008;
	@SuppressLint("ShiftFlags")
	public static final int UDT_EPOLL_IN  = 0x000001;
	@SuppressLint("ShiftFlags")
	public static final int UDT_EPOLL_OUT = 0x000004;


	//////////////////////////////////////////////////////////////////////////////////
	// OPTIMISATION INITIALISER
	//

	// Optimisations for JNI code
	private static native void initialize();
    public void on_discovery_compelete(){}
    static {
        // The library has to be loaded before initialize() runs, since that native method is bound
        // from it; both happen once, before any instance of this class exists.
        System.loadLibrary("test-lib");
        initialize();
    }

	/**
	 * Passes the socket holder and init file path to DTLS_JNI.initDtls, with 0L, null and
	 * DTLS_JNI.defaultMode filling the remaining arguments.
	 */
	public void initialiseSSLSDK(UDTSOCKET socket, String initfile) throws UDTException {
		DTLS_JNI.initDtls(socket, initfile, 0L, null, DTLS_JNI.defaultMode);
	}

    /**
     * Logs first, so the debug line appears even when getSocketId then throws for an invalidated
     * socket.
     */
    public void set_edt_mtu_complete_event(UDTSOCKET socket) throws UDTException {
        Log.d("MTU-Discovery-jni", "set_edt_mtu_complete_event called from udt_jni.java");
        set_edt_mtu_complete_event_native(socket.getSocketId());
    }
	// End OPTIMISATION INITIALISER

	//////////////////////////////////////////////////////////////////////////////////
	// Overall UDT library functions
	//

	public native void udt_startup() throws UDTException;
	public native void udt_cleanup() throws UDTException;

	// Log level is one of the UDT_LOG_* constants; UDT_LOG_NONE turns off logging
	public native void udt_setlogfile(String s);
	public native void udt_setloglevel(int level);

	// End Overall UDT library functions


	//////////////////////////////////////////////////////////////////////////////////
	// Custom logging function
	//

	// The log function must take the following parameters:
	// (int loglevel, String module, int threadid, String planetoid, String message)
	private native void udt_setcustomlogfunc_native(Method logFunc) throws UDTException;
	/**
	 * Checks the first five parameter types against (int, String, int, String, String) before the
	 * Method reaches native code; a primitive int is required, so Integer fails. A method with
	 * fewer than five parameters raises ArrayIndexOutOfBoundsException instead of UDTException,
	 * and parameters past the fifth are not checked.
	 */
	public void udt_setcustomlogfunc(Method logFunc) throws UDTException {
		Class[] parameterTypes = logFunc.getParameterTypes();
		Class firstType = parameterTypes[0];
		Class<Integer> intType = int.class;
		if (firstType != intType || parameterTypes[1] != String.class || parameterTypes[2] != intType
				|| parameterTypes[3] != String.class || parameterTypes[4] != String.class) {
			throw new UDTException("Invalid parameter types for custom log function");
		}
		udt_setcustomlogfunc_native(logFunc);
	}

	// End Custom logging function


	//////////////////////////////////////////////////////////////////////////////////
	// The basics
	//

	public native int udt_socket_native(int family, int type, int protocol) throws UDTException;
	/**
	 * The returned ID is wrapped as-is in a holder marked valid; its value is not checked here.
	 */
	public UDTSOCKET udt_socket(int family, int type, int protocol) throws UDTException {
		return new UDTSOCKET(udt_socket_native(family, type, protocol));
	}

	private native void udt_close_native(int socket) throws UDTException;
	/**
	 * The holder is not invalidated, so getSocketId keeps returning the closed ID afterwards.
	 */
	public void udt_close(UDTSOCKET socket) throws UDTException {
		udt_close_native(socket.getSocketId());
	}

	private native void udt_accept_native(int socket, int[] acceptId, byte[] address, int[] ports) throws UDTException;
	/**
	 * Native code fills three out-arrays: the new socket's ID, a 4-byte IPv4 address and the port,
	 * which are then rebuilt into a holder and an InetSocketAddress.
	 */
	public AcceptSocketAddress udt_accept(UDTSOCKET socket) throws UDTException {
		byte[] ipv4 = new byte[4];
		int[] acceptfd = new int[1];
		int[] ports = new int[1];
		udt_accept_native(socket.getSocketId(), acceptfd, ipv4, ports);
		UDTSOCKET acceptedSocket = new UDTSOCKET(acceptfd[0]);
		InetAddress acceptAddress;
		try {
			// getByAddress throws only for lengths other than 4 or 16, and this Java array is
			// always 4 bytes, so the result is always an Inet4Address.
			acceptAddress = InetAddress.getByAddress(ipv4); // Don't want this to throw
		} catch (UnknownHostException e) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}

		int port = ports[0];
		InetSocketAddress socketAddress = new InetSocketAddress(acceptAddress, port);
		return new AcceptSocketAddress(acceptedSocket, socketAddress);
	}

	public native void udt_bind_native(int socket, byte[] address, int port) throws UDTException;
	public void udt_bind(UDTSOCKET socket, InetSocketAddress bindAddress) throws UDTException {
		InetAddress inetAddress = bindAddress.getAddress();
		int port = bindAddress.getPort();

		if (!(inetAddress instanceof Inet4Address)) {
			throw new UDTException("Android doesn't support IPv6 as yet");
		}

		udt_bind_native(socket.getSocketId(), inetAddress.getAddress(), port);
	}
	
	private native void udt_bind2_native(int socket, int udpsocket) throws UDTException;
	public void udt_bind2(UDTSOCKET socket, UDPSOCKET udpsocket) throws UDTException {
		udt_bind2_native(socket.getSocketId(), udpsocket.getSocketId());
	}

	private native void udt_connect_native(int socket, byte[] address, int port) throws UDTException;
	public void udt_connect(UDTSOCKET socket, InetSocketAddress connectAddress,
                            int pingRate) throws UDTException {
		// Same IPv4-only rule and address conversion as udt_bind.
		InetAddress inetAddress = connectAddress.getAddress();
		int port = connectAddress.getPort();

		if (!(inetAddress instanceof Inet4Address)) {
			throw new UDTException("Android doesn't support IPv6 as yet");
		}
        udt_connect_native(socket.getSocketId(), inetAddress.getAddress(), port);
	}

	public native void udt_clearlasterror();
	public native int udt_getlasterror_code();
	public native String udt_geterror_desc(int errCode) throws UDTException;
	/**
	 * Reads the last error code, then asks native code for that code's text.
	 */
	public String udt_getlasterror_desc() throws UDTException {
		return udt_geterror_desc(udt_getlasterror_code());
	}

	private native void udt_getpeername_native(int socket, byte[] address, int[] ports) throws UDTException;
	/**
	 * Same out-array pattern as udt_accept without a socket ID: native code fills the 4 address
	 * bytes and the port of the remote end.
	 */
	public InetSocketAddress udt_getpeername(UDTSOCKET socket) throws UDTException {
		byte[] ipv4 = new byte[4];
		int[] port = new int[1];

		udt_getpeername_native(socket.getSocketId(), ipv4, port);
		InetAddress address;
		try {
			address = InetAddress.getByAddress(ipv4); // Don't want this to throw
		} catch (UnknownHostException e) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}

		return new InetSocketAddress(address, port[0]);
	}

	private native void udt_getsockname_native(int socket, byte[] address, int[] ports) throws UDTException;
	/**
	 * Local-address counterpart of udt_getpeername, using the same out-arrays and conversion.
	 */
	public InetSocketAddress udt_getsockname(UDTSOCKET socket) throws UDTException {
		byte[] ipv4 = new byte[4];
		int[] port = new int[1];

		udt_getsockname_native(socket.getSocketId(), ipv4, port);
		InetAddress address;
		try {
			address = InetAddress.getByAddress(ipv4); // Don't want this to throw
		} catch (UnknownHostException e) {
			throw new UDTException("Invalid address length returned from UDT library in accept");
		}

		return new InetSocketAddress(address, port[0]);
	}
	
	private native Object udt_getsockopt_native(int socket, int level, int optname) throws UDTException;
	public Object udt_getsockopt(UDTSOCKET socket, int level, int opt) throws UDTException {
		// Only the socket layer is accepted; UDT_SOL_SOCKET is private, so callers outside this
		// class must pass its value, 1. The type of the returned Object is decided by native code
		// for each option.
		if (level != UDT_SOL_SOCKET) {
			throw new UDTException("Invalid protocol level - expected UDT_SOL_SOCKET");
		}
		return udt_getsockopt_native(socket.getSocketId(), level, opt);
	}

	private native int udt_getsockstate_native(int socket);
	/**
	 * The native method declares no exception, but getSocketId can still throw for an invalidated
	 * holder.
	 */
	public int udt_getsockstate(UDTSOCKET socket) throws UDTException {
		return udt_getsockstate_native(socket.getSocketId());
	}

	// See UDT documentation for full detail on these functions.
	// Sockets are handed to the native code as their integer IDs.

	private native void udt_epoll_add_usock_native(int eid, int usock, int events) throws UDTException;
	/**
	 * eid is an ID from udt_epoll_create; events is a mask of the UDT_EPOLL_* bits.
	 */
	public void udt_epoll_add_usock(int eid, UDTSOCKET usock, int events) throws UDTException {
		udt_epoll_add_usock_native(eid, usock.getSocketId(), events);
	}

	private native void udt_epoll_add_ssock_native(int eid, int ssock, int events) throws UDTException;
	public void udt_epoll_add_ssock(int eid, SYSSOCKET ssock, int events) throws UDTException {
		udt_epoll_add_ssock_native(eid, ssock.getSocketId(), events);
	}

	private native void udt_epoll_remove_usock_native(int eid, int usock) throws UDTException;
	public void udt_epoll_remove_usock(int eid, UDTSOCKET usock) throws UDTException {
		udt_epoll_remove_usock_native(eid, usock.getSocketId());
	}

	private native void udt_epoll_remove_ssock_native(int eid, int ssock) throws UDTException;
	public void udt_epoll_remove_ssock(int eid, SYSSOCKET ssock) throws UDTException {
		udt_epoll_remove_ssock_native(eid, ssock.getSocketId());
	}

	public native int udt_epoll_create() throws UDTException;

	public native void udt_epoll_release(int eid) throws UDTException;

	private native void udt_epoll_wait2_native(int eid, int[] readUsocks, MutableInt readUsocksSize,
                                               int[] writeUsocks, MutableInt writeUsocksSize, long msTimeOut,
                                               int[] readSsocks, MutableInt readSsocksSize, int[] writeSsocks,
                                               MutableInt writeSsocksSize) throws UDTException;
	/**
	 * Every array must hold valid, non-null holders before the call: unboxing reads each ID and
	 * throws on the first invalidated one, before anything reaches native code. The holders double
	 * as result slots, so each array is both input and output.
	 */
	public void udt_epoll_wait2(int eid, UDTSOCKET[] readUsocks, MutableInt readUsocksSize,
								UDTSOCKET[] writeUsocks, MutableInt writeUsocksSize, long msTimeOut,
                                SYSSOCKET[] readSsocks, MutableInt readSsocksSize,
								SYSSOCKET[] writeSsocks, MutableInt writeSsocksSize) throws UDTException {
		// Prepare the parameters for the native code.
		int[] nativeRUsocks = unboxSockets(readUsocks);
		int[] nativeWUsocks = unboxSockets(writeUsocks);
		int[] nativeRSsocks = unboxSockets(readSsocks);
		int[] nativeWSsocks = unboxSockets(writeSsocks);
		udt_epoll_wait2_native(eid, nativeRUsocks, readUsocksSize, nativeWUsocks, writeUsocksSize, msTimeOut,
							   nativeRSsocks, readSsocksSize, nativeWSsocks, writeSsocksSize);
		// box the results back up into the original parameters; entries past the returned size are invalidated
		boxSockets(readUsocks, nativeRUsocks, readUsocksSize.value);
		boxSockets(writeUsocks, nativeWUsocks, writeUsocksSize.value);
		boxSockets(readSsocks, nativeRSsocks, readSsocksSize.value);
		boxSockets(writeSsocks, nativeWSsocks, writeSsocksSize.value);
	}

	/**
	 * With three read holders and a returned size of 1, v[0] takes nativeV[0] while v[1] and v[2]
	 * become invalid with ID -1. A size larger than v.length throws
	 * ArrayIndexOutOfBoundsException, and passing the same arrays to another wait makes
	 * unboxSockets throw on the invalidated tail.
	 */
	private void boxSockets(OPAQUESOCKET[] v, int[] nativeV, int size) {
		for (int i = 0; i < size; ++i) {
			v[i].setSocketId(nativeV[i]);
		}
		for (int i = size, vSize = v.length; i < vSize; ++i) {
			v[i].invalidate();
		}
	}

	/**
	 * Copies IDs in order so nativeV[i] matches ary[i]; an empty array gives an empty int array.
	 */
	private int[] unboxSockets(OPAQUESOCKET[] ary) throws UDTException {
		int[] nativeV = new int[ary.length];
		for (int i = 0, size = ary.length; i < size; ++i) {
			nativeV[i] = ary[i].getSocketId();
		}
		return nativeV;
	}


	private native int udt_send_native(int socket, byte[] buf, int offset, int len, int flags) throws UDTException;

	/**
	 * offset and len go to native code without a bounds check here, and the native result is
	 * returned unchanged.
	 */
	public int udt_send(UDTSOCKET socket, byte[] buf, int offset, int len, int flags) throws UDTException {
		return udt_send_native(socket.getSocketId(), buf, offset, len, flags);
	}

	public native int udt_recv_native(int socket, byte[] buf, int offset, int len, int flags) throws UDTException;
	public int udt_recv(UDTSOCKET socket, byte[] buf, int offset, int len, int flags) throws UDTException {
		return udt_recv_native(socket.getSocketId(), buf, offset, len, flags);
	}

	private native int udt_sendmsg_native(int socket, byte[] buf, int offset, int len, int ttl, boolean inorder) throws UDTException;
	/**
	 * ttl and inorder pass straight through; the shorter overloads below fill them in.
	 */
	public int udt_sendmsg(UDTSOCKET socket, byte[] buf, int offset, int len, int ttl, boolean inorder) throws UDTException {
		return udt_sendmsg_native(socket.getSocketId(), buf, offset, len, ttl, inorder);
	}

	// ttl Set to -1 for no TTL
	public int udt_sendmsg(UDTSOCKET socket, byte[] buf, int offset, int len, int ttl) throws UDTException {
		// Delivery in order defaults to false.
		return udt_sendmsg(socket, buf, offset, len, ttl, false);
	}

	// Special case for where the TTL is unspecified
	public int udt_sendmsg(UDTSOCKET socket, byte[] buf, int offset, int len) throws UDTException {
		// Chains to the five-argument form with ttl -1, which then adds inorder false.
		return udt_sendmsg(socket, buf, offset, len, -1);
	}

	private native int udt_recvmsg_native(int socket, byte[] buf, int offset, int len) throws UDTException;
	public int udt_recvmsg(UDTSOCKET socket, byte[] buf, int offset, int len) throws UDTException {
		return udt_recvmsg_native(socket.getSocketId(), buf, offset, len);
	}

	private native void udt_listen_native(int socket, int maxConns) throws UDTException;
	public void udt_listen(UDTSOCKET s, int maxConns) throws UDTException {
		udt_listen_native(s.getSocketId(), maxConns);
	}

	private native void udt_perfmon_native(int socket, UDT_TRACEINFO perf, boolean clear) throws UDTException;
    public void udt_perfmon(UDTSOCKET socket, UDT_TRACEINFO perf, boolean clear) throws UDTException {
    	udt_perfmon_native(socket.getSocketId(), perf, clear);
    }

	private native void udt_setsockopt_native(int socket, int layer, int option, Object v) throws UDTException;
	/**
	 * Unlike udt_getsockopt, the layer is not checked against UDT_SOL_SOCKET before the native
	 * call.
	 */
	public void udt_setsockopt(UDTSOCKET socket, int layer, int option, Object v) throws UDTException {
		udt_setsockopt_native(socket.getSocketId(), layer, option, v);
	}

	private native int udt_getudpsocket_native(int socket) throws UDTException;
	public UDPSOCKET udt_getudpsocket(UDTSOCKET socket) throws UDTException {
		// The descriptor from native code is wrapped without a check on its value.
		int fd = udt_getudpsocket_native(socket.getSocketId());
		return new UDPSOCKET(fd);
	}
	// End The basics

    private native void set_edt_mtu_complete_event_native(int socket) throws UDTException;
}
