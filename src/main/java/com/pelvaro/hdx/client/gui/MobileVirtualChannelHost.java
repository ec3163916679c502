/*
 * Connects a mobile virtual channel to an Android device: createDeviceController returns an
 * anonymous controller whose setters mostly post work onto the given Handler, while its getters
 * compute device data or read state held in this host's fields. Capture requests launch system
 * camera, audio or video activities; the results come back later through the on...UriReturned and
 * onCameraPictureReturned methods, which copy or locate the media, start post-processing tasks
 * that report through the listener methods, and finally send events through the events callback.
 * Orientation, scroll mode, button target and a table of VDO context values are shared fields that
 * both the controller and the host read and write. Rotation changes run on a new thread that
 * notifies the rotation listener and then the server. Most events are sent only after
 * setMrVcEventsCallback has run on the handler; before that the null checks drop them.
 */
package com.pelvaro.hdx.client.gui;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelvaro.client.module.vd.cdm.CDMVirtualDriver;
import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.vd.mobilevc.DeviceInputInformation;
import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;
import com.pelvaro.client.module.vd.mobilevc.IMrVcEventsCallback;
import com.pelvaro.client.module.vd.mobilevc.KeyboardStateInformation;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.client.module.vd.mobilevc.ViewportOriginInfo;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureRemoveRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdMessageSmsSendRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPhoneCallRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdPickerControlShowRequest;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdVdoContextSetRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientAlertDialog;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;
import com.pelvaro.hdx.client.util.FlagSet;
import com.pelvaro.hdx.client.util.Converter;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.logging2.Logger2;
import app.featureflag.FeatureFlagManager;
import geometry.Rect2;
import app.capture.AudioCaptureListener;
import app.capture.CaptureLifecycleListener;
import app.capture.CleanUpFilesTask;
import app.capture.PictureCaptureListener;
import app.capture.PostProcessAudioCaptureTask;
import app.capture.PostProcessPictureCaptureTask;
import app.capture.PostProcessVideoCaptureTask;
import app.capture.RemoveCaptureTask;
import app.capture.VideoCaptureListener;
import app.files.CapturedPicture;
import app.files.FileEntry;
import app.files.FileHolder;
import app.files.IndexedFile;
import app.files.TimedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.commons.io.FilenameUtils;

/**
 * Host side of the mobile receiver virtual channel (MRVC). Sends events back to the server and gives the command handlers
 * access to device capabilities such as camera, audio and video capture, orientation, viewport and soft keyboard.
 */
public class MobileVirtualChannelHost implements PictureCaptureListener, AudioCaptureListener, VideoCaptureListener, CaptureLifecycleListener {
   /**
    * Receives the events callback from attachEventsCallback right after the host has stored it, so
    * the caller can keep its own reference to the same callback.
    */
   public interface EventsCallbackConsumer {
      void accept(IMrVcEventsCallback callback);
   }

   // Orientation change listener to invoke the orientation change in the desktop client //
   public static interface RotationListener {
      /**
       * Called from the background thread started by applyRotation, and only with a rotation value
       * other than -1.
       */
      void onRotationChanged(int orientation);
   }

   /**
    * Only the context and the session settings are kept here; setSessionHost must be called before
    * any capture intent or picker dialog is launched, because those paths read sessionHost.
    */
   public MobileVirtualChannelHost(final Context context, final SessionConfig sessionconfig, final BitFlagSet sessionsettings) {

      this.context = context;

      // Store session settings //
      this.sessionSettings = sessionsettings;
   }

   /**
    * Turns an orientation message into a supported-orientation mask and a rotation value. Flags 2
    * means free rotation: mask 15 (all four bits) and rotation 4. Flags 1 means a locked
    * orientation from 1 to 4, each mapped to one mask bit and one rotation value; for example,
    * orientation 2 gives mask 8 and rotation 9. Any other combination leaves supportedOrientations
    * unchanged and the rotation at -1, which applyRotation ignores. Clearing orientationOverridden
    * marks this path apart from applySupportedOrientations.
    */
   private void applyOrientationInfo(final OrientationInformation orientation) {
      int orient_value = -1;
      orientationOverridden = false;
      orientationFlags = orientation.getOrientationFlags();
      if (orientationFlags == 2) {
         // Enable all orientation flags //
         supportedOrientations = 15;
         orient_value = 4;
      } else if (orientationFlags == 1) {
         int value = orientation.getOrientation();
         if (value == 1) {
            supportedOrientations = 4;
            orient_value = 1;
         } else if (value == 2) {
            orient_value = 9;
            supportedOrientations = 8;
         } else if (value == 3) {
            supportedOrientations = 1;
            orient_value = 0;
         } else if (value == 4) {
            supportedOrientations = 2;
            orient_value = 8;
         }
      }
      applyRotation(orient_value, this.orientationFlags);
   }

   /**
    * Mode 1 is stored with setScrollMode(1). Mode 2 does not call setScrollMode; it sets session
    * flag 16 instead, which getScrollMode reports as 2 when flag 1 is clear, and which makes
    * applyVdoContext leave the viewport alone. Any other value, including 3, stores scroll mode 2.
    */
   private void applyScrollMode(final int scrollMode) {
      switch (scrollMode) {
      case 1:
         sessionSettings.setScrollMode(1);
         break;

      case 2:
         sessionSettings.setFlag(16, true);
         break;

      default:
         sessionSettings.setScrollMode(2);
         break;
      }
   }

   /**
    * Change supported screen orientations (need to be set before orientation)
    */
   private void applySupportedOrientations(final int orientation) {
      // The mask has one bit per orientation (1, 2, 4, 8), and 15 means all of them. If bit 4 is
      // set, the rotation stays 1. Otherwise bits 1, 2 and 8 are checked in that order and give
      // rotation 0, 8 or 9, and an empty mask gives -1, so no rotation is applied. Example: mask
      // 10 (8|2) has bit 4 clear and bit 1 clear, so bit 2 picks rotation 8 with flags 1.
      int orient_value = 1;

      orientationOverridden = true;
      supportedOrientations = orientation;
      if (orientation == 15) {
         // all orientation flags set //
         orientationFlags = 2;
         orient_value = 4;
      } else {
         orientationFlags = 1;

         if ((orientation & 4) <= 0) {
            if ((orientation & 1) > 0) {
               orient_value = 0;
            } else if ((orientation & 2) > 0) {
               orient_value = 8;
            } else if ((orientation & 8) > 0) {
               orient_value = 9;
            } else {
               orient_value = -1;
            }
         }
      }
      applyRotation(orient_value, this.orientationFlags);
   }

