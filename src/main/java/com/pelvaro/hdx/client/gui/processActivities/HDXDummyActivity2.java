/*
 * Subclass of MainActivity that adds no behaviour of its own.
 */
package com.pelvaro.hdx.client.gui.processActivities;

import app.launcher.MainActivity;

public class HDXDummyActivity2 extends MainActivity {

}
