package com.pelvaro.graphics;

import android.graphics.Rect;

import java.util.List;

/**
 * rectList is kept disjoint and sorted by top and then left, and every operation here updates it
 * directly instead of rebuilding it in CalculateRectList.
 */
public class RegionOrderedRects extends Region
{
	/**
	 * Reusable one-element list for InsertDisjointRect, to avoid allocating a list on each single
	 * insert.
	 */
	private List<Rect> m_listTemp;

	public RegionOrderedRects(int resolutionX, int resolutionY, int width, int height)
	{
		super(resolutionX, resolutionY, width, height);

		Initialize();
	}

	@Override
	public RegionOrderedRects clone()
	{
		RegionOrderedRects newRegion = (RegionOrderedRects) super.clone();
		newRegion.copyFrom(this);
		return newRegion;
	}

	@Override
	protected void CopyFromImpl(Region r)
	{
		Initialize();
	}

	@Override
	protected ComparisonResult SameImpl(Region r)
	{
		return ComparisonResult.NO_COMPARISON_MADE;
	}

	/**
	 * listRect must already be sorted. The insertion index only moves forward, so the whole merge
	 * is a single pass over rectList.
	 */
	private void InsertSortedDisjointRectList(List<Rect> listRect)
	{
		int iRectsIndex = 0;
		int iRectsLength = rectList.size();

		for (Rect newRect : listRect)
		{
			Rect currRect;
			while (iRectsIndex < iRectsLength)
			{
				currRect = rectList.get(iRectsIndex);

				// If newRect < currRect
				if (newRect.top < currRect.top ||
					(newRect.top == currRect.top &&
					 newRect.left < currRect.left))
				{
					break;
				}
				iRectsIndex++;
			}
			rectList.add(iRectsIndex, newRect);
			// The index moves past the rectangle just inserted so that the next rectangle, which
			// sorts after it, continues from that point.
			iRectsIndex++;
			iRectsLength++;
		}
	}

	// Sort into order first by top, then by left, using insertion sort.
	private void SortRectList(List<Rect> listRect)
	{
		for (int i = 1; i < listRect.size(); i++)
		{
			Rect sortItem = listRect.get(i);
			int j = i - 1;

			while (j >= 0)
			{
				Rect itemPlusOne = listRect.get(j);

				if (sortItem.top > itemPlusOne.top ||
					(sortItem.top == itemPlusOne.top &&
					 sortItem.left > itemPlusOne.left))
				{
					break;
				}
				j--;
			}

			// The remove and add happen only when the item moves, so already-ordered items cost no
			// list shifting.
			if (j != i - 1)
			{
				listRect.remove(i);
				listRect.add(j + 1, sortItem);
			}
		}
	}

