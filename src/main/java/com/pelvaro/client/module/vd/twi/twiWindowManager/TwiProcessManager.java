/*
 * Tracks host processes by process ID, each with the window IDs it owns. A window may arrive
 * before its process: addNewWindow then creates a bare entry, and createProcess later replaces it
 * with one built from the process data. Deletes and window removals for unknown IDs are ignored.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;

import java.util.HashMap;

public class TwiProcessManager {

	private HashMap<Long, TwiProcessInfo> processStore = new HashMap<Long, TwiProcessInfo>();

	private TWIProcessor processor;

	public TwiProcessManager(TWIProcessor twiProcessor) {
		processor = twiProcessor;
	}

	/**
	 * Returns the live map itself, which window info reads to resolve app names.
	 */
	HashMap<Long, TwiProcessInfo> getProcessStore() {
		return processStore;
	}

	public void addNewWindow(long processID, long windowID) {
		if (!processStore.containsKey(processID)) {
			TwiProcessInfo processInfo = new TwiProcessInfo(processID);
			processStore.put(processID, processInfo);
		}
		processStore.get(processID).addNewWindow(windowID);
	}

	/**
	 * put replaces any entry already stored under this ID, so window IDs that addNewWindow
	 * gathered earlier are not carried over.
	 */
	public void createProcess(TwiNewProcessData processData) {
		long processID = processData.processID;
		TwiProcessInfo processInfo = new TwiProcessInfo(processData);
		processStore.put(processID, processInfo);
	}

	public void deleteProcess(TwiDeleteProcessData processData) {
		long processID = processData.processID;
		if (processStore.containsKey(processID)) {
			processStore.remove(Long.valueOf(processID));
		}
	}

	public void removeWindow(long processID, long windowID) {
		if (processStore.containsKey(processID)) {
			processStore.get(processID).removeWindow(windowID);
		}
	}

	public void reset() {
		processStore.clear();
	}

}
