/*
 * Bound Android service whose binder answers session queries through the SessionManagerInterface
 * stub. hasSession reports false until SessionManagerClient has been created, so a query never
 * creates the client itself; once it exists, the client is asked about the given id.
 */
package com.pelvaro.client.sessionmanager.sessionManagerService

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.pelvaro.hdx.client.gui.TerminationManager
import sessionservice.SessionManagerInterface
import app.session.SessionManagerClient

class SessionManagerService : Service() {
    private val binder: IBinder = SessionBinder()

    override fun onBind(intent: Intent): IBinder? = binder

    inner class SessionBinder : SessionManagerInterface.SessionManagerStub() {
        override fun hasSession(sessionId: String?): Boolean {
            if (!SessionManagerClient.isCreated()) {
                return false
            }
            return SessionManagerClient.getInstance().hasActiveSession(sessionId)
        }

        override fun terminateSession() {
            TerminationManager.getInstance().terminationCode
        }
    }
}
