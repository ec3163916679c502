/*
 * Routes seamless-window events from the processor into three stores: windows, processes and
 * groups. Creating a window registers it with the window store first, then files its host ID under
 * the process (and, for the first data form, the group) that store reports for it. Deleting looks
 * up the process while the window is still stored, and tells the window store last. Windows of the
 * second form also get a focus attempt when their title matches the session's initial program.
 */
package com.pelvaro.client.module.vd.twi.twiWindowManager;

import com.pelvaro.client.module.vd.twi.TWIProcessor;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiChangeWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiDeleteProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewProcessData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowData;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiNewWindowDataV2;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiWindowRegion;
import com.pelvaro.client.module.wd.ica30.ICA30WinstationDriver;

import app.logging2.Logger2;

public class TwiSeamlessManager {

	private TWIProcessor processor;

	private TwiWindowManager windowManager;
	TwiProcessManager processManager;
	TwiGroupManager groupManager;

	public TwiSeamlessManager(TWIProcessor twiProcessor) {
		this.processor = twiProcessor;
		windowManager = new TwiWindowManager(twiProcessor);
		processManager = new TwiProcessManager(twiProcessor);
		groupManager = new TwiGroupManager(twiProcessor);
	}

	/**
	 * Case-insensitive containment in either direction; e.g. 'Calc' and 'calcpro' match because
	 * the second contains the first. Focus is sent only on a match, and the result tells the
	 * caller whether to retry.
	 */
	private boolean setFocus(String windowName, String appName, int hostId) {

		if (appName.toUpperCase().contains(windowName.toUpperCase())
				|| windowName.toUpperCase()
						.contains(appName.toUpperCase())) {
			processor.sendC2HFocus(hostId);
			return true;
		}
		return false;
	}

	private void setFocusOnSpecificApp(String appName, int hostId) {
		// Focus the window if its name matches the initial program
		focusWindowByAppName(appName, hostId, null);
	}

	void focusWindowByAppName(String appName, int hostId, String progToLaunch) {
		// A NullPointerException here, such as from a missing driver or initial program, ends the
		// attempt without focusing.
		try {

			if (progToLaunch == null) {
				progToLaunch = ((ICA30WinstationDriver) processor.getWd())
						.getgInitProg();
			}

			if (appName == null)
				return;

			if (progToLaunch.startsWith("#")) {

				progToLaunch = progToLaunch.substring(1);
			}

			// Drops a trailing number, optionally after a space, '_' or '-', or a trailing ' (n)':
			// 'Notepad_2' and 'Notepad (3)' both become 'Notepad'.
			progToLaunch = progToLaunch.replaceAll(
					"([\\s_-]?\\d+$)|(\\s?\\(\\d+\\)$)", "");

			// The greedy prefix strips everything up to the last '-' followed by whitespace, so
			// 'Doc - Sheet - Calc' becomes 'Calc'.
			appName = appName.replaceAll("^.*-\\s", "");

			progToLaunch = progToLaunch.trim();
			appName = appName.trim();
			if (!appName.equals("")) {
				if (!setFocus(appName, progToLaunch, hostId)) {
					// Retries with only the last space-separated word of the title: 'Sheet Calc'
					// fails against 'calcpro', but 'Calc' matches.
					String[] appNameWords = appName.split(" ");

					setFocus(appNameWords[(appNameWords.length - 1)],
							progToLaunch, hostId);
				}

			}

		} catch (NullPointerException e) {
		}
	}

	public void changeWindow(TwiChangeWindowData twiChangeWindowData) {
		Logger2.debug("Ctxpopupwindow", "seamlessManager changeWindow: "
				+ twiChangeWindowData.getHostID());
		windowManager.changeWindow(twiChangeWindowData);
	}

	public void changeWindowRegion(TwiWindowRegion changeRegionData) {
		windowManager.changeWindowRegion(changeRegionData);
	}

	public void createProcess(TwiNewProcessData twiNewProcessData) {
		processManager.createProcess(twiNewProcessData);
	}

	public void createWindow(TwiNewWindowData newWindowData, boolean isMenu) {
		Logger2.debug("Ctxpopupwindow", "seamlessManager createWindow: "
				+ newWindowData.hostID);
		windowManager.createWindow(newWindowData, isMenu);
		long hostWindowID = newWindowData.hostID;
		// The process and group IDs are read back from the window store by host ID after it has
		// taken the window.
		long processID = windowManager.getProcessID(hostWindowID);
		String groupName = windowManager.getGroupID(hostWindowID);
		processManager.addNewWindow(processID, hostWindowID);
		groupManager.addNewWindow(groupName, hostWindowID);
	}

	public void deleteProcess(TwiDeleteProcessData twiDeleteProcessData) {
		processManager.deleteProcess(twiDeleteProcessData);
	}

	public void deleteWindow(long hostWindowID) {
		Logger2.debug("Ctxpopupwindow", "seamlessManager delete: " + hostWindowID);
		long processID = windowManager.getProcessID(hostWindowID);
		windowManager.getGroupID(hostWindowID);
		processManager.removeWindow(processID, hostWindowID);
		groupManager.removeWindow(processID, hostWindowID);
		windowManager.deleteWindow(hostWindowID);
	}

	public TwiWindowManager getWindowManager() {
		return windowManager;
	}

	public void reset() {
		windowManager.reset();
		processManager.reset();
		groupManager.reset();

	}

	/**
	 * Only the window store is swapped; the process and group stores keep their entries.
	 */
	public void setWindowManager(TwiWindowManager windowManager) {
		this.windowManager = windowManager;
	}

	/**
	 * Unlike the first form, this path skips the group store and ends with a focus attempt,
	 * passing the host ID narrowed to int.
	 */
	public void createWindow(TwiNewWindowDataV2 twiNewWindowDataV2, boolean isMenu) {
		Logger2.debug("Ctxpopupwindow", "seamlessManager createWindow: "
				+ twiNewWindowDataV2.hostID);
		windowManager.createWindow(twiNewWindowDataV2, isMenu);
		long hostWindowID = twiNewWindowDataV2.hostID;
		long processID = windowManager.getProcessID(hostWindowID);
		processManager.addNewWindow(processID, hostWindowID);
		setFocusOnSpecificApp(twiNewWindowDataV2.windowName, (int) hostWindowID);
	}
}
