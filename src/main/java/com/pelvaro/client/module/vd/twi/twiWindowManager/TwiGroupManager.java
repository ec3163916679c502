/*
 * Keeps a map from group ID strings to group info for the seamless session, next to the shared
 * processor, and reset empties that map.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;

import java.util.HashMap;

public class TwiGroupManager {

	private HashMap<String, TwiGroupInfo> groupStore = new HashMap<String, TwiGroupInfo>();

	private TWIProcessor processor;

	public TwiGroupManager(TWIProcessor twiProcessor) {
		processor = twiProcessor;
	}

	public void addNewWindow(String groupID, long windowID) {
	}

	public void removeWindow(long processID, long windowID) {
	}

	public void reset() {
		groupStore.clear();
	}
}
