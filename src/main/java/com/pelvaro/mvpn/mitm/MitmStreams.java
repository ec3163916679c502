package com.pelvaro.mvpn.mitm;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import app.http.HttpMessage;
import tunnel.ExecutorHolder;

public class MitmStreams {

    private static final MitmLogger logger = MitmLogger.getInstance();

    /**
     * Copies all data from an InputStream to an OutputStream on a background executor. When the copy ends, the
     * responses are logged and both streams and the connection are closed.
     *
     * <p>
     * If raw stream logging is enabled, the whole stream is captured and logged instead of the responses.
     *
     * @param is InputStream object where the data will be read from
     * @param os OutputStream object where the data will be written to
     * @param from Identifies the source of the stream in the logs
     * @param message HttpMessage for the stored capture of the request and response
     * @param connection The connection to disconnect when streaming ends, may be null
     */
    public static void streamAsync(final InputStream is, final OutputStream os, final String from, final HttpMessage message, final HttpsURLConnection connection) {

        // The lambda captures the stream pair and connection, so the caller must not close or
        // reuse them after this returns; streamData owns and closes them.
        Runnable streamRunnable = () -> streamData(from, is, os, connection, message);

        // Returns as soon as the task is queued; any failure inside the copy is logged on the
        // worker thread, not thrown to the caller.
        ExecutorHolder.getExecutor().submit(streamRunnable);
    }

    /**
     * Writes a byte array to an OutputStream synchronously.
     *
     * @param os OutputStream object that will receive the byte array
     * @param dataArray the byte array to be written to the OutputStream
     * @param to code identifying the data being sent. Will appear in the logs corresponding to the message being sent
     *
     * @throws IOException if writing to the OutputStream fails
     */
    public static void writeBytes(final OutputStream os, final byte[] dataArray, final String to) throws IOException {

        logger.logInfo("MITMv2-SocketStream", "Streaming Sync (" + to + ")", null);

        BufferedOutputStream bos;
        // The wrapper is flushed but never closed, so the caller's stream stays open after the
        // write.
        bos = new BufferedOutputStream(os);

        bos.write(dataArray);
        bos.flush();
    }

    private static void streamData(final String from, final InputStream is, final OutputStream os, final HttpsURLConnection con, final HttpMessage message) {

        // A builder is created only when raw logging is on, so the null check in the loop doubles
        // as the feature switch.
        StringBuilder rawStream = (MitmLogger.rawStreamEnabled ? new StringBuilder() : null);

        logger.logInfo("MITMv2-SocketStream", "Streaming data (" + from + ")", null);

        try {
            byte[] dataArray = new byte[81920];
            int data;

            //Reads the whole contents of the InputStream ('is' parameter)
            while ((data = is.read(dataArray)) != -1) {

                if (rawStream != null) {
                    // ISO_8859_1 maps each byte to one char, so binary data survives in the log
                    // without decoding errors.
                    rawStream.append(new String(dataArray, 0, data, StandardCharsets.ISO_8859_1));
                }

                os.write(dataArray, 0, data);
                // Flushing after every chunk forwards partial responses at once instead of waiting
                // for the buffer to fill.
                os.flush();

            }

        } catch (IOException e) {

            // A read or write failure ends the copy early but still reaches the finally block, so
            // logging and closing always run.
            logger.logDebug("MITMv2-SocketStream", "Exception caught when writing (" + from + "): " + e.getMessage(), null);

        } finally {

            try {
                logger.logInfo("MITMv2-SocketStream", "Stream from (" + from + ") completed.", null);

                if (rawStream != null) {
                    logger.logRawStream(rawStream.toString());
                } else {
                    //Logs the gateway and client responses when raw stream logging is disabled
                    logger.logGatewayResponse(con, message);
                    logger.logClientResponse(message);
                }

                //Closes the InputStream and OutputStream
                is.close();
                // If closing the input stream throws, the output stream and connection are left
                // open and control jumps to the catch.
                os.close();

                if (con != null) {
                    con.disconnect();
                }
            } catch (IOException e) {
                logger.logInfo("MITMv2-SocketStream", "Error when trying to close stream: " + e.getMessage(), null);
            } finally {
                // Payload logs are flushed here so they are written even when closing the streams
                // fails.
                logger.logRequestPayload(message);
                logger.logResponsePayload(message);
            }

        }

    }

    /**
     * Reads until end of stream and decodes with the platform default charset; an empty stream
     * yields an empty string.
     */
    public static String readAll(InputStream is) throws IOException {

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[81920];

        while ((nRead = is.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }

        buffer.flush();

        String ret = new String(buffer.toByteArray());
        buffer.close();

        return ret;
    }
}
