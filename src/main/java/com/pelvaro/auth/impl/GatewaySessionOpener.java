package com.pelvaro.auth.impl;

import com.pelvaro.auth.Route;
import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Finds the gateway session a request of a store goes through, logging on to the gateway when
 * there is none yet; requests routed directly need none.
 */
public class GatewaySessionOpener {
    private final InternalRequestParams context;

    public GatewaySessionOpener(InternalRequestParams context) {
        this.context = context;
    }

    /** Logs on to the gateway and caches the new session; a session cached meanwhile is taken instead. */
    public AgSession open(Gateway gateway) throws AuthManException {
        return open(gateway, null);
    }

    private AgSession open(Gateway gateway, HttpRequestBase accessor) throws AuthManException {
        TokenCaches caches = context.getTokenCaches();
        AgSession session = caches.getAgSessionByGateway(gateway);
        if (session != null) {
            return session;
        }
        long epoch = caches.getEpoch();
        SessionInfo info = gateway.logOn(context, accessor, true);
        session = new AgSession(context.getStoreName(), gateway, info);
        if (caches.addAgSession(session, epoch) == TokenCaches.TableAddResult.TABLE_ADD_FAILURE_EPOCH_CHANGED) {
            throw AuthManException.cancelledByUser("Gateway logon and auth man logoff happened concurrently");
        }
        return session;
    }

    /** The session for the store's route: null when the route is direct. */
    public AgSession getOrCreateSession(HttpRequestBase request) throws AuthManException {
        Route route = context.getRoute();
        if (route.getConnectivity() != Route.Connectivity.GATEWAY) {
            return null;
        }
        return open(route.getGateway(), request);
    }

    /** Sends a token operation through the store's gateway session, if its route has one. */
    public AgSession execute(TokenOperation operation) throws AuthManException {
        AgSession session = getOrCreateSession(null);
        if (session != null) {
            operation.setAgSession(session);
        }
        return session;
    }
}
