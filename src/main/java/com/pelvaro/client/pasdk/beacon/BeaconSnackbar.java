/*
 * Builds a custom bottom bar from the beacon_snackbar layout, with two text lines and an optional
 * close button. make inflates the content, sets the duration and stretches the bar to full width
 * and content height. The setters return the bar for chaining. SnackbarCallback fades the content
 * in and out when the base class animates the bar.
 */
package com.pelvaro.client.pasdk.beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.ContentViewCallback;
import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar for show the beacon toolbar.
 */
public class BeaconSnackbar extends BaseTransientBottomBar<BeaconSnackbar> {

    private BeaconSnackbar(ViewGroup parent, View content, ContentViewCallback callback) {
        super(parent, content, callback);
    }

    /**
     * The casts assume the bar's view is a SnackbarLayout with CoordinatorLayout parameters. Any
     * other type throws ClassCastException.
     */
    public static BeaconSnackbar make(ViewGroup parent, int duration) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Not attached here, because the base class adds the content to its own bar view.
        View content = inflater.inflate(R.layout.beacon_snackbar, parent, false);
        final SnackbarCallback callback = new SnackbarCallback(content);

        BeaconSnackbar beaconSnackbar = new BeaconSnackbar(parent, content, callback);
        beaconSnackbar.setDuration(duration);

        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) beaconSnackbar.getView();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) layout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layout.setLayoutParams(params);

        return beaconSnackbar;
    }

    /**
     * Makes the close button visible. A tap runs the caller's listener first and then dismisses
     * the bar.
     */
    public BeaconSnackbar setCloseAction(final View.OnClickListener listener) {
        ImageButton imageButton = (ImageButton) getView().findViewById(R.id.closeButton);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(v);
                        BeaconSnackbar.this.dismiss();
                    }
                });
        return this;
    }

    /**
     * Sets the upper text line and returns the bar so calls can be chained.
     */
    public BeaconSnackbar setFirstText(CharSequence text) {
        TextView textView = (TextView) getView().findViewById(R.id.firstText);
        textView.setText(text);
        return this;
    }

    /**
     * Sets the lower text line and returns the bar so calls can be chained.
     */
    public BeaconSnackbar setSecondText(CharSequence text) {
        TextView textView = (TextView) getView().findViewById(R.id.secondText);
        textView.setText(text);
        return this;
    }

    private static class SnackbarCallback implements ContentViewCallback {

        private View view;

        public SnackbarCallback(View view) {
            this.view = view;
        }

        // fade the content in
        @Override
        public void animateContentIn(int delay, int duration) {
            // Resets alpha first, so the fade always starts fully transparent whatever state an
            // earlier animation left.
            ViewCompat.setAlpha(view, 0);
            ViewCompat.animate(view).alpha(1).setDuration(duration).setStartDelay(delay);
        }

        // fade the content out
        @Override
        public void animateContentOut(int delay, int duration) {
            // Starts from fully opaque, for the same reason as the fade in.
            ViewCompat.setAlpha(view, 1);
            ViewCompat.animate(view).alpha(0).setDuration(duration).setStartDelay(delay);
        }
    }
}
