package com.pelvaro.client.module.vd;

import com.pelvaro.hdx.client.session.AppLaunchListener;

/**
 * Implemented by drivers that can launch applications; each reports a priority so a launcher can
 * be chosen among several.
 */
public interface AppLauncher {

	/**
	 * AppLaunchPriority	  - The value of the priority of the AppLauncher
	 * APPLAUNCH_PRIORITY_CVC - Priority for CVC driver
	 * APPLAUNCH_PRIORITY_TWI - Priority for TWI driver
	 */
	public final static int APPLAUNCH_PRIORITY_TWI = 0;
    /**
     * The two priorities differ by one; the value for CVC is the larger.
     */
    public final static int APPLAUNCH_PRIORITY_CVC = 1;

    /******************************************************************************
     * getAppLauncherPriority() - This method is called to get the priority
     *							  of AppLauncher.
     * @return - the integer value that indicates the priority
     * 	         - 0 for TWI driver
     *           - 1 for CVC driver
     ******************************************************************************/
    int getAppLauncherPriority();

    /******************************************************************************
     * launchApp() - This method passes the launch information on to launch
     *               the given application.
     * @param appName           - the application to launch.
     * @param appArgs           - the command line for the application.
     * @param appLaunchListener - AppLaunchListener object for the App
     *                            Launch callback methods.
     * @param isFullscreen      - the launch mode flag.
     * @return - true, if the application is launched.
     *           false, if the app launch failed
     *****************************************************************************/
    boolean launchApp(String appName, String appArgs,
                      AppLaunchListener appLaunchListener, boolean isFullscreen);

}
