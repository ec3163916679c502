/*
 * Each step of one HTTP exchange is a method that may throw IOException: open a URI, set POST and
 * headers, write the body, read the response code, length and body, then disconnect.
 */
package com.rsa.ctkip.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The HTTP connection a CT-KIP session posts its messages over.
 */
public interface ClientConfig {
    void open(String uri) throws IOException;

    void setPostMethod() throws IOException;

    void setHeader(String name, String value) throws IOException;

    OutputStream openOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    int getContentLength() throws IOException;

    InputStream openInputStream() throws IOException;

    void disconnect() throws IOException;
}
