/*
 * Copies saved token data into PrimaryTokenDataSource, keyed by store address, with each write run
 * on the RxJava io scheduler. forceMigrateCwaTokenToAML saves a caller-supplied token every time
 * it is called. migrateCwaTokenToAML runs once, guarded by a flag in default shared preferences:
 * it loads the token of the first active, aggregated StoreFrontStore by its title and saves it
 * under that store's address. Both methods return at once; success or failure only shows up in the
 * log.
 */
package com.pelvaro.client.Receiver.repository.android.aml

import android.content.Context
import android.preference.PreferenceManager
import com.pelvaro.auth.impl.TokenData
import com.pelvaro.client.Receiver.injection.DependencyFactory
import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.params.AMParams
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository
import com.pelvaro.client.Receiver.repository.storage.PrimaryTokenDataSource
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore
import com.pelvaro.client.Receiver.util.AppLog

class AMLCWASsoHelper {

    val TAG = "AMLCWASsoHelper"
    val CWA_TO_AML_TOKEN_MIGRATION_KEY = "cwaAmlTokenMigrationKey"

    /**
     * The returned Disposable is not kept, so the write cannot be cancelled and the caller gets no
     * result.
     */
    fun forceMigrateCwaTokenToAML(storeAddress: String, newPrimaryToken: TokenData) {
        io.reactivex.Completable.fromAction {
            AppLog.info(TAG, "!@ setting sso data for AML from ipc")
            PrimaryTokenDataSource().addPrimaryTokenForStore(storeAddress, newPrimaryToken)
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeWith(object : io.reactivex.observers.DisposableCompletableObserver() {

                    override fun onComplete() {
                        AppLog.info(TAG, "!@ data save complete...")
                    }

                    override fun onError(e: Throwable) {
                        AppLog.error(TAG, "!@ data save failed... " + e)
                    }
                })
    }

    fun migrateCwaTokenToAML(context: Context){
        io.reactivex.Completable.fromAction {
            val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key reads as true, so the first call migrates; once the flag is written
            // false, later calls do nothing.
            val shouldMIgrate = defaultSharedPreferences.getBoolean(CWA_TO_AML_TOKEN_MIGRATION_KEY, true)
            AppLog.info(TAG, "!@ should migrate ? " + shouldMIgrate)
            if (shouldMIgrate) {
                val storeInputs = DependencyFactory.createStoreRepository().allStoreInputs
                for (storeInput: IStoreRepository.StoreInput in storeInputs) {
                    // Store inputs that are not a StoreFrontStore are skipped.
                    val storeFrontStore = storeInput.store as? StoreFrontStore ?: continue
                    // Only the first store that is both active and aggregated is used; the break
                    // stops the loop even when no token was loaded for it.
                    if (storeFrontStore.isActive && storeFrontStore.isAggregated) {
                        AMParams.AMLoginOptions().setStoreId(storeFrontStore.title)
                        val data = ServiceLocator.getAuthRepository().loadTokenData(storeFrontStore.title)
                        if (data != null) {
                            val storeAddress = storeInput.store?.address
                            AppLog.info(TAG, "!@ storeAddress " + storeAddress)
                            // A null address throws here, so onError logs it and the flag below is
                            // never cleared, which means the next call tries again.
                            PrimaryTokenDataSource().addPrimaryTokenForStore(storeAddress!!, data)
                        }
                        break
                    }
                }
                // Cleared whether or not a token was found; apply() writes to disk in the
                // background.
                defaultSharedPreferences.edit().putBoolean(CWA_TO_AML_TOKEN_MIGRATION_KEY, false).apply()
            }
        }.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeWith(object : io.reactivex.observers.DisposableCompletableObserver() {

                    override fun onComplete() {
                        AppLog.info(TAG, "!@ data save complete...")
                    }

                    override fun onError(e: Throwable) {
                        AppLog.error(TAG, "!@ data save failed... " + e)
                    }
                })
    }
}
