package com.pelvaro.client.module.vd.vcsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.VirtualDriverParameters;
import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;
import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionConfig;
import com.pelvaro.ivcsdk.IVCService;

import app.android.AndroidUtil;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.featureflag.FeatureFlagManager;

import analytics.AnalyticsTracker;

/**
 * The helper class for partner Android services
 * It provides:
 * 1. Find the Android services implement relative action
 * 2. Bind the services
 * 3. Completing the binding service list
 * 4. Keep a set of all the waiting-for-binding services
 */
public class PartnerServiceHelper
{
    private PartnerServiceHelper()
    {
        // All the methods are static, so prevent this class from being instantiated
    }

    private static final LogHelper.Logger logger = LogHelper.createLoggerOrDiscard(4, 8388608L, "[PartnerServiceHelper]");

    public static final String CITRIX_ACTION_VCSDK_BIND = "com.pelvaro.action.vcsdk.BIND";

    // The services completing binding
    // Key: serviceName, Value: partnerVirtualDriver
    private static final Map<String, PartnerVirtualDriver> serviceVdMap = new HashMap<String, PartnerVirtualDriver>();

    private static final Set<ServiceConnection> serviceConnectionSet = new HashSet<ServiceConnection>();

    // The service list of waiting for binding
    private static final Set<String> waitingServices = new HashSet<String>();

    // When isServiceBindingFrozen==true, services still in waitingServices are ignored when they connect
    private static boolean isServiceBindingFrozen = false;

    /***
     * Get all the configured partner Virtual Drivers
     * @return all the configured partner Virtual Drivers
     */
    public static Collection<PartnerVirtualDriver> getPartnerVirtualDrivers()
    {
        logger.log("[getPartnerVirtualDrivers] serviceVdMap.values().size() = " + serviceVdMap.values().size());

        if (!waitingServices.isEmpty())
        {
            logger.log("[getPartnerVirtualDrivers] Those service not bound!!!! " + waitingServices);
        }

        isServiceBindingFrozen = true;

        return serviceVdMap.values();
    }

    /**
     * Check if the device is a Chromebook
     */
    private static boolean isChromeBook(Context context)
    {
        return DeviceUtils.isArcDevice(context);
    }

    /**
     * Check if RMTE Client installed
     */
    private static boolean isRMTETestPackageInstalled(Context context, String sRMTEPackage)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            packageManager.getPackageInfo(sRMTEPackage, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }

    /**
     * get feature flag status for RTME feature
     */
    static private boolean isRTME_FeatureFlagEnabled()
    {
        FeatureFlagManager featureFlagManager = FeatureFlagManager.getInstance();

        boolean bRet = featureFlagManager.isFeatureEnabled("rfandroid_embeddedRTME", true);

        return bRet;
    }

    /**
     * check whether all the partner Virtual Drivers have been bound.
     *
     * @return true-- all the partner Virtual Driver have been bound
     * false -- Not all the partner Virtual Driver have been bound
     */
    public static boolean isServiceBindingComplete()
    {
        logger.log("waitingServices = " + waitingServices + ", bound services = " + serviceVdMap.keySet());

        return waitingServices.isEmpty();
    }

    /**
     * check whether it is even an x86 based machine
     * @return true - x86 or i686 detected, false - not
     */
    private static boolean isSupportedArch()
    {
        String arch = System.getProperty("os.arch");

        if (arch.substring(0, 3).equalsIgnoreCase("x86"))
            return true;
        else if (arch.substring(0, 4).equalsIgnoreCase("i686"))
            return true;

        return false;
    }

    /**
     *
     * @param context: Android Context. Needed by getPackageManager() and bindService()
     */
    public static void preparePartnerVirtualDriver(final Context context, PropertySource icaProfile, SessionConfig sessionConfig)
    {
        logger.log("preparePartnerVirtualDriver().....");

        Intent intent = new Intent(CITRIX_ACTION_VCSDK_BIND);

        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentServices(intent, PackageManager.GET_RESOLVED_FILTER);

        if (null == resolveInfoList || resolveInfoList.isEmpty())
        {
            logger.log("No service can match the given intent: " + CITRIX_ACTION_VCSDK_BIND);

            return;
        }

        logger.log("resolveInfoList.size() = " + resolveInfoList.size());

        for (ResolveInfo resolveInfo : resolveInfoList)
        {
            ServiceInfo serviceInfo = resolveInfo.serviceInfo;
            if (null == serviceInfo)
            {
                continue;
            }

            logger.log("serviceInfo.name = " + serviceInfo.name);

            // The standalone RTME service is not bound on Android 23 or higher
            if (Build.VERSION.SDK_INT >= 23 && serviceInfo.name != null &&
                                               serviceInfo.name.equalsIgnoreCase("com.pelvaro.hdxrtme.RTMEService"))
            {
                String sMessage = context.getString(R.string.rtmeServiceUnsupported);
                AndroidUtil.makeToastWithText(context, sMessage, Toast.LENGTH_LONG, sessionConfig.isTouchEnabled()).show();

                continue;
            }
            // the embedded RTME service is only bound on supported Chromebooks
            else if (serviceInfo.name != null && serviceInfo.name.equalsIgnoreCase("com.pelvaro.hdxrtme.RTMEEmbeddedService"))
            {
                if (Build.VERSION.SDK_INT >= 23 && isChromeBook(context) && isSupportedArch()
                        && PropertySource.PropertyReader.getBoolean(icaProfile, ICAProfile.rtmeAccessKey, false)
                        && isRTME_FeatureFlagEnabled())
                {
                    if (isRMTETestPackageInstalled(context, "com.pelvaro.rtopapk"))
                    {
                        // com.pelvaro.rtopapk installed
                        // only bind the service from the com.pelvaro.rtopapk package
                        if (serviceInfo.packageName.equalsIgnoreCase("com.pelvaro.rtopapk"))
                        {
                            AndroidUtil.makeToastWithText(
                                                                 context,
                                                                 "RTME Test package installed. Binding to it",
                                                                 Toast.LENGTH_LONG, sessionConfig.isTouchEnabled()).show();
                            startBindVcsdkService(context, serviceInfo, sessionConfig);
                        }
                    }
                    else
                    {
                        startBindVcsdkService(context, serviceInfo, sessionConfig);
                    }
                }
                continue;
            }

            startBindVcsdkService(context, serviceInfo, sessionConfig);
        }
    }