	/**
	 * Merges neighbours that touch side by side, splitting the taller one at the shared band and
	 * reinserting the pieces in sorted order. A second pass then merges rectangles stacked one on
	 * another with the same right edge.
	 */
	private void Coalesce()
	{
		int i, j;
		int iRectsLength = rectList.size();

		for (i = 0; i < iRectsLength; i++)
		{
			Rect rect1 = rectList.get(i);

			for (j = i + 1; j < iRectsLength; j++)
			{
				Rect rect2 = rectList.get(j);

				// The list is sorted by top, so once rect2 starts at or below rect1's bottom, no
				// later rectangle can share a row band with rect1.
				if (rect2.top >= rect1.bottom)
					break;

				// rect2 touches rect1's right edge. Each case keeps a sorted, disjoint list by
				// cutting rect1 and re-sorting the pieces through InsertDisjointRect.
				if (rect1.right == rect2.left)
				{
					if (rect1.top == rect2.top)
					{
						if (rect1.bottom == rect2.bottom)
						{
							// The two rectangles set side by side
							rect1.right = rect2.right;
							rectList.remove(j);
							iRectsLength--;
							j--;
						}
						else
						if (rect1.bottom > rect2.bottom)
						{
							// The first rectangle is taller than the second
							int z = rect1.bottom;

							rect1.bottom = rect2.bottom;
							rect1.right = rect2.right;
							rectList.remove(j);

							rect2.right = rect2.left;
							rect2.left = rect1.left;
							rect2.top = rect2.bottom;
							rect2.bottom = z;

							InsertDisjointRect(rect2);
							// j is decremented because the removal and the reinsertion can change
							// what sits at index j.
							j--;
						}
						else
						{
							// The second rectangle is taller than the first
							rect1.right = rect2.right;
							rectList.remove(j);

							rect2.top = rect1.bottom;
							InsertDisjointRect(rect2);
							j--;
						}
					}
					else
					if (rect1.bottom == rect2.bottom) // rect1.top < rect2.top
					{
						rect1.bottom = rect2.top;
						rectList.remove(j);

						rect2.left = rect1.left;
						InsertDisjointRect(rect2);
						j--;
					}
					else
					if (rect1.bottom < rect2.bottom) // rect1.top < rect2.top
					{
						int z = rect1.bottom;
						int iBottom2 = rect2.bottom;

						rect1.bottom = rect2.top;
						rectList.remove(j);

						rect2.left = rect1.left;
						rect2.bottom = z;
						InsertDisjointRect(rect2);

						InsertDisjointRect(new Rect(rect1.right, rect2.bottom, rect2.right, iBottom2));
						// This case removes one rectangle and inserts two, so the list grows by
						// one.
						iRectsLength++;
						j--;
					}
					else // rect1.bottom > rect2.bottom
					{
						int z = rect1.bottom;

						rect1.bottom = rect2.top;
						rectList.remove(j);
						rect2.left = rect1.left;
						InsertDisjointRect(rect2);

						InsertDisjointRect(new Rect(rect1.left, rect2.bottom, rect1.right, z));
						iRectsLength++;
						j--;
					}
				}
				else if(rect1.left == rect2.right) // rect2 sits to the left of rect1
				{
					if (rect2.bottom < rect1.bottom)
					{
						// The first rectangle extends below the second
						int z = rect1.bottom;

						rect1.bottom = rect2.top;
						rectList.remove(j);
						rect2.right = rect1.right;
						InsertDisjointRect(rect2);

						InsertDisjointRect(new Rect(rect1.left, rect2.bottom, rect1.right, z));
						iRectsLength++;
						j--;
					}
					else
					if (rect2.bottom == rect1.bottom) //rect1.top < rect2.top
					{
						rect1.bottom = rect2.top;
						rect2.right = rect1.right;
						j--;
					}
					else
					// rect1.top < rect2.top
					// rect1.bottom < rect2.bottom
					{
						int iBottom1 = rect1.bottom;

						rect1.bottom = rect2.top;
						rectList.remove(j);

						int z = rect2.bottom;
						rect2.right = rect1.right;
						rect2.bottom = iBottom1;
						InsertDisjointRect(rect2);

						InsertDisjointRect(new Rect(rect2.left, rect2.bottom, rect1.left, z));
						iRectsLength++;
						j--;
					}
				}
			}
		}

		// Merge rectangles that sit directly on top of each other
		for (i = 0; i < iRectsLength; i++)
		{
			Rect rect1 = rectList.get(i);
			for (j = i + 1; j < iRectsLength; j++)
			{
				Rect rect2 = rectList.get(j);

				if (rect2.top > rect1.bottom)
					break;

				// Reached only when rect2.top equals rect1.bottom, because the check above has
				// already excluded tops further down.
				if (rect2.top >= rect1.bottom)
				{
					if (rect2.left > rect1.left)
						break;

					if (rect2.left >= rect1.left &&
						rect2.right == rect1.right)
					{
						rect1.bottom = rect2.bottom;
						rectList.remove(j);
						iRectsLength--;
						j--;
					}
				}
			}
		}
	}

