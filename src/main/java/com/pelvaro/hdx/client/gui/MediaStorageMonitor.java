/*
 * Keeps the latest media-storage action, path and a mounted flag, and tells registered listeners
 * about attach and detach events. A non-null setPath dispatches according to the stored action, so
 * setAction must be called first. dispatchPendingAttach fires a single attach when the mounted
 * flag is set.
 */
package com.pelvaro.hdx.client.gui;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class MediaStorageMonitor {
	/**
	 * Holder idiom: the shared instance is built on the first getInstance call, and class
	 * initialization makes that thread-safe.
	 */
	static private class SingletonHolder {
        static final MediaStorageMonitor instance = new MediaStorageMonitor();
    }
        
    private List<MediaStorageListener> listeners = null;
    private boolean mounted = false;
    private String action;
    private String path;
    
    public MediaStorageMonitor(){    
    	listeners = new ArrayList<MediaStorageListener>();
    	mounted = false;
    }

    public static MediaStorageMonitor getInstance(){
		return SingletonHolder.instance;
    }
    
    private String getAction(){
    	return action;
    }
    
    private String getPath(){
    	return path;
    }
    
    private boolean isMounted(){
    	return mounted;
    }
    
    private void notifyListeners(){
    	for(MediaStorageListener l:listeners){
    		// Actions other than mounted or eject notify no one.
    		if(getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
    			l.onMediaStorageAttachEvent();
    		else if(getAction().equals(Intent.ACTION_MEDIA_EJECT))
    			l.onMediaStorageDetachEvent(getPath());
    	}
    }
    
    public synchronized void addListener(MediaStorageListener l){
    	listeners.add(l);
    }
    
    public synchronized void removeListener(MediaStorageListener l){
    	listeners.remove(l);
    }
    
    void dispatchPendingAttach(){
    	if(isMounted()){
    		// The flag is cleared before notifying so a repeat call does not fire attach again.
    		setMounted(false);
	    	for(MediaStorageListener l:listeners){
	    		l.onMediaStorageAttachEvent();
	    	}
    	}
    }

    void setMounted(boolean mounted){
    	this.mounted = mounted;
    }
    
    void setAction(String action){
    	this.action = action;
    }
    
    void setPath(String path){
    	this.path = path;
    	// A null path is only stored and triggers no notification.
    	if(path != null){
    		notifyListeners();
    	}
    }
}
