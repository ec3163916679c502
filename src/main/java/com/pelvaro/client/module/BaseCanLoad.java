/*
 * Load check base: holds a session configuration set from outside, and by default reports both
 * loadable and should-load as true until a subclass overrides either.
 */
package com.pelvaro.client.module;

import com.pelvaro.hdx.client.icaprofile.PropertySource;
import com.pelvaro.hdx.client.session.SessionConfig;

public abstract class BaseCanLoad {
    private SessionConfig ctxSessionInfo;

    public BaseCanLoad() {
    }

    public SessionConfig getCtxSessionInfo() {
        return this.ctxSessionInfo;
    }

    public void setCtxSessionInfo(SessionConfig ctxSessionInfo) {
        this.ctxSessionInfo = ctxSessionInfo;
    }

    public boolean isLoadable() {
        return true;
    }

    public boolean shouldLoad(PropertySource properties) {
        return true;
    }
}
