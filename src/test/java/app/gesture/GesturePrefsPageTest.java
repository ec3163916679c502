/*
 * Checks GesturePrefsPage with a real activity. createView inflates the page and bindView wires
 * the gesture switch. The switch shows checked when nothing is stored, and turning it off writes
 * false under GesturePrefsKey in the GesturePrefsFile multiprocess preferences.
 */
package app.gesture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GesturePrefsPageTest {

    @Test
    public void pageShowsTheGestureSwitchOnAndSavesItsChange() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GesturePrefsPage page = new GesturePrefsPage();

        View view = page.createView(activity.getLayoutInflater());
        page.bindView(view, activity);
        CompoundButton gestureSwitch = view.findViewById(R.id.gestureSwitch);
        assertNotNull(gestureSwitch);
        // Nothing stored yet: the prompt is on by default.
        assertTrue(gestureSwitch.isChecked());

        // No further call follows, so the change must be saved by the switch's own listener for
        // the read below to see it.
        gestureSwitch.setChecked(false);

        // The read defaults to true, so only a stored false passes.
        assertFalse(MultiprocessPreferenceHelper.INSTANCE
                .getPreferences(activity.getApplicationContext(), "GesturePrefsFile")
                .getBoolean("GesturePrefsKey", true));
    }
}
