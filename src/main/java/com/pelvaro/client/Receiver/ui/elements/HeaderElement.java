/*
 * Builds centered black header TextViews from header elements and appends them to a ViewGroup. The
 * text size comes from a dimension resource and the color from the platform's black. For a list of
 * headers, only the first is shown; an empty list gets a shared placeholder whose text is a single
 * space.
 */
package com.pelvaro.client.Receiver.ui.elements;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.List;

public class HeaderElement extends IElement {

    /**
     * A single static instance shared by every empty-header call, so all placeholders are built
     * from this one object.
     */
    private static final HeaderElement SPACE_ELEMENT = new HeaderElement(" ");

    private String mHeader;

    public HeaderElement(String elementId) {
        super(elementId);
    }

    private static void addEmptyHeader(ViewGroup viewGroup) {
        // The header text is copied from the id each time, so the placeholder row shows a single
        // space even though the constructor never sets mHeader.
        HeaderElement.SPACE_ELEMENT.setHeader(HeaderElement.SPACE_ELEMENT.getId());
        addHeader(viewGroup, HeaderElement.SPACE_ELEMENT);
    }

    public static void addHeader(ViewGroup viewGroup, HeaderElement header) {
        final TextView textView= new TextView(viewGroup.getContext());
        textView.setText(header.getHeader());
        textView.setTextColor(viewGroup.getContext().getResources().getColor(android.R.color.black));
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it
        // from being scaled a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewGroup.getContext().getResources().getDimension(R.dimen.dialog_header_text_size));
        textView.setGravity(Gravity.CENTER);

        viewGroup.addView(textView);
    }

    public static void addHeaders(ViewGroup viewGroup, List<HeaderElement> headers) {
        // An empty list still adds one row, using the space placeholder, instead of adding
        // nothing.
        if(headers.isEmpty()) {
            addEmptyHeader(viewGroup);
            return;
        }
        // Only the first header is rendered; any later entries in the list are ignored.
        addHeader(viewGroup, headers.get(0));
    }

    public static void addHeaderWithParams(ViewGroup viewGroup, HeaderElement header, ViewGroup.MarginLayoutParams params) {
        final TextView textView= new TextView(viewGroup.getContext());
        // Same as addHeader, except the caller's margin params are attached before the view is
        // added, so the parent uses those margins.
        textView.setLayoutParams(params);
        textView.setText(header.getHeader());
        textView.setTextColor(viewGroup.getContext().getResources().getColor(android.R.color.black));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, viewGroup.getContext().getResources().getDimension(R.dimen.dialog_header_text_size));
        textView.setGravity(Gravity.CENTER);

        viewGroup.addView(textView);
    }

    public String getHeader() {
        return mHeader;
    }

    public void setHeader(String header) {
        mHeader = header;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UiHeader{");
        sb.append(super.toString());
        sb.append("mHeader='").append(mHeader).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
