/*
 * Lazily builds a single shared receiver config file and hands out its settings. The first call to
 * getConfigFile creates and loads it, using the context held by appContext at that moment. Every
 * later call returns the same cached instance, whether or not that first load succeeded.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;

import com.pelvaro.hdx.client.ReceiverConfigFile;
import com.pelvaro.hdx.client.SdkApplication;

import app.logging2.Logger2;

public class ReceiverConfigManager {

    /**
     * Read on each getConfigFile call, but it only matters for the first load, because the config
     * file is created once.
     */
    static Context appContext;

    public static ReceiverConfigFile.Settings getSettings() {
        return getConfigFile().getSettings();
    }

    public static ReceiverConfigFile getConfigFile() {
        return ReceiverConfigHolder.loadConfigFile(appContext);
    }

    public static void setContext(Context context) {
        appContext = context;
    }

    private static class ReceiverConfigHolder {

        private static String configPath = "/sdcard/receiverconfig.txt";
        private static ReceiverConfigFile configFile;

        /**
         * Synchronized, so concurrent first calls build only one config file. The check of
         * configPath happens on every call, but a changed path has no effect after the first load.
         */
        private static synchronized ReceiverConfigFile loadConfigFile(Context context) {
            if (SdkApplication.isReturnedFromSettings()) {
                configPath = System.getProperty("user.dir") + "/src/test/resources/receiverconfig.txt";
            }

            if (configFile == null) {
                configFile = new ReceiverConfigFile(context, configPath, false);
                if (configFile.load()) {
                    Logger2.info("ReceiverConfigManager", "Config initialization: read config file at " + configPath + ".");
                } else {
                    Logger2.info("ReceiverConfigManager", "Config initialization: failed to read config file at " + configPath + ".  Using default configuration");
                }
            }
            return configFile;
        }
    }
}
