/*
 * Builds the JSON text for each event type's payload from caller-supplied strings, plus values
 * read from IcaProfileReader and the LeaseLaunchTracker singleton. Every builder fills a fresh
 * JSONObject and returns its toString(), or returns null when the event should not be sent.
 * Required-field checks all go through isEmpty, so null and "" count alike. In six of the nine
 * builders, a static flag in one of the BooleanAliasSet classes decides whether a missing field
 * drops the event or is just left out. Builders that add a launch type read LeaseLaunchTracker at
 * call time, so its state must be set before they run.
 */
package app.cas.events;

import app.logging2.Logger2;
import com.pelvaro.hdx.client.icaprofile.IcaProfileReader;
import connection.lease.LeaseLaunchTracker;
import org.json.JSONObject;

/**
 * Holds only static builders and keeps no state between calls.
 */
public final class PayloadBuilder {
  /**
   * All seven arguments are required, and one null or empty value gives null before anything is
   * added. The values are stored as the caller's strings without parsing, and the two unit labels
   * are fixed text added to every payload.
   */
  public static String buildNetworkInfoPayload(String avgBytesReceived, String maxBytesReceived, String avgBytesSent, String maxBytesSent, String avgRoundTripTime, String maxRoundTripTime, String sessionGuid) {
    JSONObject json = new JSONObject();
    try {
      if (isEmpty(avgBytesReceived) || isEmpty(maxBytesReceived) || isEmpty(avgBytesSent) || isEmpty(maxBytesSent) || isEmpty(avgRoundTripTime) || isEmpty(maxRoundTripTime) || isEmpty(sessionGuid)) {
        return null;
      }
      json.put("AvgIcaChannelBytesReceived", avgBytesReceived);
      json.put("MaxIcaChannelBytesReceived", maxBytesReceived);
      json.put("AvgIcaChannelBytesSent", avgBytesSent);
      json.put("MaxIcaChannelBytesSent", maxBytesSent);
      json.put("AvgRoundTripTime", avgRoundTripTime);
      json.put("MaxRoundTripTime", maxRoundTripTime);
      json.put("SpeedUnit", "Bps");
      json.put("LatencyUnit", "ms");
      json.put("sessionGuid", sessionGuid);
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Network.Info.Periodic event type: " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * All seven arguments are required, and a null or empty one returns null. The transaction id and
   * the launch-type fields are not arguments; they come from IcaProfileReader and
   * LeaseLaunchTracker.
   */
  public static String buildAppStartEndPayload(String serverName, String domain, String userName, String sessionGuid, String appName, String timestamp, String moduleFilePath) {
    JSONObject json = new JSONObject();
    try {
      if (isEmpty(serverName) || isEmpty(domain) || isEmpty(userName) || isEmpty(sessionGuid) || isEmpty(appName) || isEmpty(timestamp) || isEmpty(moduleFilePath)) {
        return null;
      }
      json.put("session-serverName", serverName);
      json.put("session-domain", domain);
      json.put("session-userName", userName);
      json.put("sessionGuid", sessionGuid);
      // The order of steps matters: in a lease launch, the put on the transactionId key below
      // replaces this value. For example, a profile id "A" and a tracker id "B" give a payload
      // with "B".
      json.put("transactionId", IcaProfileReader.getTransactionId());
      json.put("appName", appName);
      json.put("timestamp", timestamp);
      json.put("moduleFilePath", moduleFilePath);
      // This launch-type block repeats in several builders. It fetches the tracker singleton again
      // for each field instead of holding one reference.
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        json.put("sessionLaunchType", "ConnectionLease");
        json.put("transactionId", LeaseLaunchTracker.getInstance().getTransactionId());
        json.put("clxmtpResolutionType", LeaseLaunchTracker.getInstance().getResolutionType());
        json.put("leaseLaunchType", LeaseLaunchTracker.getInstance().getLaunchType());
      } else {
        json.put("sessionLaunchType", "Ica");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for App.Start/App.End event: " + e.toString());
    }
    return json.toString();
  }

  /**
   * Each field is added when present. When it is absent, the matching BooleanAliasSetE flag
   * decides whether the event is dropped (null) or sent without that field.
   */
  public static String buildFileDownloadPayload(String serverName, String domain, String userName, String sessionGuid, SessionInfo beaconSession) {
    // beaconSession must not be null, because a null one throws on getFileName(); that exception
    // is caught below, logged, and gives null. Fields are checked in the order they are written,
    // so the first missing one whose flag is set stops the build.
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(serverName)) {
        json.put("session-serverName", serverName);
      } else if (BooleanAliasSetE.trueValue) {
        return null;
      }
      if (!isEmpty(domain)) {
        json.put("session-domain", domain);
      } else if (BooleanAliasSetE.secondTrueAlias) {
        return null;
      }
      if (!isEmpty(userName)) {
        json.put("session-userName", userName);
      } else if (BooleanAliasSetE.firstTrueAlias) {
        return null;
      }
      if (!isEmpty(sessionGuid)) {
        json.put("sessionGuid", sessionGuid);
      } else if (BooleanAliasSetE.thirdTrueAlias) {
        return null;
      }
      // IcaProfileReader.getTransactionId() is called once for the check and again for the value,
      // so both calls must return the same id for the payload to match the check.
      if (!isEmpty(IcaProfileReader.getTransactionId())) {
        json.put("transactionId", IcaProfileReader.getTransactionId());
      } else if (BooleanAliasSetE.falseValue) {
        return null;
      }
      if (!isEmpty(beaconSession.getFileName())) {
        json.put("fileName", beaconSession.getFileName());
      } else if (BooleanAliasSetE.fourthTrueAlias) {
        return null;
      }
      if (!isEmpty(beaconSession.getFilePath())) {
        json.put("filePath", beaconSession.getFilePath());
      } else if (BooleanAliasSetE.secondFalseAlias) {
        return null;
      }
      // A size of zero counts as missing, the same way an empty string does for the other fields.
      if (beaconSession.getFileSize() != 0) {
        // The stored value is the size divided by 1024 as a double. For example, 2048 gives 2.0
        // and 1536 gives 1.5.
        json.put("fileSize", ((double) beaconSession.getFileSize()) / 1024.0d);
      } else if (BooleanAliasSetE.firstFalseAlias) {
        return null;
      }
      // deviceType does not depend on any argument; only the flag decides whether it is added.
      if (BooleanAliasSetE.fifthTrueAlias) {
        json.put("deviceType", "harddrive");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for File.Download event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * Each field follows the same pattern: add it when present, otherwise drop the event when its
   * BooleanAliasSetG flag is set.
   */
  public static String buildSessionEndPayload(String serverName, String domain, String userName, String sessionGuid, String timestamp) {
    // When isLeaseLaunch() is true, the launch-type block below overwrites transactionId with the
    // tracker's id. It does so even when the profile id was missing and left out above.
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(serverName)) {
        json.put("session-serverName", serverName);
      } else if (BooleanAliasSetG.trueValue) {
        return null;
      }
      if (!isEmpty(domain)) {
        json.put("session-domain", domain);
      } else if (BooleanAliasSetG.secondTrueAlias) {
        return null;
      }
      if (!isEmpty(userName)) {
        json.put("session-userName", userName);
      } else if (BooleanAliasSetG.firstTrueAlias) {
        return null;
      }
      if (!isEmpty(sessionGuid)) {
        json.put("sessionGuid", sessionGuid);
      } else if (BooleanAliasSetG.thirdTrueAlias) {
        return null;
      }
      if (!isEmpty(IcaProfileReader.getTransactionId())) {
        json.put("transactionId", IcaProfileReader.getTransactionId());
      } else if (BooleanAliasSetG.falseValue) {
        return null;
      }
      if (!isEmpty(timestamp)) {
        json.put("timestamp", timestamp);
      } else if (BooleanAliasSetG.fourthTrueAlias) {
        return null;
      }
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        json.put("sessionLaunchType", "ConnectionLease");
        json.put("transactionId", LeaseLaunchTracker.getInstance().getTransactionId());
        json.put("clxmtpResolutionType", LeaseLaunchTracker.getInstance().getResolutionType());
        json.put("leaseLaunchType", LeaseLaunchTracker.getInstance().getLaunchType());
      } else {
        json.put("sessionLaunchType", "Ica");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Session.End event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * When a field is missing, its BooleanAliasSetH flag chooses between dropping the event and
   * omitting the field.
   */
  public static String buildSessionLaunchPayload(String type, String appName, String longCmdLine) {
    // Unlike the session builders, this one takes no server, domain or user fields. It checks its
    // three arguments and then the profile transaction id, in that order.
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(type)) {
        json.put("type", type);
      } else if (BooleanAliasSetH.trueValue) {
        return null;
      }
      if (!isEmpty(appName)) {
        json.put("appName", appName);
      } else if (BooleanAliasSetH.trueAlias) {
        return null;
      }
      if (!isEmpty(longCmdLine)) {
        json.put("longCmdLine", longCmdLine);
      } else if (BooleanAliasSetH.falseValue) {
        return null;
      }
      if (!isEmpty(IcaProfileReader.getTransactionId())) {
        json.put("transactionId", IcaProfileReader.getTransactionId());
      } else if (BooleanAliasSetH.falseAlias) {
        return null;
      }
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        json.put("sessionLaunchType", "ConnectionLease");
        json.put("transactionId", LeaseLaunchTracker.getInstance().getTransactionId());
        json.put("clxmtpResolutionType", LeaseLaunchTracker.getInstance().getResolutionType());
        json.put("leaseLaunchType", LeaseLaunchTracker.getInstance().getLaunchType());
      } else {
        json.put("sessionLaunchType", "Ica");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Session.Launch event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * The fields are checked in order, so the first missing one whose BooleanAliasSetI flag is set
   * ends the build with null.
   */
  public static String buildSessionLogonPayload(String serverName, String domain, String userName, String sessionGuid) {
    // The payload has the same identity fields as the session-end payload without the timestamp.
    // Lease launches again overwrite transactionId at the end.
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(serverName)) {
        json.put("session-serverName", serverName);
      } else if (BooleanAliasSetI.trueValue) {
        return null;
      }
      if (!isEmpty(domain)) {
        json.put("session-domain", domain);
      } else if (BooleanAliasSetI.secondTrueAlias) {
        return null;
      }
      if (!isEmpty(userName)) {
        json.put("session-userName", userName);
      } else if (BooleanAliasSetI.firstTrueAlias) {
        return null;
      }
      if (!isEmpty(sessionGuid)) {
        json.put("sessionGuid", sessionGuid);
      } else if (BooleanAliasSetI.thirdTrueAlias) {
        return null;
      }
      if (!isEmpty(IcaProfileReader.getTransactionId())) {
        json.put("transactionId", IcaProfileReader.getTransactionId());
      } else if (BooleanAliasSetI.falseValue) {
        return null;
      }
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        json.put("sessionLaunchType", "ConnectionLease");
        json.put("transactionId", LeaseLaunchTracker.getInstance().getTransactionId());
        json.put("clxmtpResolutionType", LeaseLaunchTracker.getInstance().getResolutionType());
        json.put("leaseLaunchType", LeaseLaunchTracker.getInstance().getLaunchType());
      } else {
        json.put("sessionLaunchType", "Ica");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Session.Logon event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * Nothing is checked here. Because org.json removes a key when put is given a null value, a null
   * argument is simply absent from the output rather than written as null.
   */
  public static String buildComponentPayload(String component, String type, String code, String message) {
    JSONObject json = new JSONObject();
    try {
      json.put("component", component);
      json.put("type", type);
      json.put("code", code);
      json.put("message", message);
    } catch (Exception e) {
      // The code argument is joined into the log text, so a null code appears there as "null".
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for " + code + " event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * Only a missing code can drop the event. A missing failureReason is either replaced with fixed
   * placeholder text or left out, depending on the flag, so it never gives null.
   */
  public static String buildSessionFailurePayload(String code, String failureReason) {
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(code)) {
        json.put("code", code);
      } else if (BooleanAliasSetF.trueAlias) {
        return null;
      }
      if (!isEmpty(failureReason)) {
        json.put("failureReason", failureReason);
      } else if (BooleanAliasSetF.trueValue) {
        json.put("failureReason", "Failure reason is null");
      }
      if (LeaseLaunchTracker.getInstance().isLeaseLaunch()) {
        json.put("sessionLaunchType", "ConnectionLease");
        json.put("transactionId", LeaseLaunchTracker.getInstance().getTransactionId());
        json.put("clxmtpResolutionType", LeaseLaunchTracker.getInstance().getResolutionType());
        json.put("leaseLaunchType", LeaseLaunchTracker.getInstance().getLaunchType());
      } else {
        json.put("sessionLaunchType", "Ica");
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Session.Failure event type: " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * Only a timestamp is sent. Whether a missing one drops the event depends on
   * BooleanAliasSetJ.trueValue.
   */
  public static String buildSessionTerminatePayload(String timestamp) {
    // With a timestamp the result is {"timestamp":...}. Without one, and with the flag unset, the
    // result is the empty object "{}" rather than null.
    JSONObject json = new JSONObject();
    try {
      if (!isEmpty(timestamp)) {
        json.put("timestamp", timestamp);
      } else if (BooleanAliasSetJ.trueValue) {
        return null;
      }
    } catch (Exception e) {
      Logger2.error("PayloadFormationHDX", "Unable to get event specific payload info for Session.Terminate event type : " + e.toString());
      return null;
    }
    return json.toString();
  }

  /**
   * Here && binds tighter than ||, so each cast is guarded by its own instanceof. A null fails
   * both instanceof tests and is caught only by the last clause. Strings are not trimmed, so "" is
   * empty but " " is not. A JSONObject with no keys also counts as empty.
   */
  private static boolean isEmpty(Object value) {
    return (value instanceof String) && ((String) value).isEmpty() || (value instanceof JSONObject) && ((JSONObject) value).length() == 0 || value == null;
  }
}