	// Adds the parts of r1 that lie outside r2 to listRect. Returns true if
	// r2 cuts r1, or false if r1 was added unchanged.
	private boolean difference(Rect r1In, Rect r2In, List<Rect> listRect)
	{
		Rect r1 = r1In;
		Rect r2 = r2In;

		// Does Rect1 start before Rect2?
		if(r1.left < r2.left)
		{
			// Does Rect1 extend past Rect2?
			if(r1.right > r2.right)
			{
				// Does Rect1 start above Rect2?
				if(r1.top < r2.top)
				{
					// Does Rect1 end below Rect2?
					if(r1.bottom > r2.bottom)
					{
						// Above, left of, right of and below r2
						listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
						listRect.add(new Rect(r1.left, r2.top, r2.left, r2.bottom));
						listRect.add(new Rect(r2.right, r2.top, r1.right, r2.bottom));
						listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
						return true;
					}
					// Does Rect1 end inside Rect2?
					if(r1.bottom > r2.top)
					{
						// Above, left of and right of r2
						listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
						listRect.add(new Rect(r1.left, r2.top, r2.left, r1.bottom));
						listRect.add(new Rect(r2.right, r2.top, r1.right, r1.bottom));
						return true;
					}
					// r1 only
					listRect.add(r1);
				}
				else
				// Does Rect1 start inside Rect2?
				if(r1.top < r2.bottom)
				{
					if(r1.bottom > r2.bottom)
					{
						// Left of, right of and below r2
						listRect.add(new Rect(r1.left, r1.top, r2.left, r2.bottom));
						listRect.add(new Rect(r2.right, r1.top, r1.right, r2.bottom));
						listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
						return true;
					}
					if(r1.bottom > r2.top)
					{
						// Left of and right of r2
						listRect.add(new Rect(r1.left, r1.top, r2.left, r1.bottom));
						listRect.add(new Rect(r2.right, r1.top, r1.right, r1.bottom));
						return true;
					}
					// r1 only
					listRect.add(r1);
				}
				else
				{
					// r1 only
					listRect.add(r1);
				}
			}
			else
			// Does Rect1 end inside Rect2?
			if(r1.right > r2.left)
			{
				// Does Rect1 start above Rect2?
				if(r1.top < r2.top)
				{
					// Does Rect1 end below Rect2?
					if(r1.bottom > r2.bottom)
					{
						// Above, left of and below r2
						listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
						listRect.add(new Rect(r1.left, r2.top, r2.left, r2.bottom));
						listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
						return true;
					}
					if(r1.bottom > r2.top)
					{
						// Above and left of r2
						listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
						listRect.add(new Rect(r1.left, r2.top, r2.left, r1.bottom));
						return true;
					}
					// r1 only
					listRect.add(r1);
				}
				else
				// Does Rect1 start inside Rect2?
				if(r1.top < r2.bottom)
				{
					if(r1.bottom > r2.bottom)
					{
						// Left of and below r2
						listRect.add(new Rect(r1.left, r1.top, r2.left, r2.bottom));
						listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
						return true;
					}
					if(r1.bottom > r2.top)
					{
						// Left of r2
						listRect.add(new Rect(r1.left, r1.top, r2.left, r1.bottom));
						return true;
					}
					// r1 only
					listRect.add(r1);
				}
				else
				{
					// r1 only
					listRect.add(r1);
				}
			}
			else
			{
				// r1 only
				listRect.add(r1);
			}
		}
		else
		{
			// Does Rect1 start inside Rect2?
			if (r1.left < r2.right)
			{
				// Does Rect1 end after Rect2?
				if(r1.right > r2.right)
				{
					// Does Rect1 start above Rect2?
					if(r1.top < r2.top)
					{
						// Does Rect1 end below Rect2?
						if (r1.bottom > r2.bottom)
						{
							// Above, right of and below r2
							listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
							listRect.add(new Rect(r2.right, r2.top, r1.right, r2.bottom));
							listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
							return true;
						}
						if (r1.bottom > r2.top)
						{
							// Above and right of r2
							listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
							listRect.add(new Rect(r2.right, r2.top, r1.right, r1.bottom));
							return true;
						}
						// r1 only
						listRect.add(r1);
					}
					else
					// Does Rect1 start inside Rect2?
					if(r1.top < r2.bottom)
					{
						if (r1.bottom > r2.bottom)
						{
							// Right of and below r2
							listRect.add(new Rect(r2.right, r1.top, r1.right, r2.bottom));
							listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
							return true;
						}
						if (r1.bottom > r2.top)
						{
							// Right of r2
							listRect.add(new Rect(r2.right, r1.top, r1.right, r1.bottom));
							return true;
						}
						// r1 only
						listRect.add(r1);
					}
					else
					{
						// r1 only
						listRect.add(r1);
					}
				}
				else
				// Does Rect1 end after (the start) of Rect2?
				if(r1.right > r2.left)
				{
					// Does Rect1 start above Rect2?
					if(r1.top < r2.top)
					{
						// Does Rect1 end below Rect2?
						if (r1.bottom > r2.bottom)
						{
							// Above and below r2
							listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
							listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
							return true;
						}
						if (r1.bottom > r2.top)
						{
							// Above r2
							listRect.add(new Rect(r1.left, r1.top, r1.right, r2.top));
							return true;
						}
						// r1 only
						listRect.add(r1);
					}
					else
					// Does Rect1 start inside Rect2?
					if(r1.top < r2.bottom)
					{
						if (r1.bottom > r2.bottom)
						{
							// Below r2
							listRect.add(new Rect(r1.left, r2.bottom, r1.right, r1.bottom));
							return true;
						}
						if (r1.bottom > r2.top)
						{
							// r1 lies inside r2 so nothing is left
							return true;
						}
						// r1 only
						listRect.add(r1);
					}
					else
					{
						// r1 only
						listRect.add(r1);
					}
				}
				else
				{
					// r1 only
					listRect.add(r1);
				}
			}
			else
			{
				// r1 only
				listRect.add(r1);
			}
		}

		return false;
	}

