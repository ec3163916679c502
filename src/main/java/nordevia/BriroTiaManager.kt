/*
 * Runs a document-scan session: it checks camera and storage permissions, opens the scanner
 * screen, captures a photo through the camera app into a temp file and sends it to the cropper.
 * Each cropped bitmap is kept in memory and also saved as a JPEG file on disk, and the saved items
 * can later be converted into one PDF or several JPEG files in external storage. Disk writes and
 * deletes, restoring, conversion and analytics all run as tasks on one single-thread executor, so
 * they run one at a time in the order they were queued. Permission and activity results come back
 * through onRequestPermissionsResult, onActivityResult and onPermissionsResult, which call attach
 * or begin again, so each flow repeats its checks until access is granted or the user cancels.
 * Dialog references live in volatile fields that their dismiss and cancel listeners set back to
 * null, and release and detach dismiss them.
 */
package nordevia

import analytics.AnalyticsTracker
import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelvaro.common.uihdx.brirotia.ui.activities.RapidScannerActivity
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import crop.CropLauncher
import display.AppLogger
import display.DeviceUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import scancallbacks.ScanListener
import scancallbacks.ScanSession

/**
 * One instance holds croppedItems, which the main thread and the executor thread both use, and the
 * dialogs it has opened for the current activity.
 */
class BriroTiaManager : PermissionResultHandler, BriroTiaCallbacks {

    /**
     * Set by checkManageStoragePermission and set to null again when that dialog is dismissed or
     * cancelled; detach dismisses it.
     */
    @Volatile
    private var manageStorageDialog: AlertDialog? = null
    /**
     * Created lazily by showProgressDialog and reset to null by dismissProgressDialog, but only
     * when the dialog was showing at that moment.
     */
    @Volatile
    private var progressDialog: ProgressDialog? = null
    /**
     * Holds the storage-permission-denied dialog built in onPermissionsResult, so that release can
     * dismiss it.
     */
    @Volatile
    private var conversionDialog: AlertDialog? = null
    @Volatile
    private var storagePermissionDialog: AlertDialog? = null
    /**
     * Holds the format chooser built in begin; release dismisses it.
     */
    @Volatile
    private var formatDialog: AlertDialog? = null
    /**
     * Set only when no installed app handles the image-capture intent, and set to null again by
     * that dialog's own cancel and dismiss listeners.
     */
    @Volatile
    internal var noCameraAppDialog: AlertDialog? = null
    @Volatile
    private var cameraPermissionDialog: AlertDialog? = null
    @Volatile
    private var permissionDeniedDialog: AlertDialog? = null
    /**
     * True while items saved on disk have not yet been loaded into croppedItems. The first
     * setListener task that sees it true restores the items and then clears it, so later
     * setListener calls do nothing.
     */
    private val loadingPending = AtomicBoolean(false)

    /**
     * This runs before croppedItems and executor are initialised, because Kotlin runs initialisers
     * in declaration order. It can only touch members declared above it or functions that read
     * BriroTiaHolder.
     */
    init {
        // If the saved-items folder already holds files when the manager is built, the next
        // setListener call restores them. Otherwise the flag stays false and setListener never
        // calls back.
        loadingPending.set(
            hasPersistedItems()
        )
    }

    /**
     * Single calls such as add, remove and clear are synchronized, but going through the list is
     * not. For that reason tryHandleRequest locks the list around find, and buildPdf and the JPEG
     * converter lock whichever list they are given.
     */
    override val croppedItems: MutableList<BriroTiaItem> = Collections.synchronizedList(ArrayList<BriroTiaItem>())
    /**
     * All background work goes through this one thread, so tasks keep their order. For example, a
     * persist task queued before a clear's folder delete finishes first.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(BriroTiaThreadFactory())

    private fun getCroppedBitmapsDir(): File {
        // The restore reads BriroTiaHolder.outputDir, but the persist and delete tasks build the
        // same relative path under activity.filesDir. Restoring saved items depends on these two
        // roots being the same directory.
        return File("${BriroTiaHolder.outputDir}/briroTiaTemp/BriroTiaCroppedBitmaps/1")
    }

    /**
     * Returns true only when the directory exists and has at least one entry. A null from
     * listFiles, which happens when the path is not a directory or cannot be read, counts as
     * empty.
     */
    private fun hasPersistedItems(): Boolean {
        val dir = getCroppedBitmapsDir()
        return dir.exists() && dir.listFiles()?.isNotEmpty() == true
    }

