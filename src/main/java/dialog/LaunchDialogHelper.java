package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import logon.LogonDialogCallback;

/**
 * The logon progress dialog that a launch shows while the host logs the user on: the session's
 * TUI channel starts, updates and stops it. A UI message whose progress is complete (100, as the
 * channel reads one without a progress bar) ends the logon: the dialog closes and calls the first
 * listener; cancelling it (the user gave up waiting) calls the second as well. The channel's stop
 * (the session ended) closes it without either. Calls may come from any thread; the dialog is
 * handled on the main thread.
 */
public class LaunchDialogHelper implements LogonDialogCallback {
    private final Context context;
    private final Bitmap splash;
    private final DialogInterface.OnDismissListener onDismissed;
    private final DialogInterface.OnDismissListener onCancelled;
    private final boolean enabled;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private volatile boolean showing;

    public LaunchDialogHelper(Context context, Bitmap splash, DialogInterface.OnDismissListener onDismissed,
                              DialogInterface.OnDismissListener onCancelled, boolean enabled) {
        this.context = context;
        this.splash = splash;
        this.onDismissed = onDismissed;
        this.onCancelled = onCancelled;
        this.enabled = enabled;
    }

    public boolean isDialogShowing() {
        return showing;
    }

    @Override
    public void start() {
        if (!enabled) {
            return;
        }
        showing = true;
        handler.post(() -> {
            if (dialog != null || !showing) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(R.string.progressMessage)
                    .setCancelable(true);
            if (splash != null) {
                builder.setIcon(new BitmapDrawable(context.getResources(), splash));
            }
            dialog = builder.create();
            dialog.setOnCancelListener(onCancelled::onDismiss);
            dialog.setOnDismissListener(d -> {
                showing = false;
                dialog = null;
                onDismissed.onDismiss(d);
            });
            dialog.show();
        });
    }

    @Override
    public void update(String appName, String status, int progress) {
        handler.post(() -> {
            if (dialog == null) {
                return;
            }
            if (progress >= 100) {
                dialog.dismiss();
                return;
            }
            if (appName != null) {
                dialog.setTitle(appName);
            }
            String text = status != null ? status : context.getString(R.string.progressMessage);
            dialog.setMessage(text + " (" + progress + "%)");
        });
    }

    @Override
    public void stop() {
        handler.post(() -> {
            showing = false;
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        });
    }
}
