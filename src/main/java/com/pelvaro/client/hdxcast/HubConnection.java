package com.pelvaro.client.hdxcast;

import android.app.Activity;

/**
 * The logical representation of a HUB session
 */
public interface HubConnection {
	/**
	 * Represents HUB connection state
	 */
	public interface HubSessionListener {
		/**
		 * Error while connecting to HUB session
		 * 
		 * @param errorMessage
		 */
		public abstract void onError(String errorMessage);

		/**
		 * HUB connection state changed event
		 * 
		 * @param connected
		 *            indicates whether it is connected or not
		 */
		public abstract void onConnectionChanged(boolean connected);

		/**
		 * Resize event for hub application
		 * 
		 * @param width
		 *            new width
		 * @param height
		 *            new height
		 */
		public abstract void onResize(int width, int height);
	}

	/**
	 * Receives input and display update events
	 */
	public interface HubEventListener {
		/**
		 * type selects how w0 and w1 are read.
		 */
		public abstract void onInputEvent(short type, int w0, int w1);

		public abstract void onDisplayUpdate(int numRectangles,
				int displayWidth, int displayHeight, int clientDisplayWidth,
				int clientDisplayHeight);
	}

	/**
	 * Provides access to hub connections
	 */
	public class HubConnectionFactory {
		/**
		 * Gets the instance of current connection
		 */
		public static HubConnection getInstance() {
			// Returns the current HubScreen instance.
			return HubScreen.getInstance();
		}

		/**
		 * Gets the instance of the connection for the specified url
		 * 
		 * @param url
		 *            url of the connection
		 */
		public static HubConnection getInstanceFor(String url) {
			// Returns the screen for url, creating one if none exists.
			return HubScreen.getOrCreate(url);
		}

		/**
		 * Checks whether there is an active hubConnection
		 * 
		 * @return true if there is an active connection; false otherwise
		 */
		public static boolean isActive() {
			return HubScreen.isActive();
		}

		/**
		 * Enable audio playback in current active hub session
		 */
		public static void enableAudio() {
			// Calls setAudioEnabled on getInstance() with no null check, so the instance has to
			// exist already.
			HubScreen.getInstance().setAudioEnabled(true);
		}
	}

	/**
	 * Whether currently connected to HUB
	 * 
	 * @return true if connected, false otherwise
	 */
	public abstract boolean isConnected();

	public abstract int getState();

	/**
	 * Sends the user input to hub device
	 */
	public abstract boolean sendInput(int ignored, int keyCode, int eventType,
			int inputType, byte[] x, int y);

	/**
	 * Sends client event to HUB
	 */
	public abstract void sendEvent(int dx, int dy, int flags);

	/**
	 * Destroys the current hub session
	 */
	public abstract void disconnect();

	/**
	 * Starts a hub session
	 */
	public abstract void connect(HubSessionListener sessionListener,
			HubEventListener eventListener, Activity activity, int mode);

	/**
	 * Enables/disables audio streaming from hub
	 * 
	 * @param enabled
	 *            if true, enable audio playback; if false, disabled audio
	 *            playback
	 */
	public abstract void setAudioEnabled(boolean enabled);

	public abstract int getVersion();
}