    /**
     * The restore runs on the executor, so onItemsRestored is called on that background thread and
     * not on the main thread. It is called only when a restore was pending.
     */
    override fun setListener(briroTiaStateCallback: ScanListener) {
        executor.execute {
            if (loadingPending.get()) {
                val directory = getCroppedBitmapsDir()

                if (hasPersistedItems()) {

                    // The list is replaced by what is on disk. Any item added to memory before
                    // this task runs is kept only if its file has already been written.
                    croppedItems.clear()

                    for (file in directory.listFiles()!!) {
                        // Each persisted file is named after the item id
                        val id = file.nameWithoutExtension.toInt()
                        val byteArray = file.readBytes()
                        val rawBitmap =
                            BitmapFactory.decodeByteArray(
                                byteArray,
                                0,
                                byteArray.size
                            )
                        // decodeByteArray returns null for unreadable data, and such a file is
                        // skipped rather than restored.
                        if (rawBitmap != null) {
                            croppedItems.add(BriroTiaItem(rawBitmap, id))
                        }
                    }
                }

                // The flag is cleared even when the folder turned out to be empty, so the restore
                // is attempted only once per manager.
                loadingPending.set(false)

                briroTiaStateCallback.onItemsRestored()
            }
        }
    }

    /**
     * Dismisses only the format, storage-permission and conversion dialogs. detach takes care of
     * the camera-permission, permission-denied and manage-storage dialogs.
     */
    override fun release() {
        formatDialog?.let { if (it.isShowing) it.dismiss() }
        storagePermissionDialog?.let { if (it.isShowing) it.dismiss() }
        conversionDialog?.let { if (it.isShowing) it.dismiss() }
    }

    /**
     * Entry point for opening the scanner. When both permissions are held, it checks all-files
     * access and then launches the scanner activity. Otherwise it asks for the missing
     * permissions, after a rationale dialog if one is needed, using baseRequestCode. The answer
     * comes back through onRequestPermissionsResult, which calls attach again.
     */
    override fun attach(activity: AppCompatActivity) {
        // Queued on the executor, so the event is sent after any disk tasks already waiting there.
        trackEvent("toolbar_button_click")

        val cameraGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        val storageGranted = ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED

        if (cameraGranted && storageGranted) {

            if (checkManageStoragePermission(
                    activity,
                    BriroTiaHolder.scanManageStorageRequestCode
                ).not()
            ) {
                // The manage-storage dialog is now showing. Its result comes back through
                // onActivityResult with scanManageStorageRequestCode, and that calls attach again.
                return
            }

            launchBriroTiaActivity(activity)

        } else {

            // A rationale is shown when either permission calls for one, even if the other one is
            // already granted.
            val shouldShowRequestPermissionRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.CAMERA
                ) || ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )

            if (shouldShowRequestPermissionRationale) {

                val showMessage: Int = R.string.brirotia_camera_permission_rationale

                cameraPermissionDialog =
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.brirotia_title)
                        .setMessage(showMessage)
                        .setPositiveButton(
                            R.string.brirotia_grant,
                            object : DialogInterface.OnClickListener {
                                override fun onClick(di: DialogInterface, i: Int) {
                                    // Passes on the grant flags captured when attach ran, so only
                                    // the permissions still missing are requested.
                                    requestCameraAndStoragePermissions(
                                        cameraGranted,
                                        storageGranted,
                                        activity
                                    )
                                }
                            })
                        .setNegativeButton(
                            R.string.brirotia_cancel,
                            CancelPermissionListener()
                        )
                        .setOnDismissListener(object : DialogInterface.OnDismissListener {
                            override fun onDismiss(di: DialogInterface?) {
                                // Both the dismiss and cancel paths clear the field, so detach
                                // never works on a dialog that is already gone.
                                cameraPermissionDialog = null
                            }
                        })
                        .setOnCancelListener(object : DialogInterface.OnCancelListener {
                            override fun onCancel(di: DialogInterface?) {
                                cameraPermissionDialog = null
                            }
                        })
                        .create()

