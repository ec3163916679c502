/*
 * Tracks only an outer extent instead of the exact shape. Adding, removing and clearing rectangles
 * change nothing here, point tests use the base bounds, and the rectangle list is compressedBounds
 * as a single rectangle. Adding spans keeps one horizontal and one vertical span that only grow to
 * cover every span added. Each has an expanded copy, scaled by the resolution and clipped to the
 * region size.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionBounding extends Region
{
	@Override
	public RegionBounding clone()
	{
		RegionBounding newRegion = (RegionBounding) super.clone();
		newRegion.copyFrom(this);
		return newRegion;
	}

	public RegionBounding(int resolutionX, int resolutionY, int width, int height)
	{
		super(resolutionX, resolutionY, width, height);
	}

	@Override
	protected void CopyFromImpl(Region r)
	{
		// Do nothing
	}

	@Override
	protected ComparisonResult SameImpl(Region r)
	{
		// Gives no verdict, because no shape is kept to compare.
		return ComparisonResult.NO_COMPARISON_MADE;
	}

	@Override
	protected void AddImpl(Rect r)
	{
		// Do nothing.
	}

	@Override
	protected boolean ContainsPoint(int x, int y)
	{
		return bounds.contains(x, y);
	}

	@Override
	protected boolean RemoveImpl(Rect r)
	{
		// Reports false, because no shape is kept to cut.
		return false;
	}

	// Grows the single horizontal span and updates its expanded copy.
	private void addHorizontal(int l, int r)
	{
		// Null after the update means the stored span did not change, which skips rebuilding the
		// expanded copy.
		HorizontalSpan currSpan = null;

		if (horizontalSpans.size() == 0)
		{
			currSpan = new HorizontalSpan(l, r);
			horizontalSpans.add(currSpan);
		}
		else
		{
			currSpan = horizontalSpans.get(0);
			boolean modified = false;

			// Each edge moves only outward, so the span becomes the union of its old extent and
			// (l, r).
			if (l < currSpan.getLeft())
			{
				currSpan.setLeft(l);
				modified = true;
			}

			if (r > currSpan.getRight())
			{
				currSpan.setRight(r);
				modified = true;
			}

			if (!modified)
				currSpan = null;
		}

		if (currSpan != null)
		{
			HorizontalSpan expandedSpan = null;

			if (expandedHorizontalSpans.size() == 0)
			{
				expandedSpan = new HorizontalSpan(0, 0);
				expandedHorizontalSpans.add(expandedSpan);
			}
			else
			{
				expandedSpan = expandedHorizontalSpans.get(0);
			}

			// For example, span (2,5) with resolutionX 4 and width 18 expands to (8,20) and is
			// then clipped to (8,18).
			expandedSpan.setLeft(currSpan.getLeft() * resolutionX);
			expandedSpan.setRight(currSpan.getRight() * resolutionX);

			// Clip to width
			if (expandedSpan.getRight() > width)
				expandedSpan.setRight(width);
		}
	}

	// Grows the single vertical span and updates its expanded copy.
	private void addVertical(int t, int b)
	{
		// Mirrors addHorizontal on the vertical axis, scaling by resolutionY and clipping to
		// height.
		VerticalSpan currSpan = null;

		if (verticalSpans.size() == 0)
		{
			currSpan = new VerticalSpan(t, b);
			verticalSpans.add(currSpan);
		}
		else
		{
			currSpan = verticalSpans.get(0);
			boolean modified = false;

			if (t < currSpan.getTop())
			{
				currSpan.setTop(t);
				modified = true;
			}

			if (b > currSpan.getBottom())
			{
				currSpan.setBottom(b);
				modified = true;
			}

			if (!modified)
				currSpan = null;
		}

		if (currSpan != null)
		{
			VerticalSpan expandedSpan = null;

			if (expandedVerticalSpans.size() == 0)
			{
				expandedSpan = new VerticalSpan(0, 0);
				expandedVerticalSpans.add(expandedSpan);
			}
			else
			{
				expandedSpan = expandedVerticalSpans.get(0);
			}

			expandedSpan.setTop(currSpan.getTop() * resolutionY);
			expandedSpan.setBottom(currSpan.getBottom() * resolutionY);

			// Clip to height
			if (expandedSpan.getBottom() > height)
				expandedSpan.setBottom(height);
		}
	}

	@Override
	protected void ClearImpl()
	{
		// Do nothing
	}

	@Override
	protected void CalculateRectList()
	{
		// An empty bounds box yields an empty list rather than a zero-area rectangle.
		rectList.clear();

		if (isEmptyRect(compressedBounds))
			return;

		// Adds a copy, so later changes to compressedBounds do not alter the listed rectangle.
		rectList.add(new Rect(compressedBounds));
	}

	// We don't maintain the span set - we just keep the bounding box.
	@Override protected boolean GetHorizontalSpansExpandedImpl()	{ return false; }
	@Override protected boolean GetVerticalSpansExpandedImpl() 		{ return false; }
	/**
	 * Empty or inverted spans are skipped, but true is returned either way.
	 */
	@Override protected boolean AddHorizontalSpanImpl(int l, int r)	{ if (r - l > 0) addHorizontal(l, r); return true; }
	@Override protected boolean AddVerticalSpanImpl(int t, int b)   { if (b - t > 0) addVertical(t, b); return true; }
};
