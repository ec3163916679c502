/*
 * Bundles the inputs of a load in plain settable fields: a content resolver and URI, a file name,
 * and the scServiceDetected flag. None of the fields is checked when set. Fields never set stay
 * null or false.
 */
package icafile;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * What IcaLoadTask reads: the file behind a URI, or ICA text handed in directly.
 */
public class IcaLoadParams {
    /**
     * Null until setContentResolver is called; nothing here checks it against the URI.
     */
    private ContentResolver contentResolver;
    private Uri uri;
    private String fileName;
    private boolean scServiceDetected;

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isScServiceDetected() {
        return scServiceDetected;
    }

    public void setScServiceDetected(boolean scServiceDetected) {
        this.scServiceDetected = scServiceDetected;
    }
}
