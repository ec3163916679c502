/*
 * Implements the discovery repository by forwarding both calls to a network data source looked up
 * from Koin by qualifier, adding an info log only for getUrl.
 */
package com.pelvaro.workspace.helper.discovery

import io.reactivex.Observable
import com.pelvaro.workspace.helper.KoinAware
import com.pelvaro.workspace.helper.common.ILogger
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import org.koin.core.qualifier.named

class DiscoveryRepository : KoinAware, IDiscoveryRepository {

    // The root scope is taken at construction; the instance is resolved on first use
    private val networkDataSource: IDiscoveryDataSource by named("discoveryNetworkDataSourceName").let { qualifier ->
        val scope = getKoin().rootScope
        lazy { scope.get<IDiscoveryDataSource>(IDiscoveryDataSource::class, qualifier, null) }
    }

    /**
     * Resolved lazily from the root scope without a qualifier, so whichever ILogger is bound by
     * type there is used.
     */
    private val logger: ILogger by getKoin().rootScope.let { scope ->
        lazy { scope.get<ILogger>(ILogger::class, null, null) }
    }

    private val logTag = "DiscoveryRepository"

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        // The log is written when getUrl is called, before any subscriber exists for the returned
        // observable.
        logger.logInfo(logTag, "Getting requested url from repo")
        return networkDataSource.getUrl(discoveryDocumentParams)
    }

    override fun getUrlHeader(url: String): Observable<String> {
        return networkDataSource.getUrlHeader(url)
    }
}
