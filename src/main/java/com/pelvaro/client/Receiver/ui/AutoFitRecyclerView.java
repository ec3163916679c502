package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Custom Recyclerview which sets the Grid Column Count from the
 * Layout Width and the column width, at most 4 columns
 */
public class AutoFitRecyclerView extends RecyclerView
{
    /**
     * Stays -1 when no attribute set or no columnWidth given; any value <= 0 leaves the span count
     * at 1.
     */
    private int columnWidth = -1;

    public AutoFitRecyclerView(Context context)
    {
        super(context);
        init(context, null);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public AutoFitRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the column width attribute and sets a grid layout manager
     */
    private void init(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            int[] attrsArray = {
                    android.R.attr.columnWidth
            };
            TypedArray array = context.obtainStyledAttributes(attrs, attrsArray);
            // Pixel offset truncates the dimension to whole pixels, e.g. 120.6px becomes 120.
            columnWidth = array.getDimensionPixelOffset(0, -1);
            array.recycle();
        }

        // Starts with one column; onMeasure raises it once a width is known.
        setLayoutManager(new GridLayoutManager(getContext(), 1));
    }

    /**
     * Measure Method to calculate the Grid Column Count
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (columnWidth > 0)
        {
            // Uses at least the minimum width and never fewer than one column, e.g. 700px / 160px
            // gives 4, 100px / 160px gives 1.
            int spanCount = Math.max(1, (getMeasuredWidth() < getMinimumWidth() ? getMinimumWidth() : getMeasuredWidth()) / columnWidth);
            // Caps the grid at four columns however wide the view is.
            spanCount = Math.min(4, spanCount);
            ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
        }
    }
}
