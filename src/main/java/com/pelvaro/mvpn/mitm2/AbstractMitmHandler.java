package com.pelvaro.mvpn.mitm2;

import android.content.Context;

import app.mitm.HttpDebugLogger;
import clientcert.PkOperations;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

/**
 * What the request handlers share: the processor that readies an intercepted request for its
 * target drops the proxy's hop-by-hop headers and logs what goes out; the target's answer may carry
 * a client-certificate challenge.
 */
public abstract class AbstractMitmHandler {

    protected void configureProcessor(HttpContext connectionContext, MitmSocket socket, Boolean modeSwitching,
                                      BasicHttpProcessor processor, Context context) {
        processor.addInterceptor((HttpRequestInterceptor) (request, ctx) -> {
            request.removeHeaders("Proxy-Connection");
            HttpDebugLogger.logRequest(request);
        });
        // A gateway's client-certificate challenge (www-authenticate: CitrixPKOp <challenge>) is
        // answered with the app's certificate; HttpsHandler resends the request with the answer.
        processor.addInterceptor((HttpResponseInterceptor) (response, ctx) -> {
            String challenge = PkOperations.extractChallenge(response);
            String answer = challenge == null ? null : PkOperations.handleLandatoChallenge(challenge, connectionContext, context);
            if (answer != null) {
                response.setHeader("CustomPKOpChallengeResponse", answer);
            }
        });
    }
}
