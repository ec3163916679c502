/*
 * Shows a monospaced text overlay of session stats that refreshes itself on a timer, can be
 * dragged within a RelativeLayout, and is hidden by a double tap. attach posts show to the UI
 * thread. show creates the TextView when the container changes, then refreshText sets the text and
 * re-posts itself through the handler every intervalMs until the overlay is paused or hidden.
 * Touch events feed moveTo, which keeps at least half an inch of the view inside the container.
 * Subclasses supply the header and initialize(): the constructor calls initialize(), and attach
 * and the double-tap hide call it again when autoInit is false.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvaro.hdx.client.ReceiverConfigFile;

import app.featureflag.FeatureFlagManager;
import connection.lease.LeaseLaunchTracker;

/**
 * Base class containing shared logic for any TextView that can be dragged
 * around to a user-preferred location.
 * Subclasses must implement initialize() and getHeaderText().
 */
abstract class DraggableStatsOverlay implements View.OnTouchListener {

    private final Activity activity;
    /**
     * Delay in milliseconds between text refreshes, used by postDelayed in refreshText.
     */
    private final int intervalMs;
    final int pollCount;
    /**
     * When false, initialize() runs again on every attach and on every double-tap hide.
     */
    final boolean autoInit;
    private final int textColor;
    private final int backgroundColor;
    private RelativeLayout container;
    volatile boolean visible;
    /**
     * While true, refreshText returns before re-posting itself, so the refresh loop stops. Only
     * createTextView clears it, which happens when show gets a different container.
     */
    volatile boolean paused = false;
    private TextView textView;
    /**
     * Unrounded offset of the view; setPosition receives it truncated to int.
     */
    private float viewX;
    private float viewY;
    private float touchDownX;
    private float touchDownY;
    /**
     * Time of the last single tap in System.nanoTime units; -1 means no tap yet, so the first tap
     * can never count as a double tap.
     */
    private long lastTapTime=-1;
    /**
     * Half an inch in pixels per axis, taken from the display dpi when the TextView is created;
     * moveTo keeps at least this much of the view on screen.
     */
    private float halfDpiX;
    private float halfDpiY;
    /**
     * new Handler() binds to the looper of the thread that builds the overlay, so refreshTask runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    private final Runnable refreshTask = () -> refreshFromTask();

    DraggableStatsOverlay(Activity activity, int intervalMs, int pollCount, boolean autoInit, int textColor, int backgroundColor) {
        this.activity = activity;
        this.intervalMs = intervalMs;
        this.pollCount = pollCount;
        this.autoInit = autoInit;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        // initialize() runs here, before the subclass constructor body and its field initializers
        // have run.
        initialize();
    }

    protected abstract String getHeaderText();
    protected abstract void initialize();

    private void createTextView() {
        paused = false;
        textView = new TextView(activity);
        textView.setBackgroundColor(backgroundColor);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.MONOSPACE);
        textView.setHorizontallyScrolling(true);
        // Puts the view at the top-left, but leaves viewX and viewY unchanged.
        setPosition(0, 0);
        textView.setOnTouchListener(this);
        container.addView(textView);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        halfDpiX = 0.5f * metrics.xdpi;
        halfDpiY = 0.5f * metrics.ydpi;
    }

    /**
     * A new TextView is created only when the container differs from the last one, so attaching
     * again to the same container reuses the view and its position.
     */
    private void show(RelativeLayout customContainer) {
        if (customContainer != container) {
            container = customContainer;
            createTextView();
        }
        textView.setVisibility(View.VISIBLE);
        visible = true;
        refreshText();
    }

    /**
     * Moves the view by the finger's movement since ACTION_DOWN, then clamps it. For example, with
     * a 1000 px wide container, xdpi 320 (halfDpiX 160) and a 400 px wide view, viewX is kept
     * between -240 and 840.
     */
    private void moveTo(float x, float y) {
        viewX = viewX + x - touchDownX;
        if (viewX > container.getWidth() - halfDpiX)
            viewX = container.getWidth() - halfDpiX;
        if (viewX < halfDpiX - textView.getWidth())
            viewX = halfDpiX - textView.getWidth();

        viewY = viewY + y - touchDownY;
        if (viewY > container.getHeight() - halfDpiY)
            viewY = container.getHeight() - halfDpiY;
        if (viewY < halfDpiY - textView.getHeight())
            viewY = halfDpiY - textView.getHeight();

        setPosition((int) viewX, (int) viewY);
    }

    private void refreshText() {
        if (paused) return;

        // HDX engine version line
        String hdxLine = String.format((java.util.Locale) null, "HDX engine:   %d.%d [%s]%s",
            0, 1,
            "99999",
            " (developer)");

        // --- Full content ---
        String header = getHeaderText() + "\n";
        String stats  = header + hdxLine + "\n";

        // The launch mode string is appended directly after the engine line.
        String launchMode =
            LeaseLaunchTracker.getInstance().getLaunchMode();
        stats += launchMode;

        // With the flag off (its default here), no webcam line is added.
        if(  FeatureFlagManager.getInstance().isFeatureEnabled("hdx-37489-webcam-redirection", false)){
            ReceiverConfigFile.Settings settings=ReceiverConfigManager.getSettings();
            stats += "\nWebcam Redirection Enabled:"+settings.getWebcamWidth()+"*"+settings.getWebcamHeight()+
                    ",framerate="+settings.getWebcamFrameRate()+
                    ",bitrate="+settings.getWebcamBitRate();
        }
        textView.setText(stats);
        // Every show() also calls refreshText, so any pending callback is dropped before the
        // next one is posted.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, intervalMs);
    }

    private void showOnUiThread(RelativeLayout customContainer) {
        show(customContainer);
    }

    /** Called by the handler to refresh the text. */
    private void refreshFromTask() {
        refreshText();
    }

    /**
     * A null container is ignored. The show itself runs through runOnUiThread, which runs at once
     * if the caller is already on the UI thread.
     */
    public synchronized void attach(RelativeLayout customContainer) {
        if (customContainer == null) {
            return;
        }

        if (!autoInit) {
            initialize();
        }

        activity.runOnUiThread(() -> showOnUiThread(customContainer));
    }

    /** Puts the overlay at the given offset in its container. */
    public void setOffset(int left, int top) {
        // Keeping viewX and viewY in step means the next drag continues from this offset.
        viewX = left;
        viewY = top;
        setPosition(left, top);
    }

    void setPosition(int left, int top) {
        // Before the TextView exists this does nothing, though setOffset has already stored the
        // offset.
        if (textView == null) return;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;

        textView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchDownX = motionEvent.getX();
            touchDownY = motionEvent.getY();

        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE) {
            moveTo(motionEvent.getX(), motionEvent.getY());

        } else if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
            // Double-tap to hide the overlay.
            long time = System.nanoTime();
            // Two ACTION_UP events less than 500,000,000 ns (0.5 s) apart hide the view and cancel
            // the pending refresh. Otherwise this UP is recorded as the last tap and applied as a
            // final move.
            if (lastTapTime >= 0 && ((time - lastTapTime) < 500_000_000)) {
                if (!autoInit) {
                    initialize();
                }
                textView.setVisibility(View.GONE);
                visible = false;
                handler.removeCallbacks(refreshTask);
            } else {
                lastTapTime = time;
                moveTo(motionEvent.getX(), motionEvent.getY());
            }
        }
        // Returning true consumes every touch event, so views underneath never receive drags on
        // the overlay.
        return true;
    }
}
