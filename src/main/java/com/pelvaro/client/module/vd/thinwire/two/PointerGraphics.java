package com.pelvaro.client.module.vd.thinwire.two;

import android.view.PointerIcon;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.client.module.vd.thinwire.bitmap.PointerUtil;
import com.pelvaro.hdx.client.gui.DisplayCanvas;

import java.io.IOException;

import geometry.CursorPosition;
import geometry.DimSize;

/**
 * The host's mouse pointer (TW2_CMD_SET/HIDE/RESTORE_MOUSE_POINTER): pointers are made by
 * PointerUtil from the colour and mask bitmaps in the memory cache, kept by id, and shown on the
 * display canvas.
 */
final class PointerGraphics {
	/** The pointer was sent before: only its id, size and hot spot follow. */
	private static final int FLAG_CACHED = 1;

	private final PointerUtil util = PointerUtil.newInstance();
	private final CursorPosition hotspot = new CursorPosition();
	private final DimSize size = new DimSize();
	private DisplayCanvas canvas;
	private PointerIcon current;

	/** Flags (1 byte), pointer id, hot spot, size; a new pointer adds its colour and mask bitmaps. */
	void SetMousePointerCommand(final GraphicsContext context, final DisplayCanvas canvas,
			final TwTwoReadStream input, final MemoryCache cache) throws IOException {
		this.canvas = canvas;
		final int flags = input.readUInt1();
		final int id = input.readVarUInt();
		input.readUIntXY(hotspot);
		input.readUIntXY(size);
		PointerIcon icon;
		if ((flags & FLAG_CACHED) != 0) {
			icon = util.getCursor(size.getWidth(), size.getHeight(), id, hotspot);
		} else {
			final Bitmap image = input.readCachedBitmap(cache);
			final Bitmap mask = input.readCachedBitmap(cache);
			icon = util.getCursor(image, mask, context.getCurrentColorModel(), hotspot, 1f);
			util.putCursor(size.getWidth(), size.getHeight(), id, hotspot, icon);
		}
		current = icon;
		show(icon);
	}

	void HideMouseCursor() {
		show(null);
	}

	void RestoreMouseCursor() {
		show(current);
	}

	private void show(final PointerIcon icon) {
		if (canvas != null)
			canvas.setPointerIcon(icon);
	}
}
