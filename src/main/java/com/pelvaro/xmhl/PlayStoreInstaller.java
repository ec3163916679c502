/*
 * Opens the store's details page for a package by launching a view intent on a market URI. The
 * second method reuses it with a fixed package name. A null context is only logged, while a
 * missing store app surfaces as ActivityNotFoundException.
 */
package com.pelvaro.xmhl;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class PlayStoreInstaller
{
   /**
    * Opens the Play Store details page for the given package.
    * @param context
    * @param packageName
    * @throws ActivityNotFoundException
    */
   protected static void goToPlayStore(Context context, String packageName) throws ActivityNotFoundException
   {
      if (context == null)
      {
         Log.d("XMHL:Installer", "Received null context for goToPlayStore()");
         return;
      }

      Log.d("XMHL:Installer", "goToPlayStore: " + packageName);
      Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
      playStoreIntent.setData(Uri.parse("market://details" + "?id=" + packageName));
      // NEW_TASK lets a non-activity context start this activity.
      playStoreIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(playStoreIntent);
   }
   
   protected static void goToEnterpriseStore(Context context) throws ActivityNotFoundException
   {
      goToPlayStore(context, "com.zenprise");
   }
}
