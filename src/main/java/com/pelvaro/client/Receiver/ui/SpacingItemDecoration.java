package com.pelvaro.client.Receiver.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * Item decorator
 * Used to set the same margin on every side of each item
 */
public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private int margin;

    public SpacingItemDecoration(Context context)
    {
        // Read once at construction, so a configuration change needs a new decoration.
        margin = context.getResources().getDimensionPixelSize(R.dimen.res_view_margin);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Each item gets the margin on all sides, so the gap between neighbours is twice the
        // margin.
        outRect.set(margin, margin, margin, margin);
    }
}
