package com.rsa.securidlib.crypto.engine;

/**
 * Marker interface; declares no members.
 */
public interface CryptoMarker {
    
}
