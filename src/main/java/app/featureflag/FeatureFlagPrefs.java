/*
 * Keeps feature flag booleans in a private SharedPreferences file. That file can be wiped, guided
 * by a marker kept in multiprocess preferences.
 */
package app.featureflag;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;

import app.logging2.Logger2;

/*
Helper class for storing values persistently
*/
public class FeatureFlagPrefs {

    private static String tag = "FeatureFlagUtil";
    private static String clearPrefsKey = "clear_feature_flag_preferences";
    private static String featurePrefsName = "HDXFeatureFlagData";
    private static String multiprocessPrefsName = "ClearFeatureFlag";


    public static void clearFeatureFlags(Context context) {
        MultiprocessPreferences multiPrefs = MultiprocessPreferenceHelper.getPreferences(context, multiprocessPrefsName);
        // The marker defaults to true, so the first call clears the file and sets it false. Later
        // calls do nothing until the marker is set true again.
        boolean clear = multiPrefs.getBoolean(clearPrefsKey, true);
        if (clear) {
            Logger2.info(tag, "Clearing feature flag preferences");
            multiPrefs.putBoolean(clearPrefsKey, false);

            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.clear();
            // apply writes in the background, while storeFlag uses commit, which writes before it
            // returns.
            editor.apply();
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app; FeatureFlagManager reads the same file to fill
        // its cache.
        return context.getSharedPreferences(featurePrefsName, Context.MODE_PRIVATE);
    }

    public static void storeFlag(Context context, String flagname, Boolean flagvalue) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putBoolean(flagname, flagvalue);
                prefsEditor.commit();
            }
        }
    }
}
