/*
 * Caller's handle for writing bytes to an open proxy connection or closing it.
 */
package tcpproxy;

public interface ProxyChannel {
    void close();
    void writeData(byte[] data, int size, int status);

}
