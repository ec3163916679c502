/*
 * Callbacks that report a proxy connection's closing, its open result and incoming data.
 */
package tcpproxy;

public interface ProxyListener {
    void onClosed();
    void connectionOpenResponse(boolean response);
    void consumeData(byte[] data, int size, int status);
}
