/*
 * Screen for composing an issue report: a list of report items, a dialog for when the issue
 * happened, a screenshot picker and a send action that builds an email with a support bundle.
 * onViewCreated connects five LiveData streams of the view model to handlers here, and list clicks
 * come back through onPositionClicked to open log settings, the time dialog, or the permission
 * check and then the image picker. Picked images and edited values reach the view model through
 * onReportValueChanged. Pressing send only notifies the view model; the email is built in
 * sendReport each time uriLiveData emits. The view model lives in the nav_graph back stack entry,
 * so its data survives moving to log settings and back.
 */
package com.pelvaro.client.Receiver.logger.views

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.ReportIssuePositions
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.utils.EmailIntentBuilder
import com.pelvaro.client.Receiver.logger.utils.SupportBundleHelper
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModel
import com.pelvaro.client.Receiver.logger.viewmodels.ComposeIssueViewModelFactory
import com.pelvaro.client.Receiver.ui.dialogs.BaseDialog
import com.pelvaro.client.Receiver.ui.dialogs.WelcomeProgressDialog
import com.pelvaro.client.Receiver.util.AppLog
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferenceHelper
import com.pelvaro.common.uihdx.multiprocesspreferences.MultiprocessPreferences
import com.google.android.material.snackbar.Snackbar
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import reportissue.IssueReportAdapter

class ComposeIssueFragment : Fragment(), ItemCallback {

    /**
     * A new LoggerDataSource is made for each fragment instance, but the factory is only used when
     * the nav graph store has no ComposeIssueViewModel yet.
     */
    val viewModelFactory: ViewModelProvider.Factory = ComposeIssueViewModelFactory(LoggerDataSource())

    /**
     * Wraps the factory as the producer lambda that NavGraphViewModelFactoryProducer takes.
     */
    private val viewModelFactoryProducer: () -> ViewModelProvider.Factory = { viewModelFactory }

    // The view model is scoped to the nav_graph back stack entry
    private val navGraphLazy = lazy { this.findNavController().getBackStackEntry(R.id.nav_graph) }

    /**
     * Both producers get navGraphLazy, so findNavController runs only when viewModel is first
     * read, in onViewCreated or a later callback; reading it before the fragment sits in a nav
     * host would throw.
     */
    private val viewModelLazy = this.createViewModelLazy(ComposeIssueViewModel::class,
        NavGraphViewModelStoreProducer(navGraphLazy, null),
        NavGraphViewModelFactoryProducer(viewModelFactoryProducer, navGraphLazy, null))

    /**
     * Assigned at the end of onViewCreated; onPositionClicked depends on it.
     */
    private lateinit var navController: NavController

    private val viewModel: ComposeIssueViewModel by viewModelLazy

    /**
     * Created in onCreateView; showProgress reads it, so calling showProgress before the view
     * exists throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: WelcomeProgressDialog

    /**
     * Replaced by a new dialog each time showTimeDialog runs.
     */
    lateinit var timeDialog: AlertDialog

    private lateinit var recyclerView: RecyclerView

    /**
     * Set back to null in onPause, so the first composeData emission after the view returns builds
     * a new adapter and attaches it to recyclerView.
     */
    private var adapter: IssueReportAdapter? = null

    private var snackbar: Snackbar? = null

    lateinit var sendButton: Button

    /**
     * Only signals the view model; the email itself is started from sendReport once uriLiveData
     * changes.
     */
    private val sendClickListener = View.OnClickListener {
        viewModel.onSendClicked()
    }

