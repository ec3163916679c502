/*
 * Returns the instance header for a URL by delegating to the discovery repository injected under
 * the name discoveryRepositoryName. createObservable passes that repository's Observable through
 * unchanged.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.common.ScheduledObservable
import com.pelvaro.workspace.helper.model.IDiscoveryRepository
import io.reactivex.Observable
import org.koin.core.inject
import org.koin.core.qualifier.named

internal class UrlHeaderUseCase : ScheduledObservable<String, String>() {

    private val repository: IDiscoveryRepository by inject(named("discoveryRepositoryName"))

    override fun createObservable(param: String): Observable<String> {
        return repository.getUrlHeader(param)
    }

}
