/*
 * Observable whose signal marks it changed and then notifies every observer, since Observable
 * skips notifying while the changed flag is clear.
 */
package com.pelvaro.hdx.client.session;

import java.util.Observable;

class ChangeNotifier extends Observable {
    public void signal() {
        setChanged();
        notifyObservers();
    }
}
