package com.pelvaro.client.Receiver.logger.viewmodels

import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import com.pelvaro.client.Receiver.logger.data.ComposeData
import com.pelvaro.client.Receiver.logger.data.InstalledApp
import com.pelvaro.client.Receiver.logger.data.LogSettings
import com.pelvaro.client.Receiver.logger.data.LoggerDataSource
import com.pelvaro.client.Receiver.logger.providers.MAMAppLogProvider
import com.pelvaro.client.Receiver.logger.providers.WorxHomeLogProvider
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ComposeIssueViewModel(internal val dataSource: LoggerDataSource): ViewModel() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope,
     * and the handler logs its exception instead of crashing the app.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob() + UnhandledExceptionHandler(CoroutineExceptionHandler))
    internal lateinit var composeData: ComposeData
    internal lateinit var mamLogProvider: MAMAppLogProvider
    lateinit var selAppPackage: String
    var attachmentSize: Long = 0L

    val logs = MutableLiveData<List<InstalledApp>>()
    val composeDataLiveData = MutableLiveData<ComposeData>()

    val messageLiveData = MutableLiveData<String>()
    val logSettingLiveData = MutableLiveData<LogSettings>()
    val sendingLiveData = MutableLiveData(false)
    val sendEnabled = MutableLiveData(false)

    val uriLiveData = MutableLiveData<Uri>()

    internal fun publishComposeData() {
        composeDataLiveData.value = composeData
    }

    /**
     * Send logging parameters to the mamLogProvider for update
     * Result is posted to observers.
     */
    private fun updateLogSetting(settings: LogSettings) {
        scope.launch {
            // On failure the in-place change stays in the published object but observers are not
            // notified again.
            if (mamLogProvider.updateLogSettings(settings)) {
                logSettingLiveData.value = settings
            }
            else {
                messageLiveData.value = dataSource.getStringResource(R.string.update_setting_error)
            }
        }
    }

    /**
     * Sending needs a description, a subject and attachments of at most 3 MB in total.
     */
    internal fun updateSendEnabled() {
        // 3145728 bytes is 3 × 1024 × 1024, so exactly 3 MB is still allowed and one byte more
        // disables sending.
        if (TextUtils.isEmpty(composeData.description)
            || TextUtils.isEmpty(composeData.subject)
            || attachmentSize > 3145728L) {

            // Writes only on a change, so observers are not notified again with the same state; a
            // null value is left unchanged by both branches.
            if (sendEnabled.value == true) {
                sendEnabled.value = false
            }
        }
        else {
            if (sendEnabled.value == false) {
                sendEnabled.value = true
            }
        }
    }

    internal suspend fun checkImageSizes() {
        val sizes = composeDataLiveData.value?.imageList

        attachmentSize = dataSource.calculateImageSize(sizes)


        if (attachmentSize > 3145728L) {
            // Only warns; the limit itself is enforced by updateSendEnabled, which reads the
            // attachmentSize stored above.
            messageLiveData.value = dataSource.getStringResource(R.string.attachment_total_size_exceeded)
        }
    }

    /**
     * Fetches the log settings of the selected app and publishes them.
     */
    private fun getAppLogSetting() {
        scope.launch {
            logSettingLiveData.value = mamLogProvider.fetchAppLogsParams()
        }
    }

    fun onValueChanged(viewType:Int, newValue: Any?) {
        scope.launch(block = ComposeIssueValueChangeHandler(viewType, newValue, this))
    }
    /**
     * Asynchronously save the compose data into a local representation of the request.
     */
    fun saveInfo() {
        // Nothing is saved while the description is empty.
        if(!TextUtils.isEmpty(composeData.description)) {
            scope.launch {
                dataSource.saveInfo(composeData)
            }
        }
    }

    /**
     * [packageName] is the selected apps package name
     */
    fun initialize(packageName: String) {
        // Setup the ComposeActivity view model data
        selAppPackage = packageName
        composeData = dataSource.buildComposeData(packageName)


        mamLogProvider = MAMAppLogProvider(CitrixApplication.getApplication(), packageName)
        // postValue lands later on the main thread, so it can overwrite a result that
        // getAppLogSetting set first.
        logSettingLiveData.postValue(LogSettings()) // Publish default while we fetch real parameters
        getAppLogSetting()

        publishComposeData()

    }

    /**
     * Set the log level and send the updated settings to the mamLogProvider.
     * @param level The requested log level
     */
    fun setLogLevel(level: Int) {
        // Throws if no settings were published yet; initialize must run first. The published
        // object is changed in place before the provider confirms the update.
        logSettingLiveData.value!!.apply {
            setLogLevel(level)
            updateLogSetting(this)
        }
    }

    /**
     * Set the log mode.
     * @param mode The requested log mode
     */
    fun setLogMode(mode: Int) {
        logSettingLiveData.value!!.apply {
            setLogMode(mode)
            updateLogSetting(this)
        }
    }

    public override fun onCleared() {
        AppLog.debug("ComposeIssueViewModel", "Clearing ViewModel")
        // Cancels every pending launch so none writes to LiveData after the ViewModel is gone.
        scope.cancel()
        super.onCleared()
    }

    fun clearLogs() {
        scope.launch {
            if (mamLogProvider.deleteLogs()) {
                messageLiveData.value = dataSource.getStringResource(R.string.log_cleared)
            }
            else {
                messageLiveData.value = dataSource.getStringResource(R.string.update_setting_error)
            }
        }
    }

    fun loadLogs() {
        // Loads the app list only once per ViewModel; later calls keep the first result.
        if(logs.value == null) {
            val installedApps = dataSource.getInstalledApps()
            logs.postValue(installedApps)
        }
    }

    fun clearMessage() {
        // Clears the message with an empty string rather than null.
        messageLiveData.value = ""
    }

    fun onSendClicked() {
        scope.launch {
            // Never reset to false here, so the sending state stays on after this launch.
            sendingLiveData.value = true // Set sending value here to true to allow animation to show.

            val appPackage = composeData.app.appPackage
            val files = dataSource.getFinalLogFileList(appPackage)

            // Images are zipped with the log files only when there is at least one image.
            if (composeData.imageList.size > 0) {
                dataSource.addScreenShots(files, composeData.imageList)
            }

            dataSource.sendFiles(files)

            // Retrieving the Uri of the locally stored log bundle zip file so that it can be
            // removed once the email intent has completed.
            uriLiveData.value = WorxHomeLogProvider.logUris.getLogBundleUri()

        }
    }

    companion object

    /**
     * A wrapper class for Coroutine exception handling.
     */
    class UnhandledExceptionHandler(key: CoroutineContext.Key<*>): AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        /**
         * Only logs the exception; the failed coroutine is not retried.
         */
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            AppLog.error("LoggerDataSource", "Unhandled exception caught $exception")
        }

    }

}
