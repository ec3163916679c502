/*
 * Holds the client-side state of one host window: its ids, name, style bits, position and client
 * rectangles, and icon and preview images. The two constructors that take a processor copy the
 * new-window data, allocate the decoration rectangles, then run processStyle, which derives the
 * minimize and maximize box flags and visibility from the style bits and recomputes the corner,
 * border and caption rectangles from the position and the context's system metrics. A window
 * created with the minimized bit is asked to restore. Position, focus and preview requests are
 * sent through the TWIProcessor, and a new preview bitmap notifies Observers with the host id.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiContextInfo;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiSysInfoData;

import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.logging2.Logger2;

public class TwiWindowInfo extends Observable {

	private static final String TAG = "Seamless-TwiWindowInfo";

	public void closeNativeWindow() {
		Logger2.debug(TAG, "seamless close  window 1");
	}

	/**
	 * Looks the process up by processID on every call and caches the result in appName; when there
	 * is no entry, or it has no name, the window name is returned instead.
	 */
	public String getAppName() {
		TwiProcessInfo processInfo = processor.getSeamlessManager().processManager
				.getProcessStore().get(processID);
		if (processInfo != null && processInfo.getAppName() != null) {
			appName = processInfo.getAppName();
		} else {
			appName = windowName;
		}
		return appName;
	}

	public TwiRect getClientRect() {
		return clientRect;
	}

	public String getGroupID() {
		return windowGroup;
	}

	public long getHostID() {
		return hostID;
	}

	public long getHostOwner() {
		return hostOwner;
	}

	/**
	 * Asks the processor for the icon keyed by hostID on each call, overwriting the cached
	 * iconBitmap.
	 */
	public Bitmap getIconBitmap() {
		iconBitmap = processor.getIconImageBitmap(hostID);
		return iconBitmap;
	}

	public TwiRect getPosition() {
		return position;
	}

	/**
	 * Builds a new android Rect on each call, so a caller editing it leaves position untouched.
	 */
	public Rect getPositionNRect() {
		return new Rect(position.getLeft(), position.getTop(),
				position.getRight(), position.getBottom());
	}

	/**
	 * One worker thread, so submitted tasks run one at a time in submission order; each thread
	 * logs an uncaught exception and its description through Logger2.
	 */
	public ExecutorService bitmapParseExecutor = Executors
			.newFixedThreadPool(
					1,
					new ThreadFactory() {
						private final ThreadFactory defaultFactory = Executors
								.defaultThreadFactory();

						@Override
						public Thread newThread(Runnable r) {
							Thread thread = defaultFactory.newThread(r);
							thread.setUncaughtExceptionHandler((t, e) -> {
								Logger2.error(TAG, "Un caught exception for Thread "
										+ t + " and Exception is" + e);
								Logger2.error(TAG, "Error message : " +
										Logger2.describeThrowable(e));
							});
							return thread;
						}
					});

	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public long getProcessID() {
		return processID;
	}

	public String getWindowName() {
		return windowName;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Sends only when the rectangle differs from the stored one by TwiRect.equals; the stored
	 * position is not updated here, so it changes only through setPosition or changePositionRect.
	 */
	public void setC2HPosition(Rect windowPosition) {

		TwiRect position = new TwiRect(windowPosition.left, windowPosition.top,
				windowPosition.right, windowPosition.bottom);
		if (!position.equals(this.position)) {
			processor.sendPosition(hostID, position);
		}

	}

	public void setClientRect(TwiRect clientRect) {
		this.clientRect = clientRect;
	}

	/**
	 * Restores the window before giving it focus; hostID is narrowed to int for the focus and
	 * preview messages.
	 */
	public void setFocus() {
		processor.restoreC2HWindow(hostID);
		processor.sendC2HFocus((int) hostID);
	}

	public void setHostID(long hostID) {
		this.hostID = hostID;
	}

	public void setHostOwner(long hostOwner) {
		this.hostOwner = hostOwner;
	}

	public void setPosition(TwiRect position) {
		this.position = position;
	}

	/**
	 * setChanged must come first or Observable skips the notification; observers receive the host
	 * id as a Long.
	 */
	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
		setChanged();
		notifyObservers(Long.valueOf(hostID));
	}

	/**
	 * Reruns processStyle so the box flags, visibility and decoration follow the new style.
	 */
	public void setStyle(long windowStyle, long exWindowStyle) {
		this.windowStyle = windowStyle;
		this.exWindowStyle = exWindowStyle;
		processStyle();
	}

	public void startPreview() {
		// A control value of 1 starts the preview, and 0 in stopPreview stops it.
		processor.sendC2HPreviewControl((int) hostID, 1);
	}

	public void stopPreview() {
		processor.sendC2HPreviewControl((int) hostID, 0);
	}

	/**
	 * Masks tested against windowStyle; WINDOW_STYLE_CAPTION_BIT and WINDOW_STYLE_DLGFRAME_BIT
	 * share the value 0x00400000.
	 */
	private static final long WINDOW_STYLE_SIZEBOX_BIT = 0x00040000L;
	private static final long WINDOW_STYLE_MAXIMIZE_BIT = 0x00010000L;
	private static final long WINDOW_STYLE_MINIMIZE_BIT = 0x00020000L;
	private static final long WINDOW_STYLE_SYSMENU_BIT = 0x00080000L;

	private static final long WINDOW_STYLE_BORDER_BIT = 0x00800000L;
	private static final long WINDOW_STYLE_VISIBLE_BIT = 0x10000000L;
	private static final long WINDOW_STYLE_MAXIMIZED = 0x01000000L;

	private static final long WINDOW_STYLE_MINIMIZED = 0x20000000L;

	private static final long WINDOW_STYLE_CAPTION_BIT = 0x00400000L;

	/**
	 * Bits of extraFlags: FORCE_CAPTION grants a caption even without border, caption bit or name,
	 * and NO_CAPTION removes it regardless.
	 */
	private static final int WTS_SEAMLESS_EXTFLAG_FORCE_CAPTION = 0x4;
	private static final int WTS_SEAMLESS_EXTFLAG_NO_CAPTION = 0x8;

	private long hostID;
	private long hostOwner;
	/**
	 * Stays -1 unless the V2 constructor supplies a process id.
	 */
	private long processID = -1;
	private String windowName = "";
	private String appName;
	private String windowGroup = "";
	private boolean isMenu = false;
	private boolean sizeBoxPresent = false;
	/**
	 * Set only by processMetaInfo.
	 */
	boolean visible = false;
	private long windowStyle;

	private long exWindowStyle;
	private int extraFlags;

	private TWIProcessor processor;

	/**
	 * Filled by recalcDecoration only for sizable windows that are not minimized, maximized or
	 * popup; otherwise they keep their earlier values.
	 */
	TwiRect cornerTopLeft;
	TwiRect cornerTopRight;
	TwiRect cornerBottomLeft;
	TwiRect cornerBottomRight;

	TwiRect borderLeft;
	TwiRect borderRight;
	TwiRect borderTop;
	TwiRect borderBottom;

	TwiRect captionRect;
	boolean hasMinimizeBox;
	boolean hasMaximizeBox;

	private Bitmap iconBitmap;

	private Bitmap previewBitmap;

	private TwiRect position;

	private TwiRect clientRect;

	private static final long WINDOW_EXSTYLE_POPUP_BIT = 0x00000080L;

	private static final long WINDOW_EXSTYLE_CONTEXTHELP_BIT = 0x00000400L;

	private static final long WINDOW_STYLE_DLGFRAME_BIT = 0x00400000L;

	private TwiContextInfo contextInfo = null;

	/**
	 * Leaves processor, contextInfo, position and the decoration rectangles null, so the
	 * processor-backed methods and setStyle need an instance built by another constructor.
	 */
	public TwiWindowInfo() {

	}

	/**
	 * contextInfo must be set before processStyle, which reads host type and frame metrics, and
	 * initializeWindowData must run first because recalcDecoration writes into those rectangles.
	 */
	public TwiWindowInfo(TWIProcessor processor, TwiNewWindowData newWindowData,
			boolean isMenu) {
		this.processor = processor;
		contextInfo = processor.getContextInfo();
		hostID = newWindowData.hostID;
		hostOwner = newWindowData.hostOwner;
		windowName = newWindowData.windowName;
		windowStyle = newWindowData.windowStyle;
		exWindowStyle = newWindowData.exWindowStyle;
		position = new TwiRect(newWindowData.position);
		clientRect = new TwiRect(newWindowData.clientRect);
		this.isMenu = isMenu;
		extraFlags = newWindowData.extraFlags;
		initializeWindowData();
		processStyle();
		checkAllWindowMinimized();
	}

	/**
	 * Same sequence as the first constructor, but this data also carries processID and
	 * windowGroup, and the window is never a menu.
	 */
	public TwiWindowInfo(TWIProcessor processor, TwiNewWindowDataV2 newWindowData) {
		this.processor = processor;
		contextInfo = processor.getContextInfo();
		hostID = newWindowData.hostID;
		hostOwner = newWindowData.hostOwner;
		windowName = newWindowData.windowName;
		processID = newWindowData.processID;
		windowGroup = newWindowData.windowGroup;
		position = new TwiRect(newWindowData.position);
		clientRect = new TwiRect(newWindowData.clientRect);
		windowStyle = newWindowData.windowStyle;
		exWindowStyle = newWindowData.exWindowStyle;
		isMenu = false;
		extraFlags = newWindowData.extraFlags;
		initializeWindowData();
		processStyle();
		checkAllWindowMinimized();
	}

	private void checkAllWindowMinimized() {
		if ((windowStyle & WINDOW_STYLE_MINIMIZED) != 0) {
			processor.restoreC2HWindow(hostID);
		}
	}

	private void initializeWindowData() {
		cornerTopLeft = new TwiRect();
		cornerTopRight = new TwiRect();
		cornerBottomLeft = new TwiRect();
		cornerBottomRight = new TwiRect();
		
		borderLeft = new TwiRect();
		borderRight = new TwiRect();
		borderTop = new TwiRect();
		borderBottom = new TwiRect();
		
		captionRect = new TwiRect();
		
	}

	/**
	 * Visible needs a box or a caption, plus the visible bit or a style of exactly zero. Example:
	 * style 0x10C00000 (visible, border, caption) with a non-empty name has no boxes but has a
	 * caption, so it is visible; a style of 0 is visible only with FORCE_CAPTION.
	 */
	private void processMetaInfo() {

		long styleMask = windowStyle;
		// For host type 2 or above, either minimize or maximize bit (0x30000) implies both boxes;
		// older hosts set each separately. Flags are recomputed from the current style each time.
		if (contextInfo.getHostInfo().hostType >= 2) {
			hasMinimizeBox = (styleMask & 0x30000) != 0;
			hasMaximizeBox = (styleMask & 0x30000) != 0;

		} else {
			hasMinimizeBox = (styleMask & 0x20000) != 0;

			hasMaximizeBox = (styleMask & 0x10000) != 0;
		}

		if ((hasMaximizeBox || hasMinimizeBox || windowHasCaption())
				&& ((windowStyle & WINDOW_STYLE_VISIBLE_BIT) == WINDOW_STYLE_VISIBLE_BIT || (windowStyle == 0))) {
			visible = true;
		} else {
			visible = false;
		}
	}

	/**
	 * processMetaInfo runs before recalcDecoration; both read windowStyle, and setTaskBarInfo has
	 * an empty body.
	 */
	private void processStyle() {
		setTaskBarInfo();
		processMetaInfo();
		recalcDecoration();
	}

	/**
	 * x and y are frame thicknesses and cx and cy corner sizes, taken from the dialog frame
	 * metrics when DLGFRAME is set without BORDER and from the standard frame otherwise. Example:
	 * position (100,50,500,350), cx=cy=20, x=y=4 gives cornerTopLeft (100,50,120,70), borderLeft
	 * from x 100 to 104 and y 70 to 330, and borderTop from x 120 to 480 and y 50 to 54.
	 */
	private void recalcDecoration() {
		TwiRect windowRect = position;

		int x = 0, y = 0, cx = 0, cy = 0;

		long exstyle = exWindowStyle;
		long style = windowStyle;
		long extraFlags = this.extraFlags;

		TwiSysInfoData sysInfo = contextInfo.getSysInfo();

		if ((style & WINDOW_STYLE_DLGFRAME_BIT) != 0
				&& (style & WINDOW_STYLE_BORDER_BIT) == 0) {
			x = sysInfo.dlgFrameX;
			y = sysInfo.dlgFrameY;
			cx = sysInfo.dlgFrameCCX;
			cy = sysInfo.dlgFrameCCY;
		} else {

			x = sysInfo.stdFrameX;
			y = sysInfo.stdFrameY;
			cx = sysInfo.stdFrameCCX;
			cy = sysInfo.stdFrameCCY;
		}

		if (((style & WINDOW_STYLE_SIZEBOX_BIT) != 0)
				&& ((style & WINDOW_STYLE_MINIMIZED) == 0)
				&& ((style & WINDOW_STYLE_MAXIMIZED) == 0)
				&& ((exstyle & WINDOW_EXSTYLE_POPUP_BIT) == 0)) {
			cornerTopLeft.setTop(windowRect.getTop());
			cornerTopLeft.setLeft(windowRect.getLeft());
			cornerTopLeft.setRight(windowRect.getLeft() + cx);
			cornerTopLeft.setBottom(windowRect.getTop() + cy);

			cornerTopRight.setTop(windowRect.getTop());
			cornerTopRight.setLeft(windowRect.getRight() - cx);
			cornerTopRight.setRight(windowRect.getRight());
			cornerTopRight.setBottom(windowRect.getTop() + cy);

			cornerBottomLeft.setTop(windowRect.getBottom() - cy);
			cornerBottomLeft.setLeft(windowRect.getLeft());
			cornerBottomLeft.setRight(windowRect.getLeft() + cx);
			cornerBottomLeft.setBottom(windowRect.getBottom());

			cornerBottomRight.setTop(windowRect.getBottom() - cy);
			cornerBottomRight.setLeft(windowRect.getRight() - cx);
			cornerBottomRight.setRight(windowRect.getRight());
			cornerBottomRight.setBottom(windowRect.getBottom());

			borderLeft.setTop(windowRect.getTop() + cy);
			borderLeft.setLeft(windowRect.getLeft());
			borderLeft.setRight(windowRect.getLeft() + x);
			borderLeft.setBottom(windowRect.getBottom() - cy);

			borderRight.setTop(windowRect.getTop() + cy);
			borderRight.setLeft(windowRect.getRight() - x);
			borderRight.setRight(windowRect.getRight());
			borderRight.setBottom(windowRect.getBottom() - cy);

			borderTop.setTop(windowRect.getTop());
			borderTop.setLeft(windowRect.getLeft() + cx);
			borderTop.setRight(windowRect.getRight() - cx);
			borderTop.setBottom(windowRect.getTop() + y);

			borderBottom.setTop(windowRect.getBottom() - y);
			borderBottom.setLeft(windowRect.getLeft() + cx);
			borderBottom.setRight(windowRect.getRight() - cx);
			borderBottom.setBottom(windowRect.getBottom());

		}

		// Caption width starts as the window width less both frames, then loses one stdCBX for
		// each button. Example: width 400, x=4, stdCBX=18, system menu plus min and max on host
		// type 2 gives 400-8-18-36-18=320, left 122 and right 442.
		if (windowHasCaption()) {
			int captionHeight = sysInfo.stdCaptY;
			int captionWidth = windowRect.getRight() - windowRect.getLeft();

			captionWidth -= x + x;

			int captionLeft = windowRect.getLeft() + x;
			if ((style & WINDOW_STYLE_SYSMENU_BIT) != 0) {
				captionWidth -= sysInfo.stdCBX;
				captionLeft += sysInfo.stdCBX;
			}
			// A forced caption without a system menu or context help still reserves one button
			// width.
			if (((extraFlags & WTS_SEAMLESS_EXTFLAG_FORCE_CAPTION) != 0)
					&& ((style & WINDOW_STYLE_SYSMENU_BIT) == 0)
					&& ((exstyle & WINDOW_EXSTYLE_CONTEXTHELP_BIT) == 0)) {
				captionWidth -= sysInfo.stdCBX;
			}
			if ((exstyle & WINDOW_EXSTYLE_CONTEXTHELP_BIT) != 0) {
				captionWidth -= sysInfo.stdCBX;
			}

			// Host type 2 or above reserves two buttons if either box bit is set plus one more
			// always; older hosts reserve one per bit.
			if (contextInfo.getHostInfo().hostType >= 2) {
				if ((style & WINDOW_STYLE_MAXIMIZE_BIT) != 0
						|| (style & WINDOW_STYLE_MINIMIZE_BIT) != 0) {
					captionWidth -= sysInfo.stdCBX * 2;
				}

				captionWidth -= sysInfo.stdCBX;
			} else {
				if ((style & WINDOW_STYLE_MAXIMIZE_BIT) != 0) {
					captionWidth -= sysInfo.stdCBX;
				}

				if ((style & WINDOW_STYLE_MINIMIZE_BIT) != 0) {
					captionWidth -= sysInfo.stdCBX;
				}

			}

			captionRect.setTop(windowRect.getTop() + y);
			captionRect.setBottom(windowRect.getTop() + captionHeight + y);
			captionRect.setLeft(captionLeft);
			captionRect.setRight(captionLeft + captionWidth);

			// A minimized window's caption covers its whole rectangle.
			if ((style & WINDOW_STYLE_MINIMIZED) != 0) {
				captionRect.setBounds(windowRect);
			}
			Logger2.debug("caption",
					"recalcDecoration: " + captionRect.toString());

		}
	}

	/**
	 * && binds tighter than ||, so the test reads (border and caption bits and a non-empty name)
	 * or FORCE_CAPTION; NO_CAPTION, maximized or popup then rule the caption out.
	 */
	private boolean windowHasCaption() {
		boolean forceCaptionTest = (windowStyle & WINDOW_STYLE_BORDER_BIT) != 0
				&& (windowStyle & WINDOW_STYLE_CAPTION_BIT) != 0
				&& (windowName != null && !windowName.equals(""))
				|| (extraFlags & WTS_SEAMLESS_EXTFLAG_FORCE_CAPTION) != 0;

		if (forceCaptionTest
				&& (extraFlags & WTS_SEAMLESS_EXTFLAG_NO_CAPTION) == 0
				&& (windowStyle & WINDOW_STYLE_MAXIMIZED) == 0
				&& (exWindowStyle & WINDOW_EXSTYLE_POPUP_BIT) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Updates clientRect in place and leaves the decoration unchanged.
	 */
	public void changeClientRect(TwiRect twiRect) {
		clientRect.setBounds(twiRect);
	}

	/**
	 * Updates position in place, so a TwiRect earlier returned by getPosition sees the change,
	 * then recomputes the decoration; setPosition instead replaces the reference without
	 * recomputing.
	 */
	public void changePositionRect(TwiRect twiRect) {
		position.setBounds(twiRect);
		recalcDecoration();
	}

	/**
	 * Caption and visibility depend on whether the name is empty, but are only re-evaluated at the
	 * next setStyle.
	 */
	public void changeWindowName(String windowName) {
		this.windowName = windowName;
	}

	private void setTaskBarInfo() {
	}

}
