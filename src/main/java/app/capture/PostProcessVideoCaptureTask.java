package app.capture;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import app.files.IndexedFile;
import app.logging2.Logger2;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import mediacapture.VideoCaptureState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Asynchronous task for post-processing a captured Video.
 */
public class PostProcessVideoCaptureTask extends AsyncTask<IndexedFile, Void, VideoCaptureState>{

    /**
     * Listener for handling the task results.
     */
    private VideoCaptureListener listener = null;

    /**
     * Path of where the captured video file is located.
     */
    private String videoPath = null;

    /**
     * Directory where the output files from the Video Capture are stored.
     */
    private File outputDir = null;

    /**
     * ID of the Capture.
     */
    private String captureId = null;

    /**
     * Result of the task.
     */
    private VideoCaptureState result = null;

    /**
     * Constructor for a PostProcessVideoCaptureTask object.
     *
     * @param listenr listener to notify of task results
     */
    public PostProcessVideoCaptureTask(VideoCaptureListener listenr) {
        listener = listenr;
        // The result object is created once per task and filled in by doInBackground and
        // writeMetadata, so each task instance handles one capture.
        result = new VideoCaptureState();
    }

    /**
     * Method for writing out metadata about a captured Video to a file.
     *
     * @return the path to the metadata file or null if the write failed
     */
    private String writeMetadata() {
        String metadataPath;
        String output;
        String duration, mimetype, height, width, bitRate;
        PrintWriter writer = null;
        MediaMetadataRetriever retriever = null;

        metadataPath = null;
        retriever = new MediaMetadataRetriever();
        // setDataSource fails if videoPath cannot be opened; doInBackground reports that as an error.
        retriever.setDataSource(videoPath);

        // Try to retrieve metadata for the captured Video.
        duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        mimetype = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        bitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        try {
            retriever.release();
        } catch (Exception ex) {
            Logger2.debug("PostProcessVideoCaptureTask", "Failed to release metadata retriever.");
        }

        // Handle null values to avoid NullPointerExceptions.
        if (height == null) {height = "0";}
        if (width == null) {width = "0";}
        if (bitRate == null) {bitRate = "0";}

        // Write out metadata to a file.
        if ((duration != null) && (mimetype != null)) {
            try {
                // The file name takes the hex capture ID, e.g. id 255 gives "ff_metadata.txt" in
                // outputDir.
                File file = new File(outputDir, captureId + "_metadata.txt");
                writer = new PrintWriter(file);
                writer.append("Capture ID: " + captureId);
                String pattern = "yyyy/MM/dd HH:mm Z";
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
                output = dateFormat.format(new Date());
                writer.append("\nDate: " + output);
                writer.append("\nDuration: " + duration + " ms");
                writer.append("\nMIME type: " + mimetype);
                writer.append("\nVideo height: " + height);
                writer.append("\nVideo width: " + width);
                writer.append("\nBitrate: " + bitRate + " bps");
                // The path is only set after every line has been appended, so a
                // FileNotFoundException leaves the method returning null.
                metadataPath = file.getAbsolutePath();
                Logger2.debug("PostProcessVideoCaptureTask", "Metadata written to file.");
            } catch (FileNotFoundException ex) {
                Logger2.warn("PostProcessVideoCaptureTask", ex.getMessage());
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
        }

        // Set the encoding for the captured Video file.
        int encoding = 0;

        // The extension is compared with its leading dot, so FileUtils.getFileExtension is
        // expected to return ".3gp" or ".mp4" style values; any other extension keeps encoding 0.
        String fileExtension = FileUtils.getFileExtension(videoPath);
        if ((fileExtension != null) && fileExtension.equalsIgnoreCase(".3gp")) {
            encoding = 4;
        } else if (fileExtension != null && fileExtension.equalsIgnoreCase(".mp4")) {
            encoding = 1;
        }

        // Store metadata in a Video Capture result object.
        CapturedVideoProperties props = result.getVideoProperties();
        // Duration arrives in milliseconds and is rounded to whole seconds, e.g. "2600" gives 3
        // and "1400" gives 1.
        props.setDuration((duration != null) ? (int) Math.round(Double.parseDouble(duration) / 1000) : 0);  //* converting from milliseconds to seconds *//
        // parseInt throws if the retriever returns a non-numeric string; only null is guarded
        // above.
        props.setHeight(Integer.parseInt(height));
        props.setWidth(Integer.parseInt(width));
        props.setEncoding(encoding);

        return metadataPath;
    }

    /**
     * Method that encapsulates all the long running operation for this task.
     *
     * @param params parameters describing the captured Video
     * @return VideoCaptureState object with the results of task
     */
    @Override
    protected VideoCaptureState doInBackground(IndexedFile... params) {
        IndexedFile file = params[0];
        int quality;
        long id;
        String metadataPath;
        File capturePathFile = null;

        // Extract the paramaters for this task.
        id = file.getId();
        quality = file.getIndex();
        // The IndexedFile name carries the video path and its file carries the output directory,
        // so both come from one parameter.
        videoPath = file.getName();
        capturePathFile = file.getFile();
        outputDir = capturePathFile;

        // An id of -1 marks an invalid capture; state 2 then leads onPostExecute to report an
        // error.
        if ((id == -1) || (videoPath == null) || (capturePathFile == null)) {
            Logger2.warn("PostProcessVideoCaptureTask", "Parameters for Video Capture post-processing were invalid.");
            result.setState(2);
        } else {
            // The hex form of the id must match the one RemoveCaptureTask searches for when
            // deleting capture files.
            captureId = Long.toHexString(id);

            // Generate metadata for the captured video and store it in a file.
            try {
                metadataPath = writeMetadata();
            } catch (RuntimeException e) {
                Logger2.warn("PostProcessVideoCaptureTask", "Video file could not be read: " + e.getMessage());
                result.setState(2);
                return result;
            }
            if (metadataPath == null) {
                Logger2.debug("PostProcessVideoCaptureTask", "No metadata file created.");
            }

            // Store the Video Capture results.
            result.setState(0);
            result.getFiles().setCaptureFilePath(FileUtils.toSdcardPath(videoPath));
            // metadataPath may be null here when no metadata file was written.
            result.getFiles().setMetadataFilePath(FileUtils.toSdcardPath(metadataPath));
            CapturedVideoProperties properties = result.getVideoProperties();
            properties.setCameraSelection(0);
            // The cast to int wraps for files of 2 GiB or more.
            properties.setFileSize((int) new File(videoPath).length());
            properties.setQuality(quality);
        }

        return result;
    }

    /**
     * Completion handler for doInBackground().
     *
     * @param result the result of the task
     */
    @Override
    protected void onPostExecute(VideoCaptureState result) {
        int error = result.getState();
        // Only states 0 and 2 notify the listener; any other state is just logged.
        if(error == 0) {
            Logger2.debug("PostProcessVideoCaptureTask", "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
            // * Successful capture, send back info about the captured file
            listener.onVideoCaptureComplete(error, 20, result.getFiles(), result.getVideoProperties());
        } else if(error == 2) {
            Logger2.debug("PostProcessVideoCaptureTask", "onPostExecute errorCode = CMP_ERROR_CAPTURE_VIDEO");
            // * Send an error if the capture failed
            listener.onVideoCaptureError(error, 20);
        } else {
            Logger2.debug("PostProcessVideoCaptureTask", "onPostExecute errorCode = " + error);
        }
    }
}
