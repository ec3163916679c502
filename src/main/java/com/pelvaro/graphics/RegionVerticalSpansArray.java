/*
 * Region variant that records occupied rows in a boolean table, one entry per row cell, and
 * expands it into pixel-row spans. AddVerticalSpanImpl marks cells, GetVerticalSpansExpandedImpl
 * scans the table into expandedVerticalSpans, and ContainsPoint reads the table directly, so all
 * three rely on the same cell size, resolutionY. Horizontal spans collapse into one widening span.
 * m_bFullWidth decides whether rectangles and hit tests use the whole width or compressedBounds.
 */
package com.pelvaro.graphics;

import android.graphics.Rect;

public class RegionVerticalSpansArray extends Region 
{
	/**
	 * Indexed by row cell: entry i covers pixel rows from i * resolutionY up to the next cell.
	 */
	private boolean[] m_abOccupied;
	private boolean m_bFullWidth;
	
	public RegionVerticalSpansArray(	final int _iResolutionX,
			final int _iResolutionY,
			final int _iWidth,
			final int _iHeight,
			final boolean paramFullWidth)
	{
		super(_iResolutionX, _iResolutionY, _iWidth, _iHeight);
		m_bFullWidth  = paramFullWidth;
		// The arguments come in Region's order (width, height, resolutionX, resolutionY), so
		// _iResolutionY holds the height and _iHeight the row cell size: one entry per row cell,
		// rounded up. Example: 100 and 16 give 7 entries.
		m_abOccupied=new boolean[(_iResolutionY + _iHeight - 1) / _iHeight];
	}

	@Override
	protected void AddImpl(Rect rect) {
		
	}

	@Override
	protected boolean AddHorizontalSpanImpl(int left, int right) 
	{
		int x2 = right * resolutionX;
		if (x2 > width)
			x2 = width;

		// Only entry 0 ever exists, and it only widens, as in RegionVerticalSpans.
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
				eh.setRight(x2);
			}
		}

		return true;
	}

	@Override
	protected boolean AddVerticalSpanImpl(int top, int bottom) 
	{
		// top and bottom are cell indexes with bottom exclusive, and they must stay within
		// m_abOccupied or the store throws ArrayIndexOutOfBoundsException; marking a cell that is
		// already set changes nothing.
		for( int iy = top ; iy < bottom ; ++iy )
		{
			m_abOccupied[iy]=true;
		}
		
		return true;

	}

	@Override
	protected boolean RemoveImpl(Rect rect) {
		return false;
	}

	@Override
	protected void CalculateRectList() 
	{
		rectList.clear();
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
	protected boolean GetVerticalSpansExpandedImpl() 
	{
		// build the expanded spans from the occupied rows
		expandedVerticalSpans.clear();
		
		// fStartedSpan tracks whether a run of occupied cells is open, and iStart holds that run's
		// first pixel row.
		boolean fStartedSpan = false;
		int iStart = 0;
		for( int iy = 0 ; iy < m_abOccupied.length ; ++iy )
		{
			boolean bOccupiedNew  = m_abOccupied[iy];
			// A span starts at an occupied row and ends at the next unoccupied row.
			if( bOccupiedNew  != fStartedSpan )
			{
				if( bOccupiedNew )
					iStart = iy * resolutionY;
				else
					expandedVerticalSpans.add( new VerticalSpan( iStart, iy * resolutionY) );
				fStartedSpan = bOccupiedNew;
			}
		}
		// A run still open at the end closes at height, not at length * resolutionY, which can be
		// larger. Example: cells F,T,T,F,T with resolutionY 16 and height 70 give spans 16-48 and
		// 64-70.
		if( fStartedSpan == true )
		{
			expandedVerticalSpans.add( new VerticalSpan( iStart, height) );
		}
		return true;
	}

	@Override
	protected boolean ContainsPoint(final int x,final  int y) 
	{
		// y / resolutionY picks the cell, so y must be below length * resolutionY; an unoccupied
		// row rejects every x.
		if( m_abOccupied[ y / resolutionY] == false )
			return false;
		
		if( m_bFullWidth )
			return true;
		
		// Without full width, x is tested against compressedBounds with an exclusive right edge.
		if ( x >= compressedBounds.left && x < compressedBounds.right ) 
		{
			return true;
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
    protected void CopyFromImpl(Region r) 
	{
    	// Only another RegionVerticalSpansArray can be copied, and any other Region raises
    	// AssertionError.
    	if( ! (r instanceof RegionVerticalSpansArray ) )
    		throw new AssertionError();
    	
    	boolean[] src = ((RegionVerticalSpansArray)r).m_abOccupied;
    	boolean[] dest = this.m_abOccupied;
    	// Copies as many entries as this table holds, so the source must be at least as long; the
    	// values go into the existing array, which is not replaced.
    	System.arraycopy(src, 0, dest, 0, dest.length);
    }
    
	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public RegionVerticalSpansArray clone() {
		RegionVerticalSpansArray newObject = (RegionVerticalSpansArray) super.clone();
		newObject.copyFrom(this);
		return newObject;
	}
}
