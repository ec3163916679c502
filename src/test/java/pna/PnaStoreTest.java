package pna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.ui.activities.DialogActivity;
import com.pelvaro.client.Receiver.usecases.StoreLaunchUseCase;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.LoginParamsResponse;
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.Response;
import storehost.StoreHost;

/** The legacy PNAgent store: added by its address (detection finds its config), its apps listed after the log-on prompt, an ICA file fetched, a favourite marked. */
@RunWith(RobolectricTestRunner.class)
public class PnaStoreTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    /** Runs a use case as the app does and waits for its answer, filling the log-on prompt if one comes. */
    private <R extends UseCase.UseCaseResponse> R run(UseCase<?, R> useCase, UseCase.UseCaseRequest request) throws Exception {
        AtomicReference<R> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute((UseCase) useCase, request, new UseCase.UseCaseCallback<R>() {
            @Override
            public void onSuccess(R response) {
                result.set(response);
                done.countDown();
            }

            @Override
            public void onError(R response) {
                result.set(response);
                done.countDown();
            }
        });
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(DialogActivity.class.getName())) {
                Robolectric.buildActivity(DialogActivity.class, next).setup();
            }
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                fillLogOn(dialog);
            }
        }
        return result.get();
    }

    private void fillLogOn(AlertDialog dialog) {
        android.view.ViewGroup root = (android.view.ViewGroup) dialog.getWindow().getDecorView();
        java.util.List<EditText> fields = new java.util.ArrayList<>();
        collect(root, fields);
        for (EditText field : fields) {
            field.setText("Password".contentEquals(field.getHint()) ? "s3cret" : "alice");
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void collect(android.view.View view, java.util.List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void addingAPnaStoreListsItsAppsFetchesAnIcaFileAndKeepsAFavourite() throws Exception {
        String address = host.baseUrl() + "Citrix/Legacy/";
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(address, false, RuntimeEnvironment.getApplication());
        LoginParamsResponse added = run(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(address, null, true, true));
        assertNotNull(added);
        assertEquals(String.valueOf(added.getError()), ResponseType.STORE_LOADED, added.getResponseType());
        PnaStore store = (PnaStore) added.getStore();
        assertEquals(2, store.getResources().size());

        UseCase ica = DependencyFactory.createPnaIcaDownloader();
        ResolvedStoreRequest request = DependencyFactory.createResolvedStoreRequest(DependencyFactory.createStoreTask(ica, address, store));
        Resource notepad = store.getResources().get(0);
        request.setResource(notepad);
        ErrorResponseWithDetails fetched = (ErrorResponseWithDetails) run(ica, request);
        assertEquals(String.valueOf(fetched.getErrorType()), ResponseType.ICA_FOUND, fetched.getResponseType());
        // The fetched ICA text is kept on the resource.
        assertTrue(notepad.getTypeName(), notepad.getTypeName().contains("InitialProgram=#Notepad"));

        // Marking it favourite keeps it in the store's favourites; unmarking takes it out.
        assertEquals(ResponseType.PNA_SUBSCRIPTION_SUCCESSFULL, favourite(address, store, notepad, true).getResponseType());
        assertTrue(DependencyFactory.getResourceStorage().getResources(store, store.getSessionName()).contains(notepad));
        assertEquals(ResponseType.PNA_SUBSCRIPTION_SUCCESSFULL, favourite(address, store, notepad, false).getResponseType());
        assertTrue(DependencyFactory.getResourceStorage().getResources(store, store.getSessionName()).isEmpty());
    }

    private Response favourite(String address, PnaStore store, Resource resource, boolean add) throws Exception {
        UseCase subscription = DependencyFactory.createPnaUpdateSubscriptionUseCase();
        ResolvedStoreRequest request = DependencyFactory.createResolvedStoreRequest(DependencyFactory.createStoreTask(subscription, address, store));
        request.setResource(resource);
        request.setAutoSelect(add);
        return (Response) run(subscription, request);
    }
}
