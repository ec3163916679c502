/*
 * Holds one session's configuration and the initializer that owns its live connection. close drops
 * the configuration and disconnects the connection on a new thread; closeClient clears the client
 * only if it is still the one being closed, so a client installed meanwhile through setClient is
 * kept.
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

    private void closeClient(SessionInitializer old)
    {
        old.getSession().disconnect();
        synchronized(this)
        {
            if(client == old)
            {
                client = null;
            }
        }
    }
    
    public void close()
    {
        session = null;
        final SessionInitializer old = client;
        if(old != null && old.getSession() != null)
        {
            // Disconnecting off the caller's thread means close returns at once, even from inside
            // closeAllSessions' loop.
            new Thread(() -> closeClient(old)).start();
        }
    }
    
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
    
    public synchronized void setClient(SessionInitializer client)
    {
        this.client = client;
    }
}
