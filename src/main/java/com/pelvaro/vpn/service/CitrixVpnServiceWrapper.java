/*
 * Forwards VPN service lifecycle and configuration calls to a class that is loaded at runtime from
 * a jar bundled in the app's assets. loadServiceClass copies the jar into private storage, builds
 * a DexClassLoader over it and caches the loader and class in static fields, and each public entry
 * point except onDestroy calls it first. Every call then goes through invokeReflective: the static
 * helpers pass a null receiver, and the lifecycle overrides pass the instance that onStartCommand
 * creates. Most failures are swallowed and become null or a default value, while I/O failures from
 * the configuration-file methods reach the caller.
 */
package com.pelvaro.vpn.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import dalvik.system.BaseDexClassLoader;
import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;

import com.pelvaro.sdk.appcore.auth.VpnConfig;

public class CitrixVpnServiceWrapper extends VpnService {
    /**
     * Null until onStartCommand creates it; onRevoke skips forwarding while it is null.
     */
    private Object vpnService;

    /**
     * A non-null loader marks loading as done, even when the class lookup failed; in that case
     * serviceClass stays null and every reflective call returns null.
     */
    private static DexClassLoader dexLoader = null;
    public static Class serviceClass = null;

    public static VpnConfig getConfig(Context ctx, byte[] certificate, String profile)
    {
        loadServiceClass(ctx);
        VpnConfig config = null;
        try {
            // Any failure, including a null or mistyped result from the plug-in, leaves config as
            // null.
            config = (VpnConfig)invokeReflective(null, "getConfig", new Class[]{byte[].class, String.class}, new Object[]{certificate, profile});
        } catch(Exception e) {
        }
        return config;
    }

    public static String getConfigurationFile(final Context ctx, final String path, final String headerName, String headerValue, String appName, String deviceId, String udid) throws UnknownHostException, SSLException, IOException {
        loadServiceClass(ctx);
        String config = null;
        try {
            config = (String)invokeReflective(null, "getConfigurationFile", new Class[]{Context.class, String.class, String.class, String.class, String.class, String.class, String.class}, new Object[] { ctx, path, headerName, headerValue, appName, deviceId, udid });
        }catch(IOException | InvalidParameterException e) {
            // UnknownHostException and SSLException are IOExceptions, so they leave through this
            // branch, as does the unchecked InvalidParameterException.
            throw(e);
        } catch(Exception e) {
            config = null;
        }
        return config;
    }


