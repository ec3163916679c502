/*
 * Picks and wires the gesture preference screen inside a preferences dialog. createView checks the
 * device for distinct multitouch and tablet size, and chooseLayout maps those two flags to one of
 * four layouts. bindView then loads one boolean from a multiprocess preference file into the
 * switch and writes each later toggle back to the same key. configureDialog lets a tap outside
 * close the dialog.
 */
package app.gesture;

import androidx.appcompat.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import app.prefs.BasePrefsPage;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences;

import display.DeviceUtils;

public class GesturePrefsPage extends BasePrefsPage {


    @Override
    public int getLayoutResId() {
        return R.string.gesturePrefsTitle;
    }

    @Override
    public View createView(LayoutInflater inflater) {
        Context context = inflater.getContext();
        PackageManager pm = context.getPackageManager();
        boolean isMultiTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
        boolean isLargeScreen = DeviceUtils.isTablet(context);
        int layoutId = chooseLayout(isMultiTouch, isLargeScreen);
        // The view is inflated with no parent, so the caller is expected to attach it, for example
        // as dialog content.
        return inflater.inflate(layoutId, null);
    }

    private static void saveGesturePref(MultiprocessPreferences prefs, CompoundButton v, boolean checked) {
        prefs.putBoolean("GesturePrefsKey", checked);
    }

    @Override
    public void bindView(View view, Activity activity) {
        CompoundButton switchView = view.findViewById(R.id.gestureSwitch);
        MultiprocessPreferences prefs = MultiprocessPreferenceHelper.getPreferences(activity.getApplicationContext(), "GesturePrefsFile");
        // The default of true means the switch shows on until the user first turns it off.
        boolean isOn = prefs.getBoolean("GesturePrefsKey", true);
        // The state is set before the listener is attached, so this initial setChecked does not
        // trigger a write of the value just read.
        switchView.setChecked(isOn);
        switchView.setOnCheckedChangeListener((v, checked) -> saveGesturePref(prefs, v, checked));
    }


    @Override
    public void configureDialog(AlertDialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
    }

    @Override
    public void onDialogShown(AlertDialog dialog) {
    }

    /**
     * Multitouch picks the layout family and screen size picks the variant; for example, (true,
     * false) returns gesture_prefs_multitouch_small.
     */
    public int chooseLayout(boolean isMultiTouch, boolean isLargeScreen) {
        if (isMultiTouch) {
            return isLargeScreen ? R.layout.gesture_prefs_multitouch_large : R.layout.gesture_prefs_multitouch_small;
        } else {
            return isLargeScreen ? R.layout.gesture_prefs_single_large : R.layout.gesture_prefs_single_small;
        }
    }

}
