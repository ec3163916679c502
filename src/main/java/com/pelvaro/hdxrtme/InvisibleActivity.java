/*
 * Invisible activity that reads a list of permission names from the "permissions" extra and
 * requests them all at once. Each result is then passed to the native providePermissionStatus, and
 * the activity finishes. Without the extra, it finishes at once and asks for nothing.
 */
package com.pelvaro.hdxrtme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

import com.pelvaro.rtme.RmepLogger;

import java.util.ArrayList;

/**
 * Client side permission handler implementation.
 */
public class InvisibleActivity extends Activity {

    private static final String TAG = "RTMEService.InvisibleActivity";
    /**
     * Request code that links requestPermissions to the result callback. A result with any other
     * code is ignored and does not finish the activity.
     */
    private static final int MY_PERMISSION = 1;
    private ArrayList<String> mRequestList;

    private RmepLogger mLogger = RmepLogger.INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops a touch outside the window from finishing the activity before the results arrive.
        setFinishOnTouchOutside(false);
        // Transparent status bar
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("permissions")) {
            // The cast expects an ArrayList of String, which is what RTMEEmbeddedService puts in
            // this extra.
            mRequestList = (ArrayList<String>) intent.getSerializableExtra("permissions");
            mLogger.i(TAG, "Started invisible activity");
            // Copied into an array because requestPermissions takes a String[].
            String[] permissionList = new String[mRequestList.size()];
            for (int i=0; i<mRequestList.size(); i++) {
                permissionList[i] = mRequestList.get(i);
                mLogger.i(TAG, permissionList[i] + " permission will be requested.");
            }
            requestPermissions(permissionList, MY_PERMISSION);
        } else {
            mLogger.d(TAG, "Permission list is not provided. Do not start invisible activity");
            finish();
        }
    }

    // Listener for permission requests
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION: {
                // If the request is interrupted, grantResults can be empty; nothing is then
                // reported, but the activity still finishes.
                for(int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mLogger.i(TAG, permissions[i] + " permission granted.");
                    } else {
                        mLogger.w(TAG, permissions[i] + " permission denied.");
                    }
                    providePermissionStatus(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED);
                }

                // Exit once we're done here
                finish();
            }
        }
    }

    /**
     * Implemented in native code. RTMEEmbeddedService also calls it directly for permissions that
     * are already granted.
     */
    public static native void providePermissionStatus(String permission, boolean isGranted);
}
