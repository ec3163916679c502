/*
 * Post-processes a finished audio recording off the main thread. doInBackground validates the
 * FileEntry's id, path and output directory. writeMetadata then reads the duration and MIME type,
 * writes a text metadata file and records encoding and duration in the shared result.
 * doInBackground adds paths, size and quality and sets state 0, or state 3 on bad input or an
 * unreadable file, and onPostExecute passes that state to the listener.
 */
package app.capture;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import app.files.FileEntry;
import app.logging2.Logger2;
import mediacapture.AudioCaptureState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PostProcessAudioCaptureTask extends AsyncTask<FileEntry, Void, AudioCaptureState> {
    private static final String tag = "PostProcessAudioCaptureTask";
    private AudioCaptureListener listener = null;
    private String audioFilePath = null;
    private File outputDir = null;
    private String captureId = null;
    private AudioCaptureState result = null;

    public PostProcessAudioCaptureTask(AudioCaptureListener l) {
        listener = l;
        result = new AudioCaptureState();
    }

    /**
     * Returns the metadata file's absolute path, or null when the duration or MIME type is missing
     * or the file cannot be opened. Exceptions from reading the audio or parsing the duration are
     * not caught here and reach doInBackground.
     */
    private String writeMetadata() {
        String metadataPath = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String durationStr;
        String mimeTypeStr;
        try {
            retriever.setDataSource(audioFilePath);
            durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mimeTypeStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Logger2.warn(tag, e.getMessage());
            }
        }

        if (durationStr != null && mimeTypeStr != null) {
            File metadataFile = new File(outputDir, captureId + "_metadata.txt");
            PrintWriter writer = null;
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);

            try {
                writer = new PrintWriter(metadataFile);
                writer.append("Capture ID: "  + captureId);
                writer.append("\nDate: " + formatter.format(new Date()));
                writer.append("\nDuration: " + durationStr + " ms");
                writer.append("\nMIME type: " + mimeTypeStr);

                metadataPath = metadataFile.getAbsolutePath();
                Logger2.debug(tag, "Metadata written to file.");
            } catch (FileNotFoundException e) {
                Logger2.warn(tag, e.getMessage());
            } finally {
                if (writer != null)
                    writer.close();
            }

            // stays 0 when the format is not recognised
            int encoding = 0;
            // The extension decides first. The MIME type is consulted only for an unrecognised
            // extension, and a path with no extension keeps 0. For example, "clip.m4a" with MIME
            // type "audio/mp4" gives 1, while "clip.mp3" gives 2 whatever its MIME type.
            String extension = FileUtils.getFileExtension(audioFilePath);
            if (extension != null) {
                if (extension.equalsIgnoreCase(".mp3"))
                    encoding = 2;
                else if (extension.equalsIgnoreCase(".3gpp") || extension.equalsIgnoreCase(".3ga"))
                    encoding = 3;
                else if (extension.equalsIgnoreCase(".wav"))
                    encoding = 4;
                else if (extension.equalsIgnoreCase(".aac"))
                    encoding = 5;
                else if (mimeTypeStr.equalsIgnoreCase("audio/mp4")) // MIME type is checked only when the extension did not match
                    encoding = 1;
                else if (mimeTypeStr.equalsIgnoreCase("audio/amr"))
                    encoding = 6;
                else if (mimeTypeStr.equalsIgnoreCase("audio/amr-wb"))
                    encoding = 7;
            }
            result.getAudioProperties().setEncoding(encoding);
            // Duration arrives as milliseconds text and is stored in seconds rounded to nearest:
            // "12345" becomes 12.345 and then 12, while "12500" becomes 13.
            result.getAudioProperties().setDuration((int) Math.round((Double.parseDouble(durationStr))/1000));
        }
        return metadataPath;
    }

    @Override
    protected AudioCaptureState doInBackground(FileEntry ... params) {
        FileEntry fe = params[0];
        long tmpCaptureId = fe.getId();

        audioFilePath = fe.getName();
        outputDir = fe.getFile();

        // An id of -1, or a null name or directory, is reported as state 3 without reading any
        // file.
        if (tmpCaptureId == -1 || audioFilePath == null || outputDir == null) {
            Logger2.warn(tag, "Parameters for Audio Capture post-processing were invalid.");
            result.setState(3);
            return result;
        }

        // The hexadecimal id prefixes the metadata file name, so id 255 gives "ff_metadata.txt".
        captureId = Long.toHexString(tmpCaptureId);
        String metadataPath;
        // Only RuntimeException is caught, which covers an unreadable audio file and a non-numeric
        // duration; both end the run as state 3.
        try {
            metadataPath = writeMetadata();
        } catch (RuntimeException e) {
            Logger2.warn(tag, "Audio file could not be read: " + e.getMessage());
            result.setState(3);
            return result;
        }
        // A missing metadata file is not an error: the run still succeeds and reports a null
        // metadata path.
        if (metadataPath == null) {
            Logger2.debug(tag, "No metadata file created.");
        }

        result.setState(0);
        result.getFiles().setCaptureFilePath(FileUtils.toSdcardPath(audioFilePath));
        result.getFiles().setMetadataFilePath(FileUtils.toSdcardPath(metadataPath));
        result.getAudioProperties().setFileSize((int) new File(audioFilePath).length());
        result.getAudioProperties().setQuality(100);
        return result;
    }

    /**
     * Runs on the UI thread after doInBackground. State 0 is delivered as completion with files
     * and properties, state 3 as an error, and any other state is only logged.
     */
    @Override
    protected void onPostExecute(AudioCaptureState audioCaptureState) {
        int errorCode = audioCaptureState.getState();
        if (errorCode == 0) {
            Logger2.debug(tag, "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
            listener.onAudioCaptureComplete(errorCode, 20, audioCaptureState.getFiles(), audioCaptureState.getAudioProperties());
        } else if (errorCode == 3) {
            Logger2.debug(tag, "onPostExecute errorCode = CMP_ERROR_CAPTURE_AUDIO");
            listener.onAudioCaptureError(errorCode, 20);
        } else {
            Logger2.debug(tag, "onPostExecute errorCode = " + errorCode);
        }
    }
}
