package com.pelvaro.sdk.mamservices.api;

import com.pelvaro.sdk.apputils.model.Policies;
import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Resources document: the list of store resources.
 *
 */
public class ResourcesDoc implements Serializable {
  /**
   * Expiration interval for Resources document.
   */
  public static final long RESOURCES_EXPIRATION = TimeUnit.DAYS.toMillis(5);

  /**
   * Resource's store subscription status.
   */
  public enum SubscriptionStatus {
    /** Subscribed. */
    SUBSCRIBED,
    /** Not subscribed. */
    NOTSUBSCRIBED,
    /** Pending. */
    PENDING,
    /** Approved. */
    APPROVED,
    /** Denied. */
    DENIED,
    /** Pending unsubscribe. */
    PENDINGUNSUBSCRIBE,
    /** Subscribed pending unsubscribe. */
    SUBSCRIBEDPENDINGUNSUBSCRIBE,
    /** Conflicting subscription state. */
    CONFLICTINGSUBSCRIPTIONSTATE,
    /** General workflow conflict. */
    GENERALWORKFLOWCONFLICT,
    /** Missing subscription. */
    MISSINGSUBSCRIPTION,
    /** General data store conflict. */
    GENERALDATASTORECONFLICT,
    /** Unknown state. */
    UNKNOWN,
    /**
     * The stray semicolon ends the constant list so that methods can follow. UNKNOWN must stay
     * last because fromInt maps ordinals straight to constants.
     */
    ;
    /**
     * Convert int to valid Subscription State.
     *
     * @param intValue int representation of a subscription status
     * @return subscription status
     */
    static public SubscriptionStatus fromInt(final int intValue) {
      // Values outside 0 to 11 map to UNKNOWN, and so do negative values.
      if (intValue >= 0 && intValue < SubscriptionStatus.values().length) {
        return SubscriptionStatus.values()[intValue];
      }
      return UNKNOWN;
    }

    /**
     * Convert string to valid Subscription State.
     *
     * @param stringValue string representation of a subscription status
     * @return subscription status
     */
    static public SubscriptionStatus fromString(final String stringValue) {
      // Unlike DeviceState.fromString, the match here ignores case, so "subscribed" gives
      // SUBSCRIBED; null gives UNKNOWN.
      for(int n = 0 ; n < SubscriptionStatus.values().length ; ++n)
        if (SubscriptionStatus.values()[n].name().equalsIgnoreCase(stringValue))
          return SubscriptionStatus.values()[n];
      return UNKNOWN;
    }
  }

  public long getAcquired() {
    return acquired;
  }

  public void setAcquired(final long acquired) {
    this.acquired = acquired;
  }

  /** Time at which the resources were acquired.
   */
  private long acquired;

  /** All Resources in this Resources document object. */
  public ArrayList<Resource> resources = new ArrayList<Resource>();

  /** Get the policies for the resource with the given resource ID.
   *
   * @param resourceId
   * @return
   */
  public Policies  getPoliciesForResourceId(String resourceId) {
    // A null id returns null; the first resource whose id matches wins.
    if (resourceId != null) {
      for (Resource resource : resources) {
        if (resourceId.equals(resource.id)) {
          return resource.getPolicies();
        }
      }
    }
    return null;
  }

  /**
   * Gets the Store resource by the resource id.
   *
   * @param resourceId the resource id
   * @return Returns the Store resource with the passed in id.
   */
  public Resource getResourceById(String resourceId) {
    // Unlike getPoliciesForResourceId, this has no null check, so a null resourceId throws
    // NullPointerException.
    for (Resource resource : resources) {
      if (resourceId.equals(resource.id)) {
        return resource;
      }
    }
    return null;
  }

  /**
   * Gets the list of store resources for a given package name.
   *
   * @param packageName the package name
   * @return Returns the list of resources available for the passed in package.
   */
  public List<Resource> getResouresByPackageName(String packageName) {
    // Always returns a new list, empty when packageName is null or nothing matches; resources are
    // matched on their "MamBundleID" property.
    final ArrayList<Resource> resources = new ArrayList<Resource>();
    if (packageName != null) {
      for (Resource resource : this.resources) {
        // Assumes properties is never null on any resource.
        if (packageName.equals(resource.properties.get("MamBundleID"))) {
          resources.add(resource);
        }
      }
    }
    return resources;
  }

  /**
   * Logs Resources and all included Resource definitions.
   *
   * @param dbgLevel Logging level to be used for logging purposes.
   */
  public void log(int dbgLevel) {
    final Logger resourcesLog = Logger.getLogger("Resources");
    resourcesLog.log(dbgLevel, "=====================================================================");
    for(Resource resource : resources) {
      resourcesLog.log(dbgLevel, resource.toString());
      for(Map.Entry<String, String> property : resource.properties.entrySet()) {
        resourcesLog.log(dbgLevel, "  Property: " + "id=" + property.getKey() + ", value=" + property.getValue());
      }
    }
  }


  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("=====================================================================").append('\n');
    builder.append("Resources").append(": ");
    builder.append("count = ").append(resources.size()).append('\n');
    for (Resource resource : resources) {
      builder.append("Resource ID=").append(resource.id);
      builder.append(", summary=").append(resource.summary);
      // The policy text itself is not printed, only whether it is present.
      builder.append(", policies=").append(resource.properties.get("MamPolicies") == null ? "null" : "...");
      builder.append('\n');
    }
    builder.append('\n');

    return builder.toString();
  }
}
