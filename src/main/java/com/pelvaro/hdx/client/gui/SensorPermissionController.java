/*
 * Works out which location and sensor permissions to report to a sensor virtual channel, asks the
 * user through queued alert dialogs, and sends the resulting pair of flag masks to the channel's
 * callback sink. The anonymous host built in the constructor receives the required masks. Location
 * goes to a LocationPermissionHelper whose results return through onLocationPermissionResult into
 * updatePermissions, and sensors go to alertUserForSensors, while the non-CST path builds one
 * combined dialog on the handler. userPermissionFlags and sensorPermissionFlags are shared state
 * that the dialogs rebuild and every report reads. setSession and the host's
 * setSensVirtualChannelCallbackSink must both run before any dialog or report, because session and
 * channelSink are used without null checks.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Handler;
import android.provider.Settings;

import com.pelvaro.client.module.vd.sens.ISensVirtualChannelCallbackSink;
import com.pelvaro.client.module.vd.sens.ISensVirtualChannelHost;
import com.pelvaro.client.module.vd.sens.LocationPermissionHelper;
import com.pelvaro.hdx.client.AndroidPermissionHelper;
import com.pelvaro.hdx.client.CurrentActivity;
import com.pelvaro.hdx.client.gui.windowmanager.clientdialog.ClientAlertDialog;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.hdx.client.util.ActivityForResultInterface;

import java.util.List;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class SensorPermissionController {
    private final Context context;
    private final Handler handler;
    private final String appName;
    /**
     * This is the location grant mask sent to the sink; the code only resets it to 0 or ORs in 3.
     */
    private int userPermissionFlags;
    /**
     * This is the sensor grant mask: 8 is set for a light sensor and 0x40 for an orientation
     * sensor, but only when the device has that sensor and the required mask asks for it.
     */
    private int sensorPermissionFlags;
    /**
     * Holds the masks from the last alertUserForRequiredPermissions call, kept so that the posted
     * non-CST dialog can read them later.
     */
    private int requiredLocationFlags;
    private int requiredSensorFlags;
    private Session session = null;
    /**
     * When false, the non-CST dialog appends extra location text.
     */
    private boolean cstFlow=true;
    /**
     * Created only when a nonzero location mask arrives, yet updatePermissions with continueOnCST
     * and refreshPermissions with the feature flag on both dereference it.
     */
    LocationPermissionHelper locationHelper;

    private ISensVirtualChannelHost channelHost;
    private ISensVirtualChannelCallbackSink channelSink;

    private void createChannelHost() {
        channelHost = new ISensVirtualChannelHost() {
            @Override
            public void alertUserForRequiredPermissions(int locationFlags, int sensorFlags, SessionConfig config, Context context) {
                requiredLocationFlags = locationFlags;
                requiredSensorFlags = sensorFlags;

                // The helper handles location and was built with onLocationPermissionResult as its
                // callback; sensors are handled independently below.
                if(locationFlags != 0) {
                    locationHelper = createLocationHelper(context, config);
                    locationHelper.configureVDWithAccessValue();
                }

                if (sensorFlags != 0)
                    alertUserForSensors();
            }

            @Override
            public void alertUserToEnableGpsSettings() {
                // Posting to the handler builds and queues the dialog on that handler's thread
                // rather than on the caller's thread.
                handler.post(this::enableGpsSettings);
            }

            private void enableGpsSettings() {
                showSettingsDialog(R.string.enableGpsMessage);
            }

            @Override
            public void alertUserToEnableNetworks() {
                handler.post(this::enableNetworkSettings);
            }

            private void enableNetworkSettings() {
                showSettingsDialog(R.string.enableNetworksMessage);
            }

            @Override
            public void nonCSTFlow() {
                handler.post(this::showNonCstPermissions);
            }

            private void showNonCstPermissions() {
                final LocationManager locationManager = getLocationManager();
                String description = String.format(getText(R.string.permissionRequestMessage).toString(), appName);

                // Reset so that grants from an earlier request do not carry over.
                userPermissionFlags = 0;
                sensorPermissionFlags = 0;

                if (requiredLocationFlags != 0) {
                    // Providers are listed including disabled ones. The first network or GPS
                    // provider grants the location mask and adds its text once, and then the loop
                    // stops.
                    for (String providerName : locationManager.getProviders(false)) {
                        if (providerName.equals(LocationManager.NETWORK_PROVIDER) ||
                                providerName.equals(LocationManager.GPS_PROVIDER)) {
                            userPermissionFlags |= 3;
                            description += " " + getText(R.string.locationPermissionText);
                            if(!cstFlow)
                                description += getText(R.string.locationPermissionExtraText);
                            break;
                        }
                    }
                }
                if (requiredSensorFlags != 0) {
                    SensorManager sensorManager = getSensorManager();
                    List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
                    for (Sensor sensor : deviceSensors) {
                        // Example: a required mask of 0x48 on a device with both light and
                        // orientation sensors yields 0x48, with both texts appended.
                        if (sensor.getType() == Sensor.TYPE_LIGHT && ((requiredSensorFlags & 8) == 8)) {
                            sensorPermissionFlags |= 8;
                            description += " " + getText(R.string.lightPermissionText);
                        } else if (sensor.getType() == Sensor.TYPE_ORIENTATION && ((requiredSensorFlags & 0x40) == 0x40)) {
                            sensorPermissionFlags |= 0x40;
                            description += " " + getText(R.string.orientationPermissionText);
                        }
                    }
                }

                // If nothing applies, no dialog is shown and this path sends no report to the
                // sink.
                if (userPermissionFlags != 0 || sensorPermissionFlags != 0) {
                    final ClientAlertDialog dialog = new ClientAlertDialog();
                    dialog.setTitleResId(R.string.permissionDialogTitle);
                    dialog.setIconResId(android.R.drawable.ic_dialog_alert);
                    dialog.setMessage(description);

                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.positiveButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When location was granted but both providers are disabled, the
                            // settings dialog is shown instead of a report.
                            if (userPermissionFlags == 0 || isLocationProviderEnabled(locationManager))
                                channelSink.onUserPermissions(userPermissionFlags, sensorPermissionFlags);
                            else
                                showSettingsDialog(R.string.locationDisabledMessage);
                        }
                    });

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.negativeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // user denied, so no permissions are sent back
                            channelSink.onUserPermissions(0, 0);
                        }
                    });

                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling counts as denying both location and sensors.
                            channelSink.onUserPermissions(0, 0);
                        }
                    });


                    // Queued through the session's dialog manager rather than shown directly.
                    session.getWindowManager().getDialogManager().queueAlertDialog(dialog);
                }
            }

            @Override
            public void setSensVirtualChannelCallbackSink(ISensVirtualChannelCallbackSink channelCallbackSink) {
                channelSink = channelCallbackSink;
            }
        };
    }
    /**
     * Results from the location helper are reported without the CST follow-up steps.
     */
    private void onLocationPermissionResult(int permissionResult) {
        updatePermissions(permissionResult, false);
    }

    private void onDialogClosed(DialogInterface dialogInterface) {
        // Cancelling the sensor dialog keeps the location mask and drops the sensor mask, the same
        // as the negative button.
        channelSink.onUserPermissions(userPermissionFlags, 0);
    }

    private void alertUserForSensors() {
        SensorManager sensorManager = getSensorManager();
        String description = getText(R.string.sensorPermissionRequestMessage).toString();
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // Flags are rebuilt from scratch on each request, as in the non-CST path.
        sensorPermissionFlags = 0;
        for(Sensor sensor : deviceSensors) {
            if(sensor.getType() == Sensor.TYPE_LIGHT && ((requiredSensorFlags & 8) == 8)){
                sensorPermissionFlags |= 8;
                description += " " + getText(R.string.lightPermissionText);
            } else if (sensor.getType() == Sensor.TYPE_ORIENTATION && ((requiredSensorFlags & 0x40) == 0x40)) {
                sensorPermissionFlags |= 0x40;
                description += " " + getText(R.string.orientationPermissionText);
            }
        }

        // Shown only when at least one requested sensor exists on the device.
        if(sensorPermissionFlags != 0){
            final ClientAlertDialog dialog = new ClientAlertDialog();
            dialog.setTitleResId(R.string.permissionDialogTitle);
            dialog.setIconResId(android.R.drawable.ic_dialog_alert);
            dialog.setMessage(description);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The location mask passes through unchanged, so a grant already made by the
                    // location flow is preserved.
                    channelSink.onUserPermissions(userPermissionFlags, sensorPermissionFlags);
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, R.string.negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    channelSink.onUserPermissions(userPermissionFlags, 0);
                }
            });
            dialog.setOnCancelListener(this::onDialogClosed);

            session.getWindowManager().getDialogManager().queueAlertDialog(dialog);
        }
    }

    private void showSettingsDialog(int messageResId) {
        final ClientAlertDialog dialog = new ClientAlertDialog();

        // The message resource is formatted with appName and read through the current activity's
        // application context, not this controller's context.
        dialog.setMessage(String.format(CurrentActivity.getInstance().getActivity().getApplicationContext().getString(messageResId), appName));

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, R.string.settingsButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    // Opens the location source settings with request code 2000; if launching
                    // throws, location is reported as denied and the sensor flags are kept.
                    ActivityForResultInterface.launchForResult(settingsIntent, 2000, session.getConfig());
                }
                catch(Exception ex) {
                    channelSink.onUserPermissions(0, sensorPermissionFlags);
                }
            }
        });
        // No negative button or cancel listener is set, so dismissing this dialog sends nothing to
        // the sink.
        session.getWindowManager().getDialogManager().queueAlertDialog(dialog);
    }

    boolean isLocationProviderEnabled(LocationManager locationManager) {
        // True when either the network provider or the GPS provider is on.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public SensorPermissionController(Context context, Handler handler, boolean cstFlow, String appName) {
        this.context = context;
        this.handler = handler;
        this.cstFlow = cstFlow;
        this.appName = appName;

        // The host is built last, after every field its methods read has been assigned.
        createChannelHost();
    }

    public void updatePermissions(int permissionResult, boolean continueOnCST) {
        // Only a result of 1 counts as allowed; any other value is a denial.
        boolean allowed = (permissionResult == 1);
        // With the feature flag on, the result is reported to the sink directly. With it off, the
        // non-CST dialog reruns only if the Android location permission is already granted.
        if(LocationPermissionHelper.isFeatureFlagEnabled(context)) {
            if (allowed) {
                // Adds the location mask while keeping any sensor grants, then reports both.
                userPermissionFlags |= 3;
                channelSink.onUserPermissions(userPermissionFlags, sensorPermissionFlags);

                if(continueOnCST) {
                    locationHelper.updateCSTAccessBasedOnAndroidPermission(permissionResult);
                }
            }
            else {
                if(continueOnCST) {
                    // When the result is a denial but the Android location permission is granted,
                    // the helper's configureVDWithBgAccessValue runs instead and the method
                    // returns without reporting.
                    if(AndroidPermissionHelper.isLocationPermissionGranted(CurrentActivity.getInstance().getActivity())) {
                        locationHelper.configureVDWithBgAccessValue();
                        return;
                    }
                }
                // Location is reported as denied, and the sensor grants are kept.
                channelSink.onUserPermissions(0, sensorPermissionFlags);

                if(continueOnCST) {
                    locationHelper.updateCSTAccessBasedOnAndroidPermission(permissionResult);
                }

            }
        }
        else
        {
            if(AndroidPermissionHelper.isLocationPermissionGranted(CurrentActivity.getInstance().getActivity())) {
                // Reposts the non-CST dialog, which rebuilds both masks from the stored
                // requirements.
                channelHost.nonCSTFlow();
            }
        }
    }

    public void refreshPermissions()
    {
        // Reports according to the current provider state: the location mask when a network or GPS
        // provider is on, otherwise 0 with the sensor flags kept. With the feature flag on, the
        // helper store gets 1 or 0 to match.
        LocationManager locationManager = getLocationManager();
        if(isLocationProviderEnabled(locationManager))
        {
            channelSink.onUserPermissions(userPermissionFlags, sensorPermissionFlags);
            if (LocationPermissionHelper.isFeatureFlagEnabled(context)) {
                locationHelper.updateCSTAccessForStore(1);
            }
        }
        else
        {
            channelSink.onUserPermissions(0, sensorPermissionFlags);
            if (LocationPermissionHelper.isFeatureFlagEnabled(context)) {
                locationHelper.updateCSTAccessForStore(0);
            }
        }
    }

    public void setSession(Session session) {
        this.session = session;
    }

    LocationPermissionHelper createLocationHelper(Context context, SessionConfig sessionConfig)
    {
        // The method reference routes the helper's results into updatePermissions with
        // continueOnCST set to false.
        return new LocationPermissionHelper(context,sessionConfig,this::onLocationPermissionResult);
    }

    LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    CharSequence getText(int resourceId) {
        return context.getText(resourceId);

    }

    /**
     * Returns the single host created in the constructor; the sink is set through this host's
     * setSensVirtualChannelCallbackSink.
     */
    public ISensVirtualChannelHost getChannelHost() {
        return channelHost;
    }

    SensorManager getSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
