package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import app.mitm.HttpDebugLogger;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

/**
 * What the request handlers share: the processor that readies an intercepted request for its
 * target drops the proxy's hop-by-hop headers and logs what goes out.
 */
public abstract class AbstractMitmHandler {

    protected void configureProcessor(HttpContext connectionContext, MitmSocket socket, Boolean modeSwitching,
                                      BasicHttpProcessor processor, Context context) {
        processor.addInterceptor((HttpRequestInterceptor) (request, ctx) -> {
            request.removeHeaders("Proxy-Connection");
            HttpDebugLogger.logRequest(request);
        });
    }
}
