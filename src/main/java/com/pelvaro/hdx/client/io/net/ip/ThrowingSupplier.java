/*
 * Supplies a value like a Supplier, but may throw checked TException.
 */
package com.pelvaro.hdx.client.io.net.ip;

public interface ThrowingSupplier<T, TException extends Exception>
{
    T getOrThrow() throws TException;
}
