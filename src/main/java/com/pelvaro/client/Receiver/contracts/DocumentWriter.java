/*
 * Writes a named document to a Uri through the given ContentResolver.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.ContentResolver;
import android.net.Uri;

public interface DocumentWriter {
    void writeDocument(String name, Uri uri, ContentResolver contentResolver);
}
