/*
 * Describes the navigation action from the compose-issue screen to the log settings screen as a
 * NavDirections value that carries one integer argument, "logLevel". The static factory returns an
 * instance whose argument map starts empty. Any level missing from that map reads as 4, both in
 * the Bundle handed to navigation and in getLogLevel. equals, hashCode and toString all go through
 * getLogLevel and getActionId.
 */
package com.pelvaro.client.Receiver.logger.views;

import android.os.Bundle;

import androidx.navigation.NavDirections;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.HashMap;

public class ComposeIssueFragmentDirections {
    public static ActionComposeIssueFragmentToLogSettingsFragment actionToLogSettingsFragment() {
        return new ActionComposeIssueFragmentToLogSettingsFragment();
    }

    public static class ActionComposeIssueFragmentToLogSettingsFragment implements NavDirections {
        private final HashMap arguments = new HashMap();

        /**
         * Private, so instances come only from actionToLogSettingsFragment.
         */
        private ActionComposeIssueFragmentToLogSettingsFragment() {
        }

        @Override
        @SuppressWarnings("unchecked")
        public Bundle getArguments() {
            Bundle __result = new Bundle();
            // The Bundle always gets a "logLevel" entry, stored or defaulted.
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
            return R.id.action_composeIssueFragment_to_logSettingsFragment;
        }

        @SuppressWarnings("unchecked")
        public int getLogLevel() {
            if (!this.arguments.containsKey("logLevel")) {
                return 4;
            }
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
            ActionComposeIssueFragmentToLogSettingsFragment that =
                    (ActionComposeIssueFragmentToLogSettingsFragment) object;
            // Whether a level is stored is compared before the value, so a stored 4 and the
            // default 4 are unequal even though they hash the same.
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
            // With the default level 4, result becomes 31 + 4 = 35, and the next line gives 1085
            // plus the action id.
            result = 31 * result + getLogLevel();
            result = 31 * result + getActionId();
            return result;
        }

        @Override
        public String toString() {
            return "ActionComposeIssueFragmentToLogSettingsFragment(actionId=" + getActionId() + "){"
                    + "logLevel=" + getLogLevel()
                    + "}";
        }
    }
}
