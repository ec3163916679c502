package com.pelvaro.workspace.helper

import android.os.Looper
import android.os.NetworkOnMainThreadException
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.common.ProviderError
import com.pelvaro.workspace.helper.common.ProviderException
import com.pelvaro.workspace.helper.common.ScheduledObservable
import com.pelvaro.workspace.helper.model.CtxStoreAuthType
import com.pelvaro.workspace.helper.model.CtxStoreAuthTypeCallback
import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocumentCallback
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IWHProvider
import com.pelvaro.workspace.helper.model.Result
import io.reactivex.observers.DisposableObserver
import org.koin.core.qualifier.named

/**
 * Resolves the discovery and URL header use cases through Koin and reports their results
 * to the given callbacks.
 *
 */
class WHProvider : KoinAware, IWHProvider {
    // The root scope is taken once at construction; the logger itself is resolved on first use.
    private val logger: ILogger by getKoin().rootScope.let { scope ->
        lazy<ILogger> { scope.get(ILogger::class, null, null) }
    }
    private val logTag = "WHProvider"

    /**
     * A null or blank header value maps to UNDEFINED. Any other value maps to CIPDSAUTH, whatever
     * its text.
     */
    private fun parseAuthType(authType: String?): CtxStoreAuthType = when {
        authType == null || authType.isBlank() -> CtxStoreAuthType.UNDEFINED
        else -> CtxStoreAuthType.CIPDSAUTH
    }

    override fun authenticationTypeForStoreAsync(
        url: String,
        ctxStoreAuthTypeCallback: CtxStoreAuthTypeCallback
    ) {
        // Resolved on each call, and Factory gives a fresh use case each time. The qualifier must
        // match the name registered in DiscoveryUseCaseModule.
        val urlUseCase: ScheduledObservable<String, String> = getKoin().rootScope.get(ScheduledObservable::class, named("urlHeaderUseCaseName"), null)
        urlUseCase.subscribe(
            url,
            object : DisposableObserver<String>() {
                override fun onNext(result: String) {
                    logger.logWarning(logTag, "Auth type successfully fetched. ")
                    val authType = parseAuthType(result)
                    ctxStoreAuthTypeCallback.onAuthTypeFetched(Result.Success(authType))
                }

                override fun onComplete() {
                    logger.logWarning(logTag, "Auth type successfully completed. ")
                }

                // A failure is still reported as Result.Success with UNDEFINED, so the callback
                // never receives an error result from this method.
                override fun onError(e: Throwable) {
                    logger.logWarning(logTag, "Unable to fetch auth type.")
                    ctxStoreAuthTypeCallback.onAuthTypeFetched(Result.Success(CtxStoreAuthType.UNDEFINED))
                }
            }
        )
    }

    /**
     * Throws [NetworkOnMainThreadException] when called on the main thread.
     */
    override fun authenticationTypeForStoreSync(url: String): Result.Success<CtxStoreAuthType> {
        // This blocks on a network fetch. The check runs before any lookup, so the main thread
        // never waits on the use case.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            logger.logError(logTag, "!@ Calling sync API on main thread")
            throw NetworkOnMainThreadException()
        }

        val urlUseCase: ScheduledObservable<String, String> = getKoin().rootScope.get(ScheduledObservable::class, named("urlHeaderUseCaseName"), null)
        // The emitted value is cast to String?, so a null result parses to UNDEFINED rather than
        // failing.
        return Result.Success(parseAuthType(urlUseCase.observe(url).blockingFirst() as String?))
    }

    override fun doStoreDiscoveryForStoreURL(
            url: String,
            ctxStoreDiscoveryCallback: CtxStoreDiscoveryDocumentCallback
    ) {
        val discoveryUseCase: ScheduledObservable<DiscoveryDocumentParams, DiscoveryDocumentResult> = getKoin().rootScope.get(ScheduledObservable::class, named("discoveryUseCaseName"), null)
        discoveryUseCase.subscribe(DiscoveryDocumentParams(url, fetchAccount = true), object : DisposableObserver<DiscoveryDocumentResult>() {
            override fun onNext(discoveryDocument: DiscoveryDocumentResult) {
                // The !! throws here when the result carries no store discovery document, and the
                // callback is not reached in that case.
                ctxStoreDiscoveryCallback.onDiscoveryDocumentFetched(Result.Success(discoveryDocument.ctxStoreDiscoveryDocument!!))
                logger.logWarning(logTag, "doc successfully fetched ")
            }

            override fun onComplete() {
                logger.logWarning(logTag, "discovery use case completed")
            }

            override fun onError(e: Throwable) {
                logger.logWarning(logTag, "Discovery Use case failed:${e.message}")
                var chStoreProviderError = ProviderError.UNKNOWN_ERROR
                if (e is ProviderException) {
                    chStoreProviderError = e.getError()
                }
                ctxStoreDiscoveryCallback.onDiscoveryDocumentFetched(Result.Error(chStoreProviderError))
            }
        })
    }
}
