/*
 * Deletes, off the main thread, each entry directly inside the first FileHolder's directory whose
 * last-modified time is more than a day before the run. A null or unlistable directory, or any
 * exception, just ends the run.
 */
package app.capture;

import android.os.AsyncTask;

import app.files.FileHolder;
import app.logging2.Logger2;

import java.io.File;
import java.util.Date;

public class CleanUpFilesTask extends AsyncTask<FileHolder, Void, Void> {
    private static final String tag = "CleanUpFilesTask";
    private static final long oneDayMillis = (24*60*60*1000);

    @Override
    protected Void doInBackground(FileHolder... params) {
        File captureDir = params[0].getFile();

        if (captureDir != null) {
            try {
                Logger2.info(tag, "Deleting old files");

                File[] children = captureDir.listFiles();

                if (children != null) {
                    Date now = new Date();
                    for (File c : children) {
                        Date lastMod = new Date(c.lastModified());
                        long diffMillis = now.getTime() - lastMod.getTime();
                        // Deletion is only tried for entries older than 86,400,000 ms. For
                        // example, one modified 25 hours earlier (90,000,000 ms) is deleted. A
                        // failed delete is logged and the loop goes on.
                        if ((diffMillis > oneDayMillis) && (!c.delete())) {
                            Logger2.warn(tag, "Failed to delete files");
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.warn(tag, "Failed to delete files with exception: " + e.getStackTrace().toString());
            }
        }

        return null;
    }
}
