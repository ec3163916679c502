/*
 * Checks the start as a device makes it. The Application that Robolectric builds from the manifest
 * must be the one that CitrixApplication.getApplication returns. The MAIN/LAUNCHER query must
 * resolve first to SplashActivity, and that activity, once set up, must hold a splash_status view.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.activities.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The start as a device runs it: the manifest's Application, then the activity marked as launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Stops Koin and clears its holder after each test, so the next test's application start can
     * begin Koin afresh.
     */
    @After public void stop() { koin.context.KoinTestReset.stop(); }

    @Test
    public void bootsTheApplicationAndShowsTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, CitrixApplication.getApplication());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        Activity launcher = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        assertNotNull(launcher.findViewById(R.id.splash_status));
    }
}
