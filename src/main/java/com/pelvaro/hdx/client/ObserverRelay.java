package com.pelvaro.hdx.client;

import java.util.Observable;
import java.util.Observer;

/**
 * Passes on to its own observers whatever the observable it watches (the session stack) reports.
 */
public class ObserverRelay extends Observable implements Observer {
    @Override
    public void update(Observable source, Object arg) {
        setChanged();
        notifyObservers(arg);
    }
}
