/*
 * Turns a tap on a label's link into a call to onLinkClick with that link's address, and leaves
 * every other touch to the usual link-movement handling. Only the release of a touch is checked:
 * its point is mapped into the text layout, the character offset under it is found, and the
 * URLSpans covering that offset are looked up.
 */
package viewsupport;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Lets the links of a label be tapped, handing each tapped link's address to onLinkClick.
 */
public abstract class LinkClickListener extends LinkMovementMethod {

    public abstract void onLinkClick(String href);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Padding is taken off and scroll added so the point is in layout coordinates; a tap
            // at x=40 with 16 px left padding and no scroll lands at 24.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                onLinkClick(links[0].getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
