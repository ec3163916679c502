/*
 * Starts the session engine each time this activity gets an intent, both the one that created it
 * and any later one delivered to the running instance, by configuring the shared session manager
 * and then launching.
 */
package com.pelvaro.hdx.client.gui.launcherActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.logging2.Logger2;
import sessionservice.SessionManager;

public class HDXEngineLauncherActivity extends Activity {

   /**
    * The manager gets the application and context before launch is called with the given activity
    * and intent.
    */
   private void startEngine(Activity activity, Intent launcherIntent) {
      SessionManager sessionManager = SessionManager.getInstance();
      sessionManager.setApplication(getApplication());
      sessionManager.init(getApplicationContext());
      SessionManager.launch(activity, launcherIntent);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Logger2.debug("HDX_Performance", "LaunchSessionStart: " + System.currentTimeMillis());
      Logger2.trace("LaunchReceiverViewActivity");
      super.onCreate(savedInstanceState);

      startEngine(this, getIntent());
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      startEngine(this, intent);
   }
}
