/*
 * Module exception carrying a root cause and module, tagged with the marker interface.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.util.Marker;

public class FatalModuleException extends ModuleException implements Marker {

    public FatalModuleException(Throwable rootCause, ICAModule module) {
        super(rootCause, module);
    }
}
