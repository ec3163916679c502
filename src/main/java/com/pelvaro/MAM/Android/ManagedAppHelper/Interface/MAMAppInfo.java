package com.pelvaro.MAM.Android.ManagedAppHelper.Interface;

/**
 * Type of the agent app's interface library whose class loader rebuilds the parcelled bundles
 * the agent returns; the agent's bundles hold plain values here.
 */
public class MAMAppInfo {
}
