/*
 * Holds string keys, a URI scheme prefix and two request paths, visible only to classes in this
 * package.
 */
package com.pelvaro.client.Receiver.ProtocolHandler;

public final class ProtocolConstants
{
    static String serverProtocolVersionKey = "serverProtocolVersion";
    static String transportKey = "transport";
    static String receiverScheme = "receiver://";
    /**
     * Both request paths share the /clientAssistant prefix.
     */
    static String detectionPath = "/clientAssistant/reportDetectionStatus";
    static String icaFilePath = "/clientAssistant/getIcaFile";
}
