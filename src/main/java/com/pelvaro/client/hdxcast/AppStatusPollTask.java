package com.pelvaro.client.hdxcast;

import com.pelvaro.client.hdxcast.ssl.HttpClientFactory;

import java.util.TimerTask;

/**
 * TimerTask that launches one AppStatusTask per timer tick.
 */
public class AppStatusPollTask extends TimerTask {

	private final AppStatusListener listener;
	private final String host;

	/**
	 * Periodically polls for the state of the HUB session
	 * 
	 * @param listener
	 *            the listener to hub session state
	 * @param host
	 *            the url queried for the session state
	 */
	public AppStatusPollTask(AppStatusListener listener, String host) {
		super();
		this.listener = listener;
		this.host = host;
		// Resets the shared client once, when the poll task is built, not on each run.
		HttpClientFactory.resetClient();
	}

	@Override
	public void run() {
		// A null host makes every tick a no-op.
		if (host == null) {
			return;
		}

		AppStatusTask task = new AppStatusTask(listener);
		task.execute(host);
	}
}
