package app.capture;

import android.os.AsyncTask;

import app.files.TimedFile;
import app.logging2.Logger2;
import mediacapture.EnabledFlag;

import java.io.File;

/**
 * Class for Asynchronously removing either the photo or video capture files from the capture directory.
 */
public class RemoveCaptureTask extends AsyncTask<TimedFile, Void, EnabledFlag> {

    /**
     * Listener for handling the task results.
     */
    private CaptureLifecycleListener listener = null;

    /**
     * Constructor for a RemoveCaptureTask object.
     *
     * @param listenr listener to notify of task results
     */
    public RemoveCaptureTask(CaptureLifecycleListener listenr) {
        listener = listenr;
    }

    /**
     * Main method for the task.  Handles removing the photo or video capture files.
     *
     * @param params specifies the capture directory and time stamp of the capture files to remove
     * @return EnabledFlag object telling whether the files were removed
     */
    @Override
    protected EnabledFlag doInBackground(TimedFile... params) {
        TimedFile timedFile = params[0];
        File capturePathFile = null;
        File[] captureFiles = null;
        long timeStamp = -1;
        boolean removed = false;

        // Extract the paramaters for this task.
        timeStamp = timedFile.getTimestamp();
        capturePathFile = timedFile.getFile();

        // A timestamp of -1 means there is nothing to delete, which reports not removed.
        if (timeStamp == -1) {  // * there are no capture files to delete
            removed = false;
        }else {
            // listFiles returns null if the directory is missing or unreadable, which is treated
            // as no files.
            captureFiles = capturePathFile.listFiles();
            if (captureFiles == null) { captureFiles = new File[0]; }
            for (File file : captureFiles) {
                // Files are matched by the hex timestamp anywhere in the absolute path, so a
                // directory name holding it matches every file.
                if (file.getAbsolutePath().contains(Long.toHexString(timeStamp))) {
                    if (file.delete()) {
                        // Wait until the file no longer exists
                        while (file.exists()) {
                            Logger2.debug("RemoveCaptureTask", "Waiting for file to be deleted.");
                        }
                        Logger2.info("RemoveCaptureTask", "Deleted file: " + file.getAbsolutePath());
                        removed = true;
                    } else {
                        Logger2.warn("RemoveCaptureTask", "Failed to delete file: " + file.getAbsolutePath());
                        // The first failed delete stops the loop and reports not removed, even if
                        // earlier files were deleted.
                        removed = false;
                        break;
                    }
                }
            }
        }

        return new EnabledFlag(removed);
    }

    /**
     * Completion handler for doInBackground().
     *
     * @param result the result of the task
     */
    @Override
    protected void onPostExecute(EnabledFlag result) {
        // A successful removal is reported as onCaptureStop, anything else as onCaptureStart.
        if (result.getEnabled()) {
            listener.onCaptureStop();
        } else{
            listener.onCaptureStart();
        }
    }
}