	private void InsertDisjointRect(Rect rectIn)
	{
		// Reuses m_listTemp. This is safe only because InsertSortedDisjointRectList does not keep
		// the list it is given.
		m_listTemp.clear();
		m_listTemp.add(rectIn);

		InsertSortedDisjointRectList(m_listTemp);
	}

	@Override
	protected void AddImpl(Rect rectIn)
	{
		List<Rect> listRectSource = createRectList();

		// The new rectangle is added as a copy, so the caller's Rect is never stored or changed.
		Rect newRect = new Rect(rectIn.left, rectIn.top, rectIn.right, rectIn.bottom);
		listRectSource.add(newRect);

		for (Rect rectStored : rectList)
		{
			// The inserted rectangle is above the existing one
			if (rectIn.bottom <= rectStored.top)
				break;

			// Skip stored rectangles that don't overlap
			if (rectIn.top >= rectStored.bottom ||
				rectIn.right <= rectStored.left ||
				rectIn.left >= rectStored.right)
				continue;

			// Cut the stored rectangle out of the pieces left so far
			List<Rect> listRectDest = createRectList();
			for (Rect rectSource : listRectSource)
				difference(rectSource, rectStored, listRectDest);

			// When nothing of rectIn is left, the existing region already covers it, so the list
			// stays unchanged.
			if (listRectDest.size() == 0)
			{
				// The new rectangle's been completely eaten up
				// so we can ignore the rest
				return;
			}

			// Each stored rectangle is cut away from what is left so far, so the pieces that get
			// inserted overlap nothing already stored.
			listRectSource = listRectDest;
		}

		// difference emits pieces in band order, not global order, so they are sorted before the
		// single-pass merge.
		SortRectList(listRectSource);
		InsertSortedDisjointRectList(listRectSource);
		Coalesce();
	}

	@Override
	protected boolean ContainsPoint(int x, int y)
	{
		for (Rect r : rectList)
		{
			if (r.contains(x, y))
				return true;
		}
		return false;
	}

	@Override
	protected boolean RemoveImpl(Rect r)
	{
		List<Rect> listRectToAdd = createRectList();
		int iRectsLength = rectList.size();

		// Loop through existing rects
		int w = 0;
		List<Rect> listRectRes = createRectList();
		while (w < iRectsLength)
		{
			Rect currRect = rectList.get(w);
			// The r is above (the next) stored rect
			if (r.bottom <= currRect.top)
				break;

			listRectRes.clear();

			// If r cuts the rectangle, replace it with
			// the pieces left over.
			if (difference(currRect, r, listRectRes))
			{
				rectList.remove(w);
				listRectToAdd.addAll(listRectRes);
				iRectsLength--;
			}
			else
			{
				// The index moves only when nothing was removed, because a removal shifts the next
				// rectangle into index w.
				w++;
			}
		}

		SortRectList(listRectToAdd);
		InsertSortedDisjointRectList(listRectToAdd);
		Coalesce();

		// Always reports that the removal was applied, even when r overlapped nothing.
		return true;
	}

	@Override
	protected void ClearImpl()
	{
	}

	private void Initialize()
	{
		m_listTemp = createRectList();
	}

	// We don't maintain the span set.
	@Override protected boolean GetHorizontalSpansExpandedImpl()	{ return false; }
	@Override protected boolean GetVerticalSpansExpandedImpl() 		{ return false; }
	@Override protected boolean AddHorizontalSpanImpl(int a, int b)	{ return false; }
	@Override protected boolean AddVerticalSpanImpl(int a, int b)   { return false; }

	@Override
	protected void CalculateRectList() {}
};
