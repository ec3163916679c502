/*
 * Callbacks through which the CGP core reports session events and passes outgoing wire bytes.
 */
package app.cgp;

interface CgpCoreListener {
    void onOutputClosed();

    void  onIdle();

    void sessionAccepted();

    void sessionResumed();

    void writeData(byte[] buf, int offset, int length);
}
