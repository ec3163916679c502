package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * Thin front end over session lookup and removal. A new helper is created for every call, so
 * nothing is kept between calls except the context.
 */
public class SessionManager
{
    private final InternalRequestParams context;

    public SessionManager(InternalRequestParams context)
    {
        this.context = context;
    }

    private CachePurger createSessionRemover()
    {
        return new CachePurger(this.context.getAuthManContext());
    }

    private GatewaySessionOpener createSessionRetriever()
    {
        return new GatewaySessionOpener(this.context);
    }

    public void invalidateSession(AgSession agSession)
    {
        AuthUtils.logFormattedNotice("GatewayAuth.reportInvalidAgSession agSession=%s", agSession);
        this.createSessionRemover().purgeInvalidSession(agSession);
    }

    /**
     * Either returns an existing gateway session for the request's store or opens a new one.
     * Failures from the opener reach the caller as AuthManException.
     */
    public AgSession retrieveOrCreateSession(HttpRequestBase request) throws AuthManException
    {
        AuthUtils.logFormattedNotice(
                "GatewayAuth.retrieveOrCreateAgSessionIfNeededToAccessStore storeId='%s'",
                this.context.getStoreName());
        return this.createSessionRetriever().getOrCreateSession(request);
    }
}
