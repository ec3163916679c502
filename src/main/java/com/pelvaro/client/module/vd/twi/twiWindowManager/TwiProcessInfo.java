/*
 * Records one host process: its ID, the app name and flags taken from new-process data, and the
 * host window IDs seen for it, with no duplicates kept.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;

import java.util.ArrayList;

public class TwiProcessInfo {
	private long processID;

	private String appName;

	private int extraFlags = 0;
	private ArrayList<Long> windowIDs = new ArrayList<Long>();

	public TwiProcessInfo(long processID) {
		this.processID = processID;
	}

	public void addNewWindow(long windowID) {
		if (windowIDs.indexOf(windowID) == -1) {
			windowIDs.add(windowID);
		}
	}

	public String getAppName() {
		return appName;
	}

	/**
	 * Removal uses the index that indexOf found, so the remove(int) overload deletes that one
	 * entry; an unknown ID is ignored.
	 */
	public void removeWindow(long windowID) {
		if (windowIDs.indexOf(windowID) != -1) {
			windowIDs.remove(windowIDs.indexOf(windowID));
		}
	}

	public TwiProcessInfo(TwiNewProcessData processData) {
		this.processID = processData.processID;
		this.extraFlags = processData.extraFlags;
		appName = processData.moduleFileDesc;
	}

}
