package app.logging2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.pelvaro.hdx.client.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoggersTest {

    private static List<ShadowLog.LogItem> logs(String tag) {
        return ShadowLog.getLogsForTag(tag);
    }

    // The engine's static logger reaches android.util.Log through AppLog at the level its name says.
    @Test
    public void staticLoggerWritesAtItsLevel() {
        Logger2.error("Engine", "failed", new IllegalStateException("boom"));
        Logger2.debug("Engine", "100% done");
        assertEquals(Log.ERROR, logs("Engine").get(0).type);
        assertEquals("boom", logs("Engine").get(0).throwable.getMessage());
        assertEquals(Log.DEBUG, logs("Engine").get(1).type);
        assertEquals("100% done", logs("Engine").get(1).msg);
    }

    // A LogHelper logger writes its prefix and message only at levels that the tag lets through;
    // createLoggerOrDiscard decides once, when it is made.
    @Test
    public void engineLoggersFollowTheTagLevel() {
        ShadowLog.setLoggable("HDX", Log.INFO);
        LogHelper.createLogger(Log.DEBUG, 64L, "Net.").log("hidden");
        LogHelper.createLogger(Log.INFO, 64L, "Net.").log("shown");
        LogHelper.Logger discarded = LogHelper.createLoggerOrDiscard(Log.DEBUG, 64L, "Gone.");
        ShadowLog.setLoggable("HDX", Log.VERBOSE);
        discarded.log("still dropped");
        assertEquals(1, logs("HDX").size());
        assertEquals("Net.shown", logs("HDX").get(0).msg);
        assertEquals(Log.VERBOSE, LogHelper.getLogLevel());

        LogHelper.initializeLib("MediaCodec", 1L << 34);
        ShadowLog.setLoggable("MediaCodec", Log.ERROR);
        assertTrue(LogHelper.isLevelEnabled(Log.ERROR, 1L << 34));
        assertTrue(!LogHelper.isTraceEnabled(1L << 34));
    }
}
