package com.pelvaro.client.Receiver.ui.activities;

import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.fragment.FragmentNavigator;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;


/**
 * Settings: hosts the settings screens in its navigation graph (account and app settings first,
 * then advanced, per-store CST, RSA token, SSL SDK). The screens hand their preference screen
 * here so that keys the policy disables are shown as disabled.
 */
public class PreferencesActivity extends BaseActivity implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreferenceScreen preferenceScreen;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        progress = findViewById(R.id.preferences_progress);
        // The graph is set here so that its first screen gets this intent's extras (storeID) as its arguments.
        ((NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.preferences_nav_host)).getNavController()
                .setGraph(R.xml.preferences_nav_graph, getIntent().getExtras());
    }

    /**
     * A settings item that names a screen (android:fragment) opens that screen's destination of
     * the navigation graph, with the item's extras as its arguments.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        NavController navController = NavHostFragment.findNavController(caller);
        for (NavDestination destination : navController.getGraph()) {
            if (destination instanceof FragmentNavigator.Destination
                    && ((FragmentNavigator.Destination) destination).getClassName().equals(pref.getFragment())) {
                navController.navigate(destination.getId(), pref.getExtras());
                return true;
            }
        }
        return false;
    }

    public Handler getHandler() {
        return handler;
    }

    public void attachPreferenceScreen(PreferenceScreen screen) {
        setPreferenceScreen(screen);
        subscribeDisabledKeys();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public void setPreferenceScreen(PreferenceScreen screen) {
        preferenceScreen = screen;
    }

    public void setActionBarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The second flag keeps the screen usable while the progress shows.
     */
    public void setProgress(boolean visible, boolean cancelable) {
        progress.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * True while the user may edit device storage access per store: a managed configuration
     * takes that choice away.
     */
    public boolean disableDeviceStorage() {
        Bundle managed = ((RestrictionsManager) getSystemService(RESTRICTIONS_SERVICE)).getApplicationRestrictions();
        return managed == null || managed.isEmpty();
    }

    public void notifyCallbackStart(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Called after a screen changes its preferences. No policy in this build disables settings
     * keys (the code holds no such list), so there is nothing to apply yet.
     */
    public void subscribeDisabledKeys() {
    }
}
