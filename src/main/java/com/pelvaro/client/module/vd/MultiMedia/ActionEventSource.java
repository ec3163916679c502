/*
 * Keeps a list of action listeners and hands each an ActionEvent carrying a command and
 * parameters, either on the caller's thread or on a new one. Every list access is synchronized on
 * this source.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import com.pelvaro.client.module.vd.MultiMedia.ActionEvent.OnActionListener;

import java.util.ArrayList;

class ActionEventSource
{
    private ArrayList<OnActionListener> mActionListeners = new ArrayList<OnActionListener>();
    
    public synchronized void addActionListener(OnActionListener listener)
    {
        mActionListeners.add(listener);
    }
    
    /**
     * Runs listeners in the order they were added, on the caller's thread and under the lock, so a
     * slow listener holds up add and remove calls.
     */
    synchronized void fireActionEvent(String command, Object params)
    {
        ActionEvent e = new ActionEvent(this, command, params);
        for (OnActionListener listener : mActionListeners)
        {
            listener.actionPerformed(e);
        }
    }

    /**
     * Returns once the thread starts, without waiting for any listener.
     */
    synchronized void fireActionEventAsync(final String command, final Object params)
    {
        final ActionEvent  e = new ActionEvent(this, command, params);
        // The new thread walks a copy of the list taken under the lock, so adding or removing a
        // listener during delivery does not affect it.
        final ArrayList<OnActionListener> listeners = new ArrayList<OnActionListener>(mActionListeners);
        new Thread( new Runnable() 
        {
			@Override
			public void run() 
			{
                for (OnActionListener listener : listeners)
                {
                    listener.actionPerformed(e);
                }				
			}
        } ).start();
    }
    
    /**
     * Removes only the first match; a listener that was never added is ignored.
     */
    public synchronized void removeActionListeners(OnActionListener listener)
    {
        mActionListeners.remove(listener);
    }
}
