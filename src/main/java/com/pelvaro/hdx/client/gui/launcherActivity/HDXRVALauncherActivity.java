/*
 * Launches exactly as HDXEngineLauncherActivity does and adds nothing of its own.
 */
package com.pelvaro.hdx.client.gui.launcherActivity;

public class HDXRVALauncherActivity extends HDXEngineLauncherActivity {
}
