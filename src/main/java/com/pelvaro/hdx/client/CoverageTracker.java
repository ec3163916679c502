package com.pelvaro.hdx.client;

import app.android.AndroidUtil;
import app.logging2.Logger2;
import app.session.SessionManagerClient;
import com.pelvaro.hdx.client.util.BiometricAuthHelper;
import java.util.Vector;
import sessionservice.SessionManager;

public final class CoverageTracker
{
    /**
     * This is always true here, so registration and counted exit are never skipped.
     */
    private static boolean m_bAlwaysDumpCoverage = true;

    private static Vector m_CoverageUserList = new Vector();

    /**
     * Adds an object to the user list at most once. Exit happens only when the last registered
     * user unregisters.
     */
    public static void registerUsage(Object usingObject)
    {
        if (!m_bAlwaysDumpCoverage)
            return;

        synchronized (m_CoverageUserList)
        {
            if (m_CoverageUserList.contains(usingObject))
                return; // already registered

            m_CoverageUserList.addElement(usingObject);
        }
    }

    private static void logNotInstrumented()
    {
        Logger2.debug("JaCoCo", "Not instrumented build of HDX --- not dumping coverage data");
    }

    /**
     * Ends the session process; any other process of the app (the store UI's) stays, and what the
     * process's end would drop goes: the sessions its session manager client holds.
     */
    public static void exitWithCoverage(int code) {
        logNotInstrumented();
        if (AndroidUtil.isSessionProcess(SessionManager.getInstance())) {
            System.exit(code);
        }
        Logger2.debug("CoverageTracker", "not the session process: it stays");
        if (SessionManagerClient.isCreated()) {
            SessionManagerClient.getInstance().closeAllSessions();
        }
    }

    /**
     * Ignores objects that are not registered. Removing the last user ends the session process
     * with the given code, while the list lock is still held.
     */
    public static void unregisterAndExit(Object usingObject, int code)
    {
        if (!m_bAlwaysDumpCoverage)
            return;

        synchronized (m_CoverageUserList)
        {
            if (!m_CoverageUserList.contains(usingObject))
                return;

            m_CoverageUserList.removeElement(usingObject);
            if (m_CoverageUserList.isEmpty() == true)
            {
                // If the inactivity timeout is enabled, the timeout broadcast is sent before
                // System.exit, because nothing runs after the process ends.
                if (BiometricAuthHelper.Companion.isInactivityTimeoutEnabled(SessionManager.getInstance().getContext()))
                    BiometricAuthHelper.Companion.sendTimeoutBroadcast(SessionManager.getInstance().getContext());
                exitWithCoverage(code);
            }
        }
    }
}
