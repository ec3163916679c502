/*
 * Turns a throwable raised while a session runs into a string error key by testing it against an
 * ordered chain of conditions, where the first match wins. Null input and any throwable that
 * matches no branch both give SESSION_RUNTIME_ERROR.
 */
package app.cas.events

import com.pelvaro.cck.jsse.ssl.CitrixSSLException
import com.pelvaro.client.module.FatalModuleException
import com.pelvaro.client.module.vd.FatalVirtualDriverException
import com.pelvaro.client.module.vd.VirtualDriverException
import com.pelvaro.client.module.vd.thinwire.UnsupportedTwVersion
import com.pelvaro.client.module.vd.thinwire.two.TwTwoDriver
import com.pelvaro.hdx.client.gui.DialogManager
import com.pelvaro.hdx.client.io.net.ip.proxy.ProxyException
import com.pelvaro.hdx.client.session.StackException
import java.net.ConnectException

/**
 * Maps a session runtime error to an error key. [DialogManager.asSslException]
 * is only called once [DialogManager.isSslError] and [DialogManager.isVendorSslError] have matched.
 */
object SessionErrors {

    /**
     * The SSL test comes first, so a vendor SSL error becomes SSL_SDK_ERROR followed by its
     * related status whatever its class. The later branches are type tests in order;
     * FatalVirtualDriverException is tested before VirtualDriverException, so a value that is both
     * gets the FATAL_VD_ERROR_ prefix plus sourceModuleName.
     */
    @JvmStatic
    fun toErrorKey(e: Throwable?): String {
        return if (e == null) {
            "SESSION_RUNTIME_ERROR"
        } else if (DialogManager.isSslError(e) && DialogManager.isVendorSslError(e)) {
            val sslException: CitrixSSLException = DialogManager.asSslException(e)
            "SSL_SDK_ERROR" + sslException.relatedSslsdkStatus
        } else if (e is ConnectException) {
            "CONNECTION_ERROR"
        } else if (e is ProxyException) {
            // A proxy or stack exception keeps its own errorKey unless that key is null or empty,
            // in which case the generic key is used instead.
            if (isBlankKey(e.errorKey)) "PROXY_ERROR" else e.errorKey
        } else if (e is FatalVirtualDriverException) {
            "FATAL_VD_ERROR_${e.sourceModuleName}"
        } else if (e is VirtualDriverException) {
            "VD_ERROR_${e.sourceModuleName}"
        } else if (e is FatalModuleException) {
            "FATAL_MODULE_ERROR_${e.sourceModuleName}"
        } else if (e is StackException) {
            if (isBlankKey(e.errorKey)) "STACK_ERROR" else e.errorKey
        } else if (e is TwTwoDriver.ThinWireModeUnsupportedException) {
            "TW_MODE_NOT_SUPPORTED_ERROR"
        } else if (e is TwTwoDriver.ThinWireException) {
            "TW_ERROR"
        } else if (e is UnsupportedTwVersion) {
            "EXC_UNSUPPORTED_TW1_VERSION"
        } else {
            "SESSION_RUNTIME_ERROR"
        }
    }

    /**
     * Only null and the empty string count as blank, so a key made only of spaces is returned as
     * it is.
     */
    private fun isBlankKey(key: String?) = key == null || key == ""
}
