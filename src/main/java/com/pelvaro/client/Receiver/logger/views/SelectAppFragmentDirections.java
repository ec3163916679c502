/*
 * Supplies the argument-free navigation action from the app selection screen to the compose issue
 * screen, identified only by its action id.
 */
package com.pelvaro.client.Receiver.logger.views;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class SelectAppFragmentDirections {
    public static NavDirections actionToComposeIssueFragment() {
        return new ActionOnlyNavDirections(R.id.action_selectAppFragment_to_composeIssueFragment);
    }
}
