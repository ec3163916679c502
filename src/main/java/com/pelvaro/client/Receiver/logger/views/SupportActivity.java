package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.ui.activities.BaseActivity;

/**
 * Report an issue and log settings: hosts the logger screens (compose issue, log settings, log
 * level) in its navigation graph under a toolbar that the screens title.
 */
public class SupportActivity extends BaseActivity {
    private int currentScreen;
    private int toolbarMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * 1: compose issue, 2: log level.
     */
    public void setCurrentScreen(int screen) {
        currentScreen = screen;
    }

    /**
     * 2: log settings, whose toolbar goes back to the compose screen.
     */
    public void setToolbarMode(int mode) {
        toolbarMode = mode;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(mode == 2);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
