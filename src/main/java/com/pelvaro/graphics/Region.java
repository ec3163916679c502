package com.pelvaro.graphics;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class Region implements Cloneable {
    protected enum ComparisonResult {SAME, DIFFERENT, NO_COMPARISON_MADE}

    List<Rect> rectList;
    Rect compressedBounds;
    Rect bounds;

    int width;
    int height;
    int resolutionX, resolutionY;
    int compressedWidth;
    int compressedHeight;

    private List<Rect> m_listRectsExpanded;
    private String m_strToString;
    private String m_strSerialized;

    private boolean m_bRegionMayHaveChanged;
    private boolean m_bBoundsMayHaveShrunk;
    private boolean m_bHorizontalSpansMayHaveShrunk;
    private boolean m_bVerticalSpansMayHaveShrunk;

    protected abstract boolean GetHorizontalSpansExpandedImpl();

    protected abstract boolean GetVerticalSpansExpandedImpl();

    ArrayList<HorizontalSpan> horizontalSpans;
    ArrayList<HorizontalSpan> expandedHorizontalSpans;
    ArrayList<VerticalSpan> verticalSpans;
    ArrayList<VerticalSpan> expandedVerticalSpans;

    static List<Rect> createRectList() {
        return new LinkedList<>();
    }

    static boolean isEmptyRect(android.graphics.Rect aRect) {
        if (aRect.left != 0) {
            return false;
        } else if (aRect.top != 0) {
            return false;
        } else if (aRect.right != 0) {
            return false;
        } else if (aRect.bottom != 0) {
            return false;
        } else {
            return true;
        }
    }

    private static void ClearRect(android.graphics.Rect aRect) {
        aRect.left = 0;
        aRect.top = 0;
        aRect.right = 0;
        aRect.bottom = 0;
    }

    private static void CopyRect(android.graphics.Rect aRect, android.graphics.Rect aTarget) {
        if (aRect != null && aTarget != null) {
            aTarget.left = aRect.left;
            aTarget.top = aRect.top;
            aTarget.right = aRect.right;
            aTarget.bottom = aRect.bottom;
        }
    }

    private static android.graphics.Rect CloneRect(android.graphics.Rect aRect) {
        if (aRect == null) {
            return null;
        } else {
            return new android.graphics.Rect(aRect.left, aRect.top, aRect.right, aRect.bottom);
        }
    }

    Region(int red_width, int red_height, int red_resolutionX, int red_resolutionY) {
        width = red_width;
        height = red_height;
        resolutionX = red_resolutionX;
        resolutionY = red_resolutionY;
        // compressedWidth and compressedHeight are the number of cells needed to cover the whole
        // area, rounded up. Example: width 100 with resolution 8 gives 12 remainder 4, so 13
        // cells. A resolution of zero throws ArithmeticException here.
        if (red_width % red_resolutionX > 0) {
            compressedWidth = (red_width / red_resolutionX) + 1;
        } else {
            compressedWidth = (red_width / red_resolutionX);
        }
        if (red_height % red_resolutionY > 0) {
            compressedHeight = (red_height / red_resolutionY) + 1;
        } else {
            compressedHeight = (red_height / red_resolutionY);
        }
        // A new region starts with every cache marked stale, so the first query computes from the
        // empty implementation state instead of trusting fields that were never filled.
        m_bRegionMayHaveChanged = true;
        m_bBoundsMayHaveShrunk = true;
        m_bHorizontalSpansMayHaveShrunk = true;
        m_bVerticalSpansMayHaveShrunk = true;
        ConstructDeepParts();
    }

    private void ConstructDeepParts() {
        rectList = createRectList();
        m_listRectsExpanded = createRectList();

        compressedBounds = new Rect(0, 0, 0, 0);
        bounds = new Rect(0, 0, 0, 0);

        horizontalSpans = new ArrayList();
        expandedHorizontalSpans = new ArrayList();

        verticalSpans = new ArrayList();
        expandedVerticalSpans = new ArrayList();
    }

    /**
     * The shallow clone shares the lists and Rects with the original. ConstructDeepParts gives the
     * copy new, empty containers. The size and resolution fields carry over, while the shape is
     * not copied, because callers follow with copyFrom or rebuild the shape themselves.
     */
    @Override
    public Region clone() {
        try {
            Region rCopy = (Region) super.clone();
            rCopy.ConstructDeepParts();
            return rCopy;
        } catch (CloneNotSupportedException exc) {
            throw new AssertionError();
        }
    }

    /**
     * Both regions must be the same concrete class, because CopyFromImpl copies the subclass
     * state. Every Rect and span is copied into new objects, so the two regions never share
     * mutable state afterwards.
     */
    void copyFrom(Region rSource) {
        if (getClass() != rSource.getClass()) {
            throw new AssertionError();
        }

        width = rSource.width;
        height = rSource.height;
        resolutionX = rSource.resolutionX;
        resolutionY = rSource.resolutionY;
        compressedWidth = rSource.compressedWidth;
        compressedHeight = rSource.compressedHeight;
        m_bRegionMayHaveChanged = rSource.m_bRegionMayHaveChanged;
        m_bBoundsMayHaveShrunk = rSource.m_bBoundsMayHaveShrunk;
        m_bHorizontalSpansMayHaveShrunk = rSource.m_bHorizontalSpansMayHaveShrunk;
        m_bVerticalSpansMayHaveShrunk = rSource.m_bVerticalSpansMayHaveShrunk;
        m_strToString = rSource.m_strToString;
        m_strSerialized = rSource.m_strSerialized;

        CopyRect(rSource.bounds, bounds);
        CopyRect(rSource.compressedBounds, compressedBounds);

        rectList.clear();
        if (rSource.rectList != null) {
            for (Rect rect : rSource.rectList) {
                rectList.add(CloneRect(rect));
            }
        }

        m_listRectsExpanded.clear();
        if (rSource.m_listRectsExpanded != null) {
            for (Rect rect : rSource.m_listRectsExpanded) {
                m_listRectsExpanded.add(CloneRect(rect));
            }
        }

        horizontalSpans.clear();
        if (rSource.horizontalSpans != null) {
            for (HorizontalSpan horizontalSpan : rSource.horizontalSpans) {
                horizontalSpans.add(new HorizontalSpan(horizontalSpan.getLeft(), horizontalSpan.getRight()));
            }
        }

        expandedHorizontalSpans.clear();
        if (rSource.expandedHorizontalSpans != null) {
            for (HorizontalSpan horizontalSpan : rSource.expandedHorizontalSpans) {
                expandedHorizontalSpans.add(new HorizontalSpan(horizontalSpan.getLeft(), horizontalSpan.getRight()));
            }
        }

        verticalSpans.clear();
        if (rSource.verticalSpans != null) {
            for (VerticalSpan verticalSpan : rSource.verticalSpans) {
                verticalSpans.add(new VerticalSpan(verticalSpan.getTop(), verticalSpan.getBottom()));
            }
        }

        expandedVerticalSpans.clear();
        if (rSource.expandedVerticalSpans != null) {
            for (VerticalSpan verticalSpan : rSource.expandedVerticalSpans) {
                expandedVerticalSpans.add(new VerticalSpan(verticalSpan.getTop(), verticalSpan.getBottom()));
            }
        }

        CopyFromImpl(rSource);
    }

    protected abstract void CopyFromImpl(Region rSource);

    //
    // The following methods must be provided by every Region.
    //

    protected abstract void ClearImpl();

    protected abstract void AddImpl(Rect newRectangle);

    protected abstract boolean AddHorizontalSpanImpl(int nLeftPX, int nRightPX);

    protected abstract boolean AddVerticalSpanImpl(int nTopPX, int nBottomPX);

    protected abstract boolean RemoveImpl(Rect aRect);

    protected abstract ComparisonResult SameImpl(Region aRegion);

    protected abstract void CalculateRectList();

    protected abstract boolean ContainsPoint(int nX, int nY);

    //
    // The following methods are intended to be used by Region and will be
    // used in the implementations of the Region operations.
    //

    private void CalculateBounds() {
        // GetRectList is called first so that rectList is recalculated by the subclass before it
        // is read.
        GetRectList();
        int nRectCount = rectList.size();
        if (nRectCount == 0) {
            compressedBounds.left = 0;
            compressedBounds.top = 0;
            compressedBounds.right = 0;
            compressedBounds.bottom = 0;
        } else {
            CopyRect(rectList.get(0), compressedBounds);
            for (int nCount = 1; nCount < nRectCount; nCount++) {
                Rect rect = rectList.get(nCount);
                if (rect.left < compressedBounds.left) {
                    compressedBounds.left = rect.left;
                }
                if (rect.top < compressedBounds.top) {
                    compressedBounds.top = rect.top;
                }
                if (rect.right > compressedBounds.right) {
                    compressedBounds.right = rect.right;
                }
                if (rect.bottom > compressedBounds.bottom) {
                    compressedBounds.bottom = rect.bottom;
                }
            }
        }
    }

    /**
     * The spans are rebuilt from the current rectangle list. GetRectList returns pixel rectangles,
     * and the spans are added from the last rectangle to the first.
     */
    private void CalculateHorizontalSpans() {
        GetRectList();
        horizontalSpans.clear();
        expandedHorizontalSpans.clear();
        for (int nCount = rectList.size() - 1; nCount >= 0; nCount--) {
            Rect rect = rectList.get(nCount);
            AddHorizontalSpan(rect.left, rect.right);
        }
    }

    private void CalculateVerticalSpans() {
        GetRectList();
        verticalSpans.clear();
        expandedVerticalSpans.clear();
        for (int nCount = rectList.size() - 1; nCount >= 0; nCount--) {
            Rect rect = rectList.get(nCount);
            AddVerticalSpan(rect.top, rect.bottom);
        }
    }

    /**
     * The pixel list is rebuilt from scratch by expanding each cell rectangle into a new Rect, so
     * the caller's list never shares objects with rectList.
     */
    private void ExpandRegionRects() {
        m_listRectsExpanded.clear();
        for (Rect rRegionRect : rectList) {
            m_listRectsExpanded.add(ExpandRect(rRegionRect, null));
        }
    }

    /**
     * horizontalSpans holds cell-unit spans sorted by left edge. Spans that overlap or touch are
     * merged, because the test below uses <= and >=. expandedHorizontalSpans is a parallel list of
     * the same spans in pixels, so both lists must always be inserted into and removed from at the
     * same index. If AddHorizontalSpanImpl returns true, the subclass has handled the span and
     * this generic merge is skipped.
     */
    private void AddHorizontalSpan(int nLeftPXOrig, int nRightPXOrig) {
        if (AddHorizontalSpanImpl(nLeftPXOrig, nRightPXOrig)) {
            return;
        }

        int nLimit = horizontalSpans.size();
        // The pixel right edge is clipped to the width just as ExpandRect does, so the two span
        // lists describe the same extent.
        int nRightPX = nRightPXOrig * resolutionX;
        if (nRightPX > width) {
            nRightPX = width;
        }

        int nCount = 0;
        while (nCount < nLimit) {
            HorizontalSpan aCompressedSpan = horizontalSpans.get(nCount);
            // Spans that end before the new left edge are passed over. The first span that does
            // not end before it either overlaps the new span, which is then merged into it, or
            // lies wholly to its right, in which case the new span is inserted in front of it.
            if (nLeftPXOrig <= aCompressedSpan.getRight()) {
                if (nRightPXOrig >= aCompressedSpan.getLeft()) {
                    HorizontalSpan aExpandedSpan = expandedHorizontalSpans.get(nCount);
                    if (nLeftPXOrig < aCompressedSpan.getLeft()) {
                        aCompressedSpan.setLeft(nLeftPXOrig);
                        aExpandedSpan.setLeft(nLeftPXOrig * resolutionX);
                    }
                    if (nRightPXOrig > aCompressedSpan.getRight()) {
                        aCompressedSpan.setRight(nRightPXOrig);
                        aExpandedSpan.setRight(nRightPX);
                    }
                    // Widening the span to the right can make it reach the spans that follow it,
                    // so those are folded into it and removed from both lists until a gap is
                    // found.
                    ++nCount;
                    for (int nCountInternal = nCount; nCountInternal < nLimit; ++nCountInternal) {
                        HorizontalSpan aSubsequentSpan = horizontalSpans.get(nCount);
                        if (aCompressedSpan.getRight() < aSubsequentSpan.getLeft()) {
                            break;
                        } else {
                            if (aSubsequentSpan.getRight() > aCompressedSpan.getRight()) {
                                aCompressedSpan.setRight(aSubsequentSpan.getRight());
                                aExpandedSpan.setRight(expandedHorizontalSpans.get(nCount).getRight());
                            }
                            horizontalSpans.remove(nCount);
                            expandedHorizontalSpans.remove(nCount);
                        }
                    }
                    return;
                } else {
                    // No overlap was found, so the new span goes in before the span that starts
                    // after it. This keeps the list sorted.
                    horizontalSpans.add(nCount, new HorizontalSpan(nLeftPXOrig, nRightPXOrig));
                    expandedHorizontalSpans.add(nCount, new HorizontalSpan(nLeftPXOrig * resolutionX, nRightPX));
                    break;
                }
            } else nCount++;
        }

        // Reaching the end without a break means every existing span lies to the left, so the new
        // span is appended to both lists.
        if (nCount == nLimit) {
            horizontalSpans.add(horizontalSpans.size(),
                    new HorizontalSpan(nLeftPXOrig, nRightPXOrig));
            expandedHorizontalSpans.add(expandedHorizontalSpans.size(),
                    new HorizontalSpan(nLeftPXOrig * resolutionX, nRightPX));
        }

    }

    /**
     * This is the vertical counterpart of AddHorizontalSpan. verticalSpans is kept sorted by top
     * edge with overlapping or touching spans merged, and expandedVerticalSpans holds the same
     * spans in pixels at matching indices.
     */
    private void AddVerticalSpan(int nTopPXOrig, int nBottomPXOrig) {
        if (AddVerticalSpanImpl(nTopPXOrig, nBottomPXOrig)) {
            return;
        }

        int nLimit = verticalSpans.size();

        // The bottom edge is clipped to the height in pixels, matching ExpandRect.
        int nBottomPX = nBottomPXOrig * resolutionY;
        if (nBottomPX > height) {
            nBottomPX = height;
        }

        int nCount = 0;
        while (nCount < nLimit) {
            VerticalSpan aCompressedSpan = verticalSpans.get(nCount);
            if (nTopPXOrig <= aCompressedSpan.getBottom()) {
                if (nBottomPXOrig >= aCompressedSpan.getTop()) {
                    VerticalSpan aExpandedSpan = expandedVerticalSpans.get(nCount);
                    if (nTopPXOrig < aCompressedSpan.getTop()) {
                        aCompressedSpan.setTop(nTopPXOrig);
                        aExpandedSpan.setTop(nTopPXOrig * resolutionY);
                    }
                    if (nBottomPXOrig > aCompressedSpan.getBottom()) {
                        aCompressedSpan.setBottom(nBottomPXOrig);
                        aExpandedSpan.setBottom(nBottomPX);
                    }
                    ++nCount;

                    // Merge any following spans that now overlap the widened span.
                    for (int nCountInternal = nCount; nCountInternal < nLimit; ++nCountInternal) {
                        VerticalSpan aSubsequentSpan = verticalSpans.get(nCount);
                        if (aCompressedSpan.getBottom() < aSubsequentSpan.getTop()) {
                            break;
                        } else {
                            if (aSubsequentSpan.getBottom() > aCompressedSpan.getBottom()) {
                                aCompressedSpan.setBottom(aSubsequentSpan.getBottom());
                                aExpandedSpan.setBottom(expandedVerticalSpans.get(nCount).getBottom());
                            }
                            verticalSpans.remove(nCount);
                            expandedVerticalSpans.remove(nCount);
                        }
                    }
                    return;
                } else {
                    verticalSpans.add(nCount, new VerticalSpan(nTopPXOrig, nBottomPXOrig));
                    expandedVerticalSpans.add(nCount, new VerticalSpan(nTopPXOrig * resolutionY, nBottomPX));
                    break;
                }
            } else nCount++;
        }

        if (nCount == nLimit) {
            verticalSpans.add(verticalSpans.size(),
                    new VerticalSpan(nTopPXOrig, nBottomPXOrig));
            expandedVerticalSpans.add(expandedVerticalSpans.size(),
                    new VerticalSpan(nTopPXOrig * resolutionY, nBottomPX));
        }
    }

    /**
     * Bounds only grow while rectangles are added, so they are extended in place instead of being
     * recalculated. An all-zero compressedBounds stands for "no rectangles yet". The pixel bounds
     * are refreshed from the cell bounds afterwards.
     */
    private void AddToBounds(Rect rRect) {
        if (isEmptyRect(compressedBounds)) {
            // The rectangle we are adding is the first rectangle in this
            // Region. Seed the bounds accordingly.
            compressedBounds.left = rRect.left;
            compressedBounds.top = rRect.top;
            compressedBounds.right = rRect.right;
            compressedBounds.bottom = rRect.bottom;
        } else {
            // The region already has at least one rectangle in it.
            if (rRect.left < compressedBounds.left) {
                compressedBounds.left = rRect.left;
            }
            if (rRect.top < compressedBounds.top) {
                compressedBounds.top = rRect.top;
            }
            if (rRect.right > compressedBounds.right) {
                compressedBounds.right = rRect.right;
            }
            if (rRect.bottom > compressedBounds.bottom) {
                compressedBounds.bottom = rRect.bottom;
            }
        }
        ExpandRect(compressedBounds, bounds);
    }

    private void CompressResolution(Rect aRect) {

        // Dividing by the resolution turns pixel coordinates into cell coordinates. Left and top
        // round down and right and bottom round up, so the cells always cover the whole pixel
        // rectangle. Example with resolution 8: pixels (3,5)-(17,20) become cells (0,0)-(3,3).
        aRect.left /= resolutionX;
        aRect.top /= resolutionY;
        // Adding resolution minus one before dividing is integer ceiling division: (17 + 7) / 8 =
        // 3, while (16 + 7) / 8 = 2.
        aRect.right = (aRect.right + (resolutionX - 1)) / resolutionX;
        aRect.bottom = (aRect.bottom + (resolutionY - 1)) / resolutionY;

    }

    private Rect ExpandRect(Rect aRect, Rect targetRect) {
        // Expanding multiplies back to pixels and clips right and bottom to the real size. The
        // last cell can reach past the edge: with width 100 and resolution 8, cell right 13 gives
        // 104, which is clipped to 100. Left and top are never clipped, because validated input
        // never puts them past the far edge.
        int nLeft = aRect.left * resolutionX;
        int nTop = aRect.top * resolutionY;
        int nRight = aRect.right * resolutionX;

        if (nRight > width) {
            nRight = width;
        }



        int nBottom = aRect.bottom * resolutionY;
        if (nBottom > height) {
            nBottom = height;
        }

        if (targetRect == null) {
            targetRect = new Rect(nLeft, nTop, nRight, nBottom);
        } else {
            targetRect.left = nLeft;
            targetRect.top = nTop;
            targetRect.right = nRight;
            targetRect.bottom = nBottom;
        }

        return targetRect;
    }

    /**
     * The bounds are recalculated only after a removal. Additions keep them current through
     * AddToBounds.
     */
    private Rect GetBounds() {
        if (!m_bBoundsMayHaveShrunk) {
            return bounds;
        }
        CalculateBounds();
        ExpandRect(compressedBounds, bounds);
        m_bBoundsMayHaveShrunk = false;
        return bounds;
    }

    private void AddInternal(Rect aRect)
    //
    // The implementation of Add
    //
    {
        // Rectangles that lie outside the width and height, or that have zero or negative width or
        // height, are dropped without any signal to the caller.
        if (!ValidateRect(aRect)) {
            return;
        }
        if (isEmptyRect(aRect)) {
            return;
        }
        // Everything after this line works in cell units: the bounds, AddImpl and both span lists.
        // This is also why callers hand over a clone, because the rectangle passed in is changed
        // in place.
        CompressResolution(aRect);
        AddToBounds(aRect);
        AddImpl(aRect);
        AddHorizontalSpan(aRect.left, aRect.right);
        AddVerticalSpan(aRect.top, aRect.bottom);

        // After an addition the rectangle list and the cached strings are stale. The bounds and
        // spans were already updated in place above, so their shrink flags stay as they are.
        m_bRegionMayHaveChanged = true;
        m_strToString = null;
        m_strSerialized = null;
    }

    /**
     * The checks are made in pixel units against the full width and height, before compression.
     */
    private boolean ValidateRect(android.graphics.Rect aRect) {
        if (aRect.left < 0) {
            return false;
        } else if (aRect.top < 0) {
            return false;
        } else if (aRect.right > width) {
            return false;
        } else if (aRect.bottom > height) {
            return false;
        } else if (aRect.left >= aRect.right) {
            return false;
        } else if (aRect.top >= aRect.bottom) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removal can only shrink the region, so the bounds and both span sets are marked for full
     * recalculation instead of being adjusted in place. If RemoveImpl reports that nothing
     * changed, every cache is kept.
     */
    private void RemoveInternal(android.graphics.Rect aRect)
    //
    // The implementation of Remove
    //
    {
        if (!ValidateRect(aRect)) {
            return;
        }
        if (isEmptyRect(aRect)) {
            return;
        }

        CompressResolution(aRect);
        if (!RemoveImpl(aRect)) {
            return;
        }

        m_bRegionMayHaveChanged = true;
        m_bBoundsMayHaveShrunk = true;
        m_bHorizontalSpansMayHaveShrunk = true;
        m_bVerticalSpansMayHaveShrunk = true;
        m_strToString = null;
        m_strSerialized = null;
    }

    /**
     * The result is a copy of this region with the rectangle removed, and this region is left
     * unchanged. If aResultStorage is given it is overwritten and returned. Otherwise a fresh
     * clone is made.
     */
    private Region SubtractInternal(android.graphics.Rect aRect, Region aResultStorage)
    //
    // The implementation of Subtract
    //
    {
        if (aRect == null) {
            return null;
        }

        if (aResultStorage == null) {
            aResultStorage = clone();
        } else {
            aResultStorage.copyFrom(this);
        }

        //Compressing resolution in removeinternal
        aResultStorage.RemoveInternal(CloneRect(aRect));

        return aResultStorage;
    }

    /**
     * The result is a copy of this region with the rectangle added. An invalid rectangle returns
     * null before any copy is made, so aResultStorage is left untouched in that case.
     */
    private Region SumInternal(android.graphics.Rect aRect, Region aResultStorage)
    //
    // The implementation of Sum
    //
    {
        if (!ValidateRect(aRect)) {
            return null;
        }

        if (aResultStorage == null) {
            aResultStorage = clone();
        } else {
            aResultStorage.copyFrom(this);
        }

        //Compressing resolution in addinternal
        aResultStorage.AddInternal(aRect);

        return aResultStorage;
    }

    public void Add(int nLeft, int nTop, int nRight, int nBottom)
    //
    // This method should be used to imply that the rectangle constructed
    // from the four points passed in is owned by this method and can be
    // used in this Region's rectangle list. This means that the calling
    // method must *NOT* continue to hold a reference to the rectangle created
    // from the four points.
    //
    {
        AddInternal(new Rect(nLeft, nTop, nRight, nBottom));
    }

    public void Remove(int nLeft, int nTop, int nRight, int nBottom)
    //
    // This method should be used to imply that the rectangle constructed
    // from the four points passed in is owned by this method and can be
    // used in this Region's rectangle list. This means that the calling
    // method must *NOT* continue to hold a reference to the rectangle created
    // from the four points.
    //
    {
        RemoveInternal(new Rect(nLeft, nTop, nRight, nBottom));
    }

    public Region Sum(int nLeft, int nTop, int nRight, int nBottom)
    //
    // This method should be used to imply that the rectangle constructed
    // from the four points passed in is owned by this method and can be
    // used in this Region's rectangle list. This means that the calling
    // method must *NOT* continue to hold a reference to the rectangle created
    // from the four points.
    //
    {
        return SumInternal(new Rect(nLeft, nTop, nRight, nBottom), null);
    }

    public Region Subtract(int nLeft, int nTop, int nRight, int nBottom)
    //
    // This method should be used to imply that the rectangle constructed
    // from the four points passed in is owned by this method and can be
    // used in this Region's rectangle list. This means that the calling
    // method must *NOT* continue to hold a reference to the rectangle created
    // from the four points.
    //
    {
        return SubtractInternal(new Rect(nLeft, nTop, nRight, nBottom), null);
    }

    public void Add(Rect aRect)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called.
    //
    {
        if (aRect == null) {
            return;
        }
        AddInternal(CloneRect(aRect));
    }

    public void Remove(Rect aRect)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called.
    //
    {
        if (aRect == null) {
            return;
        }
        RemoveInternal(CloneRect(aRect));
    }

    public Region Sum(Rect aRect)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called.
    //
    {
        if (aRect == null) {
            return null;
        }
        Rect clonedRect = CloneRect(aRect);
        return SumInternal(clonedRect, null);
    }

    public Region Subtract(Rect aRect)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called.
    //
    {
        return SubtractInternal(aRect, null);
    }

    private void Add(Rect aRect, boolean aExisting)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called. If aExisting is true aRect is
    // assumed to point at an existing valid rectangle, if false it is assumed
    // to point at a rectangle which is now OWNED by this method.
    //
    {
        if (aRect == null) {
            return;
        }
        if (aExisting) {
            AddInternal(aRect);
        } else {
            AddInternal(CloneRect(aRect));
        }
    }

    public void Remove(Rect aRect, boolean aExisting)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called. If aExisting is true aRect is
    // assumed to point at an existing valid rectangle, if false it is assumed
    // to point at a rectangle which is now OWNED by this method.
    //
    {
        if (aRect == null) {
            return;
        }
        if (aExisting) {
            RemoveInternal(aRect);
        } else {
            RemoveInternal(CloneRect(aRect));
        }
    }

    public Region Sum(Rect aRect, boolean aExisting)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called. If aExisting is true aRect is
    // assumed to point at an existing valid rectangle, if false it is assumed
    // to point at a rectangle which is now OWNED by this method.
    //
    {
        if (aRect == null) {
            return null;
        }
        if (aExisting) {
            return SumInternal(aRect, null);
        } else {
            return SumInternal(CloneRect(aRect), null);
        }
    }

    public Region Subtract(Rect aRect, boolean aExisting)
    //
    // This method is used to imply that the rectangle contained by aRect is
    // owned by this method and can be used in this Region's rectangle list.
    // this means that the calling method must *NOT* continue to hold any
    // reference to this rectangle as this region may be modified any time any
    // other method of this class may be called. If aExisting is true aRect is
    // assumed to point at an existing valid rectangle, if false it is assumed
    // to point at a rectangle which is now OWNED by this method.
    //
    {
        if (aRect == null) {
            return null;
        }
        if (aExisting) {
            return SubtractInternal(aRect, null);
        } else {
            return SubtractInternal(CloneRect(aRect), null);
        }
    }

    public void Add(List<Rect> aRectsList)
    //
    // This method is used to imply that the rectangles contained by
    // aRectsList are owned by this method and can be used in this Region's
    // rectangle list. This means that the calling method must *NOT* continue
    // to hold any reference to these rectangles as this region may be
    // modified any time any other method of this class may be called.
    //
    {
        if (aRectsList == null) {
            return;
        }

        Add(aRectsList, false);
    }

    public void Subtract(Rect aRect, Region aResultStorage)
    //
    // This method will populate aResultStorage with the difference between
    // this Region and aRect.
    //
    {
        SubtractInternal(aRect, aResultStorage);
    }

    public void Sum(Rect aRect, Region aResultStorage)
    //
    // This method will populate aResultStorage with the union of this Region
    // and aRect and aRect is owed by this method and can be used in this
    // Region's rectangle list. This means that the calling method must *NOT*
    // continue to hold a reference to aRect.
    //
    {
        if (aRect == null) {
            return;
        }
        SumInternal(CloneRect(aRect), aResultStorage);
    }

    private void Add(List<Rect> aRectsList, boolean aExisting)
    //
    // This method is used to imply that the rectangles contained by
    // aRectsList are owned by this method and can be used in this Region's
    // rectangle list. This means that the calling method must *NOT* continue
    // to hold any reference to these rectangles as this region may be
    // modified any time any other method of this class may be called. If
    // aExisting is true aRect is assumed to point at an existing valid
    // rectangle, if false it is assumed to point at a rectangle which is now
    // OWNED by this method.
    //
    {
        if (aRectsList == null) {
            return;
        }

        for (Rect aRect : aRectsList) {
            Add(aRect, aExisting);
        }
    }

    public void Subtract(Rect aRect, boolean aExisting, Region aResultStorage)
    //
    // This method will populate aResultStorage with the difference between
    // this Region and aRect. If aExisting is true aRect is assumed to point
    // at an existing valid rectangle, if false it is assumed to point at a
    // rectangle which is now OWNED by this method.
    {
        if (aRect == null) {
            return;
        }
        if (aExisting) {
            SubtractInternal(aRect, aResultStorage);
        } else {
            SubtractInternal(CloneRect(aRect), aResultStorage);
        }
    }

    public void Sum(Rect aRect, boolean aExisting, Region aResultStorage)
    //
    // This method will populate aResultStorage with the union of this Region
    // and aRect and aRect is owed by this method and can be used in this
    // Region's rectangle list. This means that the calling method must *NOT*
    // continue to hold a reference to aRect. If aExisting is true aRect is
    // assumed to point at an existing valid rectangle, if false it is
    // assumed to point at a rectangle which is now OWNED by this method.
    //
    {
        if (aRect == null) {
            return;
        }
        if (aExisting) {
            SumInternal(aRect, aResultStorage);
        } else {
            SumInternal(CloneRect(aRect), aResultStorage);
        }
    }

    public Region Subtract(Region aRegion) {
        return SubtractInternal(aRegion, null);
    }

    public Region Sum(Region aRegion) {
        return SumInternal(aRegion, null);
    }

    /**
     * Each pixel rectangle of the other region is removed from a copy of this one. The copies are
     * needed because RemoveInternal changes its argument.
     */
    private Region SubtractInternal(Region aResult, Region aResultStorage) {
        if (aResult == null) {
            return null;
        }

        if (aResultStorage == null) {
            aResultStorage = clone();
        } else {
            aResultStorage.copyFrom(this);
        }

        List<Rect> aResultRectsList = aResult.GetRectList();
        for (Rect aResultRect : aResultRectsList) {
            //Compressing resolution in RemoveInternal.
            aResultStorage.RemoveInternal(CloneRect(aResultRect));
        }

        return aResultStorage;
    }

    /**
     * Each pixel rectangle of the other region is added to a copy of this one. The other region is
     * only read, although reading it may refresh its caches.
     */
    private Region SumInternal(Region aResult, Region aResultStorage) {
        if (aResult == null) {
            return null;
        }

        if (aResultStorage == null) {
            aResultStorage = clone();
        } else {
            aResultStorage.copyFrom(this);
        }

        List<Rect> aResultRectsList = aResult.GetRectList();
        for (Rect aResultRect : aResultRectsList) {
            //Compressing resolution in AddInternal method.
            aResultStorage.AddInternal(CloneRect(aResultRect));
        }
        return aResultStorage;
    }

    public void Subtract(Region aResult, Region aResultStorage) {
        SubtractInternal(aResult, aResultStorage);
    }

    public void Sum(Region aResult, Region aResultStorage) {
        SumInternal(aResult, aResultStorage);
    }

    //
    // Query and Misc Methods
    //

    public List<Rect> GetRectList() {
        if (!m_bRegionMayHaveChanged) {
            return m_listRectsExpanded;
        }
        CalculateRectList();
        ExpandRegionRects();
        m_bRegionMayHaveChanged = false;
        return m_listRectsExpanded;
    }

    /**
     * The returned list is the live pixel span list, and it is reused on later calls.
     */
    public ArrayList<HorizontalSpan> GetHorizontalSpans() {
        if (!m_bHorizontalSpansMayHaveShrunk) {
            return expandedHorizontalSpans;
        } else {
            CalculateHorizontalSpans();
            m_bHorizontalSpansMayHaveShrunk = false;
            return expandedHorizontalSpans;
        }
    }

    public ArrayList<VerticalSpan> GetVerticalSpans() {
        if (!m_bVerticalSpansMayHaveShrunk) {
            return expandedVerticalSpans;
        } else {
            CalculateVerticalSpans();
            m_bVerticalSpansMayHaveShrunk = false;
            return expandedVerticalSpans;
        }
    }

    /**
     * A region counts as empty when its cell bounds are all zero, so the bounds are refreshed
     * first if a removal may have shrunk them.
     */
    public boolean IsEmpty() {
        if (m_bBoundsMayHaveShrunk) {
            CalculateBounds();
            ExpandRect(compressedBounds, bounds);
            m_bBoundsMayHaveShrunk = false;
        }

        return isEmptyRect(compressedBounds);
    }

    /**
     * The cheap checks come first: sizes, then bounds. The subclass comparison is tried only when
     * both regions are the same class. Otherwise, or when it gives no answer, the rectangle lists
     * are compared one by one in order, so the same area listed in a different order compares as
     * different.
     */
    public boolean Same(Region aRegion) {
        if (aRegion == null) {
            return false;
        }

        // First check the width and the height of the two Regions.
        if (width != aRegion.width) {
            return false;
        } else if (height != aRegion.height) {
            return false;
        } else if (compressedWidth != aRegion.compressedWidth) {
            return false;
        } else if (compressedHeight != aRegion.compressedHeight) {
            return false;
        }

        // Next check the bounds. If these dont compare then the two Regions
        // are clearly out of step.

        if (!GetBounds().equals(aRegion.GetBounds())) {
            return false;
        }

        // Finally check to see if the two Regions compare and return if they do.
        if (getClass() == aRegion.getClass()) {
            ComparisonResult compareResult = SameImpl(aRegion);
            if (compareResult == ComparisonResult.SAME) {
                return true;
            } else if (compareResult == ComparisonResult.DIFFERENT) {
                return false;
            }
        }

        // If the two region classes are different or the given Regions own SameImpl
        // method reported that it couldn't make a comparison, then use the following.
        GetRectList();
        aRegion.GetRectList();
        int nRectCount = rectList.size();
        if (nRectCount != aRegion.rectList.size()) {
            return false;
        }

        for (int nCount = 0; nCount < nRectCount; ++nCount) {
            Rect rect1 = rectList.get(nCount);
            Rect rect2 = aRegion.rectList.get(nCount);
            if (
               (rect1.left != rect2.left) ||
                (rect1.top != rect2.top) ||
                (rect1.right != rect2.right) ||
                (rect1.bottom != rect2.bottom)
            )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * This resets to empty without marking anything stale. The all-zero state already matches the
     * cleared caches, so no recalculation is needed.
     */
    public void clear() {
        rectList.clear();
        m_listRectsExpanded.clear();
        ClearRect(compressedBounds);
        ClearRect(bounds);
        m_strToString = null;
        m_strSerialized = null;
        m_bRegionMayHaveChanged = false;
        m_bBoundsMayHaveShrunk = false;
        m_bHorizontalSpansMayHaveShrunk = false;
        m_bVerticalSpansMayHaveShrunk = false;
        horizontalSpans.clear();
        expandedHorizontalSpans.clear();
        verticalSpans.clear();
        expandedVerticalSpans.clear();
        ClearImpl();
    }

    public int[] toIntArray()
    //
    // Convert the Region to an array of integers that hold the left, top,
    // right and bottom values that describe every one of the expanded Rects
    // (i.e. the array holds m_listRectsExpanded.size() * 4 integers).
    //
    {
        GetRectList();
        int nRectCount = m_listRectsExpanded.size();
        int nCount, nCountInternal;
        // Four ints are stored per rectangle, in the order left, top, right, bottom. Example: two
        // rectangles give an array of 8.
        int[] nRegionIntegers = new int[nRectCount * 4];
        for (nCount = 0; nCount < nRectCount; ++nCount) {
            Rect rCurrentRect = m_listRectsExpanded.get(nCount);
            nCountInternal = nCount * 4;
            nRegionIntegers[nCountInternal++] = rCurrentRect.left;
            nRegionIntegers[nCountInternal++] = rCurrentRect.top;
            nRegionIntegers[nCountInternal++] = rCurrentRect.right;
            nRegionIntegers[nCountInternal] = rCurrentRect.bottom;
        }
        return nRegionIntegers;
    }

    public String toStringDetails(boolean bCompact)
    //
    // Produce a string that describes this Region.
    //
    {
        // The cached string is built once and then cleared by any add or remove. Because of this,
        // the bCompact argument only affects the first call after a change.
        if (m_strToString != null) {
            return m_strToString;
        }

        GetRectList();
        String strIterationSeparator = "\n", strRectSeparator = "\n";
        StringBuilder strTemp = new StringBuilder();

        strTemp.append("Region is bounded by " + GetBounds().toString());

        if (bCompact) {
            strIterationSeparator = ".  ";
        }

        strTemp.append(strIterationSeparator);
        strTemp.append("Region contains ");
        strTemp.append(m_listRectsExpanded.size());
        strTemp.append(" rectangle:");

        if (bCompact) {
            strIterationSeparator = "  ";
        }
        strTemp.append(strIterationSeparator);

        if (bCompact) {
            strRectSeparator = ", ";
        }

        // Now output the rectangle list.
        for (Rect anIterationRect : m_listRectsExpanded) {
            strTemp.append(anIterationRect.toString());
            strTemp.append(strRectSeparator);
        }
        m_strToString = strTemp.toString();
        return m_strToString;
    }

    public String SerializeToString()
    //
    // Produce a string listing the expanded rectangles, each written as
    // "left,top-right,bottom" followed by a space.
    //
    {
        // The serialized string is cached and cleared by any add or remove. An empty region gives
        // an empty string.
        if (m_strSerialized != null) {
            return m_strSerialized;
        }
        GetRectList();
        StringBuilder strSerializedRegion = new StringBuilder();

        // Now output the rectangle list.
        for (Rect aReportRect : m_listRectsExpanded) {
            strSerializedRegion.append(aReportRect.left);
            strSerializedRegion.append(',');
            strSerializedRegion.append(aReportRect.top);
            strSerializedRegion.append('-');
            strSerializedRegion.append(aReportRect.right);
            strSerializedRegion.append(',');
            strSerializedRegion.append(aReportRect.bottom);
            strSerializedRegion.append(' ');
        }

        m_strSerialized = strSerializedRegion.toString();
        return m_strSerialized;
    }

    static class HorizontalSpan {
        HorizontalSpan(int nLeft, int nRight) {
            left = nLeft;
            right = nRight;
        }

        int getLeft() {
            return left;
        }


        int getRight() {
            return right;
        }

        void setLeft(
                int nLeftPX) {
            left = nLeftPX;
        }

        void setRight(
                int nRightPX) {
            right = nRightPX;
        }


        private int left;
        private int right;


    }

    public static class VerticalSpan {
        VerticalSpan(int nTop, int nBottom) {
            top = nTop;
            bottom = nBottom;
        }

        void setBottom(
                int nBottom) {
            bottom = nBottom;
        }

        void setTop(
                int nTop) {
            top = nTop;
        }

        public int getBottom() {
            return bottom;
        }

        public int getTop() {
            return top;
        }

        private int top;
        private int bottom;
    }


}
