/*
 * Receives an int of supported orientations through its one method.
 */
package com.pelvaro.client.module.vd.mobilevc;

public interface IOrientationChangeEventSink
{
    public abstract void onOrientationChanged(int supportedOrientations);
}
