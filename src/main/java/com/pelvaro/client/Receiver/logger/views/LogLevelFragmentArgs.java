/*
 * Rebuilds the log level screen's arguments from the Bundle it was opened with. The level is kept
 * in a private map, and 4 is stored there when the Bundle has no "logLevel" key. Instances come
 * only from fromBundle, because the constructor is private. equals and hashCode compare and mix
 * just that one level.
 */
package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.navigation.NavArgs;

import java.util.HashMap;

public class LogLevelFragmentArgs implements NavArgs {
    private final HashMap arguments = new HashMap();

    private LogLevelFragmentArgs() {
    }

    @SuppressWarnings("unchecked")
    public static LogLevelFragmentArgs fromBundle(Bundle bundle) {
        LogLevelFragmentArgs __result = new LogLevelFragmentArgs();
        // A null bundle fails here with NullPointerException before any key is read.
        bundle.setClassLoader(LogLevelFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("logLevel")) {
            int logLevel;
            logLevel = bundle.getInt("logLevel");
            __result.arguments.put("logLevel", logLevel);
        } else {
            // The default goes into the map as well, so every instance built by fromBundle has a
            // level and getLogLevel always has a value to unbox.
            __result.arguments.put("logLevel", 4);
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public int getLogLevel() {
        return (Integer) this.arguments.get("logLevel");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || this.getClass() != object.getClass()) {
            return false;
        }
        LogLevelFragmentArgs that = (LogLevelFragmentArgs) object;
        if (this.arguments.containsKey("logLevel") != that.arguments.containsKey("logLevel")) {
            return false;
        }
        return this.getLogLevel() == that.getLogLevel();
    }

    @Override
    public int hashCode() {
        int result = 1;
        // For a level of 2 this gives 31*1 + 2 = 33.
        result = 31 * result + getLogLevel();
        return result;
    }

    @Override
    public String toString() {
        return "LogLevelFragmentArgs{"
                + "logLevel=" + getLogLevel()
                + "}";
    }
}
