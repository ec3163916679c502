/*
 * Shows a list of log levels and sends the chosen one back to the log settings screen.
 * onViewCreated resolves the NavController, loads the level names from resources and binds them to
 * the list together with the level received in the navigation arguments. A click converts the
 * level it receives to a logger level ordinal and navigates to settings with it under "LogLevel".
 * onResume sets the toolbar title and, when the host is a SupportActivity, calls setCurrentScreen.
 */
package com.pelvaro.client.Receiver.logger.views

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.WorkspaceLogLevels
import com.pelvaro.sdk.logging.api.Logger
import reportissue.LevelAdapter

class LogLevelFragment : Fragment() {
    private lateinit var logLevel: Array<String>
    private lateinit var recyclerView: RecyclerView
    /**
     * Assigned in onViewCreated before the adapter is attached, so it is set before
     * itemClickListener can read it.
     */
    private lateinit var nabController: NavController

    // Maps the selected workspace level to the SDK logger level ordinal.
    fun toLoggerLevel(level: Int): Int {
        // Only LOW and MEDIUM are matched explicitly; any other value, known or not, maps to
        // DEBUG10's ordinal.
        return when (level) {
            WorkspaceLogLevels.LOW.level -> Logger.LoggerLevel.INFO.ordinal
            WorkspaceLogLevels.MEDIUM.level -> Logger.LoggerLevel.DEBUG6.ordinal
            else -> Logger.LoggerLevel.DEBUG10.ordinal
        }
    }

    private val itemClickListener: (Int) -> Unit = { level ->
        val bundle = Bundle().apply { putInt("LogLevel", toLoggerLevel(level)) }
        val navOptions = NavOptions.Builder().setPopUpTo(R.id.logSettingsFragment, true).build()
        nabController.navigate(R.id.action_logLevelFragment_to_logSettingsFragment, bundle, navOptions)
    }

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.log_level_fragment, container, false)
    }

    override fun onResume() {
        val activity = requireActivity()
        val toolbar: Toolbar? = activity.findViewById(R.id.toolbar)
        // The toolbar is looked up on the host activity and may be absent, so the title is set
        // only when it is found.
        if (toolbar != null) {
            toolbar.title = getString(R.string.log_settings)
        }
        if (activity is SupportActivity) {
            activity.setCurrentScreen(2)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        nabController = Navigation.findNavController(view)
        val linearLayoutManager = LinearLayoutManager(context)
        logLevel = resources.getStringArray(R.array.log_level_new)
        recyclerView = view.findViewById<RecyclerView>(R.id.rv).apply {
            setHasFixedSize(true)
            layoutManager = linearLayoutManager
        }
        // requireArguments throws if the fragment was opened without arguments.
        val workspaceLogLevel = LogLevelFragmentArgs.fromBundle(requireArguments()).logLevel
        recyclerView.adapter = LevelAdapter(logLevel, itemClickListener, workspaceLogLevel)
    }
}
