/*
 * Receives one selected android.net.Uri.
 */
package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;

public interface UriListener {
    void onUriSelected(Uri uri);
}
