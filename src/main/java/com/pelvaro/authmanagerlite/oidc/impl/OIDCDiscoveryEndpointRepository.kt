/*
 * Fetches OIDC discovery endpoints for the given parameters from a network data source and makes
 * that work run on an IO scheduler. The data source and the scheduler both come from the root Koin
 * scope and are looked up lazily, on the first call.
 */
package com.pelvaro.authmanagerlite.oidc.impl

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.OIDCDiscoveryEndPoint
import com.pelvaro.authmanagerlite.data.model.OIDCEndpointParams
import io.reactivex.Observable
import io.reactivex.Scheduler
import org.koin.core.qualifier.named

internal class OIDCDiscoveryEndpointRepository : AMLKoinComponent {

    private val networkScope = getKoin().rootScope

    private val oidcNetworkDataSource : OIDCDiscoveryEndpointNetworkDataSource by lazy {
        networkScope.get<OIDCDiscoveryEndpointNetworkDataSource>(OIDCDiscoveryEndpointNetworkDataSource::class, null, null)
    }

    /**
     * Picks the Scheduler registered under this name, not an unqualified one.
     */
    private val schedulerQualifier = named("schedulerIO")

    private val schedulerScope = getKoin().rootScope

    private val scheduler : Scheduler by lazy {
        schedulerScope.get<Scheduler>(Scheduler::class, schedulerQualifier, null)
    }

    fun getOIDCDiscoveryEndPoints(oidcEndpointParams: OIDCEndpointParams): Observable<OIDCDiscoveryEndPoint> {
        // subscribeOn makes the data source's work start on the IO scheduler when a caller
        // subscribes.
        return oidcNetworkDataSource.getOIDCDiscoveryEndPoints(oidcEndpointParams).subscribeOn(scheduler)
    }
}
