package com.pelvaro.client.Receiver.util

import android.os.Binder
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository

/**
 * A store record handed to a screen in the same process through a Bundle (putBinder): the store
 * browser's current store and the on-premises store of the cloud migration dialog.
 */
class SessionInfo(val storeInput: IStoreRepository.StoreInput) : Binder()
