package com.pelvaro.client.module.vd.thinwire.two;

import android.util.SparseArray;

import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

import geometry.DimSize;
import geometry.Rect2;

/**
 * Offscreen surfaces (TW2_CMD_CREATE/DELETE/CHANGE_SURFACE) and saved screen bits
 * (TW2_CMD_SAVE/RESTORE_AND_FREE/FREE_SCREEN_BITS) of the thinwire 2 driver. Surface 0 is the
 * screen's own context; every other surface is a context of its own with a frame buffer of the
 * size the server asks for.
 */
final class OffScreenGraphics {
	static final int MAX_SURFACES = 256;
	static final int MAX_SURFACE_SIDE = 4096;
	/** Slots for saved screen bits: TW2_CAPID_SSB announces 32. */
	private static final int SSB_SLOTS = 32;

	private final SparseArray<GraphicsContext> surfaces = new SparseArray<>();
	private final Bitmap[] savedBits = new Bitmap[SSB_SLOTS];
	private final Rect2[] savedAreas = new Rect2[SSB_SLOTS];
	private GraphicsContext screen;

	void init(final GraphicsContext screen) {
		for (int i = 0; i < surfaces.size(); i++)
			surfaces.valueAt(i).close();
		surfaces.clear();
		this.screen = screen;
	}

	/**
	 * A surface that can't be had (no screen depth yet, too big, too many) is left without a
	 * frame buffer: its context's bitmap is null and the driver tells the server.
	 */
	void create(final int index, final DimSize dim) {
		delete(index);
		final GraphicsContext surface = new GraphicsContext(true);
		surface.setColorMode(screen.getColorMode());
		if (surfaces.size() < MAX_SURFACES
				&& dim.getWidth() > 0 && dim.getWidth() <= MAX_SURFACE_SIDE
				&& dim.getHeight() > 0 && dim.getHeight() <= MAX_SURFACE_SIDE)
			surface.makeFrameBuffer(dim.getWidth(), dim.getHeight(), null, false, false);
		else
			surface.setSize(dim);
		surfaces.put(index, surface);
	}

	void delete(final int index) {
		final GraphicsContext surface = surfaces.get(index);
		if (surface != null) {
			surfaces.remove(index);
			surface.close();
		}
	}

	GraphicsContext getSurface(final int index) {
		return index == 0 ? screen : surfaces.get(index);
	}

	GraphicsContext getGraphicsContext(final int handle) {
		return getSurface(handle);
	}

	/** Slot (1 byte), then the area to keep. */
	void saveScreenBits(final GraphicsContext context, final TwTwoReadStream input) throws IOException {
		final int slot = input.readUInt1() % SSB_SLOTS;
		final Rect2 area = new Rect2();
		input.readRectangle(area);
		savedAreas[slot] = area;
		savedBits[slot] = context.getPixels(area);
	}

	/** Slot (1 byte): the kept area is drawn back where it was, and the slot freed. */
	void restoreAndFreeScreenBits(final GraphicsContext context, final TwTwoReadStream input) throws IOException {
		final int slot = input.readUInt1() % SSB_SLOTS;
		if (savedBits[slot] != null)
			context.restorePixels(savedAreas[slot], savedBits[slot]);
		free(slot);
	}

	void freeScreenBits(final TwTwoReadStream input) throws IOException {
		free(input.readUInt1() % SSB_SLOTS);
	}

	private void free(final int slot) {
		savedBits[slot] = null;
		savedAreas[slot] = null;
	}
}
