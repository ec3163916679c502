package com.pelvaro.client.module.vd.twi;

/**
 * Holds TWI protocol codes and bit masks. Host-to-client and client-to-host packet codes share one
 * number space, so a numeric value only means something once the direction is known. For example,
 * 0x33 is both TWI_PACKET_WINDOW_REGION and TWI_PACKET_C2H_LOGOUT.
 */
public final class TwiConstants
{		

	/**
	 * Private so the class cannot be instantiated; it only holds constants.
	 */
	private TwiConstants()
	{		
	}
		
	/**
	 * Value: 61472              0xf020<br>
	 * System command that minimizes the window.
	 */
	public static final int SC_MINIMIZE = 0xf020;	
	
	/**
	 * Value: 61488                0xf030<br>
	 * System command that maximizes the window.
	 */	
	public static final int SC_MAXIMIZE = 0xf030;	
	
	/**
	 * A window receives this message when the user chooses a command from the Window menu (formerly known as the system or control menu) or when the user chooses the maximize button, minimize button, restore button, or close button.
	 */
	public static final int WM_SYSCOMMAND = 0x0112; 
	
	/**
	 * The window region is empty.
	 */
	public static final int TWI_REGION_EMPTY = 2;
	/**
	 * A window region is set and more region data follows.
	 */
	public static final int TWI_REGION_SET_MORE = 3;
	/**
	 * The window has no region.
	 */
	public static final int TWI_REGION_CLEAR = 1;
	/**
	 * A window region is set.
	 */
	public static final int TWI_REGION_SET = 0;
	/**
	 * TWI_CLIENT_FLAG_* values are distinct single bits (0x01 up to 0x2000, plus 0x1000000), so
	 * they can be ORed into one mask. They are not the same bits as the matching
	 * HOST_AGENT_FLAGS_*: balloon systray is 0x40 here but 0x80 as a host flag, and preview is
	 * 0x2000 here but 0x20000 as a host flag.
	 */
	public static final int TWI_CLIENT_FLAG_MOBILE_WINDOW = 0x1000000;
	public static final int TWI_CLIENT_FLAG_BALLOONSYSTRAY = 64;
	public static final int TWI_CLIENT_FLAG_JUMBO_ICONS = 0x200;
	public static final int TWI_CLIENT_FLAG_EXTRA_LARGE_ICONS = 0x400;
	/**
	 * TWI_EF_* values are single bits across 0x01 to 0x4000 that can be combined. Here 0x80 and
	 * 0x40 sit next to 0x20 (WND_PROCESS_EVENT) and 0x100 (CACHE_ICON) without overlapping them.
	 */
	public static final int TWI_EF_MORE_EXT_COMMANDS = 0x80;
	public static final int TWI_EF_EXT_DATA = 0x40;

	/**
	 * 0x33 is also TWI_PACKET_WINDOW_REGION, and 0x34 is client-to-host only. Dispatch must key on
	 * direction as well as value.
	 */
	public static final byte TWI_PACKET_C2H_LOGOUT = 0x33; //0x33
	public static final byte TWI_PACKET_C2H_START_PUBLICAPP = 0x34; //0x34
	public static final int TWI_PREVIEW_CONTROL_PREVIEW_ON = 0x1;
	/**
	 * 0x3a is also TWI_PACKET_LOGIN_SUCCEEDED in the host-to-client direction.
	 */
	public static final int TWI_PACKET_C2H_PREVIEW_CONTROL = 0x3a;	
	/**
	 * Icon sizes are ordinals from 0 to 3, not bits, so compare them with == rather than masking.
	 */
	public static final int TWI_LARGE_ICON = 1;
	public static final int TWI_EXTRA_LARGE_ICON = 2;
	public static final int TWI_JUMBO_ICON = 3;
	public static final int TWI_SMALL_ICON = 0;
	/**
	 * 14 is also TWI_PACKET_C2H_TERMINATE in the other direction.
	 */
	public static final byte TWI_PACKET_ICON = 14; //0xe
	/**
	 * -1 marks an unknown process, since a real process ID is never negative.
	 */
	public static final int DEFAULT_PROCESS_ID = -1;
	/**
	 * TWI_CHANGED_* are single bits from 0x1 to 0x40. Several can be set at once to say which
	 * window fields changed, for example name plus rect gives 0x9.
	 */
	public static final int TWI_CHANGED_NAME = 0x1;
	public static final int TWI_CHANGED_STYLE = 0x2;
	public static final int TWI_CHANGED_EXSTYLE = 0x4;
	public static final int TWI_CHANGED_RECT = 0x8;
	public static final int TWI_CHANGED_CLIENT_RECT = 0x10;
	public static final int TWI_CHANGED_OWNER = 0x20;
	public static final int TWI_CHANGED_ZORDER = 0x40;
	


