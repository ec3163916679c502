/*
 * Compound view with two seek bars for the enter and exit signal thresholds, each thumb drawn as a
 * bitmap showing its value. Progress is the threshold plus 100, so the defaults -40 and -70 become
 * 60 and 30. Listeners keep exit at or below enter, and buttons nudge each bar by one. saveRegions
 * converts the values back, writes both to the default shared preferences and passes them to
 * BeaconRanger.
 */
package com.pelvaro.client.pasdk.beacon;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class RssiSeekBars extends LinearLayout {
    private SharedPreferences prefs;
    private SeekBar exitSeekBar;
    private SeekBar enterSeekBar;

    private View thumbLayout;

    /**
     * Renders thumbLayout off-screen. It sets the value text, measures with no size limits, lays
     * the view out at that size and draws it into a new bitmap, so the thumb grows to fit the
     * text. thumbLayout must be inflated first.
     */
    private Drawable createThumb(SeekBar seekBar) {
        final TextView text = (TextView) thumbLayout.findViewById(R.id.rssi_thumb_text);
        // Progress 60 is shown as -40.
        text.setText(Integer.toString(seekBar.getProgress() - 100));
        text.setTextColor(getResources().getColor(R.color.hub_accent));
        thumbLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        final Bitmap bitmap = Bitmap.createBitmap(thumbLayout.getMeasuredWidth(), thumbLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        thumbLayout.layout(0, 0, thumbLayout.getMeasuredWidth(), thumbLayout.getMeasuredHeight());
        thumbLayout.draw(canvas);

        return new BitmapDrawable(getResources(), bitmap);
    }

    private void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with this view as the parent, so the layout's children are attached directly
        // and the findViewById calls below search them.
        final View view = inflater.inflate(R.layout.rssi_seek_bars, this);
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // In the layout editor only the inflated layout is shown; preferences, listeners and
        // thumbs are skipped.
        if (view.isInEditMode())
            return;

        enterSeekBar = (SeekBar) findViewById(R.id.enter_seek_bar);
        exitSeekBar = (SeekBar) findViewById(R.id.exit_seek_bar);

        enterSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.hub_accent), PorterDuff.Mode.SRC_ATOP);
        exitSeekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.hub_accent), PorterDuff.Mode.SRC_ATOP);

        final TextView resetView = (TextView)findViewById(R.id.rssi_reset);
        final TextView enterDown = (TextView)findViewById(R.id.enter_down);
        final TextView enterUp = (TextView)findViewById(R.id.enter_up);
        final TextView exitDown = (TextView)findViewById(R.id.exit_down);
        final TextView exitUp = (TextView)findViewById(R.id.exit_up);

        resetView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset restores the same defaults used when no preference is stored: 60 and 30,
                // which are -40 and -70.
                enterSeekBar.setProgress(60);
                exitSeekBar.setProgress(30);
                enterSeekBar.setThumb(createThumb(enterSeekBar));
                exitSeekBar.setThumb(createThumb(exitSeekBar));
            }
        });

        enterDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps go through setProgress, so the seek bar clamps them to its range and the
                // change listeners below still keep exit at or below enter.
                enterSeekBar.incrementProgressBy(-1);
            }
        });

        enterUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                enterSeekBar.incrementProgressBy(1);
            }
        });

        exitDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSeekBar.incrementProgressBy(-1);
            }
        });

        exitUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSeekBar.incrementProgressBy(1);
            }
        });

        int enterProgress, exitProgress;
        // A value saved as a string instead of an int makes getInt throw ClassCastException. The
        // value is then parsed from its string form, with the same defaults.
        try {
            enterProgress = prefs.getInt("enterRegion", -40);
            exitProgress = prefs.getInt("exitRegion", -70);
        } catch (ClassCastException ex) {
            enterProgress = Integer.parseInt(prefs.getString("enterRegion", String.valueOf(-40)));
            exitProgress = Integer.parseInt(prefs.getString("exitRegion", String.valueOf(-70)));
        }

        // Set before the listeners and thumbLayout exist, so this first load triggers no listener
        // and no thumb redraw.
        enterSeekBar.setProgress(enterProgress + 100);
        exitSeekBar.setProgress(exitProgress + 100);

        thumbLayout = LayoutInflater.from(context).inflate(R.layout.rssi_thumb, null);

        enterSeekBar.setThumb(createThumb(enterSeekBar));
        exitSeekBar.setThumb(createThumb(exitSeekBar));
        enterSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int i, boolean b) {
                seekbar.setThumb(createThumb(seekbar));
                // When enter moves to or below exit, exit follows it: enter dragged from 60 to 25
                // with exit at 30 sets exit to 25.
                if (i <= exitSeekBar.getProgress()) {
                    exitSeekBar.setProgress(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
        });

        exitSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int i, boolean b) {
                seekbar.setThumb(createThumb(seekbar));
                // An exit value above enter snaps back: exit dragged from 30 to 65 with enter at
                // 60 is set to 60.
                if (i > enterSeekBar.getProgress()) {
                    seekbar.setProgress(enterSeekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {

            }
        });
    }

    public void saveRegions() {
        // Progress values 60 and 30 are stored as -40 and -70.
        final int enterRegion = enterSeekBar.getProgress() - 100;
        final int exitRegion = exitSeekBar.getProgress() - 100;
        prefs.edit().putInt("enterRegion", enterRegion).apply();
        prefs.edit().putInt("exitRegion", exitRegion).apply();

        // The new range is handed to BeaconRanger only after both values are written.
        BeaconRanger.setRssiRange(enterRegion, exitRegion);
    }

    public RssiSeekBars(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RssiSeekBars(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public RssiSeekBars(Context context) {
        super(context);
        init(context);
    }

}
