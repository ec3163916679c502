/*
 * Checked exception for the multimedia driver that logs at error level as soon as it is
 * constructed. It logs the message alone, or the cause's toString when a cause is given.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import app.logging2.Logger2;

public class DriverException extends Exception
{
    private static final String LOG_CAT = "MMA: DriverException";
    private static final long serialVersionUID = -6114365304431362659L;
    
    @SuppressWarnings("unused")
    private DriverException()
    {
    }
    
    public DriverException(String msg)
    {
        super(msg);
        Logger2.error(LOG_CAT, msg);
    }
    
    public DriverException(String msg, Throwable e)
    {
        super(msg, e);
        Logger2.error(LOG_CAT, e.toString());
    }

}
