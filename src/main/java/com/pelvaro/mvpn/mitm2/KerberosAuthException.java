/*
 * Checked IOException type that HttpsHandler.handle catches to retry the request over the gateway
 * connection.
 */
package com.pelvaro.mvpn.mitm2;

import java.io.IOException;

public class KerberosAuthException extends IOException
{

    public KerberosAuthException()
    {
        super();
    }
}
