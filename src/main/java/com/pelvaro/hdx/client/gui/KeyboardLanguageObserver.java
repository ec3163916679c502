/*
 * Content observer that acts only when the host's current input language differs from the last one
 * recorded. A new language is stored on the host and reported to analytics when non-empty. It also
 * restarts keyboard input when both the local IME profile property and the keyboard language sync
 * feature flag are on.
 */
package com.pelvaro.hdx.client.gui;

import android.database.ContentObserver;
import android.os.Handler;

import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import analytics.AnalyticsTracker;
import app.featureflag.FeatureFlagManager;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

class KeyboardLanguageObserver extends ContentObserver {
   final SessionLayoutCreator creator;

   KeyboardLanguageObserver(SessionLayoutCreator creator, Handler handler) {
      super(handler);
      this.creator = creator;
   }

   @Override
   public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      String language = this.creator.host.currentInputLanguage();
      // currentInputLanguage must return non-null, because equals is called on it. Repeated
      // notifications with an unchanged language do nothing.
      if (!language.equals(this.creator.host.lastKeyboardLanguage)) {
         this.creator.host.lastKeyboardLanguage = language;
         if (!this.creator.host.lastKeyboardLanguage.isEmpty()) {
            AnalyticsTracker.getInstance()
               .trackEvent("Keyboard_Language_Android", "Keyboard_Language_Category", this.creator.host.lastKeyboardLanguage);
         }

         // The profile property defaults to false when absent, and the feature flag lookup passes
         // TRUE as its default.
         if (PropertySource.PropertyReader.getBoolean(
                 this.creator.properties,
            ICAProfile.localImeKey,
            false
         )
            && FeatureFlagManager.getInstance()
            .isFeatureEnabled(
               this.creator.host.getString(R.string.featureKeyboardLanguageSync), Boolean.TRUE
            )) {
            this.creator.keyboardController.restartInput();
         }
      }
   }
}
