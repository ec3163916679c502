/*
 * Starts the engine connection once the partner service binding is ready, or once the retry budget
 * runs out. run makes the first attempt with 40 retries, and each incomplete attempt reposts
 * itself 50 ms later, which gives roughly 2 seconds of waiting. The launch sizes the display
 * canvas from the creator's size calculator and marks the host as finishing. It then builds a
 * DialogManager and a LaunchController from host state and calls prepare and connectEngine in that
 * order. A LocalizableException becomes a session failure event plus a fatal error dialog.
 */
package com.pelvaro.hdx.client.gui;

import android.content.DialogInterface;

import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.vcsdk.PartnerServiceHelper;
import com.pelvaro.hdx.client.util.LocalizableException;

import app.featureflag.FeatureFlagManager;
import app.logging2.Logger2;

class EngineLaunchTask implements Runnable {
   private final WindowLayoutListener listener;

   EngineLaunchTask(WindowLayoutListener listener) {
      this.listener = listener;
   }

   /**
    * Given to the DialogManager as its dismiss callback; dismissing a launch dialog exits the
    * session with true.
    */
   private void onLaunchDialogDismissed(DialogInterface dialoginterface) {
      this.listener.creator.host.exitSession(true);
   }

   /**
    * Given to the LaunchController so it can hand back its touch events callback, which is stored
    * on the host.
    */
   private void setTouchEventsCallback(IMtVcTouchEventsCallback callback) {
      this.listener.creator.host.touchCallback = callback;
   }

   private void retryLaunch(final int retries) {
      this.launchEngineConnection(retries);
   }

   private void launchEngineConnection(int retries) {
      Logger2.beginSection("LaunchEngineConnection");
      // Waits for the partner service binding, retrying every 50 ms
      if (!PartnerServiceHelper.isServiceBindingComplete() && retries > 0) {
         // The trace section opened above is closed before each retry is scheduled.
         Logger2.endSection("LaunchEngineConnection");
         // Example: run starts at 40, so attempts see 40, 39 and so on down to 0. At 0 the else
         // branch runs whether or not the binding has completed.
         this.scheduleRetry(retries - 1);
      } else {
         DisplayCanvas displaycanvas = this.listener
            .creator
            .host
            .displayFlags;
         final SessionLayoutCreator creator = this.listener.creator;
         int w = creator.sizeCalculator.getWidth(creator.orientation);
         int h = creator.sizeCalculator.getHeight(creator.orientation);
         displaycanvas.resizeViewSize(w, h);
         // WindowLayoutListener reads isFinishing. Once it is set, that listener sends size
         // requests and no longer starts another EngineLaunchTask.
         this.listener.creator.host.isFinishing = true;
         DialogManager dialogmanager = new DialogManager(
            this.listener.creator.host.hostActivity,
            this.listener.creator.host.uiHandler,
            this.listener.creator.host.sessionEventDispatcher,
            dialog -> onLaunchDialogDismissed(dialog),
            this.listener.creator.host.session.getWindowManager()
         );
         ReceiverViewActivity activity = this.listener.creator.host;
         final LaunchController launchcontroller = new LaunchController(
                 creator.properties,
                 creator.bitmap,
            this.listener.creator.host.uiHandler,
            this.listener.creator.host.sessionEventDispatcher,
            dialogmanager,
            this.listener.creator.host.displayFlags,
            FeatureFlagManager.getInstance(),
            activity.session,
            activity.hostActivity,
            this.listener.creator.host.audioCallbackHost,
            callbacks -> setTouchEventsCallback(callbacks),
            this.listener.creator.host.isMobileFriendly
         );
         // The session is given the activity before prepare and connectEngine run.
         activity.session.setActivity(activity);
         launchcontroller.prepare();

         try {
            launchcontroller.connectEngine();
         } catch (final LocalizableException ex) {
            this.listener.creator.host.sendSessionFailureEvent(ex.getErrorKey(), ex);
            DisplayUtils.showFatalError(dialogmanager, ex);
         }

         // Reached both after a successful connect and after the caught failure.
         Logger2.endSection("LaunchEngineConnection");
      }
   }

   private void scheduleRetry(final int retries) {
      this.listener
         .creator
         .host
         .uiHandler
         .postDelayed(() -> retryLaunch(retries), 50L);
   }

   @Override
   public void run() {
      this.launchEngineConnection(40);
   }
}
