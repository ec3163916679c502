package com.pelvaro.workspace.helper.discovery

import cf.h_2
import com.pelvaro.workspace.helper.KoinAware
import com.pelvaro.workspace.helper.common.Logger2
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryDataSource
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import nj.b_2

/**
 * Forwards discovery requests to the network data source registered under
 * "discoveryNetworkDataSourceName".
 */
class DiscoveryRepository : KoinAware, IDiscoveryRepository {

    // The root scope is taken at construction; the instance is resolved on first use
    private val networkDataSource: IDiscoveryDataSource by b_2.a("discoveryNetworkDataSourceName").let { qualifier ->
        val scope = getKoin().e()
        lazy { scope.d<IDiscoveryDataSource>(IDiscoveryDataSource::class, qualifier, null) }
    }

    /**
     * Same pattern as the data source: scope taken at construction, logger resolved on first use.
     */
    private val logger: Logger2 by getKoin().e().let { scope ->
        lazy { scope.d<Logger2>(Logger2::class, null, null) }
    }

    private val logTag = "DiscoveryRepository"

    override fun getUrl(discoveryDocumentParams: DiscoveryDocumentParams): h_2<DiscoveryDocumentResult> {
        logger.logInfo(logTag, "Getting requested url from repo")
        return networkDataSource.getUrl(discoveryDocumentParams)
    }

    /**
     * Not logged, unlike getUrl; the call is passed straight to the data source.
     */
    override fun getUrlHeader(url: String): h_2<String> {
        return networkDataSource.getUrlHeader(url)
    }
}
