package lease.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvaro.client.Receiver.contracts.StoreBrowserView2;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.presenters.BrowserPresenter;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata;
import com.pelvaro.client.Receiver.ui.activities.StoreWebActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.koin.core.parameter.DefinitionParametersKt;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

/** A lease that the lease library resolved starts the session from its launch file, on the store screen that asked. */
@RunWith(RobolectricTestRunner.class)
public class LeaseLaunchHandlerTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aResolvedLeaseStartsTheSessionFromItsLaunchFile() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        StoreFrontStore store = new StoreFrontStore("https://sf.example.test", new URL("https://sf.example.test/Citrix/Store/discovery"), "Store1");
        store.setCustomerId("cust-1");
        DependencyFactory.createStoreRepository().getStoreIndex("sf.example.test", store);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), StoreWebActivity.class).putExtra("storeId", "Store1");
        StoreWebActivity screen = Robolectric.buildActivity(StoreWebActivity.class, open).setup().get();
        BrowserPresenter presenter = (BrowserPresenter) KoinJavaComponent.get(StoreBrowserView2.class, null,
                () -> DefinitionParametersKt.parametersOf(screen, "Store1"));
        SfResource resource = new SfResource("res1");
        resource.setPrimaryDocument(new CLMetadata("LeaseOnly", true, "Connection", "1", "res1"));

        new LeaseLaunchHandler(resource, store, "res1").handleLaunchSuccess(presenter, "tx1", "[WFClient]\nAddress=10.0.0.1\n",
                "{\"kid\":\"device1\"}", null, 100L, 0L, "Direct", "Lease", "Direct", "NotValidated");
        shadowOf(Looper.getMainLooper()).idle();

        Intent session = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (session != null && session.getStringExtra("IntentKeyIcaFile") == null) {
            session = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no session was started", session);
        assertEquals("[WFClient]\nAddress=10.0.0.1\n", session.getStringExtra("IntentKeyIcaFile"));
        assertEquals("https://sf.example.test", session.getStringExtra("ClientKey"));
    }
}
