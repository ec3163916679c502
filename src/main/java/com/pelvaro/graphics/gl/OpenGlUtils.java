/*
 * Reports whether the device can run OpenGL ES 2.0 from the GL version the system declares, and
 * otherwise accepts known emulator build strings.
 */
package com.pelvaro.graphics.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Build;

public class OpenGlUtils
{
    
    public static boolean SupportsOpenGLES20(Context context)
    {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // The major version sits in the upper 16 bits, so a device reporting 0x30000 for 3.0 also
        // passes.
        boolean supportsOpenGLES20 = configurationInfo.reqGlEsVersion >= 0x20000; // 0x20000 == 2.0
        if(supportsOpenGLES20)
        {
            return true;
        }
        else
        {
            // emulators are treated as supporting OpenGL ES 2.0
            if ((Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
               ))
            {
                return true;
                
            }
        }
        // Reached only when the version is below 2.0 and no emulator marker matched.
        return false;
    }
}
