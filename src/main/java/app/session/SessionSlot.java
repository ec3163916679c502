/*
 * Pairs a SessionConfig with the SessionInitializer whose session holds the live connection, and
 * acts as a SessionEventListener so the client can keep it in its listener list. close drops the
 * config at once and disconnects the connection on a new thread, which then clears the client.
 */
package app.session;

import com.pelvaro.hdx.client.SessionInitializer;
import com.pelvaro.hdx.client.session.Session;
import com.pelvaro.hdx.client.session.SessionConfig;


public class SessionSlot implements SessionEventListener
{
    private SessionInitializer	client	= null;
    private SessionConfig	    session;

    public SessionSlot()
    {
    }

    private void closeClient()
    {
        client.getSession().disconnect();
        client = null;
    }
    
    public void close()
    {
        session = null;
        if(client.getSession() != null)
        {
            new Thread(() -> closeClient()).start();
        }
    }
    
    /**
     * Returns null when no client has been set or after the background disconnect has cleared it.
     */
    public Session getConnection()
    {
        return (client != null) ? client.getSession() : null;
    }
    
    public SessionConfig getSession()
    {
        return session;
    }
    
    public void setSession(SessionConfig session)
    {
        this.session = session;
    }
    
    public void setClient(SessionInitializer client)
    {
        this.client = client;
    }
}
