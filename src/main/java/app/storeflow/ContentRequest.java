/*
 * Immutable use-case request carrying a content Uri, the ContentResolver to read it with, and its
 * MIME type; consumers get the resolver and Uri through getters, while the MIME type is shown only
 * by toString.
 */
package app.storeflow;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelvaro.client.Receiver.usecases.UseCase;

public final class ContentRequest implements UseCase.UseCaseRequest {
    private final Uri uri;
    private final String mimeType;
    private final ContentResolver resolver;

    public ContentRequest(final Uri uri, final ContentResolver resolver,
                          final String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.resolver = resolver;
    }

    public ContentResolver getResolver() {
        return resolver;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request{");

        // Uri and resolver are printed only when both are present; the MIME type is appended in
        // every case, so a request with a null resolver prints just its type.
        if (uri != null && resolver != null) {
            sb.append(", mUriContentString=").append(uri.toString()).append(", mContentResolver=").
                    append(resolver.toString());
        }

        sb.append(", mMimeType=").append(mimeType).append('}');
        return sb.toString();
    }
}
