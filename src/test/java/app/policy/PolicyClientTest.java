/*
 * Checks that the policy client lets through only store URLs named in the managed app
 * restrictions, and that it follows a change to them. The restrictions shadow is seeded with a
 * nested bundle. The real PolicyService is built and its binder is registered with Robolectric, so
 * the client's bind reaches it. Answers come through RxJava TestObservers, and the main looper is
 * idled before any assertion so the service connection and the answers can run. A change to the
 * restrictions takes effect here only after the service's receiver is fired by hand.
 */
package app.policy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;

import com.pelvaro.Receiver.managepolicy.PolicyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import io.reactivex.observers.TestObserver;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PolicyClientTest {

    /**
     * Builds the nested shape handed to the device: a "v1" bundle holding a "stores" array of
     * bundles, here one store whose "url" is the given value.
     */
    private static Bundle restrictionsWithStore(String url) {
        Bundle store = new Bundle();
        store.putString("url", url);
        Bundle v1 = new Bundle();
        v1.putParcelableArray("stores", new Parcelable[]{store});
        Bundle all = new Bundle();
        all.putParcelable("v1", v1);
        return all;
    }

    @Test
    public void managedStoresDecideWhichStoreUrlsPassAndFollowChanges() {
        Application app = RuntimeEnvironment.getApplication();
        RestrictionsManager restrictions = (RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE);
        // Set before the service is built, so anything it reads at creation already lists only the
        // a host.
        shadowOf(restrictions).setApplicationRestrictions(restrictionsWithStore("https://a.example.com/"));
        PolicyService service = Robolectric.buildService(PolicyService.class).create().get();
        // Without this mapping Robolectric has no service for the client's bind; the binder from
        // onBind is what the client connects to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PolicyService.class), service.onBind(null));
        PolicyClient client = PolicyClient.getInstance(app);

        TestObserver<Boolean> listed = client.checkStores(Collections.singletonList("https://a.example.com/")).test();
        TestObserver<Boolean> other = client.checkStores(Collections.singletonList("https://b.example.com/")).test();
        // Nothing is asserted until the looper has run the bind and the posted answers.
        shadowOf(Looper.getMainLooper()).idle();
        // The listed URL passes and an unlisted host yields false, and each stream completes
        // rather than erroring.
        listed.assertValue(true).assertComplete();
        other.assertValue(false).assertComplete();

        // The service's receiver reloads the restrictions when the device says they changed.
        shadowOf(restrictions).setApplicationRestrictions(restrictionsWithStore("https://b.example.com/"));
        // Calling onReceive directly delivers the broadcast without the system, so the receiver's
        // work starts before the next check.
        service.restrictionsReceiver.onReceive(app, new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        TestObserver<Boolean> changed = client.checkStores(Collections.singletonList("https://b.example.com/")).test();
        shadowOf(Looper.getMainLooper()).idle();
        // The b host, refused earlier, now passes because the reloaded list names it.
        changed.assertValue(true);
    }
}
