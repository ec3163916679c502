/*
 * Reacts to content changes by flushing stored analytics events through the shared
 * PayloadFormationHelper singleton. Both onChange overloads end in the two-argument form, which
 * ignores the URI and runs the flush on a new thread.
 */
package analytics;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.pelvaro.client.Receiver.util.AppLog;

public class CasChangeObserver extends ContentObserver {

    /**
     * Fetched once at class load and shared by every observer instance.
     */
    private static PayloadFormationHelper cas = PayloadFormationHelper.getInstance();

    private static void refreshCache() {
        cas.flushStoredEvents();
    }

    public CasChangeObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // A new thread is started for each change, so the handler thread never waits on the flush.
        AppLog.info(CasContentObserver, "In onChange of Content Observer");
        (new Thread(() -> CasChangeObserver.this.refreshCache())).start();
    }

   private static final String CasContentObserver= "CasContentObserver";
}
