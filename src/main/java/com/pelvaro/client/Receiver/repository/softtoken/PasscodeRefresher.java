/*
 * Generates soft-token passcodes about once per second and hands each to a display callback on the
 * main thread. Each one-shot timer task posts to the main looper through the handler, which then
 * calls refreshPasscode. A refresh schedules the next task only when the callback returns true, so
 * the callback decides when the chain stops. Exceptions become numeric codes passed to onError,
 * and no further task is scheduled after an error. cancel stops the timer, drops posted work and
 * sets a flag that skips any refresh still in flight.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.content.Context;
import android.os.Handler;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer and TimerTask is used to provide passcode refresh capability for
 * RSA SecurID soft token authentication
 *
 */
public class PasscodeRefresher {

    private Timer refreshTimer;
    private PasscodeDisplayCallback callback;
    private Handler handler;
    private SecurIdTokenManager tokenManager = null;
    private String pin;
    /**
     * Checked on the main thread before each refresh, which covers a post made by a timer task
     * that was already running when cancel ran.
     */
    private volatile boolean cancelled = false;

    public PasscodeRefresher(Context ctx, PasscodeDisplayCallback cb, String pin) throws SecurIDLibException {
        callback = cb;
        tokenManager = new SecurIdTokenManager(ctx);
        this.pin = pin;
        // The timer thread is not a daemon, and the first passcode is requested one second after
        // construction.
        refreshTimer = new Timer("ShowDefaultPasscodeTimer", false);
        handler = new Handler(ctx.getMainLooper());
        refreshTimer.schedule(new RefreshTask(), 1000);
    }

    void refreshPasscode() {
        try {
            Otp otp = tokenManager.getOtp(pin);

            boolean update = callback.onPasscodeUpdate(otp.getOtp(), otp.getTimeRemaining());

            if (update) {
                refreshTimer.schedule(new RefreshTask(), 1000);
            }

        } catch (InvalidPinException ipe) {
            // Four specific library exceptions map to codes 12 to 15, and anything else reports
            // 11.
            callback.onError(12);
        } catch (InvalidPinLengthException iple) {
            callback.onError(13);
        } catch (InvalidParameterException ipae) {
            callback.onError(14);
        } catch (ExpiredTokenException ete) {
            callback.onError(15);
        } catch (SecurIDLibException scle) {
            callback.onError(11);
        } catch (IndexOutOfBoundsException ioobe) {
            callback.onError(11);
        } catch (Exception e) {
            callback.onError(11);
        }
    }

    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            handler.post(RefreshTask.this::refreshOnUiThread);
        }

        private void refreshOnUiThread() {
            if (cancelled) {
                return;
            }
            refreshPasscode();
        }
    }

    /**
     * After cancel, an already-posted refresh is skipped, so no passcode or error is reported.
     */
    public void cancel() {
        cancelled = true;
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
