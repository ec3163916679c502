package com.pelvaro.sdk.appcore.model;

import android.content.Context;
import android.os.Messenger;

/**
 * Named dictionaries that managed apps keep in secure storage and can watch for changes.
 */
public interface IMdxDictionary {

    boolean deleteDictionary(Context context, String dictName);

    boolean editDictionary(Context context, Object mdxDictionary);

    Object readDictionary(Context context, String key);

    boolean saveDictionary(Context context, Object mdxDictionary);

    boolean startNotifyDictionary(Context context, String dictName, Messenger resultMessenger);

    boolean stopNotifyDictionary(Context context, String dictName);
}
