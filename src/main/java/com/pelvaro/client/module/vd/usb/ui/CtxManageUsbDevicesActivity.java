/*
 * Lists the USB devices attached for one session and drives their redirection from this screen.
 * onCreate reads the session id from the "CTXSESSIONID" extra, then fetches that session's monitor
 * client, then fills the adapter in the background, and then registers this activity for
 * permission, announce and device-state events, so the order of those calls matters. Every change
 * to adapter items, the adapter's redirection flag and the connecting snackbar is posted to a
 * main-looper Handler. A redirect goes through updateUI, which marks the device CONNECTING and
 * shows an indefinite snackbar, and then through the client's redirectUsbDevice. Accept, reject,
 * error and detach callbacks then clear that state.
 */
package com.pelvaro.client.module.vd.usb.ui;

import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvaro.client.module.vd.usb.CtxUsbContext;
import com.pelvaro.client.module.vd.usb.analytics.CtxDeviceDetailForAnalytics;
import com.pelvaro.client.module.vd.usb.monitoring.USBRedirectState;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClient;
import com.pelvaro.client.module.vd.usb.monitoring.client.CtxUsbMonitorClientRepository;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdeviceannounce.CtxUsbAnnounceResponseHandler;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicepermission.CtxPermissionResponse;
import com.pelvaro.client.module.vd.usb.monitoring.events.usbdevicestate.CtxUsbDevicesStateChangeListener;
import com.pelvaro.client.module.vd.usb.monitoring.service.ctxusbdevicestruct.CtxUsbDevice;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEvent;
import com.pelvaro.client.module.vd.usb.monitoring.service.events.CtxUsbDeviceEventInfo;
import com.pelvaro.client.module.vd.usb.ui.handlers.CtxConnectionCancelHandler;
import com.google.android.material.snackbar.Snackbar;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;

import java.util.ArrayList;
import java.util.List;

import analytics.AppIdentifier;

