/*
 * Shows a dialog that cannot be cancelled while a daemon timer retries an action every 30 seconds.
 * After maxAttempts ticks, the timer runs the give-up action, dismisses the dialog and shows a
 * toast. showRetry wires the negative button and the timer to the same give-up action. Every path
 * that ends the dialog, through dismiss, cancels the timer.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class RetryDialog extends BaseDialog
{
    /**
     * Ticks fire at once and then every 30 seconds. Ticks 1 to 19 run the retry, and tick 20,
     * about 570 seconds in, gives up.
     */
    private int maxAttempts = 20;
    private Timer timer = null;

    public RetryDialog(Context context, LayoutInflater inflater)
    {
        super(context, inflater);
        setCancelable(false);
    }

    private void scheduleRetry(final Runnable retryAction, final Runnable giveUpAction)
    {
        // Cancels any earlier schedule so that a second showRetry does not leave two timers
        // ticking.
        cancelTimer();
        // Daemon timer: its thread does not keep the process alive.
        this.timer = new Timer(true);
        this.timer.scheduleAtFixedRate(new TimerTask()
        {
            // Counted per task, so every new schedule starts again from zero.
            private int count = 0;

            private void showMaxIntervalToast()
            {
                Toast.makeText(RetryDialog.this.context, RetryDialog.this.context.getString(R.string.retry_max_interval_toast), Toast.LENGTH_LONG).show();
            }

            @Override
            public void run()
            {
                this.count += 1;
                if (this.count < RetryDialog.this.maxAttempts)
                {
                    retryAction.run();
                    return;
                }
                giveUpAction.run();
                // dismiss cancels the timer, so no tick follows the give-up.
                RetryDialog.this.dismiss();
                // The tick runs on the timer thread, so the toast is posted to the UI thread of
                // the current activity. It is skipped when there is no current activity.
                if (CitrixApplication.getApplication().getCurrentActivity() == null) {
                    return;
                }
                CitrixApplication.getApplication().getCurrentActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showMaxIntervalToast();
                    }
                });
            }
        }, 0L, 30000L);
    }

    /**
     * The field is not reset, so calling this again cancels the same timer again.
     */
    public void cancelTimer()
    {
        if (this.timer != null) {
            this.timer.cancel();
        }
    }

    /**
     * The negative button runs giveUpAction, and the timer gets the runnables swapped:
     * retryAction retries and giveUpAction runs at the limit, so giving up does the same as
     * pressing the button.
     */
    public void showRetry(String title, String message, int negativeButtonTextId, Runnable giveUpAction, Runnable retryAction)
    {
        setTitle(title);
        setMessage(message);
        setNegativeButton(negativeButtonTextId);
        show(new RetryButtonListener(new WeakReference<>(this), giveUpAction), false);
        scheduleRetry(retryAction, giveUpAction);
    }

    @Override
    public void dismiss()
    {
        // The timer is stopped before the dialog goes away, so no retry runs against a dismissed
        // dialog.
        cancelTimer();
        super.dismiss();
    }

    private class RetryButtonListener
            extends BaseDialog.WeakButtonListener
    {
        private final Runnable action;

        RetryButtonListener(WeakReference<BaseDialog> dialog, Runnable action)
        {
            super(dialog);
            this.action = action;
        }

        @Override
        public void onNegativeClick(DialogInterface dialog, int which)
        {
            super.onNegativeClick(dialog, which);
            // Runs the give-up action before closing the dialog. The dialog's dismissal then stops
            // the timer.
            this.action.run();
            dialog.dismiss();
        }
    }
}