	/**
	 * Bit 0x02 of this mask is TWI_CLIENT_FLAGS_NO_TWI below.
	 */
	public static final int TWI_CLIENT_FLAG_ZLC = 0x01;
	/**
	 * The client supports window regions.
	 */
	public static final int TWI_CLIENT_FLAG_WINDOWREGION = 0x04;
	/**
	 * The client supports flash window notifications.
	 */
	public static final int TWI_CLIENT_FLAG_FLASHWINDOW = 0x08;
	/**
	 * The 0x10 client bit pairs with HOST_AGENT_FLAGS_MM_MAXIMIZE_SUPPORT, which is also 0x10.
	 */
	public static final int TWI_CLIENT_FLAG_MM_ENABLED = 0x10;
	/**
	 * Start without TWI.
	 */
	public static final int TWI_CLIENT_FLAGS_NO_TWI = 0x02;

	/**
	 * Client can display the preview image
	 */
	public static final int TWI_CLIENT_FLAG_PREVIEW = 0x2000;

	/**
	 * The client has preserve window enabled.
	 */
	public static final int TWI_CLIENT_FLAG_PRESERVE_WINDOW_ENABLED = 0x20;

	/**
	 * If the client application supports the ICON_V2_EXT packet, it sets the
	 * flag equal to twi_client_flag_icon_v2_ext.
	 */
	public static final int TWI_CLIENT_FLAG_ICON_V2_EXT = 0x100;

	/**
	 * The client supports extended window process info.
	 */
	public static final int TWI_CLIENT_FLAG_EXT_WND_PROCESS_INFO = 0x80;

	/**
	 * The client supports UTF-8 strings.
	 */
	public static final int TWI_CLIENT_FLAG_STR_UTF8_CAPABLE = 0x1000;


	/**
	 * Start the Taskwindow without a system menu item and minimize/maximize/close buttons.
	 */
	public static final int TWI_EF_NOCAPTION = 0x08;
	
	/**
	 * Taskwindow is inactive.
	 */
	public static final int TWI_EF_INACTIVE = 0x02;
	
	/**
	 * Rounded corners.
	 */
	public static final int TWI_EF_CORNER = 0x01;
	
	/**
	 * User changed the caption.
	 */
	public static final int TWI_EF_USERCAPTION = 0x04;
	
	/**
	 * The application uses an Input Method Editor (IME).
	 */
	public static final int TWI_EF_IME = 0x10;
	
	/**
	 * 0x4000 lies above TWI_EF_PREVIEW_DIFF_BITMAP (0x2000), so it can be combined with every
	 * other TWI_EF_* bit.
	 */
	public static final int TWI_EF_AUTO_HIDE = 0x4000;
	/**
	 * Set when the client has a cache of icons that the server can reference.
	 */
	public static final int TWI_CLIENT_FLAG_CACHE_ICONS = 0x800;
	
	/**
	 * Startup flags for TWI agent; Use if reverse seamless support is required.
	 */
	public static final int HOST_AGENT_FLAGS_REVERSE_SEAMLESS = 0x10000000;
	
	/**
	 * Startup flags for TWI agent; Use if Mobile application support is required.
	 */
	public static final int HOST_AGENT_FLAGS_MOBILE_WINDOW = 0x1000000;
	
	/**
	 * Startup flags for TWI agent; Use if balloon systemtray support is required.
	 */
	public static final int HOST_AGENT_FLAGS_BALLOONSYSTRAY = 0x80;
	
	/**
	 * Startup flags for TWI agent; Use if Client supports preview data.
	 */
	public static final int HOST_AGENT_FLAGS_PREVIEW = 0x20000;
	
	/**
	 * Startup flags for TWI agent; Use if Client supports preserving windows.
	 */
	public static final int HOST_AGENT_FLAGS_PRESERVE_WINDOW_SUPPORT = 0x20;
	