    /**
     * Uses the same request code as the picker, so onRequestPermissionsResult and onActivityResult
     * both branch on PERMISSION_TO_PICK_SCREENSHOTS.
     */
    private fun checkStoragePermission() {
        val permission = Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(requireActivity(), permission) !=
            PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(permission),
                PERMISSION_TO_PICK_SCREENSHOTS)
        } else {
            openImagePicker()
        }
    }

    /**
     * The adapter gets the data object of the first emission only; later emissions call
     * notifyDataSetChanged and do not hand the new ComposeData to it.
     */
    private fun updateAdapter(data: ComposeData) {
        if (adapter == null) {
            adapter = IssueReportAdapter(data, this)
            recyclerView.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Passes the sending flag straight to showProgress.
     */
    private fun onProgressChanged(show: Boolean) {
        if (show) {
            showProgress(true)
        } else {
            showProgress(false)
        }
    }

    /**
     * Sets both flags, so a disabled button neither looks active nor accepts clicks.
     */
    private fun onSendEnabledChanged(enabled: Boolean) {
        sendButton.isEnabled = enabled
        sendButton.isClickable = enabled
    }

    /**
     * The uri argument is not read; sendReport takes the attachment from uriLiveData.value itself.
     * When the fragment is detached, context is null and nothing is sent.
     */
    private fun onAttachmentChanged(uri: Uri?) {
        context?.let {
            sendReport(it)
        }
    }

    /**
     * TextUtils.isEmpty is true for null, so the !! below cannot fail; null or empty messages are
     * ignored.
     */
    private fun onErrorMessage(message: String?) {
        if (!TextUtils.isEmpty(message)) {
            showProgress(false)
            snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), message!!, Snackbar.LENGTH_SHORT)
            snackbar?.anchorView = sendButton
            snackbar?.show()
            viewModel.clearMessage()
        }
    }

    /**
     * Only records the tapped option; nothing reaches the view model until OK is pressed.
     */
    private fun onTimeOptionClicked(currentSelection: AtomicReference<String?>, options: Array<String>, di: DialogInterface, index : Int){
        currentSelection.set(options[index])
    }

    /**
     * Stores the chosen label string, not an index, under the ISSUE_TIME position.
     */
    private fun onTimeConfirmed(currentSelection: AtomicReference<String?>, di: DialogInterface, num : Int){
        viewModel.onValueChanged(ReportIssuePositions.ISSUE_TIME.position, currentSelection.get())
    }

    /**
     * The AtomicReference is a mutable holder shared by both click lambdas. Cancel has a null
     * listener, so tapping "2 hours" and then Cancel leaves the view model unchanged.
     */
    private fun showTimeDialog() {
        val builder = AlertDialog.Builder(
            requireActivity())
        builder.setTitle(getString(R.string.when_happened))
        // The selection starts as the first option, which is the one shown checked, so OK
        // without tapping passes that option as the issue time.
        val currentSelection = AtomicReference<String?>(getString(R.string.just_now))
        // The middle three entries fill hours_ago with the strings two, three and four.
        val options  = arrayOf(
            getString(R.string.just_now),
            getString(R.string.one_hour_go),
            getString(R.string.hours_ago, getString(R.string.two)),
            getString(R.string.hours_ago, getString(R.string.three)),
            getString(R.string.hours_ago, getString(R.string.four)),
            getString(R.string.more_than_four_hours))
        // Checked index 0 matches the starting value of currentSelection.
        builder.setSingleChoiceItems(options, 0){di,i -> onTimeOptionClicked(currentSelection, options, di, i)}
        builder.setPositiveButton(getString(R.string.okButtonToChoose)) { di, i->onTimeConfirmed(currentSelection, di, i)
        }
        builder.setNegativeButton(getString(R.string.cancelButtonToChoose), null)
        builder.setCancelable(true)
        timeDialog = builder.create()
        timeDialog.show()
    }

    /**
     * The chooser shows GET_CONTENT with multiple selection allowed and, as an extra initial
     * choice, ACTION_PICK on external MediaStore images; the result returns to onActivityResult
     * with request code 1.
     */
    private fun openImagePicker() {

        val getContentIntent = Intent(Intent.ACTION_GET_CONTENT)
        getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        getContentIntent.type = IMAGE_INTENT
        val pickIntent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.type = IMAGE_INTENT
        val chooserIntent = Intent.createChooser(getContentIntent,
            getString(R.string.pick_screenshot))
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pickIntent))
        startActivityForResult(chooserIntent, PERMISSION_TO_PICK_SCREENSHOTS)
    }

    /**
     * Does nothing when detached or when the activity is finishing; a show request is skipped if
     * the dialog is already visible.
     */
    private fun showProgress(value: Boolean) {
        activity?.let {
            if (!it.isFinishing) {
                if (value) {
                    if (dialog.isShowing) {
                        return
                    }
                    dialog.show()
                } else {
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * Any position other than these three is ignored.
     */
    override fun onPositionClicked(position: Int) {
        if (position == ReportIssuePositions.LOG_SETTINGS.position){
            navController.navigate(ComposeIssueFragmentDirections.actionToLogSettingsFragment())
        } else if (position == ReportIssuePositions.ISSUE_TIME.position) {
            showTimeDialog()
        } else if (position == ReportIssuePositions.SCREENSHOTS.position) {
            checkStoragePermission()
        }

    }

    /**
     * Attaches the screenshots
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Multiple picks arrive in clipData and a single pick in data; both go into one set, so a
        // URI found in both is kept once. For example, picking two images gives a set of two,
        // while a cancelled picker gives an empty set.
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            PERMISSION_TO_PICK_SCREENSHOTS -> {
                val uris = mutableSetOf<Uri>()
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (data.clipData != null) {
                        data.clipData?.itemCount?.let {
                            for (index in 0 until it){
                                data.clipData?.getItemAt(index)?.uri?.let {
                                    uris.add(it)
                                }
                            }
                        }
                    }
                    data.data?.let {
                        uris.add(it)
                    }
                }
                // An empty set leaves the image list in the view model untouched.
                if (uris.isNotEmpty()) {
                    onReportValueChanged(ReportIssuePositions.IMAGE_LIST.position, uris)
                }
            }
        }
    }

    /**
     * Sets up the lateinit dialog, sendButton and recyclerView that later handlers use; the
     * observers are added in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val linearLayoutManager = LinearLayoutManager(context)
        val view = inflater.inflate(R.layout.compose_issue_fragment, container, false)
        dialog = WelcomeProgressDialog(activity)
        sendButton = view.findViewById(R.id.send_button)
        sendButton.setOnClickListener(sendClickListener)
        recyclerView = view.findViewById<RecyclerView>(R.id.report_issue_view).apply {
            layoutManager = linearLayoutManager
        }
        return view
    }

    /**
     * Saves the view model's info before the fragment pauses and drops the adapter, so the list is
     * rebuilt after resume.
     */
    override fun onPause() {
        viewModel.saveInfo()
        adapter = null
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            PERMISSION_TO_PICK_SCREENSHOTS -> {
                // An empty grantResults, as with an interrupted request, counts as a denial; a
                // denial is only logged and the picker stays closed.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                       openImagePicker()
                } else {
                    AppLog.error(TAG, "User denied permission. Not showing the image picker");
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * The toolbar lookup may return null, and setCurrentScreen(1) is only called when the host is
     * a SupportActivity.
     */
    override fun onResume() {
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = getString(R.string.report_issue)
        val activity = requireActivity()
        if (activity is SupportActivity) {
            activity.setCurrentScreen(1)
        }
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each observer is bound to viewLifecycleOwner, so it is removed when the view is
        // destroyed and added again when the view is recreated.
        viewModel.composeDataLiveData.observe(viewLifecycleOwner, Observer(this::updateAdapter))
        viewModel.sendingLiveData.observe(viewLifecycleOwner, Observer(this::onProgressChanged))
        viewModel.sendEnabled.observe(viewLifecycleOwner, Observer(this::onSendEnabledChanged))
        viewModel.uriLiveData.observe(viewLifecycleOwner, Observer(this::onAttachmentChanged))
        viewModel.messageLiveData.observe(viewLifecycleOwner, Observer(this::onErrorMessage))
        // With no app picked before this screen (the graph starts here), the report is about
        // this app itself.
        if (viewModel.composeDataLiveData.value == null) viewModel.initialize(requireContext().packageName)
        // Sends RecyclerView.NO_POSITION, which is -1, with a null value on every view creation.
        viewModel.onValueChanged(RecyclerView.NO_POSITION, null)
        navController=findNavController(view)
    }

    /**
     * Launches on the main dispatcher in a new scope that is not tied to the fragment lifecycle,
     * and does nothing while composeDataLiveData has no value. The recipients come from the
     * "android_email" preference, or LoggerDataSource.supportEmails when that is empty. The stored
     * description under the app package plus "desc" is cleared, and the body is the formatted
     * description and issue time followed by the support bundle. The attachment list always holds
     * one entry, the current uriLiveData value. On success the view model is cleared, the email
     * chooser starts and the host activity finishes.
     */
    fun sendReport(context: Context) {
        CoroutineScope(Dispatchers.Main).launch {
            viewModel.composeDataLiveData.value?.let { composeData ->
                val sharedPreference: MultiprocessPreferences = MultiprocessPreferenceHelper.getPreferences(context, "android_resources")
                val email = sharedPreference.getString("android_email", "")

                sharedPreference.putString(composeData.app.appPackage + "desc", "") //clear the description on sending an email

                val emailId =
                    if (!TextUtils.isEmpty(email)) {
                        arrayOf(email)
                    } else {
                        AppLog.info(TAG, "Could not fetch support email from MAM SDK. Using default")
                        LoggerDataSource.supportEmails
                    }
                var messageBody = String.format(context.getString(R.string.messageContentPrefixForAppLogs), composeData.description, composeData.issueTime)

                val supportBuddleContent = SupportBundleHelper.getSupportBundle(context)
                messageBody += supportBuddleContent

                val emailIntent = EmailIntentBuilder.build(
                    context,
                    getString(R.string.choose_app),
                    emailIntentRecipients = emailId,
                    emailIntentSubject = composeData.subject,
                    emailIntentText = messageBody,
                    attachmentFileUris = listOf(viewModel.uriLiveData.value)
                )
                showProgress(false)
                if (emailIntent != null) {
                    try {
                        viewModel.onCleared()
                        startActivity(emailIntent)
                        this@ComposeIssueFragment.activity?.finish()
                    } catch (e: ActivityNotFoundException) {
                        AppLog.error(
                            TAG,
                            "Could not find any apps to send logs"
                        )
                        showNoEmailDialog()
                    }
                } else {
                    AppLog.error(TAG, "Null intent received. Showing no email dialog")
                    showNoEmailDialog()
                }
            }
        }
    }

    /**
     * Hides the progress dialog first; requireActivity throws if the fragment is detached, and no
     * dialog is shown while the activity is finishing.
     */
    fun showNoEmailDialog() {
        showProgress(false)
        requireActivity().let {
            if (!it.isFinishing) {
                val baseDialog = BaseDialog(it, layoutInflater)
                baseDialog.setTitle(R.string.email_not_found)
                baseDialog.setMessage(R.string.no_email_message)
                baseDialog.setCancelable(true)
                baseDialog.setNegativeButton(R.string.okButtonToChoose)
                baseDialog.show(true)
            }
        }
    }

    /**
     * Single route into the view model for adapter edits and picked screenshot URIs.
     */
    override fun onReportValueChanged(key: Int, value: Any?) {
        viewModel.onValueChanged(key, value)
    }

    companion object {
        private const val TAG = "ComposeIssueFragment"
        private const val IMAGE_INTENT = "image/*"
        /**
         * Serves as the request code for both the permission request and the picker.
         */
        private const val PERMISSION_TO_PICK_SCREENSHOTS = 1
    }
}
