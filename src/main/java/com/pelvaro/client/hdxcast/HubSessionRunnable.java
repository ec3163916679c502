/*
 * Runs a hub session on its own thread, reading and writing the HubScreen held by the owning
 * StartAppTaskListener. It prepares a Looper and Handler for this thread and opens the screen
 * socket with up to three tries. It then sends the start or extender handshake, opens the input
 * sockets and requests a context. Finally it starts the three reader threads and blocks in
 * Looper.loop. Errors go to the session listener, are shown as a toast and end the session.
 */
package com.pelvaro.client.hdxcast;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;
import com.pelvaro.client.hdxcast.ssl.SSLSocketFactoryCreator;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * Thread running HUB session
 */
class HubSessionRunnable implements Runnable {
	final StartAppTaskListener owner;

	/**
	 * Thread running HUB session
	 * 
	 * @param parent
	 *            the owner task listener
	 */
	HubSessionRunnable(StartAppTaskListener parent) {
		owner = parent;
	}

	public void run() {
		try {
			// Looper.prepare must come before new Handler(), which binds to this thread's looper;
			// Looper.loop at the end then keeps the thread serving that handler.
			Looper.prepare();

			owner.screen.handler = new Handler();

			SocketFactory socketFactory = null;
			Log.i("HubScreen",
					"ssl session?" + owner.screen.urls[0].contains("https"));
			// Any URL containing "https" gets an SSL socket factory, and creating it may throw
			// SSLFactoryException.
			if (owner.screen.urls[0].contains("https"))
				socketFactory = SSLSocketFactoryCreator
						.createSslSocketFactory();
			else
				socketFactory = SocketFactory.getDefault();
			HubScreen.sleep(500);

			// After a 500 ms pause, attempt counts failures. Three failures leave it at 3 and end
			// the session, while a success on the third try leaves it at 2 and the session
			// continues.
			int attempt = 0;
			// Up to 3 connection attempts, 500 ms apart
			while (attempt < 3
					&& !owner.screen.connectScreenSocket(socketFactory)) {
				attempt++;
				HubScreen.sleep(500);
			}
			if (attempt >= 3) {
				owner.listener.onError("socket timeOut");
				owner.screen.stopSession();
				return;
			}

			owner.screen.screenInput = owner.screen.screenSocket
					.getInputStream();
			owner.screen.screenOutput = owner.screen.screenSocket
					.getOutputStream();

			// The new protocol announces the graphics stream with a start command; the old
			// protocol sends the video output extender type instead.
			if (owner.screen.isNewProtocol()) {
				owner.screen.sendStartCommand(owner.screen.screenOutput,
						HubScreen.PacketType.TYPE_GRAPHICS);
			} else {
				// send extenderType
				owner.screen
						.sendExtenderType(
								owner.screen.screenOutput,
								HubScreen.ExtenderType.VideoOutput.ordinal());
			}
			owner.screen.connectHidSockets(socketFactory);

			if (!owner.screen.isNewProtocol()) {
				owner.screen.sendExtenderType(owner.screen.keyboardOutput,
						HubScreen.ExtenderType.HIDKeyboard.ordinal());
			}

			owner.screen.sendCreateContextRequest();

			// Under the new protocol, casting is flagged only after the mouse response has
			// arrived.
			if (owner.screen.isNewProtocol()) {
				owner.screen.waitForMouseResponse();
			}

			// Casting is set only once the handshake is complete, and the catch blocks clear it
			// again on failure.
			owner.screen.setCasting(true);

			new Thread(owner.screen.commandReader).start();
			new Thread(owner.screen.keyReader).start();
			new Thread(owner.screen.mouseReader).start();

			owner.listener.onResize(owner.screen.width, owner.screen.height);

			owner.screen.showToast(ErrorMessages.sessionStarted);

			owner.screen.acquireWakeLock();

			Looper.loop();
		} catch (SSLFactoryException e) {
			owner.screen.setCasting(false);
			Log.e("HubScreen", "SSLFactoryException." + e);
			owner.listener.onError(e.getMessage());
			owner.screen.showToast(ErrorMessages.sslError);
			owner.screen.stopSession();
		} catch (IOException e) {
			owner.screen.setCasting(false);
			Log.e("HubScreen", e.getMessage());
			owner.listener.onError(e.getMessage());
			owner.screen.showToast(ErrorMessages.connectionError);
			owner.screen.stopSession();
		}
	}
}
