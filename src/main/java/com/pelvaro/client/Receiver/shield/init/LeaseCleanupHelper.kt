/*
 * Tears down lease state for a store at logoff. It first calls cancel on the shield init helper
 * and cancelWorker on the shield init object, then stops the lease sync workers for the store, and
 * only after that may delete the lease files.
 */
package com.pelvaro.client.Receiver.shield.init

import com.pelvaro.client.Receiver.injection.ServiceLocator
import com.pelvaro.client.Receiver.repository.android.CitrixApplication
import com.pelvaro.client.Receiver.util.AppLog
import org.apache.commons.io.FilenameUtils
import lease.LeaseSyncManager
import java.io.File

/**
 * A class to help cleanup lease related file and folder along with remaining workers on logoff
 */
class LeaseCleanupHelper{
    companion object{
        fun cleanupOnLogoff(storeId:String){

            ServiceLocator.getShieldInitHelper().cancel()
            ServiceLocator.getShieldInit().cancelWorker()

            AppLog.debug("Shield:LeaseCleanupHelper", "Stop CL Sync workers.")
            LeaseSyncManager.stopSyncWorkers(storeId);

            val leasePropertiesUtils = ServiceLocator.getLeasePropertiesUtils()

            // Deletion depends on the per-store setting in the lease properties. When it returns
            // false, the lease files stay in place and only the workers are stopped.
            if(leasePropertiesUtils.isDeleteResourceLeasesOnLogOff(storeId)) {
                AppLog.debug("Shield:LeaseCleanupHelper", "delete the lease files and keys on logoff.")
                LeaseSyncManager.deleteLeaseFiles(storeId)
            }

            // Only logs whether the folder still exists
            if ("normal64".equals("internalNormal64", ignoreCase = true)) {
                AppLog.verbose("Shield:LeaseCleanupHelper", "Connection Leases folder exist is " + File(
                            CitrixApplication.getAppContext().filesDir.toString(),
                            FilenameUtils.getName("ConnectionLeases"))
                            .exists())
            }
        }
    }
}
