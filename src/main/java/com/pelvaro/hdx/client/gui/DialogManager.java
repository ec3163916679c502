/*
 * Shows the session's progress dialog, its error alerts and its yes/no prompts, and receives the
 * session and logging callbacks that drive them. The constructor builds an indeterminate progress
 * dialog with a Cancel button. onDisconnected queues a fresh progress dialog through the window
 * manager's dialog manager. onReady, replaceAlert and awaitEvent dismiss that dialog on the
 * handler's thread, or flag it with setDismissPending if it is not showing, before any alert is
 * queued. The blocking calls, showError and awaitEvent, wait on the shared lock until a dialog
 * listener notifies it, so they must run on a thread other than the handler's, or the alert they
 * wait for is never posted. Static helpers classify exceptions as SSL errors for the title and
 * message text, using an SSL exception class loaded by reflection.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;

import display.ReflectionUtils;

import com.pelvaro.cck.jsse.ssl.CitrixSSLException;
import com.pelvaro.client.module.vd.FatalVirtualDriverException;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.LocalizedStrings;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.gui.windowmanager.WindowManager;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientAlertDialog;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientProgressDialog;
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException;

import event.CancelEvent;
import eventlog.EventLogger;

import app.logging2.Logger2;
import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.net.ConnectException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

public class DialogManager implements SessionLogger, ClientCallbacks {

    /**
     * The current progress dialog, read and replaced inside runnables posted to handler;
     * cancelListener reads it too, so a cancel after onDisconnected reports the replacement
     * dialog.
     */
    private ClientProgressDialog dialog;

    /**
     * ActionListeners registered by onSessionStarted, without duplicates, passed to the
     * CancelEvent that is logged when the progress dialog is cancelled.
     */
    private Vector<ActionListener> listeners;

    private Context context;

    private Handler handler;

    /**
     * Single monitor shared by every blocking wait (waitForDismiss, awaitEvent) and every listener
     * that releases one, so a notify from any of them wakes whichever wait is active.
     */
    private Object lock;

    /**
     * Answer to the awaitEvent prompt: the Yes button sets it to true, and No or a cancel sets it
     * to false, before lock is notified.
     */
    private boolean dialogResult;

    String logTag = "AndroidDialogManager";

    private DialogInterface.OnCancelListener cancelListener;

    private DialogInterface.OnClickListener cancelClickListener;

    private final WindowManager windowManager;

    /**
     * Set by exitListener; waitForDismiss keeps waiting until it is true, so wake-ups from other
     * listeners on the same lock do not end that wait.
     */
    private boolean clicked = false;

    /**
     * Static, so the string bundle is loaded by the first constructor and shared by all later
     * instances.
     */
    private static ResourceBundle resources;

    /**
     * Set by setConnected; while false, cancelling the progress dialog neither logs a CancelEvent
     * nor reaches the caller's cancel listener.
     */
    private boolean cancelable = true;

    /**
     * OK handler of the fatal alert shown by showError; it sets clicked under lock before
     * notifying, so waitForDismiss sees the flag when it wakes.
     */
    private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            synchronized (lock) {
                clicked = true;
                lock.notify();
            }

        }
    };

    public DialogManager(Context context, Handler handler, final EventLogger logger,
                         final DialogInterface.OnCancelListener cancelListener, WindowManager windowManager) {

        if (resources == null) {
            LocalizedStrings.loadEngineStrings();
            resources = LocalizedStrings.getBundle();
        }
        this.context = context;
        this.handler = handler;
        lock = new Object();
        this.windowManager = windowManager;
        listeners = new Vector<ActionListener>();
        // Wraps the caller's cancel listener, which may be null. While cancelable, it logs a
        // CancelEvent holding the registered listeners, then forwards the dialog from the dialog
        // field at that moment rather than the one that fired.
        this.cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (cancelable) {
                    logger.log(new CancelEvent(listeners));
                    if (cancelListener != null) {
                        cancelListener.onCancel(DialogManager.this.dialog.getDialog());
                    }
                }
            }
        };
        // The Cancel button only calls cancel(), so pressing it goes through the wrapped
        // cancelListener above.
        cancelClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        // This first progress dialog is only configured here; nothing in this class queues it, and
        // onDisconnected replaces it when it is not showing.
        dialog = new ClientProgressDialog();
        dialog.setMessageResId(R.string.progressMessage);
        dialog.setOnCancelListener(this.cancelListener);
        dialog.setCancelable(false);
        dialog.setIndeterminate(true);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton, this.cancelClickListener);
    }

    /**
     * Stays null until loadSslExceptionClass sets it; while null, isVendorSslError is false and
     * asSslException throws a NullPointerException.
     */
    static Class sslExceptionClass;

    /**
     * Checks the exception and its direct cause only, one level deep. For example, an IOException
     * whose cause is an SSLHandshakeException gives true, but the same handshake exception nested
     * two causes down gives false. The exception must not be null, because getCause() is called on
     * it.
     */
    public static boolean isSslError(Throwable exception) {

        if (exception instanceof SSLHandshakeException
            || (exception.getCause() != null && exception.getCause() instanceof SSLHandshakeException)) {
            return true;
        } else if (exception instanceof SSLProtocolException
            || (exception.getCause() != null && exception.getCause() instanceof SSLProtocolException)) {
            return true;
        } else if (sslExceptionClass != null && sslExceptionClass.isInstance(exception))
            return true;
        else if (exception.getCause() != null && sslExceptionClass != null
            && sslExceptionClass.isInstance(exception.getCause()))
            return true;
        else
            return false;
    }

    /**
     * This helper and the two below run the Runnable only when it is not null and ignore the
     * dialog arguments, so a null action leaves the button doing nothing beyond the builder's own
     * handling.
     */
    private static void runPositive(Runnable r, DialogInterface dialog, int which) {
        if (r != null) {
            r.run();
        }
    }

    private static void runNegative(Runnable r, DialogInterface dialog, int which) {
        if (r != null) {
            r.run();
        }
    }

    private static void runOnCancel(Runnable r, DialogInterface dialog) {
        if (r != null) {
            r.run();
        }
    }

    /**
     * Precondition: loadSslExceptionClass has set the class and isVendorSslError(exception) is
     * true. Otherwise this throws a NullPointerException or an IllegalStateException. errorMessage
     * and errorTitle call it only after that check.
     */
    public static CitrixSSLException asSslException(Throwable exception) {
        if (sslExceptionClass.isInstance(exception))
            return (CitrixSSLException) exception;
        else if (exception.getCause() != null && sslExceptionClass.isInstance(exception.getCause()))
            return (CitrixSSLException) exception.getCause();
        else
            throw new IllegalStateException();
    }

    /**
     * Whenever this is true, isSslError is true as well, since isSslError applies the same class
     * test to the exception and its cause.
     */
    public static boolean isVendorSslError(Throwable exception) {
        return sslExceptionClass != null && (sslExceptionClass.isInstance(exception)
            || (exception.getCause() != null && sslExceptionClass.isInstance(exception.getCause())));
    }

    /**
     * Must run before the vendor SSL checks can match. Until then, SSL errors of the vendor class
     * get the default title and message.
     */
    public static void loadSslExceptionClass() {
        sslExceptionClass = ReflectionUtils
            .loadClassOrNull("com.pelvaro.cck.jsse.ssl.CitrixSSLException");
    }

    /**
     * Posts builder.show() to a Handler on the calling thread's looper, so the dialog appears
     * after the current message finishes. Any exception thrown by show is swallowed.
     */
    public static void dismissLater(final AlertDialog.Builder dialog) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    dialog.show();
                } catch (Exception ise) {
                }
            }
        });
    }

    /**
     * Builds the confirmation dialog without showing it. Each button and the cancel listener run
     * their Runnable through the null-tolerant helpers above.
     */
    public static AlertDialog.Builder buildAlert(final Context context,
                                                   final Runnable negativeAction, final Runnable positiveAction) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.confirmTitle);
        dialog.setMessage(R.string.confirmMessage);
        dialog.setNegativeButton(R.string.confirmNegativeButton, (d, which) -> runPositive(positiveAction, d, which));
        dialog.setPositiveButton(R.string.confirmPositiveButton, (d, which) -> runNegative(negativeAction, d, which));
        dialog.setOnCancelListener(d -> runOnCancel(positiveAction, d));
        return dialog;
    }

    /**
     * The alert is non-cancelable and has one OK button. It is queued through the window manager
     * rather than shown directly, and replaceAlert calls this on the handler's thread.
     */
    void showAlert(String title, String message, DialogInterface.OnClickListener out) {

        ClientAlertDialog alert = new ClientAlertDialog();
        alert.setTitle(title);
        alert.setIconResId(android.R.drawable.ic_dialog_alert);
        alert.setMessage(message);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, R.string.errorOkButton, out);
        alert.setCancelable(false);
        windowManager.getDialogManager().queueAlertDialog(alert);

    }

    /**
     * Logs the stack trace through LogHelper when that log level is enabled, and through Logger2
     * otherwise. It then queues the error alert with exitListener and blocks until OK is pressed,
     * then exits the process with code 0. Must not run on the handler's thread, which would block
     * the posted alert.
     */
    public void showError(Throwable exception) {
        if (LogHelper.isLevelEnabled(6, 512L)) {
            String stackTrace = Logger2.getStackTraceString(exception);
            LogHelper.logError(512L, "ICA client process exiting from throwable:");
            LogHelper.logError(512L, stackTrace);
        } else {
            Logger2.error("AndroidDialogManager", Logger2.getStackTraceString(exception));
        }
        replaceAlert(errorTitle(exception), errorMessage(exception), exitListener);
        waitForDismiss();
        com.pelvaro.hdx.client.CoverageTracker.exitWithCoverage(0);
    }

    /**
     * Non-blocking form of showError: the caller's listener decides what happens when OK is
     * pressed, and nothing here exits.
     */
    public void showErrorDialog(Throwable exception, DialogInterface.OnClickListener listener) {
        Logger2.error("AndroidDialogManagerForUiThread", "Exception: ", exception);
        replaceAlert(errorTitle(exception), errorMessage(exception), listener);
    }

    @Override
    public void showMessage(String message) {
    }

    /**
     * After each wake-up the loop checks clicked again, so spurious wake-ups and notifies from
     * awaitEvent's listeners do not end the wait. Interrupts are swallowed and the wait resumes.
     */
    void waitForDismiss() {
        synchronized (lock) {
            while (true) {
                try {
                    lock.wait();
                } catch (InterruptedException ignore) {
                }
                if (clicked) {
                    break;
                }
            }
        }

    }

    /**
     * Every exception reported here takes the fatal path: showError blocks, then exits. The
     * connected flag is ignored.
     */
    @Override
    public void logException(Throwable exception, boolean connected) {
        showError(exception);
    }

    @Override
    public synchronized void setConnected(boolean connected) {
        cancelable = connected;
    }

    /**
     * A null listener is ignored, and contains() (which compares with equals) keeps the same
     * listener from being added twice.
     */
    @Override
    public void onSessionStarted(ActionListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

    }

    @Override
    public void logMessage(String logLevelName, String logMessage) {
    }

    /**
     * Posts one runnable that dismisses the progress dialog and queues a Yes/No alert, then blocks
     * on lock until one of the alert's handlers notifies it. Yes returns true; No or cancelling
     * returns false. The caller must be on a thread other than the handler's, or the posted
     * runnable cannot run while this waits.
     */
    @Override
    public boolean awaitEvent(final String title, final String message) throws InterruptedException {
        dialogResult = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (this) {
                    // If the progress dialog is showing it is dismissed now; otherwise it is
                    // flagged with setDismissPending instead, so the prompt does not sit behind
                    // it.
                    if (dialog != null) {
                        if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                            dialog.getDialog().dismiss();
                        } else {
                            dialog.setDismissPending(true);
                        }
                    }
                }
                ClientAlertDialog alert = new ClientAlertDialog();
                alert.setTitle(title);
                alert.setMessage(message);
                alert.setIconResId(android.R.drawable.ic_dialog_alert);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, R.string.promptPositiveButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogResult = true;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.promptNegativeButton,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialogResult = false;
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        dialogResult = false;
                        synchronized (lock) {
                            lock.notify();
                        }
                    }
                });
                windowManager.getDialogManager().queueAlertDialog(alert);

            }
        });

        synchronized (lock) {
            lock.wait();
        }
        return dialogResult;
    }

    @Override
    public void onTerminated(int code, String reason) {

    }

    /**
     * Works on the handler's thread. A new progress dialog is built and queued only when the
     * current one has no underlying dialog yet or is not showing; a dialog that is showing is left
     * as it is.
     */
    @Override
    public void onDisconnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null
                    && (dialog.getDialog() == null || (dialog.getDialog() != null && !dialog.getDialog().isShowing()))) {
                    dialog = new ClientProgressDialog();
                    dialog.setMessageResId(R.string.progressMessage);
                    dialog.setOnCancelListener(cancelListener);
                    dialog.setCancelable(false);
                    dialog.setIndeterminate(true);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.cancelButton,
                        cancelClickListener);
                    windowManager.getDialogManager().queueProgressDialog(dialog);
                }
            }
        });

    }

    /**
     * Ends the progress dialog once the session is ready: dismissed if showing, otherwise flagged
     * as dismiss-pending. Both happen on the handler's thread.
     */
    @Override
    public void onReady() {
        if (dialog != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                        dialog.getDialog().dismiss();
                    } else {
                        dialog.setDismissPending(true);
                    }
                }
            });
        }
    }

    /**
     * Dismissing the progress dialog and queueing the alert happen in one posted runnable, so on
     * the handler's thread the dismiss always comes first.
     */
    void replaceAlert(final String title, final String message, final DialogInterface.OnClickListener listener) {
        handler.post(new Runnable() {

            @Override
            public void run() {

                synchronized (this) {
                    if (dialog != null) {
                        if (dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                            dialog.getDialog().dismiss();
                        } else {
                            dialog.setDismissPending(true);
                        }
                    }
                }
                showAlert(title, message, listener);
            }
        });
    }

    /**
     * Starts from the default message, and the first matching branch replaces it; a null exception
     * keeps the default. A ConnectException gives the connect-error string. The SSL branch is
     * decided by isVendorSslError alone, so a plain SSLHandshakeException without the vendor class
     * gets the default message. For the ThinWire case, the exception's message is formatted into
     * the string resource.
     */
    String errorMessage(Throwable exception) {
        String message = context.getResources().getString(R.string.defaultErrorMessage);
        if (exception != null) {
            if (isSslError(exception) && isVendorSslError(exception)) {
                CitrixSSLException ssle = asSslException(exception);
                message = ErrorMessages.INSTANCE.getErrorMessage(ssle.getRelatedSslsdkStatus(), context);
            } else if (exception instanceof ConnectException) {
                message = context.getResources().getString(R.string.connectErrorMessage);
            } else if (exception instanceof ProxyException) {
                message = exception.getLocalizedMessage();
            } else if (exception instanceof FatalVirtualDriverException) {
                message = exception.getMessage();
                FatalVirtualDriverException fatalVirtualDriverException = (FatalVirtualDriverException) exception;
                Logger2.debug(logTag, "Exception  in " + fatalVirtualDriverException.getSourceModuleName() + " " + message);
            } else if (exception instanceof TwTwoDriver.ThinWireModeUnsupportedException) {
                message = String.format(context.getResources().getString(R.string.thinWireUnsupportedMessage), exception.getMessage());

            }
        }
        return message;
    }

    /**
     * Follows the same branch order as errorMessage. ProxyException shares the connect-error title
     * but keeps its own message, and a ThinWire unsupported exception keeps the default title.
     */
    String errorTitle(Throwable exception) {

        String title = context.getResources().getString(R.string.defaultErrorTitle);

        if (exception != null) {
            if (isSslError(exception) && isVendorSslError(exception)) {
                CitrixSSLException ssle = asSslException(exception);
                title = ErrorMessages.INSTANCE.getErrorTitle(ssle.getRelatedSslsdkStatus(), context);

            } else if (exception instanceof ConnectException || exception instanceof ProxyException) {
                title = context.getResources().getString(R.string.connectErrorTitle);
            } else if (exception instanceof FatalVirtualDriverException) {
                title = context.getResources().getString(R.string.virtualDriverErrorTitle);
            }
        }
        return title;

    }
}
