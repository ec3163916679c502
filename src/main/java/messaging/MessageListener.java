/*
 * Callback interface that is handed a message body through a BodyWriter.
 */
package messaging;

import messagebody.BodyWriter;

public interface MessageListener {

    public void onMessage(BodyWriter bodyWriter);
}
