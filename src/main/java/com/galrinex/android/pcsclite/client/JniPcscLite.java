package com.galrinex.android.pcsclite.client;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galrinex.android.pcsc.IRemotePcscService;
import com.galrinex.android.pcsc.type.CacheDirectory;
import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsclite.client.android.RemoteConnectionAndroid;

import java.util.List;

/**
 *
 * Goals:
 * 
 * - Initialize a local pcsc-lite library, using C code in a module.
 * - Forward binding and callback registration to the remote connection.
 */
public class JniPcscLite {

    protected IRemotePcscService pcsc;
    protected Context appContext;

    
    private static final String ObjName = "JniPcscLite::";
    private static final String TAG = "galriNex";

    private RemoteConnectionInterface remotePCSC;
    
    static {
        // The platform library must load before the client libraries, which depend on it; the
        // "_sam" name is tried only when the plain one is missing.
        try{
            System.loadLibrary("galrinex_platform");
        } catch(UnsatisfiedLinkError uex) {
            try{
                System.loadLibrary("galrinex_platform_sam");
            } catch(UnsatisfiedLinkError sex) {
                Log.e(TAG, "ERROR: libbaimobile_pcsclite_client depends on libbaimobile_platform.so.  You must add it to you module.mk file.");
                // Rethrows the first failure, not the "_sam" one, so the reported missing library
                // is the preferred name.
                throw uex;
            }
        }
        // The wrappers library loads before the client library; if either fails, the single "_sam"
        // client library is tried instead.
        try {
            System.loadLibrary("galrinex_pcsclite_jni_wrappers");
            System.loadLibrary("galrinex_pcsclite_client");
        } catch(UnsatisfiedLinkError ex) {
            try{
                System.loadLibrary("galrinex_pcsclite_client_sam");
            } catch(UnsatisfiedLinkError sex) {
                // As above, the original error is rethrown so the message names the first library
                // tried.
                throw ex;
            }
        }
    }

    /**
     * Initializes the cache directory and the local JNI library and creates the
     * connection object used to reach the remote PC/SC service.
     * 
     * @param context
     */
    public JniPcscLite(Context context) {
        // Get the application context
        this.appContext = context.getApplicationContext();

        // Ensure the cache directory is setup
        if (!CacheDirectory.isInitialized())
            (new CacheDirectory(applicationContext())).initialize();

        // Initialize the local JNI library
        initialize(this.applicationContext(), false);

        // Logged after native initialization, so a failure there surfaces before this line.
        Log.i(TAG, String.format("Initializing interface for Android OS \"%s\" on \"%s\" using SDK 6.2.0",Build.VERSION.RELEASE, Build.BRAND));        

        // Created last because RemoteConnectionAndroid reads applicationContext() from this
        // instance in its constructor.
        remotePCSC = new RemoteConnectionAndroid(this);

    }

    /**
     * @return the application context this instance was created with
     */
    public Context applicationContext() {
        return appContext;
    }

    public boolean bindPcscService() {
        // All binding and callback calls below only forward to the remote connection and add no
        // state of their own.
        return remotePCSC.bindPcscService();
    }

    public List<InterfaceDescription> interfaces() {
        return remotePCSC.interfaces();
    }

    public boolean register(PcscStatusCallback cb, Activity activity) {
        return remotePCSC.register(cb, activity);
    }

    public void unbindPcscService() {
        remotePCSC.unbindPcscService();
    }

    public void unregister(PcscStatusCallback cb) {
        remotePCSC.unregister(cb);
    }

    public boolean register(PcscReaderCallback cb, Activity activity) {
        return remotePCSC.register(cb,activity);
    }

    public void unregister(PcscReaderCallback cb) {
        remotePCSC.unregister(cb);
    }

    // Native methods
    private native void initialize(Context ctx, boolean test);

}