	/**
	 * Startup flags for TWI agent; Use if Client supports Extra Large icon messages.
	 */
	public static final int HOST_AGENT_FLAGS_EXTRA_LARGE_ICONS = 0x2000;
	
	/**
	 * Startup flags for TWI agent; Use if Client supports Jumbo icon messages.
	 */
	public static final int HOST_AGENT_FLAGS_JUMBO_ICONS = 0x4000;
	
	/**
	 * Startup flags for TWI agent; Use if Client supports Cached icon messages.
	 */
	public static final int HOST_AGENT_FLAGS_CACHE_ICONS = 0x8000;
	
	
	/**
	 * Startup flags for TWI agent; Disables minimizing all windows.
	 */
	public static final int HOST_AGENT_FLAGS_DISABLE_MINIMIZE_ALL = 0x40;

	/**
	 * Startup flags for TWI agent; Disables the modality check.
	 */
	public static final int HOST_AGENT_FLAGS_DISABLE_MODALITY_CHECK = 0x0002;

	/**
	 * Startup flags for TWI agent; Use if Client supports maximize/minimize.
	 */
	public static final int HOST_AGENT_FLAGS_MM_MAXIMIZE_SUPPORT = 0x0010;

	/**
	 * Startup flags for TWI agent; Use if Client supports closing windows.
	 */
	public static final int HOST_AGENT_FLAGS_CLOSEWND = 0x0200;

	/**
	 * Startup flags for TWI agent; Use if Client supports ICON_V2_EXT packets.
	 */
	public static final int HOST_AGENT_FLAGS_ICON_V2_EXT = 0x1000;

	/**
	 * Startup flags for TWI agent; Use if Client supports UTF-8 strings.
	 */
	public static final int HOST_AGENT_FLAGS_STR_UTF8_CAPABLE = 0x10000;
	
	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_dlgmodalframe<br/>
	 * 0x00000001L
	 */
	public static final int TWI_WS_EX_DLGMODALFRAME = 0x001;
	
	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_nochildparentnotify<br/>
	 * 0x00000004L
	 */
	public static final int TWI_WS_EX_NOPARENTNOTIFY = 0x004;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_topmost<br/>
	 * 0x00000008L
	 */
	public static final int TWI_WS_EX_TOPMOST = 0x008;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_noactivate<br/>
	 * 0x08000000L
	 */
	public static final int TWI_WS_EX_NOACTIVATE = 0x08000000;

	/**
	 * Window style<br/>
	 * twi_ws_overlapped<br/>
	 * 0x00000000L
	 */
	public static final int TWI_WS_OVERLAPPED = 0x00000000;

	/**
	 * Window style<br/>
	 * twi_ws_popup<br/>
	 * 0x80000000L
	 */
	public static final int TWI_WS_POPUP = 0x80000000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_transparent<br/>
	 * 0x00000020L
	 */
	public static final int TWI_WS_EX_TRANSPARENT = 0x0020;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_mdichild<br/>
	 * 0x00000040L
	 */
	public static final int TWI_WS_EX_MDICHILD = 0x0040;


	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_toolwindow<br/>
	 * 0x00000080L
	 */
	public static final int TWI_WS_EX_TOOLWINDOW = 0x0080;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_windowedge<br/>
	 * 0x00000100L
	 */
	public static final int TWI_WS_EX_WINDOWEDGE = 0x0100;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_clientedge<br/>
	 * 0x00000200L
	 */
	public static final int TWI_WS_EX_CLIENTEDGE = 0x0200;
	
	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_contexthelp<br/>
	 * 0x00000400L
	 */
	public static final int TWI_WS_EX_CONTEXTHELP = 0x0400;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_right<br/>
	 * 0x00001000L
	 */
	public static final int TWI_WS_EX_RIGHT = 0x1000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_ltrreading<br/>
	 * 0x00000000L
	 */
	public static final int TWI_WS_EX_LTRREADING = 0x0000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_left<br/>
	 * 0x00000000L
	 */
	public static final int TWI_WS_EX_LEFT = 0x0000;
	
	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_rtlreading<br/>
	 * 0x00002000L
	 */
	public static final int TWI_WS_EX_RTLREADING = 0x2000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_leftscrollbar<br/>
	 * 0x00004000L
	 */
	public static final int TWI_WS_EX_LEFTSCROLLBAR = 0x4000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_rightscrollbar<br/>
	 * 0x00000000L
	 */
	public static final int TWI_WS_EX_RIGHTSCROLLBAR = 0x0000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_acceptfiles<br/>
	 * 0x00000010L
	 */
	public static final int TWI_WS_EX_ACCEPTFILES = 0x0010;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_staticedge<br/>
	 * 0x00020000L
	 */
	public static final int TWI_WS_EX_STATICEDGE = 0x20000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_appwindow<br/>
	 * 0x00040000L
	 */
	public static final int TWI_WS_EX_APPWINDOW = 0x40000;

