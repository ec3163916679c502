/*
 * Receives host commands on a virtual channel and answers them with Android location fixes,
 * capability replies, permission replies and status replies. processCommand() runs on the
 * stream-reading thread: it reads a header, builds a typed command object that reads its own body,
 * and puts it on a queue. A worker thread started by the constructor takes commands off that queue
 * one at a time and sends them to a process method. Location requests are registered on m_handler,
 * and fixes come back through listeners that write data commands under m_writeLock. Only bind
 * requests and bind commits are handled until a bind commit has stored m_finalCaps, and
 * driverShutdown() stops the listeners, the worker and all writes.
 */
package com.pelvaro.client.module.vd.sens;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import com.pelvaro.client.module.ModuleException;
import com.pelvaro.client.module.vd.VirtualDriver;
import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcGeoLocCap;
import com.pelvaro.client.module.vd.sens.caps.SensVcLatLongCap;
import com.pelvaro.client.module.vd.sens.commands.SensVCBindCommitCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCBindRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCBindResponseCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCGeoLocDataCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCGeoRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCLatLongDataCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCLatLongRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCLocExtraRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCPermissionRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCPermissionResponseCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCSetDesiredAccuracyCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCSetNotificationPeriodCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCStatusDataCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVCStatusRequestCommand;
import com.pelvaro.client.module.vd.sens.commands.SensVcHost2ClientCommand;
import com.pelvaro.hdx.client.LocationPermissionChecker;
import com.pelvaro.hdx.client.gui.ReceiverViewActivity;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import app.logging2.Logger2;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Sens Virtual Driver. Handles Caps Negotiation, Sending out of location data
 * to the Host, and receiving of location extra commands
 */
