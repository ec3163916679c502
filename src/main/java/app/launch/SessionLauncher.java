/*
 * Entry points for starting a session from an ICA file, a store resource, a lease or a long
 * command line. HdxSessionLauncher returns 0 from these once a start is requested, and -1 when it
 * stops before starting anything.
 */
package app.launch;

import android.app.Activity;

import com.pelvaro.client.Receiver.repository.stores.Resource;

import lease.launch.LeaseLaunchInfo;

public interface SessionLauncher {
    int launchFromIcaFile(Activity callContext, String icaFilePath, String clientKeyName);
    int launchResource(Activity callContext, String icaFilePayload, String launchSourceId, Resource.ResourceType resourceType, long sessionCreateConfigTime);
    int launchWithLease(Activity callContext, String icaFilePath, String storeName, LeaseLaunchInfo leaseLaunchInfo, Resource.ResourceType resourceType);
    int launchFromResource(Activity callContext, Resource resource, String storeIdentifier, Resource.ResourceType resourceType, long sessionCreateConfigTime);
    int launchWithCommandLine(Activity callContext, String icaFilePayload, String launchSourceId, String longCommandLine, Resource.ResourceType resourceType, long sessionCreateConfigTime);
}