	/**
	 * Extra Window style<br/>
	 * twi_ws_ex_controlparent<br/>
	 * 0x00010000L
	 */
	public static final int TWI_WS_EX_CONTROLPARENT = 0x10000;
	
	/**
	 * Window style<br/>
	 * twi_ws_child<br/>
	 * 0x40000000L
	 */
	public static final int TWI_WS_CHILD = 0x40000000;

	/**
	 * Window style<br/>
	 * twi_ws_visible<br/>
	 * 0x10000000L
	 */
	public static final int TWI_WS_VISIBLE = 0x10000000;
	 
	/**
	 * Window style<br/>
	 * twi_ws_disabled<br/>
	 * 0x08000000L
	 */
	public static final int TWI_WS_DISABLED = 0x08000000;
	
	/**
	 * Window style<br/>
	 * twi_ws_clipsiblings<br/>
	 * 0x04000000L
	 */
	public static final int TWI_WS_CLIPSIBLINGS = 0x04000000;

	/**
	 * Window style<br/>
	 * twi_ws_clipchildren<br/>
	 * 0x02000000L
	 */
	public static final int TWI_WS_CLIPCHILDREN = 0x02000000;
	
	/**
	 * Window style<br/>
	 * twi_ws_maximize<br/>
	 * 0x01000000L
	 */
	public static final int TWI_WS_MAXIMIZE = 0x01000000;

	/**
	 * Window style<br/>
	 * twi_ws_minimize<br/>
	 * 0x20000000L
	 */
	public static final int TWI_WS_MINIMIZE = 0x20000000;
	
	/**
	 * Window style<br/>
	 * twi_ws_hscroll<br/>
	 * 0x00100000L
	 */
	public static final int TWI_WS_HSCROLL = 0x00100000;

	/**
	 * Window style<br/>
	 * twi_ws_vscroll<br/>
	 * 0x00200000L
	 */
	public static final int TWI_WS_VSCROLL = 0x00200000;
	
	/**
	 * Window style<br/>
	 * twi_ws_sysmenu<br/>
	 * 0x00080000L
	 */
	public static final int TWI_WS_SYSMENU = 0x00080000;

	/**
	 * Window style<br/>
	 * twi_ws_sizebox<br/>
	 * 0x00040000L
	 */
	public static final int TWI_WS_SIZEBOX = 0x00040000;

	/**
	 * Window style<br/>
	 * twi_ws_border<br/>
	 * 0x00800000L
	 */
	public static final int TWI_WS_BORDER = 0x00800000;

	/**
	 * Window style<br/>
	 * twi_ws_caption<br/>
	 * 0x00000400L
	 */
	public static final int TWI_WS_CAPTION = 0x00000400;

	/**
	 * Window style<br/>
	 * twi_ws_tabstop<br/>
	 * 0x00010000L
	 */
	public static final int TWI_WS_TABSTOP = 0x00010000;

	/**
	 * Window style<br/>
	 * twi_ws_group<br/>
	 * 0x00020000L
	 */
	public static final int TWI_WS_GROUP = 0x00020000;

	/**
	 * Window style<br/>
	 * twi_ws_thickframe<br/>
	 * 0x00040000L
	 */
	public static final int TWI_WS_THICKFRAME = 0x00040000;

	/**
	 * Window style<br/>	 
	 * twi_ws_dlgframe<br/>
	 * 0x00400000L
	 */
	public static final int TWI_WS_DLGFRAME = 0x00400000;
	
	/**
	 * Window style<br/> 
	 * twi_ws_minimizebox<br/>
	 * 0x00020000L
	 */
	public static final int TWI_WS_MINIMIZEBOX = 0x00020000;

	/**
	 * Window style<br/>
	 * twi_ws_maximizebox<br/>
	 * 0x00010000L
	 */
	public static final int TWI_WS_MAXIMIZEBOX	= 0x00010000;
	
