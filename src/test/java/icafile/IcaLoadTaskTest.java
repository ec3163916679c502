/*
 * Checks IcaLoadTask under Robolectric in two ways. The first test serves an ICA launch file
 * through a shadow ContentResolver at a content URI, runs the task and expects a result typed as
 * ICA whose getFileName value is the file's whole text. The second test feeds classify blank,
 * null, XML and plain text and checks which file kind each one maps to.
 */
package icafile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.net.Uri;


import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IcaLoadTaskTest {
    private static final String ICA = "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\nDesktop=\r\n[Desktop]\r\nAddress=127.0.0.1:1494\r\n";

    @Test
    public void readsAnIcaFileBehindAUriAndHandsOnItsText() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://downloads/launch.ica");
        Shadows.shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream(ICA.getBytes(StandardCharsets.UTF_8)));
        IcaLoadParams params = new IcaLoadParams();
        params.setContentResolver(resolver);
        params.setUri(uri);
        AtomicReference<IcaLoadResult> seen = new AtomicReference<>();

        // Runnable::run as the executor does the work on the calling thread instead of a pool.
        // Idling the main looper afterwards lets anything the task posted to the main thread run
        // before seen is read.
        new IcaLoadTask(seen::set).executeOnExecutor(Runnable::run, params);
        ShadowLooper.idleMainLooper();

        assertEquals(FileType.FILE_TYPE_ICA, seen.get().getFileType());
        assertEquals(ICA, seen.get().getFileName());
    }

    @Test
    public void tellsFileKindsApart() {
        assertEquals(FileType.FILE_TYPE_INVALID, IcaLoadTask.classify("  ").getFileType());
        // Null input still yields a result, with a null getFileName, rather than an exception.
        assertNull(IcaLoadTask.classify(null).getFileName());
        assertEquals(FileType.FILE_TYPE_SERVICE_RECORD, IcaLoadTask.classify("<?xml version=\"1.0\"?><Services/>").getFileType());
        assertEquals(FileType.FILE_TYPE_RSA, IcaLoadTask.classify("<TKNBatch></TKNBatch>").getFileType());
        assertEquals(FileType.FILE_TYPE_INVALID_XML, IcaLoadTask.classify("<html/>").getFileType());
        // A bare [WFClient] header with LF line ends is expected to count as unknown. The fuller
        // CRLF file of the first test is reported as ICA by the load path.
        assertEquals(FileType.FILE_TYPE_UNKNOWN, IcaLoadTask.classify("[WFClient]\nVersion=2").getFileType());
    }
}
