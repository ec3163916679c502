package com.pelvaro.client.module.vd.thinwire.two;

/**
 * The values of the offscreen surface capability (TW2_CAPID_OSS) that TwTwoDriver announces: the
 * limits OffScreenGraphics keeps. Wire widths, in order: 2, 1, 1, 1, 1, 2, 2 bytes.
 */
final class OffscreenCapabilities {
	/** Most surfaces held at once (2 bytes). */
	final int ossValue1 = OffScreenGraphics.MAX_SURFACES;
	/** Capability version (1 byte). */
	final int ossValue2 = 1;
	/** Surfaces take the screen's colour depth: no depth of their own (1 byte). */
	final int ossValue3 = 0;
	/** No surface memory budget beyond the size limits below (1 byte). */
	final int ossValue4 = 0;
	/** Reserved (1 byte). */
	final int ossValue5 = 0;
	/** Widest surface (2 bytes). */
	final int ossValue6 = OffScreenGraphics.MAX_SURFACE_SIDE;
	/** Tallest surface (2 bytes). */
	final int ossValue7 = OffScreenGraphics.MAX_SURFACE_SIDE;
}
