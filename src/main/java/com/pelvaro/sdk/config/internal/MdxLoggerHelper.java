package com.pelvaro.sdk.config.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class MdxLoggerHelper {

    private MdxLoggerHelper() {
        // prevent direct instance
    }

    /**
     * Deletes SDK logging parameters from the MDX environment.
     *
     * @param context The application context.
     * @return true if the operation succeeded, otherwise false.
     */
    public static boolean deleteLoggingParams(Context context) {

        boolean success = false;

        if (context != null) {

            // Fetch the MDX preferences
            SharedPreferences mdxPreferences = context.getSharedPreferences("ctxmdx_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mdxPreferences.edit();

            editor.remove("DefaultLoggerLevel");
            editor.remove("DefaultLoggerOutput");
            editor.remove("MaxLogFiles");
            editor.remove("MaxLogFileSize");
            editor.remove("BlockLogs");

            // apply() writes asynchronously, so true means the edits were queued, not that they
            // reached disk.
            editor.apply();
            success = true;
        }
        return success;
    }

    /**
     * Loads SDK logging parameters from MDX and overwrites the values in the provided params instance.
     *
     * @param context The application context.
     * @param params The LoggingParams instance to use.
     * @return true if the operation succeeded, otherwise false.
     */
    public static boolean loadLoggingParams(Context context, LoggingParams params) {

        boolean success = false;

        // Each setting falls back to the current value in params when MDX has no entry for it;
        // BlockLogs is written by save but never read back here.
        if (context != null && params != null) {

            // Fetch the MDX preferences
            SharedPreferences mdxPreferences = context.getSharedPreferences("ctxmdx_preferences", Context.MODE_PRIVATE);

            // getInt throws ClassCastException if a key was stored with a non-int type.
            params.setLevel(mdxPreferences.getInt("DefaultLoggerLevel", params.getLevel()));
            params.setMode(mdxPreferences.getInt("DefaultLoggerOutput", params.getMode()));
            params.setMaxFiles(mdxPreferences.getInt("MaxLogFiles", params.getMaxFiles()));
            params.setMaxFileSize(mdxPreferences.getInt("MaxLogFileSize", params.getMaxFileSize()));

            success = true;
        }

        return success;
    }

    /**
     * Saves SDK logging parameters to the MDX runtime.
     *
     * @param context The application context.
     * @param params The parameters to save.
     * @return true if the operation succeeded, otherwise false.
     */
    public static boolean saveLoggingParams(Context context, LoggingParams params) {

        boolean success = false;

        if (context != null && params != null) {

            // Fetch the MDX preferences
            SharedPreferences mdxPreferences = context.getSharedPreferences("ctxmdx_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mdxPreferences.edit();

            editor.putInt("DefaultLoggerLevel", params.getLevel());
            editor.putInt("DefaultLoggerOutput", params.getMode());
            editor.putInt("MaxLogFiles", params.getMaxFiles());
            editor.putInt("MaxLogFileSize", params.getMaxFileSize());
            editor.putBoolean("BlockLogs", params.isBDisabled());

            editor.apply();
            success = true;
        }
        return success;
    }

}
