package nordevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.hdx.client.util.ActivityHolder;
import com.pelvaro.common.uihdx.brirotia.ui.activities.RapidScannerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import brirotia.BriroTiaManager;

/**
 * Rapid scan from the session toolbar's scan button: the camera's photo goes to the crop screen,
 * the cropped page joins the scanner's grid, and the scan button saves it as a PDF.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RapidScanTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    /** What the camera or the crop screen does: writes a picture where the request's uri points. */
    private static void writePicture(Activity activity, Uri output, Bitmap.CompressFormat format) throws Exception {
        Bitmap page = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            page.compress(format, 90, out);
        }
    }

    /** Scans one page from the session toolbar and saves it in the format at this index of the choice. */
    private static File[] scanOnePageAndSave(int format, String suffix) throws Exception {
        // FileProvider keeps an authority's roots for the process: a device's files folder stays, each test's is new.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        ShadowEnvironment.addExternalDir("external");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        AppCompatActivity session = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        View toolbar = session.getLayoutInflater().inflate(R.layout.session_toolbar, null);
        BriroTiaManager.BriroTiaHelper.setupButton(toolbar, hint -> v -> true, new RelativeLayout(session), new ActivityHolder() {
            @Override public Activity getActivity() { return session; }
            @Override public void release() { }
        }, session);
        toolbar.findViewById(R.id.briroTiaButton).performClick();
        Intent open = shadowOf(session).getNextStartedActivity();
        assertEquals(RapidScannerActivity.class.getName(), open.getComponent().getClassName());

        RapidScannerActivity scanner = Robolectric.buildActivity(RapidScannerActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        writePicture(scanner, capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), Bitmap.CompressFormat.PNG);
        shadowOf(scanner).receiveResult(capture.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(crop.intent.getData(), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        writePicture(scanner, crop.intent.getParcelableExtra("output"), Bitmap.CompressFormat.JPEG);
        shadowOf(scanner).receiveResult(crop.intent, Activity.RESULT_OK, null);
        assertEquals(1, BriroTiaHolder.Companion.requireCallbacks().getCroppedItems().size());
        assertEquals(View.VISIBLE, scanner.briroTiaRecyclerView.getVisibility());

        scanner.binding.cardContent.actionButton.performClick();
        AlertDialog formats = (AlertDialog) ShadowDialog.getLatestDialog();
        formats.getListView().performItemClick(null, format, format);

        File documents = new File(Environment.getExternalStorageDirectory(), "AcmeBriroTiaDocuments");
        for (int i = 0; i < 600 && BriroTiaHolder.Companion.requireCallbacks().getCroppedItems().size() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, BriroTiaHolder.Companion.requireCallbacks().getCroppedItems().size());
        File[] saved = documents.listFiles((dir, name) -> name.endsWith(suffix));
        assertEquals(1, saved.length);
        return saved;
    }

    @Test
    public void aCroppedPhotoIsSavedAsPdf() throws Exception {
        File[] saved = scanOnePageAndSave(0, ".pdf");
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void aCroppedPhotoIsSavedAsJpeg() throws Exception {
        File[] saved = scanOnePageAndSave(1, ".jpeg");
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
