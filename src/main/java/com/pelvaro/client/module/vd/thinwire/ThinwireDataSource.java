/*
 * Supplies data by integer key and tracks reference counts per key.
 */
package com.pelvaro.client.module.vd.thinwire;

public interface ThinwireDataSource {
    byte[] getData( int key );
    void incrementReference( int key );
    void decrementReference( int key );
}
