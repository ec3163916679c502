/*
 * Lazily created singleton that collects IntProviders and reduces their current values to one
 * termination code. The code is computed on a worker thread that the caller waits for.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.sdk.api.TerminationConstants;

import app.logging2.Logger2;

import java.util.ArrayList;
import java.util.List;

public class TerminationManager implements TerminationConstants {
    private static TerminationManager instance = null;
    private final List<IntProvider> terminationHandlers;
    private int terminationCode;

    private TerminationManager(){
        terminationHandlers = new ArrayList<IntProvider>();
        terminationCode = -1;
    }

    /**
     * Registers an IntProvider with this singleton.
     * @param provider The IntProvider
     */
    public void register(IntProvider provider){
        // No null or duplicate check is made; unregister removes one matching occurrence.
        terminationHandlers.add(provider);
    }


    private void computeTerminationCode(){
        // With no providers, or with only 0, 5 and 6 values, the result stays 0.
        int localTerminationCode = 0;
        int handlerValue;
        for (IntProvider storedProvider : terminationHandlers) {
            handlerValue = storedProvider.getValue();
            // values 0, 5 and 6 are skipped and are themselves replaced by the next other value
            if (handlerValue != 0 &&
                    handlerValue != 5 &&
                    handlerValue != 6) {
                // The first value outside 0, 5 and 6 wins, so providers giving 5, 3, 7 yield 3. If
                // that first value is -1, only a later 20 can replace it, so -1, 4, 20 yields 20.
                if(localTerminationCode != -1) {
                    if (localTerminationCode == 0 ||
                            localTerminationCode == 5 ||
                            localTerminationCode == 6) {
                        localTerminationCode = handlerValue;
                    }
                }
                else {
                    if (handlerValue == 20) {
                        localTerminationCode = handlerValue;
                    }
                }
            }
        }

        terminationCode = localTerminationCode;
    }

    /**
     * Returns the current computed termination code
     * @return The current termination code, or 20 if the computation was interrupted.
     */
    public int getTerminationCode(){
        // The caller blocks until the worker finishes, and the result is read from the shared
        // field after join.
        Thread work = new Thread(() -> computeTerminationCode());

        work.start();

        try {
            work.join();
            return terminationCode;
        } catch (InterruptedException e) {
            Logger2.error("TerminationList", Logger2.getStackTrace(e));
        }

        return 20;
    }

    void unregister(IntProvider handler) {
        terminationHandlers.remove(handler);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized TerminationManager getInstance(){
        if(instance == null){
            instance = new TerminationManager();
        }
        return instance;
    }
}
