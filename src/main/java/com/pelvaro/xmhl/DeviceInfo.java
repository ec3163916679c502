package com.pelvaro.xmhl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * The public face of the agent-app (Secure Hub) bridge that the app's XMAdapter calls: the hub's
 * status and XMHL version, the apps it lists, the shared auth info, and app installs.
 */
public final class DeviceInfo
{
   /** The XMHL protocol version this client speaks; a hub below it needs an upgrade. */
   private static final int CLIENT_XMHL_VERSION = 1;

   private DeviceInfo()
   {
   }

   public static void init(Context context)
   {
      XmhlInfo.getInstance();
      Log.d("XMHL:DeviceInfo", "XMHL initialised for " + context.getPackageName());
   }

   public static int getCurrentVersion()
   {
      return CLIENT_XMHL_VERSION;
   }

   /** The hub's XMHL version, -1 when it is absent. */
   public static long getVersion(Context context)
   {
      XmhlInfo.AppStatus status = getAppStatus(context);
      return status == null ? -1 : status.xmhlVersion;
   }

   public static XmhlInfo.AppStatus getAppStatus(Context context)
   {
      return XmhlInfo.getAppStatus(context);
   }

   /** The agent's enrollment status (1 when enrolled). */
   public static int getXmhlStatus(Context context)
   {
      return com.pelvaro.sdk.appcore.dictionary.DeviceInfo.getEnrollmentStatus(context);
   }

   public static List<String> getEnrolledPackages(Context context)
   {
      return XmhlInfo.getInstalledApps(context);
   }

   /** Names of the apps the hub is installing that this client asked for in the last minutes. */
   public static List<String> getPackageList(Context context)
   {
      return XmhlInfo.getInstallingApps(context);
   }

   /** The server of the auth info shared with the hub, null when none is stored. */
   public static String getXmhlValue(Context context)
   {
      SecureStorage.AuthInfo authInfo = getAuthInfo(context);
      return authInfo == null ? null : authInfo.server;
   }

   public static SecureStorage.AuthInfo getAuthInfo(Context context)
   {
      return SecureStorage.getAuthInfo(context);
   }

   public static void storeAuthInfo(Context context, SecureStorage.AuthInfo authInfo)
   {
      SecureStorage.storeAuthInfo(context, authInfo);
   }

   /**
    * Opens the store page of the package and remembers when it was asked for, so that the hub's
    * installing list reports it; 0 when the page opened, 1 when no store app could open it.
    */
   @SuppressWarnings("unchecked")
   public static int installApp(Context context, String packageName, String appName)
   {
      XmhlInfo.getInstance().getLastSeenTimes().put(packageName, System.currentTimeMillis());
      try
      {
         PlayStoreInstaller.goToPlayStore(context, packageName);
         return 0;
      }
      catch (ActivityNotFoundException e)
      {
         Log.w("XMHL:DeviceInfo", "No store app to install " + appName);
         return 1;
      }
   }

   /**
    * Opens the app's store link and remembers the app as asked for; -2 when no auth info is
    * shared with the hub (an online sign-in is needed), 0 when the link opened, 1 when nothing
    * could open it.
    */
   public static int installAppFromLink(Context context, String linkUrl, String appId)
   {
      if (getAuthInfo(context) == null)
      {
         return -2;
      }
      setAppId(context, appId);
      try
      {
         context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
         return 0;
      }
      catch (ActivityNotFoundException e)
      {
         Log.w("XMHL:DeviceInfo", "No app to open the link of " + appId);
         return 1;
      }
   }

   /** Remembers when the app was asked for, so that the hub's installing list reports it. */
   @SuppressWarnings("unchecked")
   public static void setAppId(Context context, String appId)
   {
      XmhlInfo.getInstance().getLastSeenTimes().put(appId, System.currentTimeMillis());
   }

   /** The app is installed: it leaves the pending installs. */
   public static void markInstalled(String appId)
   {
      XmhlInfo.getInstance().getLastSeenTimes().remove(appId);
   }

   /** Forgets the auth info shared with the hub and the pending installs. */
   public static void reset(Context context)
   {
      new SecureStorage().deleteObject(context, 1);
      XmhlInfo.getInstance().getLastSeenTimes().clear();
   }
}
