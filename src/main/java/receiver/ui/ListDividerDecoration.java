package receiver.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/**
 * Divider decoration that draws a list_divider drawable between rows.
 */
public class ListDividerDecoration extends DividerItemDecoration {

    private Drawable divider;

    /**
     * Constructor
     * @param context The  Context that will be used during the initialization
     * @param orientation Divider orientation
     */
    public ListDividerDecoration(final Context context, final int orientation) {
        super(context, orientation);
        divider = context.getDrawable(R.drawable.list_divider);
        // If the drawable cannot be loaded, the default from the superclass is kept. The field
        // stays null, and onDraw() would then throw.
        if(divider != null) {
            setDrawable(divider);
        }
    }

    // Draws a divider below every child except the last one
    @Override
    public void onDraw(final Canvas c, final RecyclerView parent,
                  final RecyclerView.State state) {
        // The divider spans the parent's width inside its horizontal padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        // Stops at childCount - 2, so nothing is drawn after the last visible child. With zero or
        // one child the loop does not run.
        for (int i = 0; i <= childCount - 2; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            // The divider starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

}
