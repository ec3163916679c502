/*
 * Single-method callback that receives Android Message objects for handling.
 */
package receiver.ipc;

import android.os.Message;

public interface MessageHandler {
    void handleMessage(Message msg);
}
