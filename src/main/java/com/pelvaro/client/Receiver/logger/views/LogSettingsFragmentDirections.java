/*
 * Provides the two navigation actions that leave the log settings screen. The compose issue action
 * carries no arguments, so it is an ActionOnlyNavDirections holding just its action id. The log
 * level action is a builder. A caller may call setLogLevel on the object from
 * actionToLogLevelFragment, and getArguments then writes the stored level, or 4 if none was set,
 * into a new Bundle under "logLevel". That is the key and default that
 * LogLevelFragmentArgs.fromBundle uses on the receiving screen. Equality and hashing combine the
 * stored level with the action id.
 */
package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.HashMap;

public class LogSettingsFragmentDirections {
    public static NavDirections actionToComposeIssueFragment() {
        // ActionOnlyNavDirections supplies an empty argument Bundle, so the compose issue screen
        // receives no log level from this route.
        return new ActionOnlyNavDirections(R.id.action_logSettingsFragment_to_composeIssueFragment);
    }

    public static ActionLogSettingsFragmentToLogLevelFragment actionToLogLevelFragment() {
        return new ActionLogSettingsFragmentToLogLevelFragment();
    }

    public static class ActionLogSettingsFragmentToLogLevelFragment implements NavDirections {
        private final HashMap arguments = new HashMap();

        private ActionLogSettingsFragmentToLogLevelFragment() {
        }

        @SuppressWarnings("unchecked")
        public ActionLogSettingsFragmentToLogLevelFragment setLogLevel(int logLevel) {
            // Stored boxed as an Integer under "logLevel"; getLogLevel and getArguments unbox it,
            // and a later call replaces the value.
            this.arguments.put("logLevel", logLevel);
            return this;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // Falls back to 4 only when setLogLevel was never called; a level set explicitly, even
            // 0 or negative, is passed through unchanged.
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
            return R.id.action_logSettingsFragment_to_logLevelFragment;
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
            ActionLogSettingsFragmentToLogLevelFragment that =
                    (ActionLogSettingsFragmentToLogLevelFragment) object;
            // Presence counts as well as value: an action set to 4 and an unset one are unequal,
            // though their Bundles match.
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
            // For a level of 2 and action id a: 31*1+2 = 33, then 33*31 + a = 1023 + a, wrapping
            // on int overflow.
            result = 31 * result + getLogLevel();
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionLogSettingsFragmentToLogLevelFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }
}
