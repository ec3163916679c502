package com.pelvaro.client.hdxcast.ssl;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.protocol.HttpContext;

/**
 * Hub urls carry no port: the scheme registered for http or https gives it (55555 for http, the
 * TLS port for https), as Android's own Apache client does. The httpclient 4.5 used here would
 * otherwise route a port-less url to 80 or 443.
 */
public class SchemePortRoutePlanner extends DefaultHttpRoutePlanner {
    private final SchemeRegistry registry;

    public SchemePortRoutePlanner(SchemeRegistry registry) {
        super(registry);
        this.registry = registry;
    }

    @Override
    public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
        if (target != null && target.getPort() < 0) {
            int port = registry.getScheme(target).getDefaultPort();
            target = new HttpHost(target.getHostName(), port, target.getSchemeName());
        }
        return super.determineRoute(target, request, context);
    }
}
