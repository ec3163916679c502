package com.pelvaro.mvpn.messaging;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelvaro.mvpn.helper.MvpnLog;

import tunnel.TunnelStateMessage;

/**
 * Sends the tunnel's messages to the Messenger of the app that started the tunnel: the message's
 * what is the status code's id and its obj the tunnel state. Without a Messenger, a message is
 * logged and dropped.
 */
public final class MessageDispatcher {
    private static volatile Messenger messenger;

    private MessageDispatcher() {
    }

    public static void setMessenger(Messenger replyTo) {
        messenger = replyTo;
    }

    public static boolean dispatch(MessageType type, TunnelStateMessage message) {
        Messenger target = messenger;
        if (target == null) {
            MvpnLog.logger.warning("MVPN-Dispatcher", "No one to tell of " + type);
            return false;
        }
        try {
            target.send(Message.obtain(null, message.getStatusCode().getId(), message.getTunnelState()));
            return true;
        } catch (RemoteException e) {
            MvpnLog.logger.error("MVPN-Dispatcher", "The app is gone: " + e.getMessage());
            return false;
        }
    }
}
