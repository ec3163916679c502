package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.net.SocketImpl;
import java.net.SocketImplFactory;

/**
 * SocketImplFactory producing CitrixSSLSocketImpl instances bound to a CitrixSSLSocketFactory.
 */
public class CitrixSSLSocketImplFactory implements SocketImplFactory
{
    private CitrixSSLSocketFactory ctxfactory;

    public CitrixSSLSocketImplFactory()
    {
        // enable traces in debug mode
        if (CCK.isDebugEnabled())
        {
            Debug.logd("CitrixSSLSocketImplFactory() called");
            CCK.enableTraces(true);
        }
        // default factory
        this.ctxfactory = CitrixSSLSocketFactory.getSocketFactory();
    }

    @Override
    public SocketImpl createSocketImpl()
    {
        CitrixSSLSocketImpl lowerImpl = new CitrixSSLSocketImpl();
        lowerImpl.ctxfactory = this.ctxfactory; // copy current factory
        return lowerImpl;
    }

    public CitrixSSLSocketFactory getFactory()
    {
        return this.ctxfactory;
    }

    // Create a factory linked to sfactory
    public CitrixSSLSocketImplFactory(CitrixSSLSocketFactory sfactory)
    {
        // enable traces in debug mode
        if (CCK.isDebugEnabled())
        {
            Debug.logd("CitrixSSLSocketImplFactory(factory: CitrixSSLSocketFactory%s) called",
                System.identityHashCode(sfactory));
            CCK.enableTraces(true);
        }
        this.ctxfactory = sfactory;
    }
}
