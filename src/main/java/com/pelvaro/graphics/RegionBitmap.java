package com.pelvaro.graphics;

import android.graphics.Rect;

import java.util.Arrays;
import java.util.List;

/**
 * Region kept as one byte per compressed cell, indexed [x][y], where 1 marks a covered cell and 0
 * an empty one.
 */
public class RegionBitmap extends Region
{
	private byte[][] m_abGrid;

	/**
	 * Per-row span tables filled by CalculateSpans: entry i holds the left (inclusive) and right
	 * (exclusive) x of the i-th run of set cells, and a -1 pair ends the row.
	 */
	private int[][] m_aiSpanLefts;
	private int[][] m_aiSpanRights;

	public RegionBitmap(int resolutionX, int resolutionY, int width, int height)
	{
		super(resolutionX, resolutionY, width, height);

		Initialize();
	}

	@Override
	public RegionBitmap clone()
	{
		RegionBitmap newRegion = (RegionBitmap) super.clone();
		newRegion.copyFrom(this);
		return newRegion;
	}

	@Override
	public void CopyFromImpl(Region r)
	{
		if (!(r instanceof RegionBitmap))
			throw new AssertionError();

		// Reallocates the arrays at this region's compressed size before copying, so the source
		// must have the same compressedWidth and compressedHeight or the copy loop goes out of
		// bounds.
		Initialize();
		RegionBitmap rb = (RegionBitmap) r;
		for (int x = 0; x < compressedWidth; x++)
		{
			for (int y = 0; y < compressedHeight; y++)
				m_abGrid[x][y] = rb.m_abGrid[x][y];
		}
	}

	@Override
	protected ComparisonResult SameImpl(Region comparable)
	{
		RegionBitmap other = (RegionBitmap) comparable;
		if (Arrays.deepEquals(m_abGrid, other.m_abGrid))
			return ComparisonResult.SAME;
		else
			return ComparisonResult.DIFFERENT;
	}

	@Override
	protected void AddImpl(Rect r)
	{
		int x, y;
		// Rect coordinates are taken directly as grid indices, so r must lie within the compressed
		// grid.
		for (x = r.left; x < r.right; x++)
		{
			for (y = r.top; y < r.bottom; y++)
				m_abGrid[x][y] = 1;
		}
	}

	@Override
	protected boolean ContainsPoint(int x, int y)
	{
		return m_abGrid[x][y] == 1;
	}

	@Override
	protected boolean RemoveImpl(Rect r)
	{
		int x, y;
		for (x = r.left; x < r.right; x++)
		{
			for (y = r.top; y < r.bottom; y++)
				m_abGrid[x][y] = 0;
		}
		return true;
	}

