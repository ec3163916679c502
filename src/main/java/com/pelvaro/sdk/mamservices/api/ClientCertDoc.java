/*
 * Mutable holder for one client certificate's alias, label, ID, raw bytes, encoded password
 * characters and hash.
 */
package com.pelvaro.sdk.mamservices.api;

public class ClientCertDoc {

    public String alias;
    public String label;
    public String certificateId;
    public byte[] certBlob;
    public char[] encodedPassword;
    public int    certHash;
}
