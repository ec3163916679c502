/*
 * Hooks for connection events and for retrying after a failed socket.
 */
package app.cgp;

import java.io.IOException;
import java.net.Socket;

public interface ConnectionCallbacks {
    Socket retrySocket(IOException e) throws IOException;

    boolean shouldRetry(Exception e);

    void onConnect();

    void onDisconnect();
}