	/**
	 * Default extra Window style<br/>
	 * 0x00000004L
	 */
	public static final int TWI_DEF_EX_STYLE = TWI_WS_EX_LEFT|TWI_WS_EX_LTRREADING | TWI_WS_EX_RIGHTSCROLLBAR|TWI_WS_EX_NOPARENTNOTIFY;;
	

	/**
	 * Startup flags for TWI agent; Use if modality is passed to the server.
	 */
	public static final int HOST_AGENT_FLAGS_MODALITY_PASSTOSERVER = 0x0004;


	/**
	 * Startup flags for TWI agent; Use if the client is ZL capable.
	 */
	public static final int HOST_AGENT_FLAGS_ZL_CAPABLE = 0x0001;

	/**
	 * Startup flags for TWI agent; Use if Client sends codepage.
	 */

	public static final int HOST_AGENT_FLAGS_CLIENT_SEND_CODEPAGE = 0x0008;
	/**
	 * Startup flags for TWI agent; Use if Client sends extended client info.
	 */
	public static final int HOST_AGENT_FLAGS_CLIENTINFOEX = 0x0400;

	/**
	 * Startup flags for TWI agent; Use if Client supports extended window process info.
	 */
	public static final int HOST_AGENT_FLAGS_EXT_WND_PROCESS_INFO = 0x0800;

	/**
	 * Startup flags for TWI agent; OR this flag if the client is totally UTF-8
	 * aware (i.e. all UTF-8 text strings are statically or dynamically
	 * translated into the Windows default UI codepage).
	 */
	public static final int HOST_AGENT_FLAGS_UTF8_CAPABLE = 0x0100;

	/**
	 * Codepage for UTF8 character encoding.
	 */
	public static final int CP_UTF8 = 65001;
	/**
	 * ASCII character set.
	 */
	public static final int ASCII = 0;

	/**
	 * Maximum number of windows
	 */
	public static final int TWI_MAXIMUM_NUMBER_OF_WINDOWS = 128;
	
	/**
	 * Hides minimized windows when arranging.
	 */
	public static final int ARW_HIDE = 0x0008;


	/**
	 * Start packet.
	 */
	public static final byte TWI_PACKET_START = 1;
	/**
	 * Open a Taskwindow.
	 */
	public static final byte TWI_PACKET_OPEN = 2;
	/**
	 * Close a Taskwindow.
	 */
	public static final byte TWI_PACKET_CLOSE = 3;
	/**
	 * Acknowledges the start packet.
	 */
	public static final byte TWI_PACKET_C2H_START_ACK = 1;
	/**
	 * These client-to-host codes reuse host-to-client numbers: 2 and 3 match OPEN and CLOSE, 10
	 * matches CREATEW, 12 matches CHANGEW, and 20 matches FOREGROUNDW.
	 */
	public static final byte TWI_PACKET_C2H_OPEN = 2;
	public static final byte TWI_PACKET_C2H_CLOSE = 3;
	public static final byte TWI_PACKET_C2H_REDRAW = 4;
	public static final byte TWI_PACKET_C2H_PAUSE = 5;
	public static final byte TWI_PACKET_C2H_RESUME = 6;
	public static final byte TWI_PACKET_C2H_RESTORE = 12;
	public static final byte TWI_PACKET_C2H_SETPOS = 10;
	public static final byte TWI_PACKET_C2H_SETFOCUS = 11;
	public static final byte TWI_PACKET_C2H_RESENDWND = 20;
	public static final byte TWI_PACKET_C2H_TERMINATE = 14;

	/**
	 * Every packet code here is below 128, so it fits in a byte without a cast.
	 */
	public static final byte TWI_PACKET_C2H_STARTAPP= 50;
	
	public static final byte TWI_PACKET_ICON_V2 = 0x3e;

	public static final byte TWI_PACKET_SYSINFO = 13;

	/**
	 * Create a Taskwindow.
	 */
	public static final byte TWI_PACKET_CREATEW = 10;
	/**
	 * 0x3f and 0x3e (ICON_V2) are the v2 forms alongside CREATEW (10) and ICON (14). Which form is
	 * used depends on the negotiated capability flags.
	 */
	public static final byte TWI_PACKET_CREATEW_V2 = 0x3f; 
	public static final byte TWI_PACKET_CREATEMENU = 23;

