package mdmsdk

/**
 * The logger that the MDM code is handed (the app's MdmLogger); each call returns a status code.
 */
interface MdmSdkLogger {
    fun d(tag: String, msg: String, tr: Throwable? = null): Int
    fun i(tag: String, msg: String, tr: Throwable? = null): Int
    fun w(tag: String, msg: String, tr: Throwable? = null): Int
    fun e(tag: String, msg: String, tr: Throwable? = null): Int
}
