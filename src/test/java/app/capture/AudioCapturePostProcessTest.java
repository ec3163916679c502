package app.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import app.files.FileEntry;

/**
 * A recording the host asked for, copied to the app's folder as MobileVirtualChannelHost does, is
 * post-processed: its format from the extension, its duration in seconds, a metadata file beside it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioCapturePostProcessTest {

    @Test
    public void anMp3RecordingIsReportedWithItsFormatDurationAndMetadata() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File recording = new File(folder, "1f.mp3");
        Files.write(recording.toPath(), new byte[] {1, 2, 3, 4});
        ShadowMediaMetadataRetriever.addMetadata(recording.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2600");
        ShadowMediaMetadataRetriever.addMetadata(recording.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "audio/mpeg");
        AtomicReference<CapturedAudioProperties> reported = new AtomicReference<>();
        AtomicReference<CapturedFiles> files = new AtomicReference<>();

        new PostProcessAudioCaptureTask(new AudioCaptureListener() {
            public void onAudioCaptureComplete(int errorCode, int statusMessage, CapturedFiles captured, CapturedAudioProperties properties) {
                files.set(captured);
                reported.set(properties);
            }

            public void onAudioCaptureError(int errorCode, int statusMessage) {
            }
        }).execute(new FileEntry(31, recording.getAbsolutePath(), folder));
        for (int i = 0; i < 3000 && reported.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, reported.get().getEncoding());
        assertEquals(3, reported.get().getDuration());
        assertEquals(4, reported.get().getFileSize());
        String metadata = new String(Files.readAllBytes(new File(folder, "1f_metadata.txt").toPath()), "UTF-8");
        assertTrue(metadata, metadata.startsWith("Capture ID: 1f") && metadata.contains("Duration: 2600 ms"));
        assertTrue(files.get().getCaptureFilePath(), files.get().getCaptureFilePath().endsWith("1f.mp3"));
    }

    /** A recording the retriever cannot read ends in the listener's error call, not in a dead task. */
    @Test
    public void anUnreadableRecordingIsReportedAsAnError() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File recording = new File(folder, "20.mp3");
        Files.write(recording.toPath(), new byte[] {1, 2, 3, 4});
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(recording.getAbsolutePath()),
                new IllegalArgumentException("setDataSource failed"));
        AtomicInteger error = new AtomicInteger(-1);

        new PostProcessAudioCaptureTask(new AudioCaptureListener() {
            public void onAudioCaptureComplete(int errorCode, int statusMessage, CapturedFiles captured, CapturedAudioProperties properties) {
            }

            public void onAudioCaptureError(int errorCode, int statusMessage) {
                error.set(errorCode);
            }
        }).execute(new FileEntry(32, recording.getAbsolutePath(), folder));
        for (int i = 0; i < 3000 && error.get() == -1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(3, error.get());
    }
}
