/*
 * Tracks whether the app is in a desktop mode and keeps three shared screen rectangles used to
 * adjust sizes. One DexHelper lives in a static field: getOrCreate builds it on the first call,
 * and getInstance, requireInstance and isDexActive return null or false until then. The rectangles
 * sit in the companion apart from that instance and stay null until set. Instance methods use the
 * held Context to start the flexible-screen activity, query the display service and read the
 * configuration.
 */
package app.dex

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.hardware.display.DisplayManager
import app.logging2.Logger2
import com.pelvaro.hdx.client.gui.ReceiverViewFlexibleScreenActivity
import display.DeviceUtils

class DexHelper private constructor(private val context: Context) {
    private var dexMode: Boolean = false

    companion object {
        private var instance: DexHelper? = null
        private var desktopRect: Rect? = null
        private var primaryRect: Rect? = null
        private var secondaryRect: Rect? = null

        fun getSecondaryRect(): Rect? {
            return secondaryRect
        }

        fun getDesktopRect(): Rect? {
            return desktopRect
        }

        /**
         * Shrinks a height by how much taller the desktop rect is than the secondary rect.
         * Example: height 1000, desktop 1080 tall, secondary 720 tall gives 1000 + (720 - 1080) =
         * 640. If the desktop is not taller, or either rect is null, 1000 comes back unchanged.
         */
        @JvmStatic
        fun adjustHeight(height: Int): Int {
            var result = height

            desktopRect?.let { desRect ->
                secondaryRect?.let { secRect ->
                    if (desRect.height() > secRect.height()) {
                        result += secRect.height() - desRect.height()
                    }
                }
            }

            return result
        }

        /**
         * Removes the desktop rect's width, so 1920 with a 1280-wide desktop gives 640. With no
         * desktop rect the width is returned as is, and the result can go negative.
         */
        @JvmStatic
        fun subtractWidth(width: Int): Int {
            var result = width
            desktopRect?.let {
                result -= it.width()
            }
            return result
        }

        /**
         * The reverse of subtractWidth: 1920 with a 1280-wide desktop gives 3200.
         */
        @JvmStatic
        fun addWidth(width: Int): Int {
            var result = width
            desktopRect?.let {
                result += it.width()
            }
            return result
        }


        @JvmStatic
        fun applyPrimaryRect(newRect: Rect?) {
            setPrimaryRect(newRect)
        }

        @JvmStatic
        fun applyDesktopRect(newRect: Rect?) {
            setDesktopRect(newRect)
        }

        @JvmStatic
        fun applySecondaryRect(newRect: Rect?) {
            setSecondaryRect(newRect)
        }

        @JvmStatic
        fun primaryRect(): Rect? {
            return primaryRect
        }

        @JvmStatic
        fun clearPrimaryRect(rect: Rect?) = discardPrimaryRect(rect)

        @JvmStatic
        fun clearDesktopRect(rect: Rect?) = discardDesktopRect(rect)

        fun discardPrimaryRect(rect: Rect?) {

        }

        fun discardDesktopRect(rect: Rect?) {

        }

        fun setSecondaryRect(rect: Rect?) {
            secondaryRect = rect
        }

        fun setDesktopRect(rect: Rect?) {
            desktopRect = rect
        }

        fun setPrimaryRect(rect: Rect?) {
            primaryRect = rect
        }

        @JvmStatic
        fun isDexActive(): Boolean {
            return getInstance()?.dexMode ?: false
        }

        /**
         * Only logs when no instance exists and still returns null, so callers must check the
         * result.
         */
        @JvmStatic
        fun requireInstance(): DexHelper? {
            if (getInstance() == null) {
                Logger2.log("SamsungDexHelper", "please call initialize() to set context first!")
            }
            return getInstance()
        }

        @JvmStatic
        fun getInstance(): DexHelper? {
            return instance
        }

        /**
         * A later call with a different Context still returns the first instance; the new Context
         * is not used.
         */
        @JvmStatic
        fun getOrCreate(context: Context): DexHelper? {
            if (getInstance() == null) {
                setInstance(DexHelper(context))
            }
            return getInstance()
        }

        private fun setInstance(newInstance: DexHelper) {
            instance = newInstance
        }
    }

    private fun launchOnDisplay(displayId: Int) {
        val intent = Intent(context, ReceiverViewFlexibleScreenActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        val options = ActivityOptions.makeBasic()
        // setLaunchDisplayId is only called on Android O and later; on older versions the activity
        // starts without a display target.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            options.setLaunchDisplayId(displayId)
        }
        context.startActivity(intent, options.toBundle())
    }

    fun setDexMode(isDexMode: Boolean) {
        dexMode = isDexMode
    }

    fun finishReceiverActivity() {
        ReceiverViewFlexibleScreenActivity.getInstance()?.let {
            it.finish()
            // Clears the static reference so the finished activity is no longer handed out.
            ReceiverViewFlexibleScreenActivity.setInstance(null)
        }
    }

    /**
     * Always 0, the id Android gives the default display, so launchOnDefaultDisplay targets that
     * display.
     */
    fun getDisplayId(): Int {
        return 0
    }

    fun launchOnDefaultDisplay() {
        launchOnDisplay(getDisplayId())
    }

    fun isRunningInDex(): Boolean {
        val dexConfig: Configuration = context.resources.configuration
        try {
            val configClass: Class<*> = dexConfig.javaClass
            // Desktop mode counts as on when the configuration's semDesktopModeEnabled value
            // equals the static SEM_DESKTOP_MODE_ENABLED constant, both read by reflection; getInt
            // ignores its argument for the static field. If either field is missing or unreadable,
            // the exception is swallowed and the method returns false.
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass) == configClass.getField(
                    "semDesktopModeEnabled"
                ).getInt(dexConfig)
            ) {
                    Logger2.log("SamsungDexHelper", "isAppCurrentlyRunningInDeX: true")
                    return true
            }
        } catch (ex: Exception) {
            // do nothing here
        }
        Logger2.log("SamsungDexHelper", "isAppCurrentlyRunningInDeX: false")
        return false
    }

    fun hasExternalDisplay(): Boolean {
        val dm: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return DeviceUtils.hasDesktopDisplay(dm)
    }

    fun getDexMode(): Boolean {
        return dexMode
    }
}
