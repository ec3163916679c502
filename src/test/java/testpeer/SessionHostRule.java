package testpeer;

import org.junit.rules.ExternalResource;

import sessionhost.HostSession;
import sessionhost.SessionHost;

/** The stand-in session host on a free loopback port (640x480) for one test, and the ICA text of its desktop. */
public final class SessionHostRule extends ExternalResource {
    private SessionHost host;

    @Override
    protected void before() throws Throwable {
        host = new SessionHost("127.0.0.1", 0, 640, 480, null);
        host.start();
    }

    @Override
    protected void after() {
        try {
            host.stop();
        } catch (Exception ignore) {
        }
    }

    public int getPort() {
        return host.getPort();
    }

    public HostSession getSession() {
        return host.getSession();
    }

    /** A launch file for the host's desktop. */
    public String desktopIca() {
        return "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\n"
                + "Desktop=\r\n[Desktop]\r\nAddress=127.0.0.1:" + getPort() + "\r\nInitialProgram=#Desktop\r\n";
    }
}
