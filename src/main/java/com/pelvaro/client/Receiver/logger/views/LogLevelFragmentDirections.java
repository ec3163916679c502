/*
 * Describes the action from the log level screen back to the log settings screen, carrying a
 * chosen level. A caller gets a builder from actionToLogSettingsFragment and may call setLogLevel
 * on it. The navigation component then reads getActionId and getArguments. The level lives in a
 * private map. getArguments copies it into a new Bundle under "logLevel" on each call, and writes
 * 4 instead when setLogLevel was never called. equals, hashCode and toString read the stored level
 * through getLogLevel.
 */
package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.HashMap;

public class LogLevelFragmentDirections {
    public static ActionLogLevelFragmentToLogSettingsFragment actionToLogSettingsFragment() {
        return new ActionLogLevelFragmentToLogSettingsFragment();
    }

    public static class ActionLogLevelFragmentToLogSettingsFragment implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionLogLevelFragmentToLogSettingsFragment() {
        }

        @SuppressWarnings("unchecked")
        public ActionLogLevelFragmentToLogSettingsFragment setLogLevel(int logLevel) {
            this.arguments.put("logLevel", logLevel);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Bundle getArguments() {
            // A fresh Bundle on every call, so edits a caller makes to a returned Bundle do not
            // change the stored level.
            Bundle __result = new Bundle();
            if (this.arguments.containsKey("logLevel")) {
                int logLevel = (Integer) this.arguments.get("logLevel");
                __result.putInt("logLevel", logLevel);
            } else {
                __result.putInt("logLevel", 4);
            }
            return __result;
        }

        @Override
        public int getActionId() {
            return R.id.action_logLevelFragment_to_logSettingsFragment;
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
            ActionLogLevelFragmentToLogSettingsFragment that =
                    (ActionLogLevelFragmentToLogSettingsFragment) object;
            // An action set explicitly to 4 and one left unset compare unequal here, although both
            // produce a Bundle holding logLevel 4.
            if (this.arguments.containsKey("logLevel") != that.arguments.containsKey("logLevel")) {
                return false;
            }
            if (this.getLogLevel() != that.getLogLevel()) {
                return false;
            }
            return getActionId() == that.getActionId();
        }

        @Override
        public int hashCode() {
            int result = 1;
            // With a level of 3 and action id a: 31*1+3 = 34, then 34*31 + a = 1054 + a.
            result = 31 * result + getLogLevel();
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionLogLevelFragmentToLogSettingsFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }
}
