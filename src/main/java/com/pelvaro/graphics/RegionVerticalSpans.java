/*
 * Region variant that keeps one horizontal span, widened to cover every span added, and turns its
 * vertical spans into row rectangles. AddHorizontalSpanImpl grows the cell-unit span and its pixel
 * copy together. CalculateRectList emits one rectangle per entry of the inherited verticalSpans
 * list, and ContainsPoint tests points against bounds and those same spans. The rect,
 * vertical-span, removal, comparison and copy hooks keep no state of their own here.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionVerticalSpans extends Region{
	
	/**
	 * Starts true and no code in this class assigns it, so CalculateRectList spans 0..width rather
	 * than compressedBounds.
	 */
	private boolean m_bFullWidth = true;
	
	public RegionVerticalSpans(int _iResolutionX, int _iResolutionY, int _iWidth, int _iHeight,boolean paramFullWidth)
	{
		super(_iResolutionX, _iResolutionY, _iWidth, _iHeight);
		
	}
	
	@Override
	protected void AddImpl(Rect rect) {
		
	}

	@Override
	protected boolean AddHorizontalSpanImpl(int left, int right) 
	{
		// Scales the span end to pixels, clamped to the width when scaling passes it.
		// Example: right 50, resolutionX 16, width 640 gives 800, so 640 is kept.
		int x2 = right * resolutionX;
		if (x2 > width)
			x2 = width;

		// The first span seeds both lists, and later spans only stretch entry 0 outward, so each
		// list stays one entry long. Example: spans 4-10 then 2-8 leave 2-10, with the pixel
		// span's left set to 2 * resolutionX.
		if (horizontalSpans.size() < 1) {
			horizontalSpans.add(new HorizontalSpan(left, right));
			expandedHorizontalSpans.add(new HorizontalSpan(left
					* resolutionX, x2));
		} else {
			HorizontalSpan h = horizontalSpans.get(0);
			HorizontalSpan eh = expandedHorizontalSpans.get(0);
			if (left < h.getLeft()) {
				h.setLeft(left);
				eh.setLeft(left * resolutionX);
			}
			if (right > h.getRight()) {
				h.setRight(right);
				// eh takes the clamped x2, so the pixel span never passes width even when h's
				// cell-unit right grows further.
				eh.setRight(x2);
			}
		}

		return true;
	}

	@Override
	protected boolean AddVerticalSpanImpl(int top, int bottom) 
	{
		return false;

	}

	@Override
	protected boolean RemoveImpl(Rect rect) {
		return false;
	}

	@Override
	protected void CalculateRectList() 
	{
		rectList.clear();
		// An empty compressedBounds leaves rectList cleared, with no rectangles.
		if (isEmptyRect(compressedBounds))
			return;

		int iLeft = m_bFullWidth ? 0 : compressedBounds.left;
		int iRight = m_bFullWidth ? width : compressedBounds.right;
		for (VerticalSpan verticalSpan : verticalSpans) {

			rectList.add(new Rect(iLeft, verticalSpan.getTop(), iRight, verticalSpan.getBottom()));
		}
	}

	@Override
	protected boolean GetHorizontalSpansExpandedImpl() 
	{
		return false;
	}

	@Override
	protected boolean GetVerticalSpansExpandedImpl() {
		return false;
	}

	@Override
	protected boolean ContainsPoint(final int x,final  int y) 
	{
		// x is tested against bounds with an exclusive right edge, then y must fall inside some
		// span with the top inclusive and the bottom exclusive, so a point on a span's bottom row
		// is outside.
		if ( x >= bounds.left && x < bounds.right ) 
		{
			for (VerticalSpan verticalSpan : verticalSpans) {
				if (y >= verticalSpan.getTop()
						&& y < verticalSpan.getBottom()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	protected ComparisonResult SameImpl(Region other) {
		return ComparisonResult.NO_COMPARISON_MADE;
	}

	@Override
	protected void ClearImpl() 
	{
	}

	@Override
	public RegionVerticalSpans clone() {
		// copyFrom runs after the superclass clone, and CopyFromImpl here copies nothing further.
		RegionVerticalSpans newObject = (RegionVerticalSpans) super.clone();
		newObject.copyFrom(this);
		return newObject;
	}
	
	@Override
    protected void CopyFromImpl(Region src) 
	{
    }
}