//<editor-fold desc="Manage USB Devices Activity">
public class CtxManageUsbDevicesActivity extends AppCompatActivity
        implements CtxPermissionResponse, CtxUsbAnnounceResponseHandler,
        CtxUsbDevicesStateChangeListener
{

    /**
     * Per-session client from CtxUsbMonitorClientRepository. It supplies device lists, runs
     * background work through executeAsync and performs the redirect.
     */
    private CtxUsbMonitorClient clientMonitor;
    private CtxUsbDeviceAdapter ctxUsbDeviceAdapter;
    /**
     * Read from the intent in referenceViews. It selects the monitor client, decides which rows
     * the adapter enables, and is stamped on a device when its redirect starts.
     */
    private String currentSessionId;
    /**
     * Created on the main looper in onCreate before any method posts to it. setHandler can replace
     * it, and later posts then go to the replacement.
     */
    private Handler handler;
    /**
     * Holds the most recent indefinite connecting snackbar, so accept, reject, error and reset can
     * dismiss it.
     */
    private Snackbar currentSnackBar;
    private RecyclerView usbDevicesRecycler;
    private Toolbar usbToolbar;
    /**
     * Set true in onCreate and onResume, and false in onStop and onDestroy.
     */
    private volatile boolean isActivityInFocus = false;

    private void dismissSnackBar()
    {
        if (currentSnackBar != null && currentSnackBar.isShown())
        {
            currentSnackBar.dismiss();
        }
    }

    /**
     * Scans the adapter items in order and skips objects that are not CtxUsbDevice. It compares
     * port detail case-insensitively and returns the first match, or null when none matches.
     */
    private CtxUsbDevice getUsbDeviceFromAdapterList(String devicePortList)
    {
        for (Object object : ctxUsbDeviceAdapter.adapterItems)
        {
            if (object instanceof CtxUsbDevice)
            {
                CtxUsbDevice item = (CtxUsbDevice) object;
                if (item.getDevicePortDetail().equalsIgnoreCase(devicePortList))
                {
                    return item;
                }
            }
        }
        return null;
    }

    private void referenceViews()
    {
        // The layout must be set before the findViewById calls. The session id is read here, so
        // this must run before the client lookup in onCreate.
        setContentView(LayoutIds.manageUsbDevicesLayout);
        currentSessionId = getIntent().getStringExtra("CTXSESSIONID");
        usbDevicesRecycler = findViewById(R.id.usbDevicesRecycler);
        usbToolbar = findViewById(R.id.usbToolbar);
    }

    private void refreshUsbAdapter()
    {
        // Posted to the main thread. It replaces every adapter item with the monitor's current
        // attached devices, so states and the item set are reloaded from the client.
        handler.post(() ->
        {
            ctxUsbDeviceAdapter.adapterItems.clear();
            ctxUsbDeviceAdapter.adapterItems.addAll(clientMonitor.getAttachedDevices());
            ctxUsbDeviceAdapter.notifyDataSetChanged();
        });
    }

    private void setupToolbar()
    {
        setSupportActionBar(usbToolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar()
                    .setBackgroundDrawable(
                            new ColorDrawable(getResources().getColor(R.color.toolbarBackground, null)));

            getSupportActionBar().setTitle(R.string.manageUsbDevicesTitle);
        }
    }

    private void setupUsbRecycler()
    {

        // The adapter starts empty. The real list arrives from the background fetch below.
        List<CtxUsbDevice> listOfDevicesObtained = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        usbDevicesRecycler.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(usbDevicesRecycler.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration
                .setDrawable(getResources().getDrawable(DrawableIds.dividerDrawable, null));
        usbDevicesRecycler.addItemDecoration(dividerItemDecoration);

        ctxUsbDeviceAdapter =
                new CtxUsbDeviceAdapter(this, currentSessionId, listOfDevicesObtained);
        usbDevicesRecycler.setAdapter(ctxUsbDeviceAdapter);

        // Runs off the main thread. Analytics are sent on a further async task, and only when at
        // least one device is attached.
        clientMonitor.executeAsync(() ->
        {
            List<CtxUsbDevice> listFetchedFromRepo = clientMonitor.getAttachedDevices();
            List<CtxDeviceDetailForAnalytics> analyticsList = new ArrayList<>();
            listFetchedFromRepo.forEach(device -> analyticsList.add(
                    new CtxDeviceDetailForAnalytics(device.getUsbDeviceName(), device.getDeviceId())));

            if(analyticsList.size() > 0)
            {
                clientMonitor.executeAsync(() -> CtxUsbContext.sendAnalyticsEventForDevices(
                        analyticsList, "Attached_Usb_Devices"));
            }

            // The items are replaced on the main thread, together with notifyDataSetChanged.
            handler.post(() ->
            {
                ctxUsbDeviceAdapter.adapterItems.clear();
                ctxUsbDeviceAdapter.adapterItems.addAll(listFetchedFromRepo);

                // Only the first CONNECTING or ANNOUNCED device gets its connecting UI restored,
                // because of the break. For the list [A ACCEPTED, B CONNECTING, C ANNOUNCED], only
                // B gets updateUI and the snackbar.
                for (CtxUsbDevice device :
                        listFetchedFromRepo)
                {
                    if (device.getDeviceState().equals(USBRedirectState.CONNECTING) ||
                            device.getDeviceState().equals(USBRedirectState.ANNOUNCED))
                    {
                        updateUI(device.getDevicePortDetail(), device.getDeviceState());
                        break;
                    }
                }
                // Runs after updateUI has changed the matched item, so one notify covers both the
                // new list and that change.
                ctxUsbDeviceAdapter.notifyDataSetChanged();
            });

        });
    }

    /**
     * If the port matches an adapter item, the item takes the new state and this session id. The
     * redirection flag then disables every switch, and a refresh plus an indefinite snackbar are
     * posted. If no item matches, the connecting UI is cleared and the list is reloaded instead.
     */
    private void updateUI(String devicePort, USBRedirectState redirectState)
    {
        CtxUsbDevice item = getUsbDeviceFromAdapterList(devicePort);
        if (item != null)
        {
            item.setDeviceState(redirectState);

            item.setRedirectedSessionId(currentSessionId);
            ctxUsbDeviceAdapter.setRedirectionRequested(true);

            handler.post(() -> ctxUsbDeviceAdapter.notifyDataSetChanged());
            // The snackbar view is inflated without a parent. Its cancel button carries the device
            // id as a tag for CtxConnectionCancelHandler.
            View customSnackBarLayout = LayoutInflater.from(this)
                    .inflate(LayoutIds.connectingSnackBarLayout, null);

            handler.post(() ->
            {
                currentSnackBar = CtxUsbContext.CitrixUsbUIFacade
                        .showSnackBarWithCustomLayout(findViewById(R.id.coordinatorLayout),
                                Snackbar.LENGTH_INDEFINITE, customSnackBarLayout);
            });

            ((Button) customSnackBarLayout.findViewById(R.id.cancelButton))
                    .setTag(item.getDeviceId());
            customSnackBarLayout.findViewById(R.id.cancelButton)
                    .setOnClickListener(new CtxConnectionCancelHandler());
        }
        else
        {
            removeUIConnectingProgressBarAndResetButtonState();
            refreshUsbAdapter();
        }
    }

    public CtxUsbMonitorClient getClientMonitor()
    {
        return clientMonitor;
    }

    public CtxUsbDeviceAdapter getCtxUsbDeviceAdapter()
    {
        return ctxUsbDeviceAdapter;
    }

    public Snackbar getCurrentSnackBar()
    {
        return currentSnackBar;
    }

    public Handler getHandler()
    {
        return handler;
    }

    /**
     * Finds a device by its int device id, skipping non-device items, and returns null when no id
     * matches.
     */
    public CtxUsbDevice getUsbDeviceFromAdapterListByGeneratedDeviceId(int generatedDeviceId)
    {
        for (Object object : ctxUsbDeviceAdapter.adapterItems)
        {
            if (object instanceof CtxUsbDevice)
            {
                CtxUsbDevice item = (CtxUsbDevice) object;
                if (item.getDeviceId() == generatedDeviceId)
                {
                    return item;
                }
            }
        }
        return null;
    }

    @TargetApi(23)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is chosen before super.onCreate so that it takes effect. It applies only when
        // isChromeBook is false and the screen is narrower than 600dp.
        if(!CtxUsbContext.isChromeBook(this))
        {
            /*
             * Use this theme for small screen devices like mobiles.
             */
            if (CtxUsbContext.CitrixUsbUIFacade.getScreenWidthInDp(this) < 600)
            {
                setTheme(R.style.AppTheme_NoActionBar);
            }
        }
        super.onCreate(savedInstanceState);
        // Must exist before setupUsbRecycler, whose background task posts through it.
        handler = new Handler(getMainLooper());
        referenceViews();
        setupToolbar();

        // Depends on currentSessionId, which referenceViews sets. setupUsbRecycler in turn needs
        // this client.
        clientMonitor = CtxUsbMonitorClientRepository.getUsbMonitorClientForSession(currentSessionId);
        setupUsbRecycler();
        // This activity is passed for both listener parameters, receiving permission and state
        // events.
        clientMonitor.registerForUsbMonitoringEventsAsync(this, this);
        clientMonitor.executeAsync(() -> CtxUsbContext.sendAnalyticsEventForUsbRedirection(
                "Usage_of_Usb_Redirection_Feature", AppIdentifier.getIdentifier(this)));
        isActivityInFocus = true;
        // Gives the client a reference to this activity until onDestroy clears it.
        clientMonitor.setCurrentUsbActivityInstance(this);

    }

    @Override
    protected void onDestroy()
    {
        // Stops event delivery before the activity is torn down.
        clientMonitor.unRegisterUsbMonitoringEventsAsync();
        isActivityInFocus = false;
        super.onDestroy();
        clientMonitor.clearCurrentUsbActivityInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // The toolbar home arrow closes the screen. The item is still passed to the superclass.
        if (menuItem.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        isActivityInFocus = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        isActivityInFocus = false;
    }

    @Override
    public void onUsbDeviceAccepted(int deviceId)
    {
        // Clears the connecting snackbar, re-enables the switches and shows a long confirmation
        // message.
        handler.post(() ->
        {
            dismissSnackBar();
            ctxUsbDeviceAdapter.setRedirectionRequested(false);
            CtxUsbContext.CitrixUsbUIFacade.showSnackBar(
                    findViewById(R.id.coordinatorLayout), getString(R.string.deviceAcceptedMessage),
                    Snackbar.LENGTH_LONG);
        });
    }

    @Override
    public void onUsbDeviceConnectionError(int deviceId)
    {
        // Same reset as on accept, without a message. Switches pick up the cleared flag on their
        // next bind.
        handler.post(() ->
        {
            dismissSnackBar();
            ctxUsbDeviceAdapter.setRedirectionRequested(false);
        });
    }

    @Override
    public void onUsbDevicePermissionDenied(UsbDevice devicePortDetail)
    {
        CtxUsbContext.CitrixUsbUIFacade.showSnackBar(findViewById(R.id.coordinatorLayout),
                getString(R.string.permissionDeniedMessage), Snackbar.LENGTH_LONG);
    }

    @Override
    public void onUsbDevicePermissionGranted(UsbDevice devicePortDetail)
    {
        // Starts the connecting UI and the redirect for the device that was just granted
        // permission.
        updateAndRedirectUI(devicePortDetail);
    }

    @Override
    public void onUsbDeviceRejected(int deviceId)
    {
        // Same reset as on connection error.
        handler.post(() ->
        {
            dismissSnackBar();
            ctxUsbDeviceAdapter.setRedirectionRequested(false);
        });
    }

    //<editor-fold desc="CtxUsbDevicesStateChangeListener implementation">
    @Override
    public void onUsbDeviceStateChanged(CtxUsbDeviceEventInfo ctxUsbDeviceEventInfo)
    {
        // Detach and attach handling is posted before the refresh at the end, and both run on the
        // same handler. The detach check therefore sees the list before refreshUsbAdapter replaces
        // it.
        handler.post(() ->
        {
            if (ctxUsbDeviceEventInfo.getCtxUsbDeviceEvent().equals(CtxUsbDeviceEvent.USB_DETACHED))
            {
                CtxUsbDevice device =
                        getUsbDeviceFromAdapterListByGeneratedDeviceId(ctxUsbDeviceEventInfo.getDeviceId());
                if (device != null)
                {
                    // Only a device still connecting or announced needs its snackbar and the
                    // disabled switches cleared when it is unplugged.
                    if (device.getDeviceState().equals(USBRedirectState.CONNECTING) ||
                            device.getDeviceState().equals(USBRedirectState.ANNOUNCED))
                    {

                        removeUIConnectingProgressBarAndResetButtonState();
                    }
                    else if (device.getDeviceState().equals(USBRedirectState.ACCEPTED))
                    {
                        // An accepted device needs no UI change on detach here.
                    }
                }
            }
            else if (ctxUsbDeviceEventInfo.getCtxUsbDeviceEvent().equals(CtxUsbDeviceEvent.USB_ATTACHED))
            {
                // Looks the new device up in the monitor service repository off the main thread.
                // Analytics are sent only if it is found.
                clientMonitor.executeAsync(() ->
                {
                    CtxUsbDevice ctxAttachdevice = clientMonitor
                            .getUSBDeviceFromMonitorServiceRepo(ctxUsbDeviceEventInfo.getDeviceId());

                    if(ctxAttachdevice != null)
                    {
                        List<CtxDeviceDetailForAnalytics> analyticsList = new ArrayList<>();
                        analyticsList.add(new CtxDeviceDetailForAnalytics(ctxAttachdevice.getUsbDeviceName(),
                                ctxAttachdevice.getDeviceId()));

                        if(analyticsList.size() > 0)
                        {
                            CtxUsbContext.sendAnalyticsEventForDevices(
                                    analyticsList, "Attached_Usb_Devices");
                        }

                    }

                });
            }
        });

        // Runs for every event type, so the list is reloaded after any state change.
        refreshUsbAdapter();
    }

    //</editor-fold>

    public void removeUIConnectingProgressBarAndResetButtonState()
    {
        // Dismisses the snackbar like dismissSnackBar, then re-enables the switches and rebinds
        // every row.
        handler.post(() ->
        {
            if (currentSnackBar != null && currentSnackBar.isShown())
            {
                currentSnackBar.dismiss();
            }
            ctxUsbDeviceAdapter.setRedirectionRequested(false);
            ctxUsbDeviceAdapter.notifyDataSetChanged();
        });
    }

    public void setHandler(Handler handler)
    {
        // Replaces the handler used for all later posts, including the handler passed to
        // redirectUsbDevice.
        this.handler = handler;
    }

    /**
     * The connecting state is shown first. The redirect then runs off the main thread and takes
     * the device id from the adapter item matched by device name, or else from the monitor's
     * attached devices.
     */
    public void updateAndRedirectUI(UsbDevice devicePortDetail)
    {
        // UsbDevice.getDeviceName returns the device's path name. It is matched case-insensitively
        // against each item's port detail.
        updateUI(devicePortDetail.getDeviceName(), USBRedirectState.CONNECTING);

        clientMonitor.executeAsync(() ->
        {
            CtxUsbDevice device = getUsbDeviceFromAdapterList(devicePortDetail.getDeviceName());
            if (device == null)
            {
                for (CtxUsbDevice attached : clientMonitor.getAttachedDevices())
                {
                    if (attached.getDevicePortDetail().equalsIgnoreCase(devicePortDetail.getDeviceName()))
                    {
                        device = attached;
                        break;
                    }
                }
            }
            // When no device matches, no redirect is attempted. The handler and this activity are
            // passed on for the client's callbacks.
            if (device != null)
            {
                clientMonitor.redirectUsbDevice(
                        currentSessionId, devicePortDetail,
                        device.getDeviceId(), handler, this);
            }
        });
    }

}
//</editor-fold>