	/**
	 * Scans each row inside compressedBounds and records the runs of 1s. For example, the row
	 * 0,1,1,0,1 gives lefts {1,4} and rights {3,5}, and then a -1 pair.
	 */
	private void CalculateSpans()
	{
		int y;
		for (y = compressedBounds.top; y < compressedBounds.bottom; y++)
		{
			int x;
			boolean bSpanStarted = false;
			int iSpanIndex = 0;
			for (x = compressedBounds.left; x < compressedBounds.right; x++)
			{
				// Acts only where a cell differs from the current state: a 1 outside a span opens
				// a span, and a 0 inside a span closes it.
				if (m_abGrid[x][y] != (bSpanStarted ? (byte)1 : (byte)0))
				{
					if (m_abGrid[x][y] == 1)
					{
						m_aiSpanLefts[y][iSpanIndex] = x;
						bSpanStarted = true;
					}
					else
					{
						m_aiSpanRights[y][iSpanIndex] = x;
						iSpanIndex++;
						bSpanStarted = false;
					}
				}
			}
			// A span that reaches the right edge is closed at x, which equals
			// compressedBounds.right once the loop has finished.
			if (bSpanStarted)
			{
				m_aiSpanRights[y][iSpanIndex] = x;
				iSpanIndex++;
			}

			// The -1 pair always fits, because a row of width w has at most ceil(w/2) runs. With
			// w=5 (1,0,1,0,1) that is 3 runs plus the marker, which uses all (5+1)/2+1=4 slots.
			m_aiSpanLefts[y][iSpanIndex] = -1;
			m_aiSpanRights[y][iSpanIndex] = -1;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void CalculateRectList()
	{
		rectList.clear();

		CalculateSpans();

		// The active list holds rectangles still open at the previous row. The inactive list
		// collects the rectangles that will be open for the current row.
		List<Rect> listActiveRects = createRectList();
		List<Rect> listInactiveRects = createRectList();
		List<Rect> listTmp = createRectList();

		int y, iSpanIndex, iRectIndex, iSpanLeft, iSpanRight, iRectLeft, iRectRight;

		// y = top
		if(!isEmptyRect(compressedBounds))
		{
			iSpanIndex = 0;
			while (m_aiSpanLefts[compressedBounds.top][iSpanIndex] != -1)
			{
				Rect newRect = new Rect(m_aiSpanLefts[compressedBounds.top][iSpanIndex], compressedBounds.top, m_aiSpanRights[compressedBounds.top][iSpanIndex], (compressedBounds.top + 1));
				listActiveRects.add(newRect);
				iSpanIndex++;
			}
		}

		// y = top + 1 to bottom
		for (y = compressedBounds.top + 1; y < compressedBounds.bottom; y++)
		{
			iRectIndex = 0;
			iSpanIndex = 0;
			int iRectsLength = listActiveRects.size();
			// Both lists are sorted by x and are disjoint, so the loop walks them together like a
			// merge.
			while (iRectIndex < iRectsLength &&
				m_aiSpanLefts[y][iSpanIndex] != -1)
			{
				Rect activeRect = listActiveRects.get(iRectIndex);

				iSpanLeft = m_aiSpanLefts[y][iSpanIndex];
				iSpanRight = m_aiSpanRights[y][iSpanIndex];

				iRectLeft = activeRect.left;
				iRectRight = activeRect.right;

				if (iRectRight <= iSpanLeft)
				{
					// This one's done so close it off
					// and add it to rectList.
					activeRect.bottom = y;
					rectList.add(activeRect);
					iRectIndex++;
				}
				else
				if (iRectLeft >= iSpanRight)
				{
					// Only span is new.
					Rect newRect = new Rect(iSpanLeft, y, iSpanRight, (y + 1));
					listInactiveRects.add(newRect);
					iSpanIndex++;
				}
				else
				{
					if (iRectLeft == iSpanLeft &&
						iRectRight == iSpanRight)
					{
						// They match so merge them
						listInactiveRects.add(activeRect);
					}
					else
					{
						// They don't match - the current rectangle's
						// done so add it to rectList and add the new span.
						activeRect.bottom = y;
						rectList.add(activeRect);
						Rect newRect = new Rect(iSpanLeft, y, iSpanRight, (y + 1));
						listInactiveRects.add(newRect);
					}
					iRectIndex++;
					iSpanIndex++;
				}
			}

			// Any remaining spans that are new
			while (m_aiSpanLefts[y][iSpanIndex] != -1)
			{
				Rect newRect = new Rect(m_aiSpanLefts[y][iSpanIndex], y, m_aiSpanRights[y][iSpanIndex], (y + 1));
				listInactiveRects.add(newRect);
				iSpanIndex++;
			}

			// Any remaining rectangles are done and moved to rectList
			while (iRectIndex < iRectsLength)
			{
				Rect activeRect = listActiveRects.get(iRectIndex);
				activeRect.bottom = y;
				rectList.add(activeRect);
				iRectIndex++;
			}

			// Swap the active and inactive lists.
			listActiveRects.clear();
			listTmp = listActiveRects;
			listActiveRects = listInactiveRects;
			listInactiveRects = listTmp;
		}

		// And the final ones to be moved to rectList
		for (Rect finishedRect : listActiveRects)
		{
			finishedRect.bottom = compressedBounds.bottom;
			rectList.add(finishedRect);
		}
	}

	@Override
	protected void ClearImpl()
	{
		// Uses compressedWidth and compressedHeight like the other loops, matching the grid size.
		for (int x = 0; x < compressedWidth; x++)
		{
			for (int y = 0; y < compressedHeight; y++)
				m_abGrid[x][y] = 0;
		}
	}

	private void Initialize()
	{
		m_abGrid = new byte[compressedWidth][compressedHeight];
		m_aiSpanLefts = new int[compressedHeight][((compressedWidth + 1) / 2) + 1];
		m_aiSpanRights = new int[compressedHeight][((compressedWidth + 1) / 2) + 1];
	}

	// We don't maintain the span set.
	@Override protected boolean GetHorizontalSpansExpandedImpl()	{ return false; }
	@Override protected boolean GetVerticalSpansExpandedImpl() 		{ return false; }
	@Override protected boolean AddHorizontalSpanImpl(int a, int b)	{ return false; }
	@Override protected boolean AddVerticalSpanImpl(int a, int b)   { return false; }
};
