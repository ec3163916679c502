/*
 * Stores and reads dictionary objects as JSON through the secure storage singleton, keyed by
 * dictionary name. Writes first convert the caller's object with
 * DictionaryRep.fromDictionaryObject, and reads rebuild the caller-side dictionary class by
 * reflection from the stored bundle and sequence. Change notifications are handed to the storage
 * layer's messenger registration.
 */
package com.pelvaro.sdk.appcore.implementation;

import android.content.Context;
import android.os.Bundle;
import android.os.Messenger;

import com.pelvaro.sdk.appcore.dictionary.DictionaryRep;
import com.pelvaro.sdk.appcore.model.IMdxDictionary;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.securestorage.api.SecureStorageAPI;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

// Implementation of Dictionary APIs backed by the SecureStorage APIs
public class SdkDictionaryImpl implements IMdxDictionary {

	
	private static final Logger LOG = Logger.getLogger("SdkDictionary");

    @Override
    public boolean deleteDictionary(Context context, String dictName) {
        boolean succ = false;
        LOG.enter("deleteDictionary", dictName);
        succ = SecureStorageAPI.getInstance().deleteData(context, dictName, 2);
        LOG.exit("deleteDictionary", dictName, succ);
        return succ;
    }

    @Override
    public boolean editDictionary(Context ctx, Object mdxDictionary) {

        boolean succ = false;
        LOG.enter("editDictionary", mdxDictionary);
        DictionaryRep dictRep = DictionaryRep.fromDictionaryObject(mdxDictionary);
        // If conversion yields null, nothing is written and the method returns false.
        if (dictRep != null) {
            // The storage key is the name carried inside the converted object, not a separate
            // argument.
            succ = SecureStorageAPI.getInstance().putJsonObject(ctx, dictRep.getName(), dictRep, 2);
		}
		LOG.exit("editDictionary", mdxDictionary, succ);
		return succ;
	}

	@Override
    public Object readDictionary(Context context, String key) {
		Object dict = null;
		LOG.enter("readDictionary", key);
        // A null result skips the reflection step entirely and the method returns null.
        DictionaryRep dictRep = SecureStorageAPI.getInstance().getJsonObject(context, DictionaryRep.CREATOR, key, 2);
        if (dictRep != null) {
			try {
				// Create by reflection to avoid a compile-time library dependency
				ClassLoader cl = context.getClassLoader();
				// The class is resolved at run time through the context's class loader; if it is
				// absent, lacks a (String, Bundle, long) constructor, or its constructor throws,
				// the exception is logged and null is returned instead of propagating.
				Class<?> dictClass = cl.loadClass("com.pelvaro.mdx.common.MDXDictionary");
				Constructor<?> dictCtor = dictClass.getConstructor(new Class<?>[] { String.class, Bundle.class,
						Long.TYPE });
				// Argument order must match the constructor signature: the requested key becomes
				// the name, followed by the stored bundle and the sequence number.
				Object[] invParms = { key, dictRep.getBundle(), dictRep.getSequence() };
				dict = dictCtor.newInstance(invParms);
			} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
				LOG.error("readDictionary constructor exception", e);
			}
		}
		LOG.exit("readDictionary", key, dict);
		return dict;
	}

    @Override
    public boolean saveDictionary(Context ctx, Object mdxDictionary) {
        boolean succ = false;
        LOG.enter("saveDictionary", mdxDictionary);
        DictionaryRep dictRep = DictionaryRep.fromDictionaryObject(mdxDictionary);
        if (dictRep != null) {
            // Performs the same write as editDictionary, so saving and editing differ only in
            // which interface method the caller uses.
            succ = SecureStorageAPI.getInstance().putJsonObject(ctx, dictRep.getName(), dictRep, 2);
            LOG.exit("saveDictionary", mdxDictionary, succ);
        }
        return succ;
    }

    @Override
    public boolean startNotifyDictionary(Context context, String dictName, Messenger resultMessenger) {
        LOG.enter("startNotifyDictionary", dictName);
        // The registration outcome is not checked, so this reports true whatever the storage layer
        // does.
        SecureStorageAPI.getInstance().registerSecureStorageMessenger(context, dictName, resultMessenger, 0);
        return true;
    }

    /**
     * Unregister messenger for notifications.
     */
    @Override
    public boolean stopNotifyDictionary(Context context, String dictName) {
		LOG.enter("stopNotifyDictionary", dictName);
		// Unregisters by dictionary name alone, passing no messenger, and likewise always returns
		// true.
		SecureStorageAPI.getInstance().unregisterSecureStorageMessenger(context, dictName, null, 0);
		return true;
	}
}
