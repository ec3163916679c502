package com.pelvaro.auth.impl;

import org.apache.http.protocol.BasicHttpContext;

/**
 * An HTTP context that tells its listener the user token a connection gets, so a later request
 * to the same server can reuse that connection state.
 */
public class UserTokenContext extends BasicHttpContext {
    public interface UserTokenListener {
        void onUserToken(Object userToken);
    }

    private final UserTokenListener listener;

    public UserTokenContext(UserTokenListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAttribute(String id, Object obj) {
        super.setAttribute(id, obj);
        if ("http.user-token".equals(id)) {
            listener.onUserToken(obj);
        }
    }
}
