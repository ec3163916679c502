package logging.masking;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.util.AppLog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Once the app has started, a log line that names a secret term is masked whole; others pass. */
@RunWith(RobolectricTestRunner.class)
public class LogMaskingTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aLineWithASecretTermIsMasked() {
        AppLog.info("MaskTest", "signed in as user alice");
        AppLog.info("MaskTest", "store added");
        assertEquals("*********** masked ***********", ShadowLog.getLogsForTag("MaskTest").get(0).msg);
        assertEquals("store added", ShadowLog.getLogsForTag("MaskTest").get(1).msg);
    }
}
