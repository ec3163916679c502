package com.pelvaro.hdx.client.gui.windowmanager.clientdialog;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.hdx.client.session.Session;

import java.util.Iterator;
import java.util.Map;

import dialogs.QueuedDialog;
import dialogs.SimpleDialog;
import app.logging2.Logger2;
import app.session.SessionManagerClient;

public class DialogActivity extends AppCompatActivity {
    private int pendingCount = 0;  //number of dialogs being shown
    private DialogQueue dialogQueue;
    private DialogActivity self;
    private Session session = null;
    private boolean resumed = false;

    private void showSimpleDialog(SimpleDialog sd) {
        sd.show(this);
    }

    /**
     * shows the queued dialogs
     */
    private void scheduleQueue() {
        showQueuedDialogs();
    }
    /**
     * Synchronized because it is reached from onResume and from queue-update runnables.
     */
    private synchronized void showQueuedDialogs()
    {
        if (resumed) {
            // The queue is filled from other threads (DialogQueue.enqueue); both sides lock it.
            synchronized (dialogQueue.queue) {
                // Entries are removed as they are taken, so each queued dialog is shown at most once;
                // dismissed ones are dropped silently.
                Iterator<Map.Entry<Long, QueuedDialog>> iter = dialogQueue.queue.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<Long, QueuedDialog> entry = iter.next();
                    iter.remove();
                    QueuedDialog dlg = entry.getValue();
                    if (dlg.dismissed) {//if cancelled before it was shown
                        continue;
                    }
                    //initiate the popup on the activity UI thread
                    if (dlg instanceof ClientAlertDialog) {
                        ((ClientAlertDialog) dlg).show(this);
                    } else if (dlg instanceof SimpleDialog) {
                        showSimpleDialog((SimpleDialog) dlg);
                    } else {
                        ((ClientProgressDialog) dlg).show(this);

                    }
                    // Each shown dialog must later call onDialogDismissed, or the activity never
                    // finishes.
                    pendingCount++;
                }
            }
        }
        //nothing is being shown, so close the activity
        if (pendingCount <= 0) {
            finish();
        }
    }

    /**
     * Called when a Dialog is dismissed. We do not need to know what Dialog this is but simply that it is/a has been dismissed. When no dlgs
     * remain shown the activity finishes.
     */
    public void onDialogDismissed() {
        // Predecrement; extra dismiss calls drive the count below zero and still finish.
        if (--pendingCount <= 0) {
            finish();
        }
    }

    public void onQueueUpdated() {
        self.runOnUiThread(() -> scheduleQueue());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives session id 0.
        int id = getIntent().getIntExtra("session_id", 0);         //get the session that owns this dialog
        session =  SessionManagerClient.getInstance().getSessionConnection(String.valueOf(id));
        dialogQueue = session.getWindowManager().getDialogManager();
        // Registers this activity so the queue can route later updates here instead of launching a
        // new one.
        dialogQueue.setActivity(this);
        self = this;

        // An empty queue at creation means there is nothing to show, so the activity closes at
        // once.
        if (dialogQueue.queue.size() == 0) {
            Logger2.error("", "Error state: Dialog queue size is 0, but activity started");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // queued dialogs are only shown while the activity is resumed
        resumed = true;
        showQueuedDialogs();
    }
    @Override
    protected void onStop() {
        super.onStop();
        resumed = false;

    }
}
