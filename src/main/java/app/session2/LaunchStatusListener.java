/*
 * Holds one app launch result: appLaunchStatus stores the status, sets done and wakes one thread
 * waiting on this object's monitor.
 */
package app.session2;

import com.pelvaro.hdx.client.session.AppLaunchListener;

public class LaunchStatusListener implements AppLaunchListener{
    private int launchStatus = -1;
    private boolean done = false;

    public int getLaunchStatus(){
        return launchStatus;
    }

    @Override
    public void appLaunchStatus(int status){
        synchronized(this){
            launchStatus = status;
            done = true;
            notify();
        }

    }

    public boolean getDone(){
        return done;
    }
}
