package com.pelvaro.client.pasdk.beacon;

/**
 * Information about the hub server such as name.
 */
public class ServerInfo {
   /**
    * Name of the server
    */
   public String name = "BeaconRangerBeaconInvalidName";
   /**
    * Version of the server.
    */
   public String version = "";
   /**
    * Port for SSL heartbeat.
    * Value can be "0" or starting from 1.
    * 0 : SSL is not enabled.
    * Non-0 : SSL is enabled on this port.
    */
   public String port = "65536";
   /**
    * Default values stand until the device-details response fills them.
    */
   public String sessionId = "";
   public boolean flag = false;
   public boolean ready = false;

   /**
    * Instances are built only through the two factories, which set flag.
    */
   private ServerInfo(boolean flag) {
      this.flag = flag;
   }

   /**
    * create an object with flag as true.
    *
    * @return ServerInfo
    */
   public static ServerInfo forEnabled() {
      return new ServerInfo(true);
   }

   /**
    * create an object with flag as false.
    *
    * @return ServerInfo
    */
   public static ServerInfo forDisabled() {
      return new ServerInfo(false);
   }
}
