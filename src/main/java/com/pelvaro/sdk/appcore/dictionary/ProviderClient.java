package com.pelvaro.sdk.appcore.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.AppUtils;

/**
 * Coded queries to the agent app's MAM provider: content://authority/path/code.
 */
class ProviderClient {
    static final String dictionaryCode = "dictionary";

    static Cursor query(Context context, int code, String path, String selection) {
        Uri uri = new Uri.Builder().scheme("content").authority(AppUtils.getSHMAMProviderAuthority())
                .appendPath(path).appendPath(Integer.toString(code)).build();
        return context.getContentResolver().query(uri, null, selection, null, null);
    }
}
