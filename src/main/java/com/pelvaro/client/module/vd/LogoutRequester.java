package com.pelvaro.client.module.vd;

/**
 * Interface to logout from the host.
 */
public interface LogoutRequester {

        /**
         * A request to log out
         */
        void logoutRequest();
}