   /**
    * Evaluated again on every call rather than cached, so both the capture launch paths and the
    * result paths check the SDK level and the feature flag each time.
    */
   private boolean isScopedStorageEnabled() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            && FeatureFlagManager.getInstance().isFeatureEnabled(context.getString(R.string.scopedStorageKey), Boolean.TRUE);
   }

   /**
    * Converting file path to one accessible for the server
    */
   private String toSdcardPath(final String filename) {
      // String.replaceFirst reads the storage path as a regular expression and rewrites only the
      // first match, so "<external>/DCIM/x.jpg" becomes "/mnt/sdcard/DCIM/x.jpg". A null filename
      // gives null.
      return filename != null ? filename.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard") : null;
   }

   /**
    * Copy file from public to application area
    */
   private String copyFileToAppDir(final String srcPath, final String filename, final String ext) {
      // Streams the source in 1024-byte chunks into filename+ext under the app's external files
      // directory. Any exception while opening, reading or writing logs the message and returns
      // null. A failure to close a stream is only logged and does not change the result.
      FileInputStream fis = null;
      FileOutputStream fos = null;
      File destFile = new File(context.getExternalFilesDir(null), filename + ext);
      try {
         fis = new FileInputStream(new File(srcPath));
         fos = new FileOutputStream(destFile);
         byte[] buffer = new byte[1024];
         int len = 0;
         while ((len = fis.read(buffer)) != -1) {
            fos.write(buffer, 0, len);
         }
      } catch (Exception e) {
         Logger2.error(TAG, e.getMessage());
         // Returning from the catch block still runs the finally block, so both streams are closed
         // on the failure path as well.
         return null;
      } finally {
         try {
            if (fis != null) {
               fis.close();
            }
         } catch (IOException e) {
            Logger2.error(TAG, e.getMessage());
         }
         try {
            if (fos != null) {
               fos.close();
            }
         } catch (IOException e) {
            Logger2.error(TAG, e.getMessage());
         }
      }
      // The path is returned only when the copy succeeded.
      return destFile.getAbsolutePath();
   }

   /**
    * A missing file counts as size 0, which notifyCameraPictureTaken treats the same as an empty
    * file and reports as error 1.
    */
   private long fileSizeOrZero(final File file) {
      return file.exists() ? file.length() : 0;
   }

   /**
    * The file of the camera picture: under scoped storage it stays where the camera wrote it (no
    * path names no file), otherwise it was copied to "<id>.jpg" in the app files directory
    */
   private File cameraPictureFile(final int pictureId) {
      if (isScopedStorageEnabled()) {
         return new File(cameraPicturePath != null ? cameraPicturePath : "");
      }
      // Without scoped storage the name is the decimal id plus ".jpg", the same name
      // onCameraPictureReturned copies to; for example, id 7 gives "7.jpg" in the app files
      // directory.
      return new File(context.getExternalFilesDir(null), pictureId + ".jpg");
   }

   /**
    * Checks that a file lies inside a directory used for captured files
    */
   private boolean isInCaptureDir(final File file) {
      // Guards deletions of paths named by removeFilteredCapture. A path passes if it resolves
      // under the app files directory, or, under scoped storage, under the directory of the last
      // remembered picture path.
      if (isInsideDir(file, context.getExternalFilesDir(null))) {
         return true;
      }
      return isScopedStorageEnabled() && cameraPicturePath != null
            && isInsideDir(file, new File(FilenameUtils.getFullPath(cameraPicturePath)));
   }

   /**
    * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
    * test. The added separator stops "/a/files2/x" from matching the directory "/a/files". The
    * directory itself never matches, because its canonical path lacks the trailing separator. A
    * null dir or an IOException gives false.
    */
   private static boolean isInsideDir(final File file, final File dir) {
      if (dir == null) {
         return false;
      }
      try {
         String dirPath = dir.getCanonicalPath();
         String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
         return file.getCanonicalPath().startsWith(prefix);
      } catch (IOException e) {
         return false;
      }
   }

   /**
    * Verifies that client device have rotation sensors
    */
   private boolean hasRotationSensors() {
      // A device counts as able to rotate only with a magnetic field sensor plus either a gravity
      // sensor or an accelerometer. The result chooses between the fixed masks in
      // getOrientationMask and getSupportedOrientationsMask.
      SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
      boolean hasGravity = sm.getSensorList(Sensor.TYPE_GRAVITY).size() > 0;
      boolean hasAccelerometer = sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
      boolean hasMagneticField = sm.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;

      return (hasGravity || hasAccelerometer) && hasMagneticField;
   }

   /**
    * Remove captured file from application directory
    */
   private void deleteCapturedFile(final long captureId) {
      // Deletion runs in RemoveCaptureTask with this host passed in; no event is sent from here.
      TimedFile file = new TimedFile(captureId, context.getExternalFilesDir(null));
      new RemoveCaptureTask(this).execute(file);
   }

   /**
    * Builds a bit set step by step with FlagSet.FlagUtils.withFlag: value 1 follows trackball
    * navigation, value 2 follows whether a hardware keyboard exists, value 12 is always requested
    * on and value 80 always off.
    */
   private DeviceInputInformation buildDeviceInputInformation() {
      Configuration conf = context.getResources().getConfiguration();
      int flags = FlagSet.FlagUtils.withFlag(0, 1, conf.navigation == Configuration.NAVIGATION_TRACKBALL);
      flags = FlagSet.FlagUtils.withFlag(flags, 2, conf.keyboard != Configuration.KEYBOARD_NOKEYS);
      flags = FlagSet.FlagUtils.withFlag(flags, 12, true);
      flags = FlagSet.FlagUtils.withFlag(flags, 80, false);
      return new DeviceInputInformation(flags);
   }

   /**
    * Notify VCMR about audio capture result
    */
   private void sendAudioCaptureResult(final int error, final int captureId, final CapturedFiles files, final CapturedAudioProperties props) {
      // Send result to the server
      if (eventsCallback != null) {
         // An error of 0 with a file size of zero or less becomes 3, so an empty recording is
         // reported as a failure. Because of short-circuiting, props is read only when error is 0,
         // so the failure paths can pass null. Null files and props are then replaced by empty
         // objects, so the event always carries both.
         int errorStatus = (error == 0 && props.getFileSize() <= 0) ? 3 : error;
         CapturedFiles fileSet = files == null ? new CapturedFiles(null, null, null) : files;
         CapturedAudioProperties audioProperties = props == null ? new CapturedAudioProperties() : props;
         eventsCallback.sendAudioCapturedEvent(errorStatus, captureId, fileSet, audioProperties);
         // Reset to -1 only when an event was sent. onAudioUriReturned skips the copy while the id
         // is -1.
         audioCaptureId = -1;
      }
   }

   /**
    * Passes the original request back so the event can be matched to it; error 0 means the picture
    * was removed.
    */
   private void notifyCameraPictureRemoved(final MRVCCmdCameraPictureRemoveRequest cmd, final int error) {
      if (eventsCallback != null) {
         eventsCallback.sendCameraPictureRemovedEvent(cmd, error);
      }
   }

   /**
    * Notify VCMR about camera picture result
    */
   private void notifyCameraPictureTaken(int error, final int trigger) {
      if (eventsCallback != null) {
         // Errors 1, 44 and 45 are sent unchanged with size 0, and cameraPictureId is left as it
         // was. Any other code is checked against the picture file, and a missing or empty file
         // turns it into 1. For example, error 0 with a 0-byte file sends (id, 1, trigger, 0,
         // null). A good file sends its size and the path rewritten by toSdcardPath.
         if (error != 1 && error != 44 && error != 45) {
            File file;
            if (isScopedStorageEnabled()) {
               file = new File(cameraPicturePath);
            } else {
               file = new File(context.getExternalFilesDir(null), cameraPictureId + ".jpg");
            }
            long fileSize = fileSizeOrZero(file);
            if (fileSize <= 0) {
               error = 1;
            }
            if (error == 1) {
               // There is no picture
               eventsCallback.sendCameraPictureTakenEvent(cameraPictureId, error, trigger, 0, null);
            } else {
               // Picture has been captured
               eventsCallback.sendCameraPictureTakenEvent(cameraPictureId, error, trigger, fileSize, toSdcardPath(file.getPath()));
            }
            // Only the branch that checks the file resets the id. After errors 1, 44 or 45 the old
            // id is still there for notifyCameraPictureCancelled and removeCameraPicture.
            cameraPictureId = -1;
         } else {
            eventsCallback.sendCameraPictureTakenEvent(cameraPictureId, error, trigger, 0, null);
         }
      }
   }

   private void notifyVdoContextSwitched(final int handle, final int processId, final int oldProcessId) {
      if (eventsCallback != null) {
         // The transaction id of the request is sent as the handle, with 0 and 19 passed as fixed
         // values.
         eventsCallback.sendEventVdoContextSwitched(handle, 0, 19, processId, oldProcessId);
      }
   }

   /**
    * Notifies the server about orientation and display settings change.
    */
   private void notifyDisplaySettingsChanged() {
      // The orientation event is always sent before the display-settings event.
      if (eventsCallback != null) {
         eventsCallback.sendEventOrientationChanged();
         eventsCallback.sendEventDisplaySettingsChanged();
      }
   }

   /**
    * Notify VCMR about picture result
    */
   private void notifyPictureCaptured(final int error, final int captureId, final CapturedFiles files, final CapturedPictureProperties props) {
      if (eventsCallback != null) {
         // Same pattern as the audio result, but an empty file becomes error 1. Clearing
         // capturePictureRequest ends the current request; onPictureUriReturned reads that field,
         // so it has to run before this method.
         int errorStatus = (error == 0 && props.getFileSize() <= 0) ? 1 : error;
         CapturedFiles fileSet = files == null ? new CapturedFiles(null, null, null) : files;
         CapturedPictureProperties pictureProperties = props == null ? new CapturedPictureProperties() : props;
         eventsCallback.sendPictureCapturedEvent(errorStatus, captureId, fileSet, pictureProperties);
         capturePictureRequest = null;
      }
   }

   /**
    * Notifications of the orientations supported to the desktop client.
    */
   private void notifySupportedOrientationChanged() {
      if (eventsCallback != null) {
         eventsCallback.sendEventSupportedOrientationChanged();
      }
   }

   /**
    * Notify VCMR about video result
    */
   private void notifyVideoCaptured(final int error, final int captureId, final CapturedFiles files, final CapturedVideoProperties props) {
      if (eventsCallback != null) {
         // Same pattern again, with an empty video mapped to error 2. videoCaptureId is reset so
         // that later Uris are not copied under the old id.
         int errorStatus = (error == 0 && props.getFileSize() <= 0) ? 2 : error;
         CapturedFiles fileSet = files == null ? new CapturedFiles(null, null, null) : files;
         CapturedVideoProperties videoProperties = props == null ? new CapturedVideoProperties() : props;
         eventsCallback.sendVideoCapturedEvent(errorStatus, captureId, fileSet, videoProperties);
         videoCaptureId = -1;
      }
   }

   /**
    * change the button target
    */
   private void setButtonTargetValue(final int value) {
      // Stores the value that getButtonTarget(1) and getButtonTarget2 return, then sends it back
      // to the server with 0 as the second argument.
      buttonTarget = value;

      // Update the mobile client with the same button target
      if (eventsCallback != null) {
         eventsCallback.sendEventButtonTargetChanged(value, 0);
      }
   }

   public void setRotationListener(final RotationListener rotListener) {
      this.rotationListener = rotListener;
   }

   /**
    * Copy captured video data to application area so VCMR can fetch it
    */
   public void onVideoUriReturned(final Uri videoUri) {
      // Reads the file path from the MediaStore DATA column of the returned Uri and copies the
      // file to the hex capture id plus its extension in the app files directory; for example,
      // capture id 255 gives the base name "ff". The public file is deleted even when no copy was
      // made. A null Uri, an empty cursor, an id of -1, a null extension or any exception leaves
      // the path null, which is reported as error 2 with 20 in the capture-id argument.
      String videoPath = null;
      if (videoUri != null) {
         Cursor cursor = null;
         try {
            // does not support different projection so we need to check path location
            String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
            cursor = context.getContentResolver().query(videoUri, proj, null, null, null);
            if (cursor.moveToFirst()) {
               String curAbsPath = cursor.getString(cursor.getColumnIndex(proj[1]));
               String ext = app.capture.FileUtils.getFileExtension(curAbsPath);
               if (videoCaptureId != -1 && ext != null) {
                  videoPath = copyFileToAppDir(curAbsPath, Long.toHexString(videoCaptureId), ext);
               }
               File tempFile = new File(curAbsPath);
               // This deletion happens whether or not the copy succeeded, so on the failure path
               // the capture is gone from both places.
               boolean deleted = tempFile.delete();
               if (deleted) {
                  Logger2.info(TAG, "videoCaptured(): video file successfully removed from public area");
               }
            }
         } catch (Exception e) {
            // do nothing video path is null already
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      if (videoPath == null) {
         notifyVideoCaptured(2, 20, null, null);
      } else {
         // The chosen quality (25 or 100 from launchVideoIntent) goes into the task's input, and
         // this host is given to the task as its listener.
         IndexedFile indexedFile = new IndexedFile(videoCaptureId, videoQuality, videoPath, context.getExternalFilesDir(null));
         new PostProcessVideoCaptureTask(this).execute(indexedFile);
      }
   }

   /**
    * Copy captured audio data to application area so VCMR can fetch it
    */
   public void onAudioUriReturned(final Uri audioUri) {
      // Same flow as onVideoUriReturned but for audio: a copy named by the hex audioCaptureId,
      // deletion of the public file, and error 3 with capture id 20 when no path results.
      String audioPath = null;
      if (audioUri != null) {
         Cursor cursor = null;
         try {
            // does not support different projection so we need to check path location
            String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA };
            cursor = context.getContentResolver().query(audioUri, proj, null, null, null);
            if (cursor.moveToFirst()) {
               String curAbsPath = cursor.getString(cursor.getColumnIndex(proj[1]));
               String ext = app.capture.FileUtils.getFileExtension(curAbsPath);
               if (audioCaptureId != -1 && ext != null) {
                  audioPath = copyFileToAppDir(curAbsPath, Long.toHexString(audioCaptureId), ext);
               }
               File tempFile = new File(curAbsPath);
               boolean deleted = tempFile.delete();
               if (deleted) {
                  Logger2.info(TAG, "audioCaptured(): audio file successfully removed from public area");
               }
            }
         } catch (Exception e) {
            // do nothing audio path is null already
         } finally {
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      if (audioPath == null) {
         sendAudioCaptureResult(3, 20, null, null);
      } else {
         FileEntry audioFile = new FileEntry(audioCaptureId, audioPath, context.getExternalFilesDir(null));
         new PostProcessAudioCaptureTask(this).execute(audioFile);
      }
   }

   /**
    * Get Camera picture and remove it from public area
    */
   public void onCameraPictureReturned() {
      // Handles the result of launchCameraIntent. Under scoped storage the picture stays where the
      // camera wrote it and only its DATA path is remembered. Otherwise it is copied to "<id>.jpg"
      // in the app files directory, and its MediaStore row is deleted. Both outcomes are reported
      // with trigger 2.
      String picturePath = null;
      cameraPicturePath = null;
      if (cameraImageUri != null) {
         Cursor cursor = null;
         // does not support different projection so we need to check path
         // location
         try {
            String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(cameraImageUri, proj, null, null, null);
            if (cursor.moveToFirst()) {
               if (isScopedStorageEnabled()) {
                  cameraPicturePath = cursor.getString(cursor.getColumnIndex(proj[1]));
               } else {
                  String curAbsPath = cursor.getString(cursor.getColumnIndex(proj[1]));
                  if (cameraPictureId != -1) {
                     picturePath = copyFileToAppDir(curAbsPath, Integer.toString(cameraPictureId), ".jpg");
                  }
                  // The MediaStore row is deleted even when the copy was skipped because
                  // cameraPictureId was -1.
                  int numOfDeletedRows = context.getContentResolver().delete(cameraImageUri, null, null);
                  if (numOfDeletedRows > 0) {
                     Logger2.error(TAG, "cameraPictureTaken(): picture successfully removed from public area");
                  }
               }
            }
         } catch (Exception e) {
            // do nothing picture path is null already
         } finally {
            // The Uri is cleared in finally, so each camera launch's Uri is used once, even when
            // the query throws.
            cameraImageUri = null;
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      // Under scoped storage the remembered path decides success. That path is cleared first, so a
      // failed query here is reported as a failure.
      if (isScopedStorageEnabled()) {
         // The scoped-storage path is reset to null at the start of this method, so a query that
         // fails here is reported as error 1.
         picturePath = cameraPicturePath;
      }
      if (picturePath == null) {
         notifyCameraPictureTaken(1, 2);
      } else {
         // Success with some string
         notifyCameraPictureTaken(0, 2);
      }
   }

   @Override
   public void onPictureCaptureComplete(final int error, final int captureId, final CapturedFiles files, final CapturedPictureProperties props) {
      // Called back by PostProcessPictureCaptureTask; the size check in notifyPictureCaptured
      // still applies to its result.
      notifyPictureCaptured(error, captureId, files, props);
   }

   /**
    * Clean up capture files in application area
    */
   public void startCleanupTask() {
      // Runs CleanUpFilesTask over the whole app files directory, the same directory the
      // non-scoped captures are copied into.
      FileHolder holder = new FileHolder(context.getExternalFilesDir(null));
      new CleanUpFilesTask().execute(holder);
   }

   @Override
   public void onVideoCaptureComplete(final int error, final int captureId, final CapturedFiles files, final CapturedVideoProperties props) {
      notifyVideoCaptured(error, captureId, files, props);
   }

   @Override
   public void onCaptureStart() {
      // Unlike most senders in this class, this has no null check, so the events callback must be
      // attached before any post-processing task starts.
      eventsCallback.sendCaptureMediaRemovedEvent(5, 20);
   }

   public int getButtonTarget2() {
      // Returns the stored target directly, without the flag test that getButtonTarget applies.
      return buttonTarget;
   }

   @Override
   public void onCaptureStop() {
      eventsCallback.sendCaptureMediaRemovedEvent(0, 20);
   }

   @Override
   public void onPictureCaptureError(final int error, final int captureId) {
      notifyPictureCaptured(error, captureId, null, null);
   }

   /**
    * Builds the controller that the channel calls into. Intent launches, SMS, dialing, the picker,
    * the battery receiver and most setters are posted to the handler, so they run in posting order
    * on that handler's thread. Viewport and keyboard reads go through HandlerCallable with the
    * given handler and timeout, and their checked failures are rethrown as RuntimeException.
    * alwaysScroll picks the default scroll mode, Xori equal to 0 rejects audio capture with error
    * 7, and Hori selects the orientation defaults.
    */
   public IMobileDeviceController createDeviceController(final Handler handler, final long timeout, final ViewportController viewport,
         final ISoftKeyboard softKeyboard, final Converter<ISoftKeyboard.State, Integer> keyboardState, final EventsCallbackConsumer eventsCallbackConsumer,
         final boolean alwaysScroll, final int Xori, final int Hori) {
      return new IMobileDeviceController() {
         // Every viewport read and move in this controller goes through this wrapper with scale
         // 100, except hideKeyboard's sync, which uses the raw controller.
         final ViewportController viewportDelegate = ViewportController.ViewportControllers.withScale(viewport, 100);

         final Callable<ViewportInfo> viewportInfoSupplier = new HandlerCallable<>(() -> computeViewportInfo(), handler, timeout);

         // The soft keyboard state is read through the handler and then converted to the integer
         // form reported in KeyboardStateInformation.
         final HandlerCallable<Integer> keyboardStateSupplier = new HandlerCallable<>(
               () -> keyboardState.apply(softKeyboard.getState()), handler, timeout);

         // A single Runnable instance is kept, so each showKeyboard call posts the same task
         // object.
         final Runnable batchStartTask = this::batchStart;

         // Battery listener //
         private void registerBattery(final Handler mHandler) {
            // Any earlier receiver is unregistered before the new one is registered, so repeated
            // calls do not pile up receivers. The receiver is given the events callback that is
            // current at this moment, so registering before setMrVcEventsCallback has run passes
            // null.
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);

            final BatteryReceiver receiver = new BatteryReceiver(mHandler, eventsCallback);
            if (context != null) {
               if (batteryReceiver != null) {
                  context.unregisterReceiver(batteryReceiver);
               }
               context.registerReceiver(receiver, intentFilter);
               batteryReceiver = receiver;
            }
         }

         private void sendSmsIntent(final MRVCCmdMessageSmsSendRequest smsSendRequest) {
            try {
               // The trimmed number goes into the sms: Uri and the "address" extra, and the text
               // goes into "sms_body". Any exception, such as a null number or no matching
               // activity, reports status 1 instead of 0.
               final Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", smsSendRequest.getPhoneNumber().trim(), null));
               smsIntent.putExtra("address", smsSendRequest.getPhoneNumber().trim());
               smsIntent.putExtra("sms_body", smsSendRequest.getSmsText());
               // Intent.setType clears the data Uri set above, so the number reaches the activity
               // only through the "address" extra.
               smsIntent.setType("vnd.android-dir/mms-sms");

               context.startActivity(smsIntent);

               // Success //
               if (eventsCallback != null) {
                  eventsCallback.sendEventSmsStarted(smsSendRequest, 0);
               }
            } catch (final Exception e) {
               if (eventsCallback != null) {
                  eventsCallback.sendEventSmsStarted(smsSendRequest, 1);
               }
            }
         }

         private void applyButtonTarget(final int buttonTarget) {
            MobileVirtualChannelHost.this.setButtonTargetValue(buttonTarget);
         }

         private void attachEventsCallback(final IMrVcEventsCallback callback, final EventsCallbackConsumer consumer) {
            // The callback is stored before the consumer runs, so the host can already send events
            // while the consumer handles it.
            eventsCallback = callback;
            consumer.accept(callback);
         }

         private void applyScrollModeValue(final int scrollMode) {
            applyScrollMode(scrollMode);
         }

         private void applyViewportInfo(final ViewportInfo viewportInfo) {
            // Dirty bit 1 rescales the zoom: the delegate's value for mapPosition(1) is multiplied
            // by the zoom factor and cast to int, so 100 × 1.5 gives 150. Dirty bit 2 moves the
            // given rect into view. If both bits are set, the zoom is applied first.
            int dirtyFlags = viewportInfo.getAsInt();

            if ((dirtyFlags & 1) == 1) {
               int zoomLevel = viewportDelegate.mapPosition(1);
               zoomLevel = (int) (zoomLevel * viewportInfo.getZoomFactor());

               /* Change zoom */
               viewportDelegate.zoomTo(zoomLevel, -1, -1);
            }

            if ((dirtyFlags & 2) == 2) {
               ViewportInfo.ImmutableRect rect = viewportInfo.getViewportRect();
               /* Change view origin */
               viewportDelegate.moveToShow(rect.left, rect.top, rect.right, rect.bottom, false, false);
            }
         }

         private void applyViewportOrigin(final int originType, final int _orig_x, final int _orig_y) {
            // Any non-zero origin type resets the zoom to 0 and ignores x and y.
            if (originType != 0) {
               viewportDelegate.zoomTo(0, -1, -1);
               return;
            }
            // For type 0, an origin of (0,0) centres the view: the step is (sessionWidth − right −
            // left) / 2, so a width of 1000 with a viewport from 100 to 400 moves by (1000 − 400 −
            // 100) / 2 = 250. Any other origin is applied as a relative move.
            if (_orig_x == 0 && _orig_y == 0) {
               // Center the viewport in the session
               final Rect viewportRect = viewportDelegate.getViewport();
               final Rect2 sessionSize = viewportDelegate.getSessionSize();
               viewportDelegate.moveBy((sessionSize.getWidth() - viewportRect.right - viewportRect.left) / 2,
                     (sessionSize.getHeight() - viewportRect.bottom - viewportRect.top) / 2);
               return;
            }
            viewportDelegate.moveBy(_orig_x, _orig_y);
         }

         // Ends the batch that showKeyboard started through batchStartTask. The rect is brought
         // into view only if the keyboard is now up, the keyboard flags contain mask 8, and the
         // rect is not empty.
         private void onKeyboardStateChanged(final int keyboardFlags, final Rect rect2, final ISoftKeyboard.State state) {
            viewportDelegate.batchEnd();
            if (state == ISoftKeyboard.State.UP && FlagSet.FlagUtils.containsMask(keyboardFlags, 8)
                  && !rect2.isEmpty()) {
               viewportDelegate.moveToShow(rect2.left, rect2.top, rect2.right, rect2.bottom, true, false);
            }
         }

         // Get session settings, default 'alwaysScroll' value
         @Override
         public int getDefaultScrollMode() {
            // This is the value getDeviceDefaults reports and stores under context key 4.
            return alwaysScroll ? 2 : 1;
         }

         // Starts from the current viewport rect and session size, then overrides them with table
         // entries: keys 10–13 set the rect edges, 14 and 15 the origin, 2 and 3 the orientation,
         // 4 the scroll mode, 5 the button target, 17 the keyboard, 20–23 the session size and 24
         // the supported orientations. The table is walked in Hashtable order, so when both key 2
         // and key 3 (value 2) are present, the final orientation flags depend on which comes
         // last. Orientation is then applied, and the viewport is moved unless session flag 16 is
         // set.
         private void applyVdoContext(final Hashtable<Integer, Integer> passedContextTable, final ViewportController viewport_controller) {
            final ViewportInfo.ImmutableRect viewportRect;
            final ViewportInfo.ImmutableRect sessionRect;
            try {
               final ViewportInfo viewportInfo = viewportInfoSupplier.call();
               viewportRect = viewportInfo.getViewportRect();
               sessionRect = viewportInfo.getSessionSize();
            } catch (final Exception e) {
               // A failure to read the viewport becomes an unchecked exception, which leaves the
               // posted runnable on the handler thread.
               throw new RuntimeException(e);
            }
            final OrientationInformation orientationInfo = new OrientationInformation();
            int originTop = viewportRect.top;
            int originLeft = viewportRect.left;
            int newBottom = viewportRect.bottom;
            int newRight = viewportRect.right;

            int newHeight = sessionRect.height();
            int newWidth = sessionRect.width();

            // Use the passed table if any, otherwise the stored context table
            Hashtable<Integer, Integer> ct = contextTable;
            if (passedContextTable != null) {
               ct = passedContextTable;
            }
            int newTop = originTop;
            int newLeft = originLeft;
            boolean rotationSet = false;
            int rotation = 0;
            boolean sizeChanged = false;
            int sizeLeft = 0;
            int sizeTop = 0;
            for (final Iterator<Integer> iter = ct.keySet().iterator(); iter.hasNext();) {
               int key = iter.next();
               int value = ct.get(key);
               switch (key) {
               case 2:
                  orientationInfo.setOrientationFlags(1);
                  orientationInfo.setOrientation(value);
                  break;

               case 3:
                  // Only value 2 has an effect here: it switches to free rotation and overrides a
                  // locked orientation from key 2 if that key was handled earlier.
                  if (value == 2) {
                     orientationInfo.setOrientationFlags(2);
                     orientationInfo.setOrientation(0);
                  }
                  break;

               case 4:
                  applyScrollMode(value);
                  break;

               case 5:
                  setButtonTargetValue(value);
                  break;

               case 9:
                  break;

               case 10:
                  newTop = value;
                  break;

               case 11:
                  newLeft = value;
                  break;

               case 12:
                  newBottom = value;
                  break;

               case 13:
                  newRight = value;
                  break;

               case 14:
                  originLeft = value;
                  break;

               case 15:
                  originTop = value;
                  break;

               case 17:
                  // When bit 2 is set, a no-op listener goes through addWhenHidden, the call
                  // showKeyboard uses; otherwise it goes through addWhenShown, the call
                  // hideKeyboard uses.
                  if ((value & 2) == 2) {
                     softKeyboard.addWhenHidden(ISoftKeyboard.StateListener.NO_OP);
                  } else {
                     softKeyboard.addWhenShown(ISoftKeyboard.StateListener.NO_OP);
                  }
                  break;

               case 20:
                  if ((value > 0) && (value < sizeTop)) {
                     newHeight = viewportRect.height() + value;
                     sizeChanged = true;
                     sizeTop = value;
                  }
                  break;

               case 21:
                  if ((value > 0) && (value < sizeLeft)) {
                     newWidth = viewportRect.width() + value;
                     sizeChanged = true;
                     sizeLeft = value;
                  }
                  break;

               case 22:
                  // The height only grows: for example, a value of 1200 with a current height of
                  // 1000 and a viewport height of 800 sets sizeTop to 400 and newHeight to 1200,
                  // while 900 is ignored.
                  if ((value > 0) && (value > newHeight)) {
                     sizeTop = value - viewportRect.height();
                     sizeChanged = true;
                     newHeight = value;
                  }
                  break;

               case 23:
                  // The width follows the same rule: a value larger than the current width sets
                  // newWidth and stores the extra width over the viewport in sizeLeft.
                  if ((value > 0) && (value > newWidth)) {
                     sizeLeft = value - viewportRect.width();
                     sizeChanged = true;
                     newWidth = value;
                  }
                  break;

               /* Setting supported orientations */
               case 24:
                  rotationSet = true;
                  rotation = value;
                  break;

               default:
                  Logger2.warn(TAG, "Unrecognised VDO Context ID: " + key);
                  break;
               }
            }

            // A key 24 entry takes priority over keys 2 and 3, and the orientation gathered from
            // those keys is dropped.
            if (rotationSet) {
               applySupportedOrientations(rotation);
            } else {
               applyOrientationInfo(orientationInfo);
            }

            // Viewport is left alone while session setting flag 16 is set //
            if (sessionSettings.isSet(16)) {
               return;
            }

            // Apply viewpoint origin and bring something into viewport //
            viewport_controller.moveToShow(newLeft, newTop, newRight, newBottom, false, true);
            viewport_controller.moveTo(originLeft, originTop);

            // If session size changed then we need to do zooming to fit.
            if (sizeChanged) {
               // Applied only when a size key actually grew the session, using the size offsets as
               // the top-left of the area to show.
               viewport_controller.moveToShow(sizeLeft, sizeTop, newWidth, newHeight, false, false);
            }
         }

         private ViewportInfo computeViewportInfo() throws Exception {
            // Called through viewportInfoSupplier, so it runs under the handler and the timeout
            // given when the controller was created.
            return ViewportProvider.ViewportInfoFactory.createViewportInfo(7, viewportDelegate);
         }

         private void batchStart() {
            viewportDelegate.batchStart();
         }

         // Inserts an empty MediaStore image row titled with the decimal id and asks the camera to
         // write into it; the row's Uri is kept for onCameraPictureReturned. cameraPictureId is
         // set only after launchForResult returns, so if the launch throws, the old id stays and
         // error 1 with trigger 2 is sent. This launch does not check whether any activity can
         // handle the intent.
         private void launchCameraIntent(final int pictureId) {
            try {
               // Launch camera intent //
               final ContentValues values = new ContentValues();
               values.put(MediaStore.Images.Media.TITLE, "" + pictureId);
               values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
               cameraImageUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
               final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
               intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
               intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
               ActivityForResultInterface.launchForResult(intent, INTENT_CAMERA, sessionHost.getConfig());
               cameraPictureId = pictureId;
            } catch (final Exception e) {
               // return error to server //
               notifyCameraPictureTaken(1, 2);
            }
         }

         private void launchAudioIntent(final MRVCCmdCaptureAudioRequest cmd) {
            try {
               final Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
               // A duration limit is added only when it is positive, so 0 or a negative value
               // leaves the recording without a limit.
               int durationLimit = cmd.getDurationLimit();
               if (durationLimit > 0) {
                  intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
               }
               PackageManager mgr = context.getPackageManager();
               int flags = PackageManager.MATCH_DEFAULT_ONLY;
               List<ResolveInfo> resolveInfos = mgr.queryIntentActivities(intent, flags);
               // Check if there is any application to capture audio
               if (resolveInfos.size() > 0) {
                  ActivityForResultInterface.launchForResult(intent, INTENT_AUDIO, sessionHost.getConfig());
                  audioCaptureId = cmd.getCaptureId();
               } else {
                  // No application to capture audio
                  sendAudioCaptureResult(3, 0, null, null);
               }
            } catch (final ActivityNotFoundException e1) {
               // return error to server //
               sendAudioCaptureResult(3, 0, null, null);
            } catch (final Exception e) {
               // return error to server //
               sendAudioCaptureResult(3, 20, null, null);
            }
         }

         private void launchPictureIntent(final MRVCCmdCapturePictureRequest cmd) {
            try {
               // Launch camera picture
               final ContentValues values = new ContentValues();
               // The row is titled with the hex capture id, unlike the decimal title in
               // launchCameraIntent; pictureUri is read back in onPictureUriReturned.
               values.put(MediaStore.Images.Media.TITLE, Long.toHexString(cmd.getCaptureId()));
               pictureUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
               final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
               intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
               PackageManager mgr = context.getPackageManager();
               int flags = PackageManager.MATCH_DEFAULT_ONLY;
               List<ResolveInfo> resolveInfos = mgr.queryIntentActivities(intent, flags);
               // Check if there is any application to capture a picture
               if (resolveInfos.size() > 0) {
                  ActivityForResultInterface.launchForResult(intent, INTENT_CAMERA_PICTURE, sessionHost.getConfig());
               } else {
                  // No application to capture a picture
                  notifyPictureCaptured(3, 0, null, null);
               }
            } catch (final ActivityNotFoundException e1) {
               // return error to server //
               notifyPictureCaptured(3, 0, null, null);
            } catch (final Exception e) {
               // return error to server //
               notifyPictureCaptured(1, 20, null, null);
            }
         }

         private void launchVideoIntent(final MRVCCmdCaptureVideoRequest cmd) {
            try {
               // Launch video intent
               final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
               int durationLimit = cmd.getDurationLimit();
               if (durationLimit > 0) {
                  intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, durationLimit);
               }
               // Any non-zero quality up to 25, negative values included, asks for the low-quality
               // extra 0 and stores 25. A quality of 0 or above 25 asks for extra 1 and stores
               // 100. For example, 10 gives 0/25, 50 gives 1/100 and 0 gives 1/100. videoQuality
               // is set even when no activity is found.
               int quality = cmd.getQuality();
               if (quality != 0 && quality <= 25) {
                  intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                  videoQuality = 25;
               } else {
                  intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                  videoQuality = 100;
               }
               PackageManager mgr = context.getPackageManager();
               int flags = PackageManager.MATCH_DEFAULT_ONLY;
               List<ResolveInfo> resolveInfos = mgr.queryIntentActivities(intent, flags);
               // Check if there is any application to capture video
               if (resolveInfos.size() > 0) {
                  ActivityForResultInterface.launchForResult(intent, INTENT_VIDEO, sessionHost.getConfig());
                  // Set only after a successful launch, so onVideoUriReturned finds -1 if no
                  // launch happened since the last reset.
                  videoCaptureId = cmd.getCaptureId();
               } else {
                  // No application to capture video
                  notifyVideoCaptured(3, 0, null, null);
               }
            } catch (final ActivityNotFoundException e1) {
               // return error to server //
               notifyVideoCaptured(3, 0, null, null);
            } catch (final Exception e) {
               // return error to server //
               notifyVideoCaptured(2, 20, null, null);
            }
         }

         // Before applying, keys 10–13 and 20–23 are overwritten with the current viewport edges
         // (top, left, bottom, right in that order), so a stored table never carries an old rect.
         // This needs contextTable to be non-null, which getDeviceDefaults ensures. Type 0 replays
         // the stored table. Any other type applies only the request's items and does not merge
         // them with the stored table.
         private void handleVdoContext(final MRVCCmdVdoContextSetRequest cmd) {
            int type = cmd.getContextType();
            try {
               final ViewportInfo.ImmutableRect viewportRect = viewportInfoSupplier.call().getViewportRect();
               contextTable.put(10, viewportRect.top);
               contextTable.put(11, viewportRect.left);
               contextTable.put(12, viewportRect.bottom);
               contextTable.put(13, viewportRect.right);
               contextTable.put(20, viewportRect.top);
               contextTable.put(21, viewportRect.left);
               contextTable.put(22, viewportRect.bottom);
               contextTable.put(23, viewportRect.right);
            } catch (final Exception e) {
               throw new RuntimeException(e);
            }

            // Context type 0 applies the stored table, other types the request items
            if (type == 0) {
               applyVdoContext(null, viewportDelegate);
            } else {
               applyVdoContext(cmd.getItems(), viewportDelegate);
            }

            // The process id is swapped only after the context has been applied, and the event
            // carries both the new id and the previous one.
            int prevProcId = processId;
            processId = cmd.getProcessId();
            notifyVdoContextSwitched(cmd.getVdCommandHeader().getTransactionId(), processId, prevProcId);
         }

         private void dialPhone(final MRVCCmdPhoneCallRequest phoneCallRequest) {
            // ACTION_DIAL only opens the dialer with the number filled in. Status 0 is sent once
            // startActivity returns, and 1 is sent on any exception, such as a null number.
            try {
               final Intent intent = new Intent(Intent.ACTION_DIAL);
               intent.setData(Uri.parse("tel:" + phoneCallRequest.getPhoneNumber().trim()));
               context.startActivity(intent);
               // Success //
               if (eventsCallback != null) {
                  eventsCallback.sendEventPhoneCallStarted(phoneCallRequest, 0);
               }
            } catch (final Exception e) {
               if (eventsCallback != null) {
                  eventsCallback.sendEventPhoneCallStarted(phoneCallRequest, 1);
               }
            }
         }

         @Override
         public void cameraPictureTakeRequest(final int pictureId) {
            final String state = Environment.getExternalStorageState();
            // The checks run in order: an SD card access level of 0 gives 44, then storage that is
            // not mounted gives 45. Both pass through notifyCameraPictureTaken unchanged with
            // trigger 0. Only when both pass is the launch posted to the handler.
            if (CDMVirtualDriver.getSdcardAccessLevel() == 0) {
               notifyCameraPictureTaken(44, 0);
            } else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               notifyCameraPictureTaken(45, 0);
            } else {
               // Launch camera picture intent
               handler.post(() -> launchCameraIntent(pictureId));
            }
         }

         @Override
         public void captureAudioRequest(final MRVCCmdCaptureAudioRequest cmd) {
            // Verify that we have permissions
            final String state = Environment.getExternalStorageState();
            if (CDMVirtualDriver.getSdcardAccessLevel() == 0) {
               sendAudioCaptureResult(44, 0, null, null);
            } else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               sendAudioCaptureResult(45, 0, null, null);
            } else if (Xori == 0) {
               sendAudioCaptureResult(7, 20, null, null);
            } else {
               // Launch audio capture intent
               handler.post(() -> launchAudioIntent(cmd));
            }
         }

         @Override
         public void capturePictureRequest(final MRVCCmdCapturePictureRequest cmd) {
            // Stored before the checks, because onPictureUriReturned later reads its capture id.
            // An early rejection clears it again through notifyPictureCaptured when a callback is
            // set.
            capturePictureRequest = cmd;
            // Verify that we have permissions
            final String state = Environment.getExternalStorageState();
            if (CDMVirtualDriver.getSdcardAccessLevel() == 0) {
               notifyPictureCaptured(44, 0, null, null);
            } else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               notifyPictureCaptured(45, 0, null, null);
            } else {
               // Launch picture capture intent
               handler.post(() -> launchPictureIntent(cmd));
            }
         }

         @Override
         public void captureRemoveRequest(final long captureId) {
            // Returns at once; deletion runs asynchronously and sends no event.
            deleteCapturedFile(captureId);
         }

         @Override
         public void captureVideoRequest(final MRVCCmdCaptureVideoRequest cmd) {
            // Verify that we have permissions
            final String state = Environment.getExternalStorageState();
            if (CDMVirtualDriver.getSdcardAccessLevel() == 0) {
               notifyVideoCaptured(44, 0, null, null);
            } else if (!Environment.MEDIA_MOUNTED.equalsIgnoreCase(state)) {
               notifyVideoCaptured(45, 0, null, null);
            } else {
               // Launch video capture intent
               handler.post(() -> launchVideoIntent(cmd));
            }
         }

         @Override
         public int getButtonTarget(final int flags) {
            // Only a flags value of exactly 1 returns the stored target; every other value returns
            // 0.
            if (flags == 1) {
               return buttonTarget;
            }
            return 0;
         }

         @Override
         public String getCameraImageFileLocation(final int pictureId) {
            final File cameraFile = cameraPictureFile(pictureId);
            // Location and size both use cameraPictureFile, so under scoped storage the pictureId
            // argument is ignored and the last remembered path is used.
            return cameraFile.exists() ? cameraFile.getPath() : null;
         }

         @Override
         public long getCameraPictureSize(final int pictureId) {
            final File cameraFile = cameraPictureFile(pictureId);
            return cameraFile.exists() ? cameraFile.length() : 0;
         }

         @Override
         public DeviceDefaults getDeviceDefaults() {
            // Creates a new contextTable, so each call discards all stored VDO context. Each
            // reported default is stored under its key, and handleVdoContext with type 0 later
            // replays that table. Key 5 is filled with the constant 2, not with the buttonTarget
            // field.
            contextTable = new Hashtable<>();
            final DeviceDefaults defaults = new DeviceDefaults();
            defaults.setDeviceDefaultsFlags(254);
            defaults.setReceiverControl(0);

            // Setup scroll settings //
            defaults.setScrollMode(getDefaultScrollMode());
            contextTable.put(4, defaults.getScrollMode());

            // Setup button target //
            contextTable.put(5, 2);

            // Hori 0 reports orientation 0 with free-rotation flags 2. Hori 1 reports 1 and any
            // other value reports 7, both with locked flags 1.
            if (Hori == 0) {
               defaults.setDeviceOrientation(0);
               defaults.setAppOrientation(0);
               defaults.setOrientationFlags(2);
            } else {
               if (Hori == 1) {
                  defaults.setDeviceOrientation(1);
                  defaults.setAppOrientation(1);
               } else {
                  defaults.setDeviceOrientation(7);
                  defaults.setAppOrientation(7);
               }

               defaults.setOrientationFlags(1);
            }

            // Collect all orientation data
            contextTable.put(2, defaults.getAppOrientation());
            contextTable.put(3, defaults.getOrientationFlags());

            // Report zoom factor
            defaults.setZoomFactor(100);
            contextTable.put(9, defaults.getZoomFactor());

            // Report virtual keyboard state
            defaults.setKeyboardType(2);
            // Keyboard flags are 4 only while the soft keyboard is UP, and 0 otherwise.
            defaults.setKeyboardFlags(
                  softKeyboard.getState() != ISoftKeyboard.State.UP
                     ? 0
                     : 4
            );
            defaults.setKeyboardAutoCaps(0);
            defaults.setKeyboardReturnKey(1);
            contextTable.put(17, defaults.getKeyboardFlags());

            // Report viewport origin as zeros
            defaults.setViewportOriginX(0);
            defaults.setViewportOriginY(0);
            defaults.setViewportFlags(0);
            contextTable.put(14, defaults.getViewportOriginX());
            contextTable.put(15, defaults.getViewportOriginY());

            // The server viewport is the current rect. The client viewport is the display view
            // size placed at 0,0. Keys 20–23 get the same rect edges as 10–13.
            try {
               ViewportInfo viewportInfo = viewportInfoSupplier.call();
               final ViewportInfo.ImmutableRect viewportRect = viewportInfo.getViewportRect();

               ViewportInfo.ImmutableDimension size = viewportInfo.getDisplayViewSize();

               defaults.setServerViewportX(viewportRect.left);
               defaults.setServerViewportY(viewportRect.top);
               defaults.setServerViewportWidth(viewportRect.width());
               defaults.setServerViewportHeight(viewportRect.height());

               contextTable.put(10, viewportRect.top);
               contextTable.put(11, viewportRect.left);
               contextTable.put(12, viewportRect.bottom);
               contextTable.put(13, viewportRect.right);

               // Report client viewport at 0,0
               defaults.setClientViewportX(0);
               defaults.setClientViewportY(0);
               defaults.setClientViewportWidth(size.x);
               defaults.setClientViewportHeight(size.y);

               contextTable.put(20, viewportRect.top);
               contextTable.put(21, viewportRect.left);
               contextTable.put(22, viewportRect.bottom);
               contextTable.put(23, viewportRect.right);
            } catch (final Exception e) {
               throw new RuntimeException(e);
            }

            // Supported orientations depend on the hardware orientation setting
            if (Hori == 2) {
               defaults.setSupportedOrientations(3);
            } else if (Hori == 1) {
               defaults.setSupportedOrientations(12);
            } else {
               defaults.setSupportedOrientations(15);
            }
            contextTable.put(24, defaults.getSupportedOrientations());

            return defaults;
         }

         @Override
         public DeviceInputInformation getDeviceInputInformation() {
            return buildDeviceInputInformation();
         }

         @Override
         public MrVcDisplayInfo getDisplayInfo() {
            final DisplayMetrics m = new DisplayMetrics();
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            wm.getDefaultDisplay().getMetrics(m);
            // Metrics come from the default display, and the orientation comes from ViewUtil for
            // the same context that getOrientationInfo uses.
            return new MrVcDisplayInfo(m, ViewUtil.getOrientation(context));
         }

         @Override
         public KeyboardStateInformation getKeyboardStateInformation() {
            try {
               // The input information is built fresh on each call and paired with the converted
               // keyboard state read through the handler.
               return new KeyboardStateInformation(getDeviceInputInformation(), keyboardStateSupplier.call());
            } catch (final Exception e) {
               throw new RuntimeException(e);
            }
         }

         @Override
         public OrientationInformation getOrientationInfo() {
            final OrientationInformation orientationInformation = new OrientationInformation();
            try {
               orientationInformation.setOrientation(ViewUtil.getOrientation(context));
               // Flags 2 are reported only when Hori is 0 and the stored orientationFlags is not
               // 1, which includes the initial value 0. Any non-zero Hori always reports flags 1.
               // A Throwable is only logged, and the partly filled object is still returned.
               if (Hori == 0) {
                  if (orientationFlags == 1) {
                     orientationInformation.setOrientationFlags(1);
                  } else {
                     orientationInformation.setOrientationFlags(2);
                  }
               } else {
                  orientationInformation.setOrientationFlags(1);
               }
            } catch (final Throwable t) {
               Logger2.error(TAG, Logger2.stackTraceOf(t));
            }
            return orientationInformation;
         }

         @Override
         public int getOrientationMask() {
            // Sensor presence alone chooses between two fixed masks, and it is checked again on
            // each call.
            if (hasRotationSensors()) {
               return 831;
            } else {
               return 319;
            }
         }

         @Override
         public int getPickerControlState() {
            return ((pickerDialog != null) && pickerDialog.isShowing()) ? 1 : 0;
         }

         @Override
         public int getScrollMode() {
            // Flag 1 gives 1, otherwise flag 16 gives 2, otherwise 3. Since applyScrollMode stores
            // mode 2 as flag 16, a 2 set there is reported back as 2 when flag 1 is clear.
            return sessionSettings.isSet(1) ? 1
                  : sessionSettings.isSet(16) ? 2 : 3;
         }

         @Override
         public int getSupportedInputRemapMask() {
            return 1;
         }

         @Override
         public int getSupportedOrientations() {
            return getSupportedOrientations2();
         }

         @Override
         public int getSupportedOrientationsMask() {
            // With rotation sensors, all four bits are returned. Without them, only the bit for
            // the current orientation is returned, using the same mapping as applyOrientationInfo
            // (1→4, 2→8, 3→1, 4→2), and an unknown orientation gives 0.
            if (hasRotationSensors()) {
               return 15;
            } else {
               /* Taking current orientation for initial value */
               int orientation = ViewUtil.getOrientation(context);
               int result;

               switch (orientation) {
               case 1:
                  result = 4;
                  break;

               case 2:
                  result = 8;
                  break;

               case 3:
                  result = 1;
                  break;

               case 4:
                  result = 2;
                  break;

               default:
                  result = 0;
                  break;
               }

               return result;
            }
         }

         @Override
         public int getSupportedScrollModes() {
            return 7;
         }

         @Override
         public ViewportInfo getViewportInfo() {
            try {
               return viewportInfoSupplier.call();
            } catch (final Exception e) {
               throw new RuntimeException(e);
            }
         }

         @Override
         public ViewportOriginInfo getViewportOriginInfo() {
            try {
               final ViewportInfo info = viewportInfoSupplier.call();
               final ViewportInfo.ImmutableRect rect = info.getViewportRect();

               // Type 0 when the whole session is visible and 1 otherwise, which mirrors
               // applyViewportOrigin, where a non-zero type resets the zoom.
               final int originType = info.isDisplayingWholeSession() ? 0 : 1;

               return new ViewportOriginInfo(originType, rect.left, rect.top);
            } catch (final Exception e) {
               throw new RuntimeException(e);
            }
         }

         @Override
         public void handleVdoContextSetRequest(final MRVCCmdVdoContextSetRequest cmd) {
            handler.post(() -> handleVdoContext(cmd));
         }

         @Override
         public void hideKeyboard() {
            // Runs on the caller's thread rather than the handler, and syncs the raw viewport
            // controller instead of the scaled wrapper.
            softKeyboard.addWhenShown(ISoftKeyboard.StateListener.NO_OP);
            viewport.sync();
         }

         @Override
         public void hidePickerControl(final int controlId) {
            // The controlId is not compared; whichever dialog is showing gets dismissed, and no
            // state event is sent for it.
            handler.post(new Runnable() {
               @Override
               public void run() {
                  if (pickerDialog != null && pickerDialog.isShowing()) {
                     pickerDialog.getDialog().dismiss();
                     pickerDialog = null;
                  }
               }
            });
         }

         @Override
         public void makePhoneCall(final MRVCCmdPhoneCallRequest phoneCallRequest) {
            handler.post(() -> dialPhone(phoneCallRequest));
         }

         @Override
         public void registerBatteryReceiver() {
            handler.post(() -> registerBattery(handler));
         }

         @Override
         public boolean removeCameraPicture(final int pictureId) {
            // -1 marks that there is no picture and returns false. Otherwise the file chosen by
            // cameraPictureFile is deleted, and a missing file returns false.
            if (pictureId != -1) {
               final File cameraFile = cameraPictureFile(pictureId);
               if (cameraFile.exists()) {
                  return cameraFile.delete();
               }
            }
            return false;
         }

         @Override
         public boolean removeFilteredCapture(final CapturedFiles info) {
            // Each of the up to three paths is deleted only if it lies in a capture directory and
            // exists. The result reflects the last deletion attempted, so a successful capture
            // delete followed by a failed metadata delete returns false.
            boolean result = false;
            if (info.getCaptureFilePath() != null) {
               final File captureFile = new File(info.getCaptureFilePath());
               if (isInCaptureDir(captureFile) && captureFile.exists()) {
                  result = captureFile.delete();
               }
            }
            if (info.getMetadataFilePath() != null) {
               final File metadataFile = new File(info.getMetadataFilePath());
               if (isInCaptureDir(metadataFile) && metadataFile.exists()) {
                  result = metadataFile.delete();
               }
            }
            if (info.getThumbnailFilePath() != null) {
               final File thumbnailFile = new File(info.getThumbnailFilePath());
               if (isInCaptureDir(thumbnailFile) && thumbnailFile.exists()) {
                  result = thumbnailFile.delete();
               }
            }
            return result;
         }

         @Override
         public void sendSms(final MRVCCmdMessageSmsSendRequest smsSendRequest) {
            handler.post(() -> sendSmsIntent(smsSendRequest));
         }

         @Override
         public void setButtonTarget(final int buttonTarget) {
            handler.post(() -> applyButtonTarget(buttonTarget));
         }

         @Override
         public void setMrVcEventsCallback(final IMrVcEventsCallback callback) {
            // Stored on the handler thread; until this runs, the events from null-checked senders
            // are dropped.
            handler.post(() -> attachEventsCallback(callback, eventsCallbackConsumer));
         }

         @Override
         public void setOrientationInfo(final OrientationInformation orientation) {
            // Unlike most setters, this is not posted; the new state is set on the caller's
            // thread, and only the rotation itself moves to a new thread.
            applyOrientationInfo(orientation);
         }

         @Override
         public void setScrollMode(final int scrollMode) {
            handler.post(() -> applyScrollModeValue(scrollMode));
         }

         @Override
         public void setSupportedOrientations(final int orientation) {
            // Also runs on the caller's thread, and sets orientationOverridden so that
            // isOrientationOverridden reports true.
            applySupportedOrientations(orientation);
         }

         @Override
         public void setViewportInfo(final ViewportInfo viewportInfo) {
            handler.post(() -> applyViewportInfo(viewportInfo));
         }

         @Override
         public void setViewportOriginInfo(final ViewportOriginInfo originInfo) {
            // The three values are read on the caller's thread, so only plain ints reach the
            // posted task.
            final int originType = originInfo.getAsInt();
            final int originX = originInfo.getX();
            final int originY = originInfo.getY();

            handler.post(() -> applyViewportOrigin(originType, originX, originY));
         }

         @Override
         public void showKeyboard(final int keyboardFlags, final Rect rect) {
            // The batch starts on the handler, while the keyboard listener is registered at once;
            // onKeyboardStateChanged ends the batch.
            handler.post(batchStartTask);
            softKeyboard.addWhenHidden(state -> onKeyboardStateChanged(keyboardFlags, rect, state));
         }

         @Override
         public void showPickerControl(final MRVCCmdPickerControlShowRequest pickerControlShowRequest) {
            // Any dialog already showing is dismissed before a new one is built and queued through
            // the session's dialog manager. State 1 is sent after queuing, state 2 with the tapped
            // index when an item is chosen, and state 4 with the original index on cancel.
            pickerControlRequest = pickerControlShowRequest;
            handler.post(new Runnable() {

               @Override
               public void run() {
                  if (pickerDialog != null && pickerDialog.isShowing()) {
                     pickerDialog.getDialog().dismiss();
                     pickerDialog = null;
                  }
                  pickerDialog = new ClientAlertDialog();
                  final String title = pickerControlShowRequest.getTitle();
                  if (title != null && !"".equals(title)) {
                     pickerDialog.setTitle(title);
                  }
                  // The items and the control id come from the pickerControlRequest field, while
                  // the title and the starting index come from the request captured by this
                  // runnable.
                  pickerDialog.setItems(pickerControlRequest.getListItems().toArray(new String[0]), pickerControlShowRequest.getCurListItemIndex(),
                        new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(final DialogInterface dialog, final int listindex) {
                              if (eventsCallback != null) {
                                 eventsCallback.sendEventPickerControlStateChanged(pickerControlRequest.getControlId(), 2, 0,
                                       listindex);
                              }
                              if (pickerDialog != null && pickerDialog.isShowing()) {
                                 pickerDialog.getDialog().dismiss();
                                 pickerDialog = null;
                              }

                           }
                        });
                  pickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                     @Override
                     public void onCancel(final DialogInterface dialog) {
                        if (eventsCallback != null) {
                           eventsCallback.sendEventPickerControlStateChanged(pickerControlRequest.getControlId(), 4, 0,
                                 pickerControlShowRequest.getCurListItemIndex());
                        }
                     }
                  });
                  sessionHost.getWindowManager().getDialogManager().queueAlertDialog(pickerDialog);
                  if (eventsCallback != null) {
                     eventsCallback.sendEventPickerControlStateChanged(pickerControlRequest.getControlId(), 1, 0,
                           pickerControlShowRequest.getCurListItemIndex());
                  }
               }

            });
         }

         @Override
         public void removeCameraPicture(final MRVCCmdCameraPictureRemoveRequest cmd) {
            // Error 7 is sent both when the file is missing and when the delete fails.
            int error = removeCameraPicture(cmd.getPictureId()) ? 0 : 7;
            notifyCameraPictureRemoved(cmd, error);

         }
      };
   }

   @Override
   public void onVideoCaptureError(final int error, final int captureId) {
      // Called by the video post-processing task on failure; files and properties are sent as
      // empty objects.
      notifyVideoCaptured(error, captureId, null, null);
   }

   int getSupportedOrientations2() {
      // Holds the last mask written by applyOrientationInfo or applySupportedOrientations,
      // initially 15.
      return supportedOrientations;
   }

   @Override
   public void onAudioCaptureError(final int error, final int captureId) {
      sendAudioCaptureResult(error, captureId, null, null);
   }

   @Override
   public void onAudioCaptureComplete(final int error, final int captureId, final CapturedFiles files, final CapturedAudioProperties props) {
      sendAudioCaptureResult(error, captureId, files, props);
   }

   boolean isOrientationOverridden() {
      // True after applySupportedOrientations and false after applyOrientationInfo.
      return orientationOverridden;
   }

   /**
    * Handles the result of launchPictureIntent. Under scoped storage only the DATA path is kept.
    * Otherwise the file is copied under the request's hex capture id with its extension, and the
    * MediaStore row is deleted. This overwrites cameraPicturePath, the same field that
    * cameraPictureFile and isInCaptureDir read, so from then on those use this picture's path. A
    * null path is reported as error 1 with capture id 20.
    */
   public void onPictureUriReturned() {
      cameraPicturePath = null;
      if (pictureUri != null) {
         Cursor cursor = null;
         // does not support different projection so we need to check path location
         try {
            String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(pictureUri, proj, null, null, null);
            if (cursor.moveToFirst()) {
               if (isScopedStorageEnabled()) {
                  cameraPicturePath = cursor.getString(cursor.getColumnIndex(proj[1]));
               } else {
                  String curAbsPath = cursor.getString(cursor.getColumnIndex(proj[1]));
                  String ext = app.capture.FileUtils.getFileExtension(curAbsPath);
                  if (ext != null) {
                     cameraPicturePath = copyFileToAppDir(curAbsPath, Long.toHexString(capturePictureRequest.getCaptureId()), ext);
                  }
                  int numOfDeletedRows = context.getContentResolver().delete(pictureUri, null, null);
                  if (numOfDeletedRows > 0) {
                     Logger2.info(TAG, "pictureCaptured(): picture file successfully removed from public area");
                  }
               }
            }
         } catch (Exception e) {
            // do nothing picture path is null already
         } finally {
            pictureUri = null;
            if (cursor != null) {
               cursor.close();
            }
         }
      }
      if (cameraPicturePath == null) {
         notifyPictureCaptured(1, 20, null, null);
      } else {
         // picture path is not null, so everything is fine
         File filesDir;
         // Under scoped storage, post-processing works in the directory given by FilenameUtils.getFullPath for the
         // picture path. Otherwise it uses the app files directory.
         if (isScopedStorageEnabled()) {
            filesDir = new File(FilenameUtils.getFullPath(cameraPicturePath));
         } else {
            filesDir = context.getExternalFilesDir(null);
         }

         // The request, the path and the chosen directory go to the task together, and this host
         // is passed as the task's listener.
         CapturedPicture picture = new CapturedPicture(capturePictureRequest, cameraPicturePath, filesDir);
         new PostProcessPictureCaptureTask(this).execute(picture);
      }
   }

   public void notifyCameraPictureCancelled() {
      if (eventsCallback != null) {
         // Reports error 6 with trigger 2 for the pending picture id, and leaves cameraPictureId
         // unchanged.
         eventsCallback.sendCameraPictureTakenEvent(cameraPictureId, 6, 2, 0, null);
      }
   }

   /**
    * Notification about audio capture result
    */
   public void notifyAudioCaptureFailed() {
      // Sends error 6 with 20 in the capture-id argument. Unlike sendAudioCaptureResult, this does
      // not reset audioCaptureId.
      if (eventsCallback != null) {
         CapturedFiles fileSet = new CapturedFiles(null, null, null);
         CapturedAudioProperties audioProperties = new CapturedAudioProperties();
         eventsCallback.sendAudioCapturedEvent(6, 20, fileSet, audioProperties);
      }
   }

   /**
    * Notify VCMR about picture result
    */
   public void notifyPictureCaptureFailed() {
      if (eventsCallback != null) {
         CapturedFiles fileSet = new CapturedFiles(null, null, null);
         CapturedPictureProperties pictureProperties = new CapturedPictureProperties();
         eventsCallback.sendPictureCapturedEvent(6, 20, fileSet, pictureProperties);
      }
   }

   /**
    * Notify VCMR about video result
    */
   public void notifyVideoCaptureFailed() {
      if (eventsCallback != null) {
         CapturedFiles fileSet = new CapturedFiles(null, null, null);
         CapturedVideoProperties videoProperties = new CapturedVideoProperties();
         eventsCallback.sendVideoCapturedEvent(6, 20, fileSet, videoProperties);
      }
   }

   public void setSessionHost(final Session session) {
      // Needed by every capture launch (getConfig) and by the picker (getWindowManager).
      sessionHost = session;
   }

   // Apply a new orientation on a separate thread and notify the server //
   void applyRotation(final int newOrientation, final int orientationFlags) {
      Thread thread = new Thread() {
         @Override
         public void run() {
            if (newOrientation != -1) {
               if (rotationListener != null) {
                  rotationListener.onRotationChanged(newOrientation);
               }
               if (orientationFlags == 1) {
                  notifyDisplaySettingsChanged();
               }
               notifySupportedOrientationChanged();
            }
         }
      };
      thread.start();
   }

   /**
    * Request codes passed to launchForResult along with the session config, one per kind of
    * capture intent.
    */
   private static final int INTENT_CAMERA_PICTURE = 1001;
   private static final int INTENT_VIDEO = 1002;
   private static final int INTENT_AUDIO = 1003;
   private static final int INTENT_CAMERA = 1000;
   private static final String TAG = "MRVirtualChannelHost";
   private final Context context;
   private final BitFlagSet sessionSettings;
   /**
    * Null until setMrVcEventsCallback runs on the handler; most senders check it before use.
    */
   private IMrVcEventsCallback eventsCallback;
   /**
    * Default 2, the same value getDeviceDefaults stores under key 5.
    */
   private int buttonTarget = 2;
   /**
    * The MediaStore row created by launchCameraIntent, cleared by onCameraPictureReturned.
    */
   private Uri cameraImageUri;
   /**
    * -1 means no pending camera picture; the value names the copied file "<id>.jpg".
    */
   private int cameraPictureId = -1;

   /**
    * Keyed by VDO context id, rebuilt by getDeviceDefaults and read by applyVdoContext.
    */
   private Hashtable<Integer, Integer> contextTable;

   /**
    * 1 means locked and 2 means free rotation; the initial 0 is neither and is reported as 2 when
    * Hori is 0.
    */
   private int orientationFlags = 0;
   private int supportedOrientations = 15;
   private boolean orientationOverridden = false;
   private MRVCCmdPickerControlShowRequest pickerControlRequest;
   private ClientAlertDialog pickerDialog = null;

   /**
    * -1 means no pending video; otherwise it is the hex base name of the copied file.
    */
   private long videoCaptureId = -1L;
   /**
    * 25 or 100, set by launchVideoIntent and passed to post-processing.
    */
   private int videoQuality = 0;
   private long audioCaptureId = -1L;
   /**
    * The MediaStore row created by launchPictureIntent, cleared by onPictureUriReturned.
    */
   private Uri pictureUri;
   private int processId = 0;
   private MRVCCmdCapturePictureRequest capturePictureRequest;
   private RotationListener rotationListener = null;
   private Session sessionHost = null;
   /**
    * Shared by the camera-picture and capture-picture flows, whichever result was handled last.
    */
   private String cameraPicturePath = null;
   /**
    * The currently registered battery receiver, unregistered when a new one replaces it.
    */
   private BatteryReceiver batteryReceiver = null;
}