    /**
     * Streams the asset in 8192-byte chunks; returns true once both streams are closed, or false
     * after closing whatever was opened when an IOException occurs.
     */
    private static boolean copyAssetToFile(Context context, File outputfile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(context.getAssets().open("secondary-vpn.jar"));
            outputStream = new BufferedOutputStream(new FileOutputStream(outputfile));

            byte[] buffer = new byte[8192];
            int length;

            while ((length = inputStream.read(buffer, 0, 8192)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
            outputStream.close();

            inputStream.close();

            return true;
        } catch (IOException e) {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return false;
    }

    // Copies the bundled VPN jar out of the assets and loads the service class from it
    /**
     * The local path of the default VPN configuration a NetScaler Gateway Service host gives,
     * from the VPN plug-in the same way as getConfigurationFile; null when the plug-in has none.
     */
    public static String getNgsDefaultConfigurationFile(final Context ctx, final String host, String configHash) throws IOException {
        loadServiceClass(ctx);
        try {
            return (String)invokeReflective(null, "getNgsDefaultConfigurationFile", new Class[]{Context.class, String.class, String.class}, new Object[] { ctx, host, configHash });
        } catch(IOException e) {
            throw(e);
        } catch(Exception e) {
            // Unlike getConfigurationFile, an InvalidParameterException lands here and gives null.
            return null;
        }
    }

    /**
     * Synchronized, so callers that race on the first use copy the jar and build the loader only
     * once.
     */
    public static synchronized void loadServiceClass(Context ctx) {
        if(dexLoader != null) {
            return;
        }
        ctx = ctx.getApplicationContext();

        String jarName = "secondary-vpn";
        String libName = "jniinterface";


        // getDir with mode 0 creates or opens a private app directory, which holds the copied jar.
        File jarPath = new File(ctx.getDir("dex",0), jarName+".jar");

        // FileOutputStream truncates, so the first load in each process rewrites the jar.
        copyAssetToFile(ctx, jarPath);

        File dexOutputDir = ctx.getDir("outdex", 0);
        BaseDexClassLoader pathClassLoader = (BaseDexClassLoader) ctx.getClassLoader();
        // findLibrary returns the full path of libjniinterface.so, and its parent directory
        // becomes the native search path of the new loader.
        String libPath= pathClassLoader.findLibrary(libName);

        File libPathFile = new File(libPath);
        String libpath2 = libPathFile.getParent();

        // With the app loader as parent, types that both sides use, such as Context, KeyManager
        // and VpnConfig, resolve to the same classes, so the reflective signatures and result
        // casts match.
        dexLoader = new DexClassLoader(jarPath.getAbsolutePath(), dexOutputDir.getAbsolutePath(), libpath2, ctx.getClassLoader());
        try {
            serviceClass = (Class)dexLoader.loadClass("com.pelvaro.vpn.service.CitrixVpnService");

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Declared to return Object so invokeReflective can return its call, although it only ever
     * throws; the exception raised inside the invoked method comes out unwrapped.
     */
    private static Object rethrowTargetException(InvocationTargetException e) throws Exception
    {
        Throwable t = e.getTargetException();
        t = t != null ? t : e.getCause();

       if (t != null) {
            t.printStackTrace();
        }

        if (t instanceof Exception) {
            throw (Exception) t;
        } else if (t instanceof Error) {
            throw (Error) t;
        } else {
            throw e;
        }
    }

    private static Object invokeReflective(Object self, String methodName,
                                           Class[] parameterTypes, Object[] args) throws Exception {
        if(serviceClass == null) {
            return null;
        }
        try {
            // getMethod finds only public methods; a null self works for static methods only.
            Method method  = serviceClass.getMethod(methodName, parameterTypes);
            return method.invoke(self, args);
        } catch (InvocationTargetException e) {
            return rethrowTargetException(e);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    @Override
    public void onDestroy() {
        try {
            // No loadServiceClass here; with a null vpnService an instance method throws
            // NullPointerException, which is swallowed.
            invokeReflective(vpnService, "onDestroy", new Class[]{}, new Object[]{});
        } catch(Exception e) {

        }
    }


    public static void initKeyManagers(Context ctx, KeyManager km, TrustManager tm)
    {
        loadServiceClass(ctx);
        try {
            invokeReflective(null, "initializeKeyManagerAndTrustManager", new Class[]{KeyManager.class, TrustManager.class},new Object[]{km, tm});
        } catch(Exception e) {

        }
    }

    @Override
    public void onRevoke() {
        loadServiceClass(this);
        if (vpnService != null)
            try {
                invokeReflective(vpnService, "onRevoke", new Class[]{VpnService.class}, new Object[]{this});
            } catch(Exception e) {

            }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadServiceClass(this);

        // Returned whenever anything below fails; for example, if serviceClass is null,
        // invokeReflective returns null, unboxing it throws, and START_STICKY is used.
        int ret = Service.START_STICKY;
        try {
            // Requires an accessible no-argument constructor; each start command replaces the
            // previous instance.
            vpnService = serviceClass.newInstance();

            // The instance receives this VpnService before the start command is forwarded to it.
            invokeReflective(vpnService, "setVpnService", new Class[]{VpnService.class}, new Object[]{this});
            ret = (Integer) invokeReflective(vpnService, "onStartCommand", new Class[]{Intent.class, int.class, int.class}, new Object[]{intent,flags,startId});
        }catch (Exception e){

        }

            return ret;

    }
}
