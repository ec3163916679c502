/*
 * Declares logging at each severity with a tag and message, variants that add a throwable or an
 * integer code, and rendering of a nullable throwable's stack trace as text.
 */
package logging3

interface Logger {
    fun verbose(tag:String, message:String)
    fun debug(tag:String, message:String)
    fun info(tag:String, message:String)
    fun warn(tag:String, message:String)
    fun error(tag:String, message:String)
    fun errorWithThrowable(tag: String, message: String, throwable: Throwable)
    fun logWithCode(tag:String, message:String, code:Int)
    fun stackTraceOf(throwable: Throwable?): String
}
