/*
 * Exposes discovery lookup as a scheduled observable use case: createObservable passes the
 * parameters straight to the repository's getUrl and returns its stream unchanged.
 */
package com.pelvaro.workspace.helper.discovery

import io.reactivex.Observable
import com.pelvaro.workspace.helper.common.ScheduledObservable
import com.pelvaro.workspace.helper.model.DiscoveryDocumentParams
import com.pelvaro.workspace.helper.model.DiscoveryDocumentResult
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import org.koin.core.qualifier.named

class DiscoveryDocumentUseCase : ScheduledObservable<DiscoveryDocumentParams, DiscoveryDocumentResult>() {
    /**
     * The root Koin scope is captured when the use case is built, but the repository under this
     * qualifier is fetched only on first use.
     */
    private val repository: IDiscoveryRepository by named("discoveryRepositoryName").let { qualifier ->
        val scope = getKoin().rootScope
        lazy { scope.get<IDiscoveryRepository>(IDiscoveryRepository::class, qualifier, null) }
    }

    override fun createObservable(param: DiscoveryDocumentParams): Observable<DiscoveryDocumentResult> {
        return repository.getUrl(param)
    }
}