    // Clears all the binding state
    public static void reset()
    {
        serviceVdMap.clear();
        serviceConnectionSet.clear();
        waitingServices.clear();
        isServiceBindingFrozen = false;
    }

    /**
     * The subMethod of #preparePartnerVirtualDriver
     *
     * @param serviceInfo: the partner service's information
     * @param context: app context
     */
    private static void startBindVcsdkService(final Context context, final ServiceInfo serviceInfo, final SessionConfig sessionConfig)
    {
        ServiceConnection serviceConnection = new ServiceConnection()
        {
            /**
             * This method will be called when the service is connected.
             *
             * @param componentName: serviceComponentName from ServiceInfo
             * @param iBinder: the corresponding service binder
             */
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                String serviceName = componentName.getClassName();
                logger.log("[onServiceConnected] componentName.getClassName() = " + serviceName);

                if (isServiceBindingFrozen && waitingServices.contains(serviceName))
                {
                    // Binding is frozen; a service that was still waiting is ignored
                    logger.log("isServiceBindingFrozen == true && waitingServices contains " + serviceName + ", return.");

                    return;
                }

                serviceConnectionSet.add(this);

                waitingServices.remove(serviceName);

                IVCService ivcService = IVCService.Stub.asInterface(iBinder);

                try
                {
                    if (!ivcService.canLoad())
                    {
                        logger.log("service.canLoad() == false, componentName.getClassName() = " + serviceName);

                        return;
                    }

                    String displayName = ivcService.getDisplayName();
                    String vcName = ivcService.getVCName();
                    int flags = 0;
                    int minVersionNumber = ivcService.getMinVersionNumber();
                    int maxVersionNumber = ivcService.getMaxVersionNumber();

                    VirtualDriverParameters virtualDriverParameters =
                        new VirtualDriverParameters(
                                                           displayName,
                                                           minVersionNumber, maxVersionNumber, vcName,
                                                           8192, 1, flags, false
                        );

                    PartnerVirtualDriver partnerVirtualDriver = new PartnerVirtualDriver(
                        ivcService, componentName,
                        virtualDriverParameters,
                        LogHelper.createLoggerOrDiscard(
                            4, 8388608L, displayName + ".PartnerVD."));

                    serviceVdMap.put(serviceName, partnerVirtualDriver);

                    logger.log("New partnerVirtualDriver added! displayName = " + partnerVirtualDriver.getDisplayName());

                    String sMessage = String.format(context.getString(R.string.partnerDriverAdded), displayName);
                    AndroidUtil.makeToastWithText(context, sMessage, Toast.LENGTH_SHORT, sessionConfig.isTouchEnabled()).show();
                }
                catch (RemoteException re)
                {
                    logger.log("RemoteException: " + re.toString() + ". serviceName = " + serviceName);
                }

                if (serviceName.equalsIgnoreCase("com.pelvaro.hdxrtme.RTMEEmbeddedService"))
                {
                    AnalyticsTracker.getInstance().trackEvent("RTME_User","RTME_connected", "connected");
                }
            }

            /**
             * This method will be called when the service disconnected
             *
             * @param componentName: serviceInfo.serviceComponentName
             */
            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                logger.log("[onServiceDisconnected] ComponentName = " + componentName);

                serviceConnectionSet.remove(this);

                context.unbindService(this);

                String serviceName = componentName.getClassName();
                serviceVdMap.remove(serviceName);

            }
        };

        Intent intent = new Intent(CITRIX_ACTION_VCSDK_BIND);
        intent.setClassName(serviceInfo.packageName, serviceInfo.name);

        try
        {
            logger.log("bindService. serviceInfo.name = " + serviceInfo.name);

            boolean bindServiceRet = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            if (bindServiceRet)
            {
                waitingServices.add(serviceInfo.name);
                serviceConnectionSet.add(serviceConnection);

                logger.log("waitingServices added: " + serviceInfo.name + ". Current waitingServices.size() = " + waitingServices.size());
            }
            else
            {
                logger.log("context.bindService() return false! serviceInfo.name = " + serviceInfo.name);
            }
        }
        catch (SecurityException se)
        {
            logger.log("SecurityException: " + se.toString());
        }
    }

    /**
     * @param activityContext: app activity's context
     */
    public static void unbindServiceConnections(Context activityContext)
    {
        logger.log("unbindServiceConnections, serviceConnectionSet.size() = " + serviceConnectionSet.size());

        for (ServiceConnection serviceConnection : serviceConnectionSet)
        {
            activityContext.unbindService(serviceConnection);
        }

        serviceConnectionSet.clear();
    }
}
