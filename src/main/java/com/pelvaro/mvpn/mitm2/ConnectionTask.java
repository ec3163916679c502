package com.pelvaro.mvpn.mitm2;

import java.util.concurrent.Callable;

/**
 * A unit of proxy work run on the shared pool; its result, if any, is the call's return value.
 */
public abstract class ConnectionTask<T> implements Callable<T> {
}
