/*
 * Turns a captured picture into the files and properties its capture request asks for, off the
 * main thread. doInBackground stores the request, original path, output directory and a
 * hexadecimal capture id in fields the helpers read. compressPicture runs first and may write a
 * scaled JPEG. createThumbnail and writeMetadata then read the original, so they finish before the
 * original is deleted and the processed file is renamed to drop "_processed". All helpers fill one
 * shared result, whose state 0 or 1 onPostExecute passes to the listener.
 */
package app.capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.AsyncTask;

import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;

import app.files.CapturedPicture;
import app.logging2.Logger2;
import mediacapture.PictureCaptureState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PostProcessPictureCaptureTask extends AsyncTask<CapturedPicture, Void, PictureCaptureState> {
    private static final String tag = "PostProcessPictureCaptureTask";
    private PictureCaptureListener listener = null;
    private MRVCCmdCapturePictureRequest request = null;
    private String capturePath = null;
    private File outputDir = null;
    private String captureId = null;
    /**
     * Created once per task; compressPicture and createThumbnail set its picture properties, and
     * doInBackground sets its state and file paths.
     */
    private PictureCaptureState result = null;


    public PostProcessPictureCaptureTask(PictureCaptureListener l) {
        listener = l;
        result = new PictureCaptureState();
    }


    /**
     * Copies selected EXIF tags of the original into <id>_metadata.txt and returns its path, or
     * null when EXIF cannot be read or the file cannot be opened. With a reducedFilePath, the
     * image size comes from that file's decoded bounds instead of EXIF, so a 4000 x 3000 original
     * reduced to 800 x 600 is written as 800 x 600.
     */
    private String writeMetadata(String reducedFilePath) {
        ExifInterface exif = null;
        String metadataPath = null;

        try {
            exif = new ExifInterface(capturePath);
        } catch (IOException e) {
            Logger2.warn(tag, e.getMessage());
        }

        if (exif != null) {
            File metadataFile = new File(outputDir, captureId + "_metadata.txt");
            String make = exif.getAttribute(ExifInterface.TAG_MAKE);
            String model = exif.getAttribute(ExifInterface.TAG_MODEL);
            String aperture = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
            String exposure = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            String flash = exif.getAttribute(ExifInterface.TAG_FLASH);
            String focalLen = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
            String iso = exif.getAttribute(ExifInterface.TAG_ISO);
            String width = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
            String height = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
            if (reducedFilePath != null) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                options.inPurgeable = true;

                BitmapFactory.decodeFile(reducedFilePath, options);
                width = Integer.toString(options.outWidth);
                height = Integer.toString(options.outHeight);
            }

            PrintWriter writer = null;
            // The create date is the processing time, not the capture time, formatted as
            // year/month/day, 24-hour time and a numeric zone offset.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm Z", Locale.ENGLISH);

            try {
                writer = new PrintWriter(metadataFile);
                writer.append("Capture ID: ").append(captureId);
                writer.append("\nImage size: ").append(width).append(" x ").append(height);
                writer.append("\nCreate Date: ").append(formatter.format(new Date()));
                // Missing tags are written as empty values so each label line still appears;
                // aperture, exposure and focal length get their units only when present.
                writer.append("\nCamera Make: ").append(make != null ? make : "");
                writer.append("\nCamera Model: ").append(model != null ? model : "");
                writer.append("\nAperture: ").append(aperture != null ? ("F" + aperture) : "");
                writer.append("\nExposure Time: ").append(exposure != null ? (exposure + " s") : "");
                writer.append("\nFlash: ").append(flash != null ? flash : "");
                writer.append("\nFocal Length: ").append(focalLen != null ? (focalLen + " mm") : "");
                writer.append("\nISO Speed: ").append(iso != null ? iso : "");

                metadataPath = metadataFile.getAbsolutePath();
                Logger2.debug(tag, "Metadata written to file.");
            } catch (FileNotFoundException e) {
                Logger2.warn(tag, e.getMessage());
            } finally {
                if (writer != null)
                    writer.close();
            }
        }

        return metadataPath;
    }


    /**
     * Writes <id>_thumbnail.jpg from the original and returns its path, or null when none is made.
     * Type 1 copies the EXIF thumbnail, types 2 to 5 scale the full image, and other types make
     * none. Type, width and height are recorded in every case, so type 1 and unknown types record
     * 0 x 0.
     */
    private String createThumbnail() {
        int requestedType = request.getThumbnailType();
        int requestedWidth = 0;
        int requestedHeight = 0;
        String thumbnailPath = null;

        if (requestedType == 1) {
            // use the thumbnail stored in the EXIF data
            ExifInterface exif = null;

            try {
                exif = new ExifInterface(capturePath);
            } catch (IOException e) {
                Logger2.warn(tag, e.getMessage());
            }

            if (exif != null) {
                // the stored thumbnail is decoded and re-encoded as JPEG
                byte[] stored = exif.getThumbnail();
                if (stored != null) {
                    String thumbnailName = captureId + "_thumbnail.jpg";
                    File thumbnailFile = new File(outputDir, thumbnailName);

                    FileOutputStream fos;
                    try {
                        fos = new FileOutputStream(thumbnailFile.getAbsolutePath());
                        Bitmap bm = BitmapFactory.decodeByteArray(stored, 0, stored.length);

                        bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                        thumbnailPath = thumbnailFile.getAbsolutePath();

                        fos.close();
                    } catch (FileNotFoundException e) {
                        Logger2.warn(tag, e.getMessage());
                    } catch (IOException e) {
                        Logger2.warn(tag, e.getMessage());
                    }
                }
            }
        } else if (requestedType == 2) {
            requestedWidth = 100;
            requestedHeight = 100;
        } else if (requestedType == 3) {
            requestedWidth = 200;
            requestedHeight = 200;
        } else if (requestedType == 4) {
            requestedWidth = 300;
            requestedHeight = 300;
        } else if (requestedType == 5) {
            // custom size; falls back to 300 x 300 when the area exceeds 300 x 300
            requestedWidth = request.getThumbnailWidth();
            requestedHeight = request.getThumbnailHeight();
            // The area, not each side, is capped, and the product is taken in long so it cannot
            // overflow int. For example, 400 x 300 (120,000) becomes 300 x 300, while 200 x 400
            // (80,000) is kept. Zero or negative sizes skip the cap and later produce no
            // thumbnail.
            if (requestedWidth > 0 && requestedHeight > 0
                    && (long) requestedWidth * (long) requestedHeight > 300L * 300L) {
                requestedWidth = 300;
                requestedHeight = 300;
            }
        }

        if (requestedWidth > 0 && requestedHeight > 0) {
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inPurgeable = true;
            Bitmap bm = BitmapFactory.decodeFile(capturePath, options2);
            // The thumbnail keeps the original's aspect ratio while its area matches the requested
            // width times height: height is sqrt(area / ratio) and width is ratio times that. For
            // type 2 on a 4000 x 3000 image, area 10,000 and ratio 1.333 give 86.6 and 115.5,
            // which round to 115 x 87.
            double maxPixels = requestedWidth * requestedHeight;
            double ratio = options2.outWidth / (double) options2.outHeight;
            int captureWidth = (int) Math.round(ratio * Math.sqrt(maxPixels / ratio));
            int captureHeight = (int) Math.round(Math.sqrt(maxPixels / ratio));

            Bitmap thumnail = Bitmap.createScaledBitmap(bm, captureWidth, captureHeight, true);

            String thumbnailName = captureId + "_thumbnail.jpg";
            File thumbnailFile = new File(outputDir, thumbnailName);
            FileOutputStream fos2;
            try {
                fos2 = new FileOutputStream(thumbnailFile);
                thumnail.compress(Bitmap.CompressFormat.JPEG, 100, fos2);

                thumbnailPath = thumbnailFile.getAbsolutePath();

                fos2.close();
            } catch (FileNotFoundException e) {
                Logger2.warn(tag, e.getMessage());
            } catch (IOException e) {
                Logger2.warn(tag, e.getMessage());
            }
            Logger2.debug(tag, "Thumbnail written to file.");
        }

        result.getPictureProperties().setThumbnailType(requestedType);
        result.getPictureProperties().setThumbnailHeight(requestedHeight);
        result.getPictureProperties().setThumbnailWidth(requestedWidth);

        return thumbnailPath;
    }


    /**
     * Writes a scaled, re-encoded copy as <id>_processed.jpg, or reuses the original when nothing
     * would change. Returns the path to report, or null when the copy was not written. File size,
     * quality, encoding, camera selection and final width and height go into the result.
     */
    private String compressPicture() {
        int requestedQuality = request.getQuality();

        // Any quality outside 1 to 100, including 0, is treated as 100.
        if (requestedQuality < 1 || requestedQuality > 100)
            requestedQuality = 100;

        double requestedHeight = request.getDesiredHeight();
        double requestedWidth = request.getDesiredWidth();
        double captureHeight = requestedHeight;
        double captureWidth = requestedWidth;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inJustDecodeBounds = true;

        // Only the dimensions are read here; the full image is decoded later, and only when a
        // reduction is needed.
        BitmapFactory.decodeFile(capturePath, options);
        double fullHeight = options.outHeight;
        double fullWidth = options.outWidth;

        // A zero request, or one at or above the original size, keeps the full size on that side.
        // Because both sides are then at most the original, the output is never larger than the
        // original.
        if (requestedHeight == 0 || requestedHeight >= fullHeight)
            requestedHeight = fullHeight;
        if (requestedWidth == 0 || requestedWidth >= fullWidth)
            requestedWidth = fullWidth;

        // every requested encoding is written as JPEG
        Bitmap.CompressFormat encoding = request.getEncoding() != 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.JPEG;

        FileOutputStream fos = null;
        String compressName = null;
        String compressPath = null;
        // The original is kept only when it is full size, quality is 100 and its path ends in
        // lower-case ".jpg"; a ".JPG" or ".png" capture is re-encoded.
        if (requestedHeight == fullHeight && requestedWidth == fullWidth && requestedQuality == 100 && capturePath.endsWith(".jpg")) {
            // no reduction necessary
            compressPath = capturePath;
            captureHeight = requestedHeight;
            captureWidth = requestedWidth;
        } else {
            // This is the same area-preserving scaling as the thumbnail. A 4000 x 3000 original
            // asked for 1000 x 1000 gets height sqrt(1,000,000 / 1.333) = 866.0 and width 1154.7,
            // so 1155 x 866, which is wider than requested.
            double ratio = options.outWidth / (double) options.outHeight;
            captureHeight = Math.sqrt(requestedHeight * requestedWidth / ratio);
            captureWidth = ratio * captureHeight;

            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inPurgeable = true;
            Bitmap bm = BitmapFactory.decodeFile(capturePath, options2);
            Bitmap reducedImage = Bitmap.createScaledBitmap(bm, (int) Math.round(captureWidth), (int)Math.round(captureHeight), true) ;

            try {
                compressName = captureId + "_processed.jpg";
                File compressedFile = new File(outputDir, compressName);
                fos = new FileOutputStream(compressedFile);
                // A false return leaves compressPath null, which doInBackground reports as state
                // 1; the stream is still flushed and closed.
                if (reducedImage.compress(encoding, requestedQuality, fos)) {
                    compressPath = compressedFile.getAbsolutePath();
                    Logger2.info(tag, "Compressed capture to file: " + compressPath);
                } else {
                    Logger2.warn(tag, "Failed to compress the bitmap to file: " + compressedFile.getAbsolutePath());
                }

                fos.flush();
                fos.close();
            } catch (IOException e) {
                Logger2.warn(tag, e.getMessage());
            }
        }

        CapturedPictureProperties props = result.getPictureProperties();
        // Size is 0 when no file was produced, and the encoding is recorded as 1 whatever the
        // request asked for.
        props.setFileSize(compressPath != null ? (int) new File(compressPath).length() : 0);
        props.setQuality(requestedQuality);
        props.setCameraSelection(0);
        props.setEncoding(1);
        props.setWidth((int) Math.round(captureWidth));
        props.setHeight((int) Math.round(captureHeight));

        return compressPath;
    }


    /**
     * Compression runs first, so that its failure ends the run as state 1 before anything else is
     * written. Thumbnail and metadata run before the original is deleted, because both read the
     * original path.
     */
    @Override
    protected PictureCaptureState doInBackground(CapturedPicture... params) {
        CapturedPicture cp = params[0];
        String compressedPicturePath = null;
        String metadataPath = null;
        String thumbnailPath = null;

        request = cp.getRequest();
        capturePath = cp.getName();
        outputDir = cp.getFile();

        if (request == null || capturePath == null || outputDir == null) {
            Logger2.warn(tag, "Parameters for Picture Capture post-processing were invalid.");
            result.setState(1);
            return result;
        }

        // The hexadecimal id prefixes every output name, so id 255 gives ff_processed.jpg,
        // ff_thumbnail.jpg and ff_metadata.txt.
        captureId = Long.toHexString(request.getCaptureId());

        compressedPicturePath = compressPicture();
        if (compressedPicturePath == null) {
            result.setState(1);
            return result;
        }
        thumbnailPath = createThumbnail();


        if (compressedPicturePath.equals(capturePath)) {
            metadataPath = writeMetadata(null);
            result.setState(0);
            result.getFiles().setCaptureFilePath(FileUtils.toSdcardPath(compressedPicturePath));
            result.getFiles().setMetadataFilePath(FileUtils.toSdcardPath(metadataPath));
            result.getFiles().setThumbnailFilePath(FileUtils.toSdcardPath(thumbnailPath));
        } else {
            // Metadata is written while the processed file still carries its _processed name,
            // because its decoded size is read from that path.
            metadataPath = writeMetadata(compressedPicturePath);

            File capFile = new File(capturePath);
            File cmpFile = new File(compressedPicturePath);
            // Both files must exist before the original is removed. Otherwise state 1 is set, and
            // the processed, thumbnail and metadata files written so far stay on disk.
            if (capFile.exists() && cmpFile.exists()) {
                if (!capFile.delete()) {
                    Logger2.warn(tag, "Failed to delete file: " + capturePath);
                    result.setState(1);
                    return result;
                } else {
                    Logger2.debug(tag, "Deleted file: " + capturePath);
                    // Removing "_processed" from the path gives the final name, so
                    // <dir>/ff_processed.jpg becomes <dir>/ff.jpg. The rename only runs after the
                    // original was deleted, and a failed rename is state 1.
                    String cleanName = compressedPicturePath.replace("_processed", "");
                    File outFile = new File(cleanName);
                    if (cmpFile.renameTo(outFile)) {
                        Logger2.debug(tag, "Renamed file to: " + cleanName);
                        result.setState(0);
                        result.getFiles().setCaptureFilePath(FileUtils.toSdcardPath(cleanName));
                        result.getFiles().setMetadataFilePath(FileUtils.toSdcardPath(metadataPath));
                        result.getFiles().setThumbnailFilePath(FileUtils.toSdcardPath(thumbnailPath));
                    } else {
                        Logger2.warn(tag, "Failed to rename file to: " + cleanName);
                        result.setState(1);
                        return result;
                    }
               }
            } else {
                Logger2.warn(tag, "Could not find expected files: " + capturePath + " and " + compressedPicturePath);
                result.setState(1);
            }
        }

        return result;
    }

    /**
     * Runs on the UI thread. State 0 delivers files and properties as completion, state 1 reports
     * an error, and any other state is only logged.
     */
    @Override
    protected void onPostExecute(PictureCaptureState pictureCaptureState) {
        int errorCode = pictureCaptureState.getState();
        if (errorCode == 0) {
            Logger2.debug(tag, "onPostExecute errorCode = CMP_CAPTURE_NO_ERROR");
            listener.onPictureCaptureComplete(errorCode, 20, pictureCaptureState.getFiles(), pictureCaptureState.getPictureProperties());
        } else if (errorCode == 1) {
            Logger2.debug(tag, "onPostExecute errorCode = CMP_ERROR_CAPTURE_PICTURE");
            listener.onPictureCaptureError(errorCode, 20);
        } else {
            Logger2.debug(tag, "onPostExecute errorCode = " + errorCode);
        }
    }

}