                cameraPermissionDialog?.show()

            } else {

                requestCameraAndStoragePermissions(cameraGranted, storageGranted, activity)

            }

        }
    }

    /**
     * Dismisses the dialogs opened by attach and the permission flow, so they do not outlive the
     * activity they were built on.
     */
    override fun detach() {
        if (cameraPermissionDialog?.isShowing == true) cameraPermissionDialog?.dismiss()
        if (permissionDeniedDialog?.isShowing == true) permissionDeniedDialog?.dismiss()
        if (manageStorageDialog?.isShowing == true) manageStorageDialog?.dismiss()
    }

    /**
     * Handles only the return from the all-files access settings for the scanner entry point.
     * resultCode is ignored because attach checks the access state again.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        activity: AppCompatActivity
    ) {
        if (requestCode == BriroTiaHolder.scanManageStorageRequestCode) {
            attach(activity)
        }
    }

    /**
     * Sends each result to its flow: camera capture leads on to cropping, crop leads on to saving
     * the bitmap, and the conversion's manage-storage return restarts begin.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        activity: AppCompatActivity,
        conversionResult: ScanSession
    ) {
        when (requestCode) {
            BriroTiaHolder.cameraCaptureRequestCode -> {
                when (resultCode) {
                    // The camera has written its image to temp.png through EXTRA_OUTPUT, so the
                    // crop step can start from that file.
                    Activity.RESULT_OK -> launchCropFromTemp(activity)
                    Activity.RESULT_CANCELED -> AppLogger.info(BriroTiaHolder.logTag,
                        "User Cancelled the camera image capture operation"
                    )
                    else -> AppLogger.info(
                        BriroTiaHolder.logTag,
                        "Unable to obtain Image from camera for ${BriroTiaHolder.cameraCaptureRequestCode} result is $resultCode"
                    )
                }
            }
            // Result of the crop screen
            CropLauncher.CROP_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> handleCroppedResult(activity)
                    Activity.RESULT_CANCELED -> AppLogger.info(
                        BriroTiaHolder.logTag,
                        "User Cancelled the cropping operation"
                    )
                    else -> AppLogger.info(BriroTiaHolder.logTag,
                        "Unable to complete cropping operation due to some error, Request Code= $requestCode, resultcode= $resultCode"
                    )
                }
            }
            // resultCode is not looked at here. begin checks storage and all-files access again
            // and only shows the format chooser once both pass.
            BriroTiaHolder.conversionManageStorageRequestCode -> {
                begin(activity, conversionResult)
            }
        }
    }

    /**
     * The file names here must match those in startCameraCapture, which writes temp.png, and
     * handleCroppedResult, which reads tempCropped.jpeg. The cropper is given the source URI and
     * the URI it should write its result to.
     */
    private fun launchCropFromTemp(activity: AppCompatActivity) {
        val path = "${activity.filesDir}/briroTiaTemp"
        val tempPhoto = File("$path/temp.png")
        val tempCroppedPhoto = File("$path/tempCropped.jpeg")

        val uri = DeviceUtils.getFileUri(activity, tempPhoto.absolutePath)
        val tempCroppedPhotoUri = DeviceUtils.getFileUri(activity, tempCroppedPhoto.absolutePath)

        CropLauncher.startCrop(activity, uri, tempCroppedPhotoUri)
    }

    /**
     * Decodes the cropped file and adds it as a new item. The temp files are deleted only after a
     * successful decode; if decoding returns null they stay until the next capture clears them.
     */
    private fun handleCroppedResult(activity: AppCompatActivity) {
        val path = "${activity.filesDir}/briroTiaTemp"
        val tempPhoto = File("$path/temp.png")
        val tempCroppedPhoto = File("$path/tempCropped.jpeg")
        if (tempCroppedPhoto.exists()) {
            val result = BitmapFactory.decodeFile(tempCroppedPhoto.absolutePath)
            if (result != null) {
                // Puts the bitmap into memory now and queues its file write on the executor.
                addCapturedBitmap(result, activity)
                tempPhoto.delete()
                tempCroppedPhoto.delete()
            }
        } else {
            AppLogger.info(BriroTiaHolder.logTag,
                "Unable to find cropped Temp file "
            )
        }
    }

    /**
     * The field is reset only when the dialog was showing. A dialog that was created but is hidden
     * stays in the field, and showProgressDialog reuses it.
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog?.dismiss()
            progressDialog = null
        }
    }

    /**
     * Starts a camera capture, with the 2000 ms delay, only when there are no items in memory and
     * none saved on disk. For example, an empty list with files still waiting to be restored does
     * nothing.
     */
    override fun requestStoragePermission(activity: AppCompatActivity) {
        if (croppedItems.size == 0 && !hasPersistedItems()) {
            startCameraCapture(activity, showDialog = true)
        }
    }

    /**
     * Starts a capture at once, with no delay.
     */
    override fun start(activity: AppCompatActivity) {
        startCameraCapture(activity)
    }

    /**
     * Handles the answer to requestCameraAndStoragePermissions. When everything is granted it
     * calls attach again; otherwise it shows the denied dialog.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        activity: AppCompatActivity
    ) {
        when (requestCode) {
            BriroTiaHolder.baseRequestCode -> {
                // Check if all permissions are granted

                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                ) {
                    this.attach(activity) // Re-attach to handle the new permission status
                } else {
                    // Show a dialog indicating permissions were denied
                    permissionDeniedDialog =
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.brirotia_title)
                            .setMessage(R.string.brirotia_camera_permission_denied)
                            .setPositiveButton(
                                R.string.brirotia_ok,
                                IgnoreClickListener()
                            )
                            .setOnCancelListener(object : DialogInterface.OnCancelListener {
                                override fun onCancel(dialog: DialogInterface?) {
                                    permissionDeniedDialog = null
                                }
                            })
                            .setOnDismissListener(object : DialogInterface.OnDismissListener {
                                override fun onDismiss(dialog: DialogInterface?) {
                                    permissionDeniedDialog = null
                                }
                            })
                            .create()

                    permissionDeniedDialog?.show()
                }
            }
        }
    }

    /**
     * Clears old temp files first so the crop step can never pick up an image left over from an
     * earlier capture. It then asks the camera app to write to temp.png and launches it, either at
     * once or after a delay.
     */
    private fun startCameraCapture(fromActivity: AppCompatActivity, showDialog: Boolean = false) {
        val invokeCameraIntent = createCameraIntent()
        val path = "${fromActivity.filesDir}/briroTiaTemp"
        val folder = File(path)
        // This delay applies only when showDialog is true; otherwise the camera opens with 0 ms
        // delay.
        val delayMillis = 2000L

        if (!folder.exists()) {
            folder.mkdirs()
        }

        val tempPhoto = File("$path/temp.png")
        if (tempPhoto.exists()) {
            tempPhoto.delete()
        }

        val tempCroppedPhoto = File("$path/tempCropped.jpeg")
        if (tempCroppedPhoto.exists()) {
            tempCroppedPhoto.delete()
        }

        // The camera app writes the full-size image to the URI from DeviceUtils. The read and
        // write grant flags let it open that URI.
        val uri = DeviceUtils.getFileUri(fromActivity, tempPhoto.absolutePath)
        invokeCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)

        invokeCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        invokeCameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // resolveActivity returns null when no installed app handles ACTION_IMAGE_CAPTURE. In that
        // case an information dialog is shown and the camera is not launched.
        if (invokeCameraIntent.resolveActivity(fromActivity.packageManager) != null) {
            BriroTiaHolder.postToMain {
                Toast.makeText(
                    fromActivity,
                    fromActivity.getString(R.string.brirotia_camera_launching),
                    Toast.LENGTH_SHORT
                ).show()
            }

            // The toast is posted first; the camera intent follows after 0 or 2000 ms.
            launchCameraWithDelay(
                fromActivity,
                invokeCameraIntent,
                if (showDialog) delayMillis else 0L
            )
        } else {
            val message = R.string.brirotia_no_camera_app
            val builder = AlertDialog.Builder(fromActivity)
                .setTitle(R.string.brirotia_title)
                .setMessage(message)
                .setPositiveButton(
                    R.string.brirotia_ok,
                    NoOpClickListener()
                )

            builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface?) {
                    noCameraAppDialog = null
                }
            })
            builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                override fun onDismiss(dialogInterface: DialogInterface?) {
                    noCameraAppDialog = null
                }
            })
            noCameraAppDialog = builder.create()
            noCameraAppDialog?.show()
        }
    }

    /**
     * The item id is a random number from 0 to 77776. That id is the file name under the
     * saved-items folder and also the value tryHandleRequest compares with its requestCode.
     */
    private fun addCapturedBitmap(result: Bitmap, activity: AppCompatActivity) {
        val item: BriroTiaItem = BriroTiaItem(result, SecureRandom().nextInt(77777))
        croppedItems.add(item)
        persistItemAsync(item, activity.filesDir)
    }

    /**
     * These setters let code outside this class, such as the dialog listeners created here, store
     * or clear the dialog fields that release and detach dismiss.
     */
    fun setStoragePermissionDialog(dialog: AlertDialog?) {
        this.storagePermissionDialog = dialog
    }

    fun setManageStorageDialog(dialog: AlertDialog?) {
        this.manageStorageDialog = dialog
    }

    fun setFormatDialog(formatDialog: AlertDialog?) {
        this.formatDialog = formatDialog
    }

    fun setCameraPermissionDialog(dialog: AlertDialog?) {
        this.cameraPermissionDialog = dialog
    }

    fun setPermissionDeniedDialog(dialog: AlertDialog?) {
        this.permissionDeniedDialog = dialog
    }

    fun setConversionDialog(dialog: AlertDialog?) {
        this.conversionDialog = dialog
    }

    /**
     * The item leaves memory at once, but its file is deleted later on the executor, after any
     * persist task for it that is already queued.
     */
    private fun removeItem(item: BriroTiaItem, activity: AppCompatActivity) {
        croppedItems.remove(item)
        deleteItemFileAsync(item, activity.filesDir)
    }

    /**
     * Treats requestCode as an item id. find goes through the list, so it runs under the list's
     * own lock. Returns true only when a matching item was found and removed, and false when no
     * item has that id.
     */
    override fun tryHandleRequest(requestCode: Int, activity: AppCompatActivity):Boolean {
        val briroTiaItem = synchronized(croppedItems) { croppedItems.find { it.id == requestCode } }
        return if (briroTiaItem != null) {
            removeItem(briroTiaItem, activity)
            true
        } else {
            false
        }
    }

    /**
     * Clears memory at once and queues deletion of the whole saved-items folder.
     */
    override fun clearAll(activity: AppCompatActivity) {
        clearCroppedItems(activity.filesDir)
    }

    /**
     * Entry point for conversion. It checks, in order, that there are items, that storage
     * permission is held and that all-files access is granted, and then shows the format chooser.
     * A click on a format goes to FormatChoiceListener, which receives the format names, the
     * activity, this manager and the session.
     */
    override fun begin(
        activity: AppCompatActivity,
        conversionResultHandler: ScanSession
    ) {
        // With no items in memory, nothing is shown and no permission is asked for.
        if (croppedItems.size == 0) {
            return
        }

        // Each check that returns false has already shown a dialog or a request. The flow resumes
        // through onPermissionsResult (storagePermissionRequestCode) or handleActivityResult (conversionManageStorageRequestCode).
        if (checkStoragePermission(activity).not()) return

        if (checkManageStoragePermission(
                activity,
                BriroTiaHolder.conversionManageStorageRequestCode
            ).not()
        ) {
            return
        }

        // The dismiss and cancel listeners clear formatDialog, so release only dismisses a chooser
        // that is still open.
        val items = AlertDialog.Builder(activity).run {
            setTitle(activity.getString(R.string.brirotia_choose_format))

            // Load string array from resources
            val formats = activity.resources.getStringArray(R.array.brirotia_formatsarray)

            setItems(formats, FormatChoiceListener(formats, activity, this@BriroTiaManager, conversionResultHandler))
            setOnDismissListener { setFormatDialog(null) }
            setOnCancelListener { setFormatDialog(null) }
            this.create()
        }

        setFormatDialog(items)

        formatDialog?.show()
    }

    /**
     * Handles the answer to requestWriteStoragePermission from checkStoragePermission. Other
     * request codes are ignored.
     */
    override fun onPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        activity: AppCompatActivity,
        conversionResultHandler: ScanSession
    ) {
        when (requestCode) {
            BriroTiaHolder.storagePermissionRequestCode -> {
                // When storage permission is granted, begin runs again from the start, which also
                // makes it check all-files access before showing the chooser.
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    begin(activity, conversionResultHandler)
                } else {
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(R.string.brirotia_title)
                        .setMessage(R.string.brirotia_storage_permission_denied)
                        .setPositiveButton(R.string.brirotia_ok, ClosePromptListener())
                    builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                        override fun onCancel(dialog: DialogInterface?) {
                            // The denied dialog is tracked in conversionDialog so that release can
                            // dismiss it; both listeners reset that field.
                            conversionDialog = null
                        }
                    })
                    builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                        override fun onDismiss(dialog: DialogInterface?) {
                            conversionDialog = null
                        }
                    })
                    val items = builder.create()
                    setConversionDialog(items)
                    conversionDialog?.show()
                }
            }

            else -> {}
        }
    }

    /**
     * Posts to the main thread, so it can be called from the executor. It closes the progress
     * dialog, then shows a success or failure message.
     */
    override fun showProgress(success: Boolean, activity: AppCompatActivity) {
        BriroTiaHolder.postToMain {
            dismissProgressDialog()

            val message = if (success) {
                // The success text names the same folder under external storage that the PDF and
                // JPEG converters write to.
                activity.getString(R.string.brirotia_scanstatus_success) + " 'AcmeBriroTiaDocuments'."
            } else {
                activity.getString(R.string.brirotia_scanstatus_failure)
            }

            AlertDialog.Builder(activity)
                .setTitle(R.string.brirotia_title)
                .setMessage(message)
                .setPositiveButton(R.string.brirotia_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // No action
                    }
                })
                .create()
                .show()
        }
    }

    /**
     * Builds one non-cancelable progress dialog with an indeterminate horizontal bar and no number
     * or percent text, and reuses it on later calls. Being non-cancelable, it stays until
     * dismissProgressDialog or showProgress closes it.
     */
    internal fun showProgressDialog(activity: AppCompatActivity) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(activity)
            val string = activity.getString(R.string.brirotia_formatconversioninprogress)
            progressDialog!!.setMessage(string)
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            progressDialog!!.isIndeterminate = true
            progressDialog!!.setProgressNumberFormat(null)
            progressDialog!!.setProgressPercentFormat(null)
            progressDialog!!.setCancelable(false)
        }
        // Shows the existing dialog again if it was created earlier but is currently hidden.
        if (progressDialog != null && !progressDialog!!.isShowing) {
            progressDialog?.show()
        }
    }

    /**
     * Launch camera with delay
     */
    fun launchCameraWithDelay(
        fromActivity: AppCompatActivity,
        invokeCameraIntent: Intent,
        delayMillis: Long
    ): Boolean {
        // Returns whatever postDelayedToMain returns. The request code makes the camera result
        // arrive in the five-argument onActivityResult.
        return BriroTiaHolder.postDelayedToMain({
            fromActivity.startActivityForResult(invokeCameraIntent, BriroTiaHolder.cameraCaptureRequestCode)
        }, delayMillis)
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to <id>.ctxobj. setListener later decodes it with
     * BitmapFactory, which reads the bytes whatever the file extension is.
     */
    private fun persistItemAsync(
        item: BriroTiaItem,
        privateFilesDir: File
    ) {

        executor.execute {
            val path = "$privateFilesDir/briroTiaTemp/BriroTiaCroppedBitmaps/1"
            val folder = File(path)

            if (!folder.exists()) {
                folder.mkdirs()
            }

            val file = File("$folder/${item.id}.ctxobj")
            // The stream is opened only after compressing, so no empty file is left behind if
            // compress throws.
            val baos = ByteArrayOutputStream()

            item.croppedBitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                baos
            )
            // use closes the stream even if write or flush throws.
            val out = FileOutputStream(file)
            out.use {
                out.write(baos.toByteArray())
                out.flush()
            }
        }
    }

    /**
     * Because it runs on the same executor, this task comes after any persist task already queued
     * for the same item.
     */
    private fun deleteItemFileAsync(
        item: BriroTiaItem,
        privateFilesDir: File
    ) {

        executor.execute {

            val path = "$privateFilesDir/briroTiaTemp/BriroTiaCroppedBitmaps/1"

            val file = File("$path/${item.id}.ctxobj")

            file.delete()

        }
    }

    /**
     * deleteRecursively removes the folder together with its contents. The delete call after it
     * only matters if the folder is still there.
     */
    private fun deleteCroppedDirAsync(privateFilesDir: File) {

        executor.execute {

            val path = "$privateFilesDir/briroTiaTemp/BriroTiaCroppedBitmaps/1"

            val briroTiaCroppedBitmaps = File(path)

            briroTiaCroppedBitmaps.deleteRecursively()

            briroTiaCroppedBitmaps.delete()

        }
    }

    /**
     * Runs on the executor. It builds the PDF, writes it to external storage, logs the page count,
     * clears the saved items and reports success. An empty PDF or any exception reports failure,
     * and in that case the items are kept.
     */
    internal fun startPdfConversionAsync(
        bitmapListToConvert: List<BriroTiaItem>,
        conversionResultHandler: ScanSession,
        privateFilesDir: File
    ) {

        executor.execute {

            try {
                val pdfData = buildPdf(bitmapListToConvert)

                if (pdfData.isEmpty()) {
                    conversionResultHandler.onConversionFailure()
                    return@execute
                }

                // writePdfToStorage either returns true or throws, so write errors end up in the
                // catch below.
                if (writePdfToStorage(pdfData)) {

                    trackEvent(
                        "Created PDF with @number@ images".replace(
                            "@number@",
                            bitmapListToConvert.size.toString()
                        )
                    )

                    // Clears the in-memory list now. Because this code is already running on the
                    // executor, the folder delete is queued behind the current task and runs after
                    // onConversionSuccess.
                    clearCroppedItems(privateFilesDir)

                    conversionResultHandler.onConversionSuccess()

                }

            } catch (ex: java.lang.Exception) {
                AppLogger.info(BriroTiaHolder.logTag,
                    "Exception in briroTiaConversionExecutor $ex"
                )
                conversionResultHandler.onConversionFailure()
            }

        }
    }

    /**
     * Writes each item as its own JPEG at quality 90, then logs the count, clears the saved items
     * and reports success. Any exception reports failure; files already written before the
     * exception stay on disk.
     */
    internal fun startJpegConversionAsync(
        bitmapsToConvert: List<BriroTiaItem>,
        conversionResultHandler: ScanSession,
        privateFilesDir: File
    ) {

        executor.execute {

            try {
                val externalStorageDirectory = Environment.getExternalStorageDirectory()

                val file = File("$externalStorageDirectory/AcmeBriroTiaDocuments")

                if (!file.exists()) {
                    file.mkdirs()
                }
                // The list stays locked while every file is written. When the list is a
                // synchronized one, no other thread can change it partway through the loop.
                synchronized(bitmapsToConvert) {
                    bitmapsToConvert.forEach {

                        // Names are random in brirotia0 to brirotia7999. A number already in use
                        // is drawn again, so an earlier file is not overwritten.
                        var pageId: Int = SecureRandom().nextInt(8000)
                        while (File("$file/brirotia$pageId.jpeg").exists()) {
                            pageId = SecureRandom().nextInt(8000)
                        }

                        val out = FileOutputStream(
                            File("$file/brirotia$pageId.jpeg")
                        )

                        out.use { stream ->
                            it.croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
                            stream.flush()
                        }
                    }
                }

                trackEvent(
                    "Created JPEG with @number@ images".replace(
                        "@number@",
                        bitmapsToConvert.size.toString()
                    )
                )

                clearCroppedItems(privateFilesDir)

                conversionResultHandler.onConversionSuccess()

            } catch (ex: java.lang.Exception) {
                AppLogger.info(
                    BriroTiaHolder.logTag,
                    "Exception in briroTiaConversionExecutor for tryPersistJpegAsync with exception $ex"
                )
                conversionResultHandler.onConversionFailure()
            }

        }
    }

    /**
     * Writes the PDF bytes to a new, randomly named file in the external documents folder and
     * creates the folder first if it is missing.
     */
    private fun writePdfToStorage(pdfData: ByteArray): Boolean {

        val externalStorageDirectory = Environment.getExternalStorageDirectory()

        val path = "$externalStorageDirectory/AcmeBriroTiaDocuments"

        val folder = File(path)

        if (!folder.exists()) {

            folder.mkdirs()

        }

        // Names are random in brirotia0 to brirotia6999.pdf, and a name already in use is drawn
        // again so an existing file is not overwritten.
        var pageId: Int = SecureRandom().nextInt(7000)
        while (File("$path/brirotia$pageId.pdf").exists()) {
            pageId = SecureRandom().nextInt(7000)
        }

        val out = FileOutputStream(
            File("$path/brirotia$pageId.pdf")
        )

        out.use {
            out.write(pdfData)
            out.flush()
        }

        return true
    }

    /**
     * The list is emptied now and the files are deleted later on the executor. Callers must not
     * expect the folder to be gone when this returns.
     */
    private fun clearCroppedItems(privateFilesDir: File) {

        croppedItems.clear()

        deleteCroppedDirAsync(privateFilesDir)

    }

    /**
     * Each bitmap is compressed to JPEG at quality 90 and embedded on its own page. The page is
     * sized to the image's pixel dimensions in PDF points, so a 1200 by 1600 image gets a 1200 by
     * 1600 point page, with the image drawn at the origin and filling it.
     */
    fun buildPdf(bitmapListToConvert: List<BriroTiaItem>): ByteArray {

        val baos = ByteArrayOutputStream()

        val document = PDDocument()

        synchronized(bitmapListToConvert) {

            bitmapListToConvert.forEach {
                val tempBaos = ByteArrayOutputStream()

                it.croppedBitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    90,
                    tempBaos
                )

                val bitmapData = tempBaos.toByteArray()

                val pdImage = JPEGFactory.createFromStream(document, ByteArrayInputStream(bitmapData))

                // One page per image, sized to the image
                val pageSize = PDPage(
                    PDRectangle(
                        pdImage.width.toFloat(),
                        pdImage.height.toFloat()
                    )
                )
                document.addPage(pageSize)

                val contents = PDPageContentStream(
                    document,
                    pageSize
                )
                contents.drawImage(pdImage, 0F, 0F)
                // Each page's content stream is closed before the next page is added and before
                // the document is saved.
                contents.close()
            }
        }

        // save writes all pages into baos; close then releases the document's resources. The
        // returned bytes are the complete PDF.
        document.save(baos)
        document.close()

        return baos.toByteArray()
    }

    /**
     * Returns true when all-files access is not needed or already granted; otherwise, on
     * Android 11 and later, shows a dialog leading to the access settings and returns false.
     */
    fun checkManageStoragePermission(
        fromActivity: AppCompatActivity,
        requestCode: Int
    ): Boolean {
        // Before Android 11 there is no all-files access to ask for, so the check passes at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return true
        } else if (Environment.isExternalStorageManager()) {
            return true
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                val items = AlertDialog.Builder(fromActivity)
                val builder = items
                builder.setTitle(R.string.brirotia_title)
                    .setMessage(R.string.brirotia_manage_storage_rationale)
                    .setPositiveButton(R.string.brirotia_grant, OpenAccessSettingsListener(fromActivity, requestCode))
                    .setNegativeButton(
                        R.string.brirotia_cancel,
                        CancelPermissionListener()
                    )
                builder.setOnDismissListener { setManageStorageDialog(null) }
                builder.setOnCancelListener { setManageStorageDialog(null) }
                manageStorageDialog = builder.create()
                manageStorageDialog?.show()
            }

            return false
        }
    }

    /**
     * Create the camera intent to capture image
     */
    fun createCameraIntent(): Intent {
        // The intent has no extras yet; startCameraCapture adds the output URI and the grant
        // flags.
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
    }

    /**
     * Returns true only when write permission is already held; in that case no dialog or request
     * is made.
     */
    fun checkStoragePermission(activity: AppCompatActivity): Boolean {
        return if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // With no rationale owed, the system request goes out directly. Either way false is
            // returned, and the answer arrives later with storagePermissionRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                val builder = AlertDialog.Builder(activity)
                builder
                    .setTitle(R.string.brirotia_title)
                    .setMessage(R.string.brirotia_storage_permission_rationale)
                    .setPositiveButton(R.string.brirotia_grant, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface?, which: Int) {
                            requestWriteStoragePermission(activity)
                        }
                    })
                    .setNegativeButton(
                        R.string.brirotia_cancel,
                        CancelPermissionListener()
                    )

                builder.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(dialog: DialogInterface?) {
                        // Both listeners clear the field, so release works only on a dialog that
                        // is still open.
                        storagePermissionDialog = null
                    }
                })
                builder.setOnCancelListener(object : DialogInterface.OnCancelListener {
                    override fun onCancel(dialog: DialogInterface?) {
                        storagePermissionDialog = null
                    }
                })

                storagePermissionDialog = builder.create()
                storagePermissionDialog?.show()
                false
            } else {
                requestWriteStoragePermission(activity)
                false
            }
        } else {
            true
        }
    }

    /**
     * Takes a plain Context, so it can be called with anything that can start an activity. It logs
     * the launch before opening the scanner screen.
     */
    fun launchBriroTiaActivity(ctx: Context) {
        trackEvent("brirotia_activity_launched")
        ctx.startActivity(Intent(ctx, RapidScannerActivity::class.java))
    }

    /**
     * Asks for write storage permission alone, using storagePermissionRequestCode, so the answer
     * goes to onPermissionsResult and not to onRequestPermissionsResult.
     */
    internal fun requestWriteStoragePermission(activity: AppCompatActivity) {
        val permissions = mutableListOf<String>()
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)

        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), BriroTiaHolder.storagePermissionRequestCode)
    }

    /**
     * Builds the request from the flags it is given, so only the permissions not yet granted are
     * asked for. attach calls it only when at least one of the two is missing.
     */
    internal fun requestCameraAndStoragePermissions(
        cameraPermission: Boolean,
        storagePermission: Boolean,
        activity: AppCompatActivity
    ) {
        val permissions = mutableListOf<String>()

        if (cameraPermission.not()) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (storagePermission.not()) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), BriroTiaHolder.baseRequestCode)
    }

    /**
     * Analytics calls go through the same executor, so each event waits for any disk or conversion
     * task queued before it.
     */
    fun trackEvent(msg: String) {

        executor.execute {
            AnalyticsTracker.getInstance().trackEvent(
                "BriroTia",
                msg
            )
        }

    }

    companion object
}
