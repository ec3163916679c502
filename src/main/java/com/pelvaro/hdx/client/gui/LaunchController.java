/*
 * Prepares a session for launch, connects it, and then handles the first-run prompts once the
 * session reports in. prepare runs the setup steps in a fixed order, handing the session its
 * profile settings, dialogs, size listener, sensor and multitouch hosts, and display components;
 * connectEngine then connects and may pick up the IME driver. Each size update from the session is
 * posted to the handler, where, if no launch dialog is showing, the gesture prompt is offered and
 * a successful launch recorded; dismissing the first dialog does the same. The launched and
 * postLogonDone flags keep these actions to once each.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import display.DeviceUtils;
import dialog.LaunchDialogHelper;
import executor.TaskExecutor;
import app.featureflag.FeatureFlagManager;
import app.gesture.GesturePrefsPage;
import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.client.module.vd.ime.ImeVirtualDriver;
import com.pelvaro.client.module.vd.multitouch.IMtVcTouchEventsCallback;
import com.pelvaro.client.module.vd.multitouch.MtVcTouchData;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.hdx.client.ClientVersion;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.ObserverRelay;
import com.pelvaro.hdx.client.capability.DeviceEdgeCase;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.DisplayStateEvent;
import com.pelvaro.hdx.client.session.DisplayStateListener;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionComponents;
import com.pelvaro.hdx.client.util.LocalizableException;

import java.util.Observable;
import java.util.Observer;

public class LaunchController
{
  /**
   * Set in registerDialogs before the size relay is installed, so every size update finds it set.
   */
  private LaunchDialogHelper dialogHelper;
  private final ViewportInfoView display;
  private final PropertySource profile;
  private final Session session;
  private final TouchCallbackSink touchSink;
  private final android.content.Context context;
  private final Handler handler;
  private final DialogManager dialogManager;
  private final Bitmap splashBitmap;
  private final TaskExecutor executor;
  private final FeatureFlagManager featureFlags;
  private SensorPermissionController sensorPermissions;
  private ImeVirtualDriver imeDriver;
  /**
   * Set when the gesture prompt is shown or the second dialog is dismissed; once it is true,
   * showGesturePrompt shows nothing more.
   */
  private boolean launched = false;
  private boolean skipGesturePrompt;
  /**
   * Keeps the launch record to at most once per controller.
   */
  private boolean postLogonDone = false;
  
  public LaunchController(PropertySource profile, Bitmap splashBitmap, Handler handler, TaskExecutor executor, DialogManager dialogManager, ViewportInfoView display, FeatureFlagManager featureFlags, Session session, android.content.Context context, SensorPermissionController sensorPermissions, TouchCallbackSink touchSink, boolean skipGesturePrompt)
  {
    this.profile = profile;
    this.session = session;
    this.handler = handler;
    this.splashBitmap = splashBitmap;
    this.context = context;
    this.executor = executor;
    this.featureFlags = featureFlags;
    this.sensorPermissions = sensorPermissions;
    imeDriver = null;
    this.skipGesturePrompt = skipGesturePrompt;
    this.dialogManager = dialogManager;
    this.display = display;
    this.touchSink = touchSink;
  }
  
  private boolean registerDialogs()
  {
    dialogHelper = new LaunchDialogHelper(context, splashBitmap, new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        onFirstDialogDismissed(dialog);
      }
    }, new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        onSecondDialogDismissed(dialog);
      }
    }, session.getConfig().getDialogOptions());
    
    // Every size change the session reports is routed through this relay into onSessionUpdate.
    ObserverRelay relay = new ObserverRelay();
    relay.addObserver(new Observer()
    {
      public void update(Observable observable, Object arg)
      {
        onSessionUpdate(observable, arg);
      }
    });
    session.setSizeListener(relay);
    
    session.setClipboard(dialogHelper);
    
    return true;
  }
  
  private boolean setSensorHost()
  {
    session.setSensHost(sensorPermissions.getChannelHost());
    return true;
  }
  
  private boolean registerTouchCallback()
  {
    // The callback is installed in touchSink only after a post to the handler, whatever thread the
    // session calls from.
    session.setMultitouchHost(callback -> postTouchCallback(callback));
    return true;
  }
  
  private boolean registerDisplayListener()
  {
    session.setComponents(new SessionComponents(display, dialogManager, dialogManager));
    
    session.setClipboard(dialogHelper);
    
    session.addDisplayListener(new DisplayStateListener()
    {
      // A display reset asks the VM for a garbage collection; the other events are ignored.
      public void onDisplayReset(DisplayStateEvent event)
      {
        System.gc();
      }
      
      public void onDisplayUpdated(DisplayStateEvent event) {}
      
      public void onDisplayResized(DisplayStateEvent event) {}
      
      public void onDisplayStopped(DisplayStateEvent event) {}
      
      public boolean offerEvent(DisplayStateEvent event)
      {
        return false;
      }
    });
    return true;
  }
  
  private void showGesturePrompt()
  {
    // Runs first, so a value saved under the old preference key is already in GesturePrefsFile
    // when it is read below.
    migrateGesturePrefs();
    
    if (!launched)
    {
      // Every condition must hold: the device is none of the listed cases, no skip flag or global
      // setting is against the prompt, the stored preference is true (true when never set), and a
      // touchscreen is present.
      if ((!DeviceEdgeCase.isZebraWorkstation(context)) && (!DeviceEdgeCase.isRelianceJioDevice(Build.BRAND, Build.BOARD)) && (!DeviceEdgeCase.isOnDeXScreenAndInDualMode(context)) && (session != null) && (!skipGesturePrompt) && (!ReceiverConfigManager.getSettings().isGesturePromptDisabled()) && (MultiprocessPreferenceHelper.getPreferences(context, "GesturePrefsFile").getBoolean("GesturePrefsKey", true)) && (context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")))
      {
        // Set before showing, so a later size update or dismissal does not show the page again.
        launched = true;
        session.getWindowManager().getNavigator().show(new GesturePrefsPage());
      }
    }
  }
  
  private void recordNpsLaunch()
  {
    // Waits until the session has a stack. Until then each call retries, and after one success
    // postLogonDone blocks repeats.
    if ((session != null) && (!postLogonDone) && (session.hasStack()))
    {
      postLogonDone = true;
      Logger2.debug("NPS", "RVActivity.doPostLogonProcessing.detect succeeded launch.");
      NpsLaunchTracker.trackLaunch(MultiprocessPreferenceHelper.getPreferences(context, "nps_data"), ClientVersion.getVersionName(), LogHelper.createLoggerOrDiscard(4, 4194304L, "NPSSucceededLaunchDetect.handleLaunchCount."), System.currentTimeMillis());
    }
  }
  
  private void onFirstDialogDismissed(DialogInterface dialog)
  {
    showGesturePrompt();
    
    recordNpsLaunch();
  }
  
  /**
   * Marks the launch done without showing anything, so the gesture prompt stays off after the
   * second dialog.
   */
  private void onSecondDialogDismissed(DialogInterface dialog)
  {
    launched = true;
  }
  
  private boolean sendPingNop()
  {
    session.getCurrentStack().getWinstationDriver().writePacketPingNOP();
    return true;
  }
  
  private void checkWaitForLogin()
  {
    // The feature defaults to on. Each size update submits one ping to the executor, off the
    // handler's thread.
    if (featureFlags.isFeatureEnabled(context.getString(R.string.pingNopFeatureKey), Boolean.TRUE)) {
      executor.submit(() -> sendPingNop());
    }
    int i = 0;
    // While a launch dialog is showing, nothing more happens here; dismissing the first dialog
    // later runs the same two steps. The login-wait event is logged only when they run here.
    if (!dialogHelper.isDialogShowing())
    {
      showGesturePrompt();
      
      recordNpsLaunch();
      
      i = 1;
    }
    if (i != 0)
    {
      Logger2.logEvent("WaitForSessionLogin");
      Logger2.debug("HDX_Performance", "LaunchSessionEnd: " + System.currentTimeMillis());
    }
  }
  
  private void onSessionUpdate(Observable observable, Object arg)
  {
    // Posting makes checkWaitForLogin, and the flags it changes, run on the handler's thread
    // whatever thread the update came from.
    handler.post(new Runnable()
    {
      public void run()
      {
        checkWaitForLogin();
      }
    });
  }
  
  private static boolean sendTouch(IMtVcTouchEventsCallback callback, MtVcTouchData touchData)
  {
    callback.sendTouchData(touchData);
    return true;
  }
  
  private void dispatchTouch(final IMtVcTouchEventsCallback callback, final MtVcTouchData touchData)
  {
    // Each touch is sent on the executor, not on the thread that delivered it.
    executor.submit(() -> sendTouch(callback, touchData));
  }
  
  private void wrapTouchCallback(final IMtVcTouchEventsCallback callback)
  {
    touchSink.setTouchCallback(IMtVcTouchEventsCallback.Impl.wrapWithLogging(new IMtVcTouchEventsCallback()
    {
      public void sendTouchData(MtVcTouchData touchData)
      {
        dispatchTouch(callback, touchData);
      }
    }, LogHelper.createLogger(4, 524288L, "IMtVcTouchEventsCallback.")));
  }
  
  private void postTouchCallback(final IMtVcTouchEventsCallback callback)
  {
    handler.post(new Runnable()
    {
      public void run()
      {
        wrapTouchCallback(callback);
      }
    });
  }
  
  private boolean initLogging()
  {
    DeviceUtils.initPlatform();
    return true;
  }
  
  private boolean initNetworkSettings()
  {
    LocalizedStrings.resolveLocale(profile);
    LocalizedStrings.loadEngineStrings();
    return true;
  }
  
  private boolean applyProfile()
  {
    // Reconnect retries come from the profile's TransportReconnectRetries entry, 10 when absent.
    // Reconnect is allowed only when the profile's smartcard-detected key is true; it defaults to
    // false.
    session.setMaxReconnects(PropertySource.PropertyReader.getInt(profile, PropertySource.PropertyReader.buildKey("user", "WFClient", "TransportReconnectRetries"), 10, 1));
    session.setProfile(profile);
    session.setHandler(handler);
    session.setAllowReconnect(PropertySource.PropertyReader.getBoolean(profile, ICAProfile.smartcardSupportDetectedKey, false));
    return true;
  }
  
  public ImeVirtualDriver getImeDriver()
  {
    return imeDriver;
  }
  
  public void connectEngine()
    throws LocalizableException
  {
    Logger2.logStart("LaunchEngineConnection", "LaunchConnection");
    session.connect();
    // The IME driver is taken from the connected stack only when the feature (default on) and the
    // profile's keyboard sync setting are both on. Otherwise getImeDriver keeps returning what it
    // held before, which is null for a fresh controller.
    if ((featureFlags.isFeatureEnabled("rfandroid_ime", Boolean.TRUE)) && (PropertySource.PropertyReader.getBoolean(profile, ICAProfile.keyboardSyncKey, false)))
    {
      Logger2.debug("Featureflag_IME", "m_imeVirtualDriver is initialized. rfandroid_ime is enabled");
      imeDriver = session.getCurrentStack().getImeDriver();
    }
    else
    {
      Logger2.debug("Featureflag_IME", "m_imeVirtualDriver is not initialized. rfandroid_ime is disabled");
    }
    Logger2.logEnd("LaunchEngineConnection", "LaunchConnection");
  }
  
  void migrateGesturePrefs()
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Copies the old default-preferences key into GesturePrefsFile and deletes it, so the move
    // happens once; a later call finds no key and does nothing.
    if (preferences.contains("showggatstartupkey"))
    {
      boolean showAtStartup = preferences.getBoolean("showggatstartupkey", true);
      MultiprocessPreferenceHelper.getPreferences(context, "GesturePrefsFile").putBoolean("GesturePrefsKey", showAtStartup);
      SharedPreferences.Editor editor = preferences.edit();
      editor.remove("showggatstartupkey");
      editor.apply();
    }
  }
  
  /**
   * registerDialogs must run before registerDisplayListener, which passes dialogHelper to the
   * session again.
   */
  public void prepare()
  {
    Logger2.logStart("LaunchEngineConnection", "PrepareAndSetupSubItems");
    initLogging();
    initNetworkSettings();
    applyProfile();
    registerDialogs();
    setSensorHost();
    registerTouchCallback();
    registerDisplayListener();
    Logger2.logEnd("LaunchEngineConnection", "PrepareAndSetupSubItems");
  }
  
  public abstract interface TouchCallbackSink
  {
    public abstract void setTouchCallback(IMtVcTouchEventsCallback callback);
  }
}