	/**
	 * Change the title, style, size or location of a Taskwindow.
	 */
	public static final byte TWI_PACKET_CHANGEW = 12;

	/**
	 * Delete (Destroy) the Taskwindow.
	 */
	public static final byte TWI_PACKET_DELETEW = 11;

	/**
	 * Foreground the previously selected Taskwindow.
	 */
	public static final byte TWI_PACKET_FOREGROUNDW = 20;

	/**
	 * Foreground the Taskwindow.
	 */
	public static final byte TWI_PACKET_SETFOCUS = 22;

	/**
	 * Set the Taskwindow to topmost (or cancel topmost).
	 */
	public static final byte TWI_PACKET_SETTOPW = 21;

	/**
	 * CREATEP, DELETEP and PREVIEW_DATA take the consecutive values 64 to 66.
	 */
	public static final byte TWI_PACKET_CREATEP = 64;

	public static final byte TWI_PACKET_DELETEP = 65;

	public static final byte TWI_PACKET_PREVIEW_DATA = 66;
	/**
	 * These host-to-client codes sit in the 0x18 to 0x3f range, next to client-to-host codes with
	 * the same numbers.
	 */
	public static final byte TWI_PACKET_SIZEBOX = 0x19;
	public static final byte TWI_PACKET_SYSTRAY_CMD = 0x1A;
	public static final byte TWI_PACKET_SERVER_CODEPAGE = 0x1B;
	public static final byte TWI_PACKET_IGNORE_FOREGROUND = 0x18;
	public static final byte TWI_PACKET_SYSCOLORS = 0x37;
	public static final byte TWI_PACKET_LOGIN_SUCCEEDED = 0x3a;
	public static final byte TWI_PACKET_WINDOW_REGION = 0x33;
	/**
	 * Indicates whether the window is an SPA window.
	 */
	public static final byte TWI_PACKET_SPA_STATUS = 0x32;
	/**
	 * Client-to-host codes 0x31 to 0x3D overlap host-to-client codes such as 0x32 (SPA_STATUS) and
	 * 0x38 (WININFO).
	 */
	public static final byte TWI_PACKET_C2H_SET_WND_MOBILE = 0x31;
	public static final byte TWI_PACKET_C2H_SEND_MESSAGE = 0x36; 
	public static final byte TWI_PACKET_C2H_CLIENTINFO = 0x35; 
	public static final byte TWI_PACKET_C2H_CLIENTINFOEX = 0x3D;
	public static final byte TWI_PACKET_C2H_CLOSEWND = 0x3c;
	public static final byte TWI_PACKET_WININFO = 0x38;
	public static final byte TWI_PACKET_C2H_REQUEST_WININFO = 0x39;
	public static final byte TWI_PACKET_C2H_MONITOR_LAYOUTINFO = 0x3B;
	/**
	 * TWI_EF_* bits in decimal: 32 is 0x20, 256 is 0x100, 512 is 0x200, 1024 is 0x400, 2048 is
	 * 0x800, 4096 is 0x1000 and 8192 is 0x2000.
	 */
	public static final int TWI_EF_WND_PROCESS_EVENT = 32;
	public static final int TWI_EF_SYSTEM_PROCESS = 2048;
	public static final int TWI_EF_INITIAL_PROCESS = 4096;
	public static final int TWI_EF_JUMBO_ICON_PENDING = 1024;
	public static final int TWI_EF_EXTRA_LARGE_ICON_PENDING = 512;
	public static final int TWI_EF_PREVIEW_DIFF_BITMAP = 8192;
	public static final int TWI_EF_CACHE_ICON = 256;
	/**
	 * String key that names the primary monitor.
	 */
	public static final String PRIMARY="primary";
	/**
	 * Taskbar states 1 and 2 are separate bits, so auto-hide plus always-on-top is 3. Edges are
	 * plain ordinals: left 0, top 1, right 2, bottom 3.
	 */
	public static final int TASKBAR_STATE_AUTOHIDE  = 1;
	public static final int TASKBAR_STATE_ALWAYSONTOP = 2;
	public static final int TASKBAR_EDGE_TOP = 1;
	public static final int TASKBAR_EDGE_BOTTOM = 3;
	public static final int TASKBAR_EDGE_RIGHT = 2;
	public static final int TASKBAR_STATE_NONE = 0;
	public static final int TASKBAR_EDGE_LEFT = 0;


	
}
