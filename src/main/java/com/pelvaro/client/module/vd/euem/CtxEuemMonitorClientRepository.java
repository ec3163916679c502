/*
 * A static, process-wide map lets any code find a session's EUEM driver by its id, and
 * ConcurrentHashMap lets add, get and remove run from any thread.
 */
package com.pelvaro.client.module.vd.euem;

import java.util.concurrent.ConcurrentHashMap;

/** The running EUEM driver of each session, keyed by session id. */
public final class CtxEuemMonitorClientRepository {
	private static final ConcurrentHashMap<String, EuemVirtualDriver> clients = new ConcurrentHashMap<>();

	private CtxEuemMonitorClientRepository() {
	}

	public static void addToClientRepository(String sessionId, EuemVirtualDriver client) {
		// Adding the same session id again replaces the earlier driver.
		clients.put(sessionId, client);
	}

	public static EuemVirtualDriver getEuemClientForSession(String sessionId) {
		return clients.get(sessionId);
	}

	public static void removeFromClientRepository(String sessionId) {
		clients.remove(sessionId);
	}
}