public final class LocationAndSensorVirtualDriver extends VirtualDriver
        implements ISensVirtualChannelCallbackSink
{
    // VD Params
    private static VirtualDriverParameters     SENS_VD_PARAMETERS = new VirtualDriverParameters(
            "Location and Sensor Virtual Channel", 1, 0,
            "CTXSENS", 8192, 1, 0);
    // Caps used when sending location data
    private SensVcGeoLocCap                    m_finalGeoLocCap;
    /**
     * Lat/long capability from the final negotiated table, refreshed on each lat/long request or
     * notification-period command; listener callbacks read it when they build data commands.
     */
    private SensVcLatLongCap                   m_finalLatLongCap;
    // Used for updating location info when a single location is requested
    private LocationListener                   m_geoLocOneTimeListener;
    /**
     * One-time lat/long listener; it is non-null only while a single-fix request is still waiting
     * for its first fix.
     */
    private LocationListener                   m_latLongOneTimeListener;
    /**
     * Guards m_lastKnownLocationLat while a continuous lat/long listener compares an incoming fix
     * with it and replaces it.
     */
    private final Object                       m_lastKnownLocationLatLock = new Object();
    private Location                           m_lastKnownLocationLat;
    /**
     * Guards m_lastKnownLocationGeo in the same way for the continuous geolocation listener.
     */
    private final Object                       m_lastKnownLocationGeoLock = new Object();
    private Location                           m_lastKnownLocationGeo;
    /**
     * Set in initializeSensVirtualChannel(); until then it is null, which is why driverShutdown()
     * checks it before removing listeners.
     */
    private LocationManager                    m_locationManager;
    // Final Caps Hashtable after Negotiation Completion
    private Hashtable<Integer, WireCap>        m_finalCaps;
    // LocationManagers and LocationListeners
    private LocationListener                   m_latitudeLongitudeLocListener;
    /**
     * Continuous geolocation listener; a new notification-period command unregisters it before
     * replacing it.
     */
    private LocationListener                   m_geoLocListener;
    // Checks for geocoder presence
    private boolean                            m_bGeocoderPresent;
    // User Permissions
    private int                                m_locationPermissions;
    /**
     * Stored only so it can be echoed back in the permission response.
     */
    private int                                m_sensorPermissions;
    // Client Preferences
    private int                                m_latLongAccuracy;
    /**
     * Accuracy used when geolocation updates are registered; it starts at 0 and is changed only by
     * a set-desired-accuracy command that passes the cap and permission checks.
     */
    private int                                m_geoLocAccuracy;
    /**
     * Set by driverStart() and cleared by driverShutdown(); the worker drops queued commands while
     * it is false.
     */
    private boolean                            m_bDriverRunning;
    /**
     * Computed once, when the channel is initialised, from the device's location feature flags.
     */
    private boolean                            m_hasLocationFeature;
    // Write lock
    private Object                             m_writeLock;
    // Handler on which location updates are requested
    private Handler                            m_handler;
    // Callback
    private ISensVirtualChannelHost            m_sensVcCallback;
    // Constants
    private final static String                TAG = "LocationAndSensorVirtualDriver";
    private static final int                   TWO_MINUTES = 1000 * 60 * 2;
    private Context                            m_context;
    /**
     * Passed to the host when asking the user for permissions; it stays null until
     * setActivityContext() is called.
     */
    private ReceiverViewActivity               mActivityContext;

    // Queue and queue lock and a corresponding condition
    private Lock                               m_h2cCommandsQueueLock;
    /**
     * Signalled each time a command is queued and once at shutdown, when the queue is set to null
     * to tell the worker to exit.
     */
    private Condition                          m_h2cCommandsNotEmpty;
    /**
     * Shared by the stream-reading thread (producer) and the worker thread (consumer); it is only
     * touched while m_h2cCommandsQueueLock is held.
     */
    private LinkedList<SensVcHost2ClientCommand> m_h2cCommandsQueue;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this driver, so
     * construction must happen on a thread that has one. All location registrations and permission
     * replies run there. The worker thread starts right away and blocks on the empty queue.
     */
    public LocationAndSensorVirtualDriver() {
        super(SENS_VD_PARAMETERS);
        m_handler = new Handler();
        m_geoLocAccuracy = 0;
        m_latLongAccuracy = 0;
        m_locationPermissions = 0;
        m_sensorPermissions = 0;
        m_bGeocoderPresent = false;
        m_h2cCommandsQueueLock = new ReentrantLock();
        m_h2cCommandsNotEmpty = m_h2cCommandsQueueLock.newCondition();
        m_h2cCommandsQueue = new LinkedList<>();
        new CommandsDequeueAndProcessThread().start();
    }

    /**
     * Each create method builds an empty command and lets initialise() read the rest of the
     * command body from vStream after the header that was already read. These methods must
     * therefore run on the stream-reading thread, before the next header is read, or the stream
     * would lose its place.
     */
    private SensVCBindCommitCommand createBindCommit(SensVdCommandHeader header1) throws EOFException {
        SensVCBindCommitCommand header2 = new SensVCBindCommitCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCBindRequestCommand createBindRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCBindRequestCommand header2 = new SensVCBindRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCGeoRequestCommand createGeoLocRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCGeoRequestCommand header2 = new SensVCGeoRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCLatLongRequestCommand createLatLongRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCLatLongRequestCommand header2 = new SensVCLatLongRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCLocExtraRequestCommand createLocExtraRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCLocExtraRequestCommand header2 = new SensVCLocExtraRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCPermissionRequestCommand createPermissionRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCPermissionRequestCommand header2 = new SensVCPermissionRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCSetDesiredAccuracyCommand createSetDesiredAccuracy(SensVdCommandHeader header1)
            throws EOFException {
        SensVCSetDesiredAccuracyCommand header2 = new SensVCSetDesiredAccuracyCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCSetNotificationPeriodCommand createSetNotificationPeriod(SensVdCommandHeader header1)
            throws EOFException {
        SensVCSetNotificationPeriodCommand header2 = new SensVCSetNotificationPeriodCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    private SensVCStatusRequestCommand createStatusRequest(SensVdCommandHeader header1) throws EOFException {
        SensVCStatusRequestCommand header2 = new SensVCStatusRequestCommand();
        header2.initialise(header1, vStream);
        return header2;
    }

    // Returns true if the device has any support for Location services
    private boolean hasLocationFeature() {
        // A device counts as having location if it reports any one of the three features: generic,
        // GPS or network. Without any of them, every location request, accuracy change and
        // notification period is ignored.
        PackageManager packageManager = m_context.getPackageManager();
        return packageManager.hasSystemFeature("android.hardware.location")
                || packageManager.hasSystemFeature("android.hardware.location.gps")
                || packageManager.hasSystemFeature("android.hardware.location.network");
    }

    // Decides whether a new location update should replace the last one, filtering out inaccurate updates
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        // A null fix is never better. A null current best accepts any fix.
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }
        // Within two minutes either way, accuracy decides. For example, a fix 100000 ms newer with
        // accuracy 30 m against 10 m gives accuracyDelta 20: it is less accurate but not by more
        // than 200, so it is accepted only if both fixes come from the same provider.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 120000L;
        boolean isSignificantlyOlder = timeDelta < -120000L;
        boolean isNewer = timeDelta > 0L;
        if (isSignificantlyNewer) {
            return true;
        }
        if (isSignificantlyOlder) {
            return false;
        }
        // The float difference is cut to an int, so a gap under one metre counts as equal. For
        // example, 10.4 against 10.0 gives 0, so a newer fix with that accuracy is accepted by the
        // isNewer check.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        if (isMoreAccurate) {
            return true;
        }
        if (isNewer && !isLessAccurate) {
            return true;
        }
        return isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
    }

    // Checks if providers are Equal
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe equality: two null providers count as the same, and one null against a
        // non-null provider does not.
        if (provider1 == null) {
            return provider2 == null;
        } else {
            return provider1.equals(provider2);
        }
    }

    private boolean isThereAnyActiveProvider() {
        // Requests go ahead when either the network or the GPS provider is enabled; the accuracy
        // setting then picks which of the two is actually asked for updates.
        return m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void processBindCommit(SensVCBindCommitCommand bindCommitCommand) throws EOFException {
        // The committed table replaces whatever was negotiated before. Once it is non-null,
        // processCommand(SensVcHost2ClientCommand) stops rejecting non-bind commands.
        Hashtable<Integer, WireCap> hashtable = bindCommitCommand.getCaps();
        m_finalCaps = hashtable;
    }

    // Responses to the BindRequest
    private void processBindRequest(SensVCBindRequestCommand bindRequestCommand) throws EOFException {
        // The host's offered caps go straight into the response; the response command decides the
        // client's reply from them, the location manager, geocoder presence and the context.
        Hashtable<Integer, WireCap> hashtable =  bindRequestCommand.getCaps();
        // Sends Caps Request Response containing its own caps
        sendBindResponse(hashtable);
    }

    /**
     * Single geolocation fix: it needs runtime permission, the location feature, a negotiated
     * geolocation cap, a geocoder, permission bit 2 from the host and an active provider. Any
     * failed check means nothing is sent back.
     */
    @SuppressLint("MissingPermission")
    private void processGeoLocRequest(SensVCGeoRequestCommand geoLocRequestCommand)
            throws EOFException {
        if (LocationPermissionChecker.isLocationPermissionDenied(m_context)) {
            Logger2.error(TAG, "Could not get location : User permission required!");
            return;
        }
        if (m_hasLocationFeature) {
            // m_finalCaps cannot be null here, because the worker rejects this command until a
            // bind commit has set it.
            SensVcGeoLocCap geoLocCap = (SensVcGeoLocCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_GEOLOC);
            m_finalGeoLocCap = geoLocCap;
            if (geoLocCap != null) {
                if (m_bGeocoderPresent
                        && (m_locationPermissions & 2) == 2
                        && isThereAnyActiveProvider())
                    m_handler.post(() -> {
                        // A request still waiting for its fix is cancelled, so at most one
                        // one-time geolocation listener is registered at a time.
                        if (m_geoLocOneTimeListener != null) {
                            m_locationManager.removeUpdates(m_geoLocOneTimeListener);
                            m_geoLocOneTimeListener = null;
                        }
                        m_geoLocOneTimeListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // The first fix from any provider removes the listener and clears
                                // the field. A second callback already on its way then finds null
                                // and sends nothing, so the host gets one reply per request.
                                if (m_geoLocOneTimeListener != null) {
                                    m_locationManager.removeUpdates(m_geoLocOneTimeListener);
                                    m_geoLocOneTimeListener = null;
                                    sendGeoLocData(m_finalGeoLocCap, location);
                                }
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        };
                        // Low accuracy asks only the network provider. High accuracy also asks GPS
                        // when the device has it and it is on. Any other accuracy value, such as
                        // the initial 0 if it matches neither constant, creates the listener but
                        // registers it with nothing.
                        if (m_geoLocAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                                    m_geoLocOneTimeListener);
                        } else if (m_geoLocAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                            PackageManager packageManager = m_context.getPackageManager();
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                                    m_geoLocOneTimeListener);
                            if (packageManager.hasSystemFeature("android.hardware.location.gps")) {
                                if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    m_locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER, 0L, 0.0F,
                                            m_geoLocOneTimeListener);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Single lat/long fix: the same flow as the geolocation request, except that no geocoder is
     * needed and permission bit 1 is checked. The fix is sent with the negotiated lat/long cap.
     */
    @SuppressLint("MissingPermission")
    private void processLatLongRequest(SensVCLatLongRequestCommand latLongRequestCommand)
            throws EOFException {
        if (LocationPermissionChecker.isLocationPermissionDenied(m_context)) {
            Logger2.error(TAG, "Could not get location : User permission required!");
            return;
        }
        if (m_hasLocationFeature) {
            // m_finalCaps is non-null here for the same reason as in the geolocation request.
            SensVcLatLongCap latLongCap = (SensVcLatLongCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_LATLONG);
            m_finalLatLongCap = latLongCap;
            if (latLongCap != null) {
                if ((m_locationPermissions & 1) == 1
                        && isThereAnyActiveProvider())
                    m_handler.post(() -> {
                        // Cancels any lat/long single-fix request still waiting, so only the
                        // newest request gets an answer.
                        if (m_latLongOneTimeListener != null) {
                            m_locationManager.removeUpdates(m_latLongOneTimeListener);
                            m_latLongOneTimeListener = null;
                        }
                        m_latLongOneTimeListener = new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // Sends once, on the first fix from whichever provider answers
                                // first.
                                if (m_latLongOneTimeListener != null) {
                                    m_locationManager.removeUpdates(m_latLongOneTimeListener);
                                    m_latLongOneTimeListener = null;
                                    sendLatLongData(m_finalLatLongCap, location);
                                }
                            }

                            @Override
                            public void onProviderDisabled(String provider) {
                            }

                            @Override
                            public void onProviderEnabled(String provider) {
                            }

                            @Override
                            public void onStatusChanged(String provider, int status, Bundle extras) {
                            }
                        };
                        // Provider choice follows m_latLongAccuracy as it stands when the posted
                        // task runs, not when the command arrived.
                        if (m_latLongAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                                    m_latLongOneTimeListener);
                        } else if (m_latLongAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
                                    m_latLongOneTimeListener);
                            PackageManager packageManager = m_context.getPackageManager();
                            if (packageManager.hasSystemFeature("android.hardware.location.gps")) {
                                if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    m_locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER, 0L, 0.0F,
                                            m_latLongOneTimeListener);
                            }
                        }
                    });
            }
        }
    }

    private void processLocExtraRequest(SensVCLocExtraRequestCommand locExtraRequestCommand)
            throws EOFException {
        // Location extra requests are accepted but not acted upon.
    }

    /**
     * The host's requested permission bits are only passed on to the user interface. The answer
     * comes back later through onUserPermissions(). When both masks are 0, no alert is raised and
     * no response is sent.
     */
    private void processPermissionRequest(SensVCPermissionRequestCommand permissionRequestCommand)
            throws EOFException {
        int locationPermissions = permissionRequestCommand.getLocationPermissions();
        int sensorPermissions = permissionRequestCommand.getSensorPermissions();
        if (locationPermissions != 0 || sensorPermissions != 0) {
            m_sensVcCallback.alertUserForRequiredPermissions(locationPermissions, sensorPermissions,
                    getSessionInfo(), mActivityContext);
        }
    }

    /**
     * Records the desired accuracy for one kind of location, but only when the negotiated cap
     * advertises notifications and the matching host permission bit is set. It also warns the user
     * if the provider that accuracy relies on is turned off. Continuous listeners that are already
     * registered keep their providers until the next notification-period command.
     */
    private void processSetDesiredAccuracy(SensVCSetDesiredAccuracyCommand setDesiredAccuracyCommand) throws EOFException {
        int geoType = setDesiredAccuracyCommand.getLocationType();
        int accuracy = setDesiredAccuracyCommand.getDesiredAccuracy();
        PackageManager packageManager = m_context.getPackageManager();
        if (m_hasLocationFeature) {
            // Accuracy values other than HIGH and LOW are still stored, but no provider check is
            // made for them.
            if (geoType == SensVcConstants.SENSVC_LOC_ACCURACY_LATLONG) {
                SensVcLatLongCap latLongCap = (SensVcLatLongCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_LATLONG);
                if (latLongCap != null
                        && (latLongCap.getM_latLongFeatures() & SensVcConstants.SENSVC_LATLONG_NOTIFICATIONS) == SensVcConstants.SENSVC_LATLONG_NOTIFICATIONS
                        && (m_locationPermissions & 1) == 1) {
                    m_latLongAccuracy = accuracy;
                    if (accuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                        // The GPS warning is raised only on devices that have GPS hardware, so
                        // devices without it are never asked to enable it.
                        if (packageManager.hasSystemFeature("android.hardware.location.gps")
                                && !m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            m_sensVcCallback.alertUserToEnableGpsSettings();
                    } else if (accuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                        if (packageManager.hasSystemFeature("android.hardware.location.network")
                                && !m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            m_sensVcCallback.alertUserToEnableNetworks();
                    }
                }
            } else if (geoType == SensVcConstants.SENSVC_LOC_ACCURACY_GEOLOC) {
                SensVcGeoLocCap geoLocCap = (SensVcGeoLocCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_GEOLOC);
                if (geoLocCap != null
                        && (geoLocCap.getM_geoLocFeatures() & SensVcConstants.SENSVC_GEOLOC_NOTIFICATIONS) == SensVcConstants.SENSVC_GEOLOC_NOTIFICATIONS
                        && (m_locationPermissions & 2) == 2) {
                    m_geoLocAccuracy = accuracy;
                    if (accuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                        if (packageManager.hasSystemFeature("android.hardware.location.gps")
                                && !m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                            m_sensVcCallback.alertUserToEnableGpsSettings();
                    } else if (accuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                        if (packageManager.hasSystemFeature("android.hardware.location.network")
                                && !m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                            m_sensVcCallback.alertUserToEnableNetworks();
                    }
                }
            }
        }
    }

    /**
     * Starts continuous updates. Type 1 sets up lat/long and type 2 sets up geolocation; other
     * types do nothing. The period is passed as the minimum time between updates in milliseconds.
     * High accuracy also adds a 5-metre minimum distance, while low accuracy uses 0.
     */
    @SuppressLint("MissingPermission")
    private void processSetNotificationPeriod(SensVCSetNotificationPeriodCommand setNotificationPeriodCommand)
            throws EOFException {
        if (LocationPermissionChecker.isLocationPermissionDenied(m_context)) {
            Logger2.error(TAG, "Could not get location : User permission required!");
            return;
        }
        if (m_hasLocationFeature) {
            int typeForSettingNotificationPeriod = setNotificationPeriodCommand.getNotificationType();
            int periodForSettingNotification = setNotificationPeriodCommand.getNotificationPeriod();
            if (typeForSettingNotificationPeriod == 1) {
                // Stored before the checks so that the listener's callbacks send with the cap from
                // this command.
                SensVcLatLongCap latLongCap = (SensVcLatLongCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_LATLONG);
                m_finalLatLongCap = latLongCap;
                if (latLongCap != null
                        && (latLongCap.getM_latLongFeatures() & SensVcConstants.SENSVC_LATLONG_NOTIFICATIONS) == SensVcConstants.SENSVC_LATLONG_NOTIFICATIONS
                        && (m_locationPermissions & 1) == 1) {
                    // Unregisters the previous continuous listener so that a new period replaces
                    // the old one instead of adding a second stream of updates.
                    if (m_latitudeLongitudeLocListener != null)
                        m_locationManager.removeUpdates(m_latitudeLongitudeLocListener);
                    // The listener sends only when this value is non-null, so a placeholder is
                    // created here. An earlier best fix, if there is one, is kept as the point to
                    // beat.
                    if (m_lastKnownLocationLat == null)
                        m_lastKnownLocationLat = new Location("");
                    m_latitudeLongitudeLocListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            Logger2.verbose(TAG, "LatLongListener onLocationChanged begin.");
                            // The whole compare-and-replace runs under the lock, so that two fixes
                            // from network and GPS cannot both pass against the same old value.
                            synchronized (m_lastKnownLocationLatLock) {
                                if (m_lastKnownLocationLat != null && isBetterLocation(location, m_lastKnownLocationLat)) {
                                    m_lastKnownLocationLat = location;
                                    sendLatLongData(m_finalLatLongCap, location);
                                }
                            }
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                    };
                    // The listener is built on the worker thread, but it is registered on the
                    // handler thread, so its callbacks are delivered on that thread's Looper.
                    m_handler.post(() -> {
                        if (m_latLongAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, periodForSettingNotification, 0.0F,
                                    m_latitudeLongitudeLocListener);
                        } else if (m_latLongAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                            PackageManager packageManager = m_context.getPackageManager();
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, periodForSettingNotification, 5F,
                                    m_latitudeLongitudeLocListener);
                            if (packageManager.hasSystemFeature("android.hardware.location.gps")) {
                                if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    m_locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            periodForSettingNotification, 5F,
                                            m_latitudeLongitudeLocListener);
                            }
                        }
                    });
                }
            } else if (typeForSettingNotificationPeriod == 2) {
                // The geolocation branch also needs a geocoder; when the bind request found none,
                // no updates are registered.
                SensVcGeoLocCap geocap = (SensVcGeoLocCap) m_finalCaps.get(SensVcConstants.SENSVC_CAPID_GEOLOC);
                m_finalGeoLocCap = geocap;
                if (geocap != null && m_bGeocoderPresent
                        && (geocap.getM_geoLocFeatures() & SensVcConstants.SENSVC_GEOLOC_NOTIFICATIONS) == SensVcConstants.SENSVC_GEOLOC_NOTIFICATIONS
                        && (m_locationPermissions & 2) == 2) {
                    // Replaces any earlier continuous geolocation listener rather than stacking
                    // another one.
                    if (m_geoLocListener != null)
                        m_locationManager.removeUpdates(m_geoLocListener);
                    if (m_lastKnownLocationGeo == null)
                        m_lastKnownLocationGeo = new Location("");
                    m_geoLocListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            Logger2.verbose(TAG, "GeolocListener onLocationChanged begin.");
                            // Serialises comparison and replacement of the last geolocation fix
                            // between concurrent callbacks.
                            synchronized (m_lastKnownLocationGeoLock) {
                                if (m_lastKnownLocationGeo != null && isBetterLocation(location, m_lastKnownLocationGeo)) {
                                    m_lastKnownLocationGeo = location;
                                    sendGeoLocData(m_finalGeoLocCap, location);
                                }
                            }
                        }

                        @Override
                        public void onProviderDisabled(String provider) {
                        }

                        @Override
                        public void onProviderEnabled(String provider) {
                        }

                        @Override
                        public void onStatusChanged(String provider, int status, Bundle extras) {
                        }
                    };
                    // As with lat/long, registration happens on the handler thread and uses the
                    // accuracy current at that moment.
                    m_handler.post(() -> {
                        if (m_geoLocAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, periodForSettingNotification, 0.0F,
                                    m_geoLocListener);
                        } else if (m_geoLocAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_HIGH) {
                            PackageManager packageManager = m_context.getPackageManager();
                            m_locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER, periodForSettingNotification, 5F,
                                    m_geoLocListener);
                            if (packageManager.hasSystemFeature("android.hardware.location.gps")) {
                                if (m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                                    m_locationManager.requestLocationUpdates(
                                            LocationManager.GPS_PROVIDER,
                                            periodForSettingNotification, 5F,
                                            m_geoLocListener);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Replies to a status query with a code for the requested type. The code starts at 4 and is
     * lowered only by the checks for types 1 and 2. Types 3 to 10 map to fixed codes, and unknown
     * types get no reply at all.
     */
    private void processStatusRequest(SensVCStatusRequestCommand statusRequestCommand) throws EOFException {
        int statusRequestedType = statusRequestCommand.getStatusType();
        int statusReturned = 4;
        switch (statusRequestedType)
        {
            case 1:
                // Type 1 example: permission bit 1 is set, accuracy is LOW and the network
                // provider is off, which gives 1. For any accuracy other than LOW, the code
                // becomes 1 only if GPS and network are both off.
                if ((m_locationPermissions & 1) != 1)
                    statusReturned = 2;
                else if (m_latLongAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                    if (!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        statusReturned = 1;
                } else if (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    statusReturned = 1;
                break;

            case 2:
                // Type 2 adds a geocoder check between the permission check and the provider
                // checks, so a missing geocoder gives 1 even when providers are on.
                if ((m_locationPermissions & 2) != 2)
                    statusReturned = 2;
                else if (!m_bGeocoderPresent)
                    statusReturned = 1;
                else if (m_geoLocAccuracy == SensVcConstants.SENSVC_LOC_ACCURACY_LOW) {
                    if (!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                        statusReturned = 1;
                } else if (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                        && !m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    statusReturned = 1;
                break;

            case 6:
            case 9:
                statusReturned = 5;
                break;

            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
                statusReturned = 6;
                break;

            default:
                return;
        }
        sendStatusData(statusRequestedType, statusReturned);
    }

    // Sends the Bind response containing its own caps
    private void sendBindResponse(Hashtable<Integer, WireCap> hashtable) {
        // Every write to vStream happens inside this lock. Replies from the worker, the handler
        // thread and listener callbacks therefore cannot interleave, and driverShutdown() cannot
        // clear the stream while a write is in progress.
        synchronized (m_writeLock) {
            new SensVCBindResponseCommand(vStream, hashtable, m_locationManager,
                    m_bGeocoderPresent, m_context).send();
        }
    }

    private void sendGeoLocData(SensVcGeoLocCap geoLocCap, Location location) {
        synchronized (m_writeLock) {
            // The cap argument is not passed to this command; it is built from the context and the
            // fix alone.
            new SensVCGeoLocDataCommand(vStream, m_context, location).send();
        }
    }

    private void sendLatLongData(SensVcLatLongCap latLongCap, Location location) {
        synchronized (m_writeLock) {
            new SensVCLatLongDataCommand(vStream, latLongCap, location).send();
        }
    }

    // Sends the Permission Response
    private void sendPermissionResponse(int locationPermissions, int sensorPermissions) {
        // The granted masks are stored before the reply is sent, so that later requests, accuracy
        // changes and status queries are checked against what the user granted.
        m_locationPermissions = locationPermissions;
        m_sensorPermissions = sensorPermissions;
        synchronized (m_writeLock) {
            new SensVCPermissionResponseCommand(vStream, m_locationPermissions, m_sensorPermissions).send();
        }
    }

    private void sendStatusData(int statusType, int status) {
        synchronized (m_writeLock) {
            new SensVCStatusDataCommand(vStream, statusType, status).send();
        }
    }

    @Override
    protected void driverShutdown() {
        // Every listener is unregistered first, so no callback tries to send after the stream is
        // cleared below.
        if (m_locationManager != null) {
            if (m_latitudeLongitudeLocListener != null)
                m_locationManager.removeUpdates(m_latitudeLongitudeLocListener);
            if (m_geoLocListener != null) m_locationManager.removeUpdates(m_geoLocListener);
            if (m_geoLocOneTimeListener != null) {
                m_locationManager.removeUpdates(m_geoLocOneTimeListener);
                m_geoLocOneTimeListener = null;
            }
            if (m_latLongOneTimeListener != null) {
                m_locationManager.removeUpdates(m_latLongOneTimeListener);
                m_latLongOneTimeListener = null;
            }
        }
        m_bDriverRunning = false;
        // Setting the queue to null and signalling wakes a worker blocked in await(); it then sees
        // null and leaves its loop. Commands still queued are dropped.
        m_h2cCommandsQueueLock.lock();
        try {
            m_h2cCommandsQueue = null;
            m_h2cCommandsNotEmpty.signal();
        } finally {
            m_h2cCommandsQueueLock.unlock();
        }
        // Clearing vStream under the write lock waits for any write in progress to finish.
        synchronized (m_writeLock) {
            vStream = null;
        }
    }

    @Override
    protected void driverStart() {
        m_bDriverRunning = true;
    }

    @Override
    public void initialize(PropertySource propertySource) throws ModuleException {
        // The write lock is created here rather than in the constructor, so initialize() must be
        // called before anything sends.
        m_writeLock = new Object();
    }

    // Sens Virtual Channel Initialisation
    public void initializeSensVirtualChannel(Context context, ISensVirtualChannelHost sensVirtualChannelHost) {
        // Must be called before any location command is handled, because the feature flag, the
        // location manager and the host callback are all set here. Registering as callback sink is
        // how the user's permission answers reach onUserPermissions().
        m_context = context;
        m_hasLocationFeature = hasLocationFeature();
        m_locationManager = (LocationManager)m_context.getSystemService(Context.LOCATION_SERVICE);
        m_sensVcCallback = sensVirtualChannelHost;
        sensVirtualChannelHost.setSensVirtualChannelCallbackSink(this);
    }

    // Sends the permissions granted by the user back to the host
    @Override
    public void onUserPermissions(int locationPermissions, int sensorPermissions) {
        // The reply is posted to the handler thread, so storing the masks and writing the response
        // happen there, whatever thread delivered the user's answer.
        m_handler.post(() -> sendPermissionResponse(locationPermissions, sensorPermissions));
    }

    @Override
    protected void processCommand() throws Exception {
        SensVcHost2ClientCommand hostCommand = null;
        // Runs on the stream-reading thread and only parses: the full command body is read here,
        // so the stream stays aligned, and the real work is left to the worker thread.
        SensVdCommandHeader header = SensVdCommandHeader.createFromStream(vStream);
        int command = header.getCommandId();
        Logger2.debug(TAG, "processCommand() command id: " + command);
        switch (command) {
            case SensVcConstants.CMD_SENSVC_BIND_REQUEST:
                hostCommand = createBindRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_BIND_COMMIT:
                hostCommand = createBindCommit(header);
                break;

            case SensVcConstants.CMD_SENSVC_LATLONG_REQUEST:
                hostCommand = createLatLongRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_SET_NOTIFICATION_PERIOD:
                hostCommand = createSetNotificationPeriod(header);
                break;

            case SensVcConstants.CMD_SENSVC_GEOLOC_REQUEST:
                hostCommand = createGeoLocRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_STATUS_REQUEST:
                hostCommand = createStatusRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_LOC_EXTRA_REQUEST:
                hostCommand = createLocExtraRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_PERMISSION_REQUEST:
                hostCommand = createPermissionRequest(header);
                break;

            case SensVcConstants.CMD_SENSVC_SET_DESIRED_ACCURACY:
                hostCommand = createSetDesiredAccuracy(header);
                break;

            default:
                // Unknown commands are skipped by their declared length minus the header that was
                // already read; a byte count equal to HEADER_SIZE skips nothing. This keeps the
                // next header read aligned.
                int remainingBytesToSkip = header.getByteCount() - SensVdCommandHeader.HEADER_SIZE;
                Logger2.error(TAG, (new StringBuilder()).append(
                        "processCommand, received unknown command: ").append(command)
                        .append(", skipping: ").append(remainingBytesToSkip).append(" bytes").toString());
                if (remainingBytesToSkip > 0)
                    vStream.skipBytes(remainingBytesToSkip);
                break;
        }
        if (hostCommand != null) {
            // Queueing and signalling happen under the same lock the worker waits on, so a signal
            // cannot be lost between its poll and its await.
            m_h2cCommandsQueueLock.lock();
            try {
                // A new bind request discards any queued commands
                if (command == 1)
                    m_h2cCommandsQueue.removeAll(m_h2cCommandsQueue);
                m_h2cCommandsQueue.add(hostCommand);
                m_h2cCommandsNotEmpty.signal();
            } finally {
                m_h2cCommandsQueueLock.unlock();
            }
        }
    }

    /**
     * Single consumer thread: it handles commands in arrival order, so a bind commit always comes
     * before the requests that follow it.
     */
    private class CommandsDequeueAndProcessThread extends Thread
    {
        @Override
        public void run()
        {
            do
            {
                SensVcHost2ClientCommand command = null;
                m_h2cCommandsQueueLock.lock();
                try
                {
                    // A null queue means driverShutdown() has run; the thread exits instead of
                    // waiting.
                    if (m_h2cCommandsQueue == null)
                        break;
                    while (true)
                    {
                        // Takes the oldest command. If there is none, it waits for the producer's
                        // signal and polls again.
                        command = m_h2cCommandsQueue.poll();
                        if (command != null)
                            break;
                        try {
                            m_h2cCommandsNotEmpty.await();
                            // A wake-up after shutdown leaves the wait loop with no command; the
                            // outer loop then sees the null queue and exits.
                            if (m_h2cCommandsQueue == null) {
                                Logger2.debug(TAG, "Queue was null after the call to await - breaking out");
                                break;
                            }
                        } catch (InterruptedException e) {
                            // Start over from the queue check
                            break;
                        }
                    }
                } finally {
                    m_h2cCommandsQueueLock.unlock();
                }
                try {
                    // Processing runs after the lock is released, so the reading thread can keep
                    // queueing while a command is handled.
                    if (command != null)
                        processCommand(command);
                } catch (EOFException eofException) {
                    Logger2.error(TAG, (new StringBuilder()).append(
                            "Error message : ").append(Logger2.describeThrowable(eofException))
                            .toString());
                } catch (IOException ioException) {
                    Logger2.error(TAG, (new StringBuilder()).append(
                            "Error message : ").append(Logger2.describeThrowable(ioException))
                            .toString());
                }
            } while (true);
        }
    }

    /**
     * Commands that arrive after shutdown, or before driverStart(), are dropped without a reply.
     */
    private void processCommand(SensVcHost2ClientCommand hostCommand) throws EOFException, IOException {
        if (!m_bDriverRunning)
            return;
        try {
            int commandId = hostCommand.getVdCommandHeader().getCommandId();
            Logger2.debug(TAG, "processCommand(Host2ClientCommand cmd) command id: " + commandId);
            commandId = hostCommand.getVdCommandHeader().getCommandId();
            // Until a bind commit stores the negotiated caps, only bind requests and bind commits
            // are handled; every other command is logged and dropped.
            if (m_finalCaps == null
                    && (commandId != SensVcConstants.CMD_SENSVC_BIND_REQUEST && commandId != SensVcConstants.CMD_SENSVC_BIND_COMMIT)) {
                Logger2.info(TAG, (new StringBuilder()).append(
                        "processCommand(): Rejecting command id ").append(commandId)
                        .append(" since capabilities negotiation is incomplete")
                        .toString());
                return;
            }
            switch (commandId) {
                case SensVcConstants.CMD_SENSVC_BIND_REQUEST:
                    // Geocoder presence is checked again on each bind request, before the response
                    // that reports it, and the geolocation paths later rely on this flag.
                    m_bGeocoderPresent = Geocoder.isPresent();
                    processBindRequest((SensVCBindRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_BIND_COMMIT:
                    processBindCommit((SensVCBindCommitCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_LATLONG_REQUEST:
                    processLatLongRequest((SensVCLatLongRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_GEOLOC_REQUEST:
                    processGeoLocRequest((SensVCGeoRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_STATUS_REQUEST:
                    processStatusRequest((SensVCStatusRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_LOC_EXTRA_REQUEST:
                    processLocExtraRequest((SensVCLocExtraRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_PERMISSION_REQUEST:
                    processPermissionRequest((SensVCPermissionRequestCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_SET_DESIRED_ACCURACY:
                    processSetDesiredAccuracy((SensVCSetDesiredAccuracyCommand) hostCommand);
                    break;

                case SensVcConstants.CMD_SENSVC_SET_NOTIFICATION_PERIOD:
                    processSetNotificationPeriod((SensVCSetNotificationPeriodCommand) hostCommand);
                    break;
            }
        } catch (RuntimeException e) {
            Logger2.error(TAG, (new StringBuilder()).append(
                    "Error message : ").append(Logger2.describeThrowable(e)).toString());
        } catch (Exception e) {
            Logger2.error(TAG, (new StringBuilder()).append(
                    "Error message : ").append(Logger2.describeThrowable(e)).toString());
        } catch (Throwable e) {
            Logger2.error(TAG, (new StringBuilder()).append(
                    "Error message : ").append(Logger2.describeThrowable(e)).toString());
        }
    }

    /**
     * Needed before a permission request arrives, because the permission alert is given this
     * activity.
     */
    public void setActivityContext(ReceiverViewActivity mActivityContext) {
        this.mActivityContext = mActivityContext;
    }

}
