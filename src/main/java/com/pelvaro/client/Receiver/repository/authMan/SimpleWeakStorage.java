/*
 * Implements SecureStore by keeping one byte array, encrypted with KeyStoreCipher, in
 * AuthManData.bin under the app's files directory. readData returns null when the file is absent,
 * and writeData with null deletes the file. The cipher is held in a static field that each
 * constructor replaces, so the static load and save helpers need an instance to have been built
 * first. Any failure to read, decrypt, encrypt or write is wrapped in SecureStorageException.
 */
package com.pelvaro.client.Receiver.repository.authMan;

import android.content.Context;

import com.pelvaro.auth.SecureStore;
import com.pelvaro.auth.exceptions.SecureStorageException;
import com.pelvaro.client.Receiver.repository.keystore.KeyStoreCipher;
import com.pelvaro.client.Receiver.util.AppLog;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class SimpleWeakStorage implements SecureStore {

    private final Context context;

    /**
     * Static and reassigned by every constructor, so all instances and the static helpers use the
     * cipher from the most recent construction.
     */
    private static KeyStoreCipher keyStore;
    public SimpleWeakStorage(Context context) {
        this.context = context;
        keyStore = new KeyStoreCipher(context);
    }

    /**
     * Needs no cipher, so it can be called without an instance. A failed delete is only logged;
     * nothing is thrown.
     */
    public static void deleteStoredFile(Context context) {
        AppLog.debug("SimpleWeakStorage", "deleting the file if present.");
        if (storedFileExists(context)) {
            File file = getStoredFile(context);
            if (file.delete()) {
                AppLog.debug("SimpleWeakStorage", "SimpleWeakStorage deleted the file AuthManData.bin");

            }else {
                AppLog.debug("SimpleWeakStorage", "SimpleWeakStorage did not the file AuthManData.bin");
            }
        }
    }

    private static boolean storedFileExists(Context context) {
        File file = getStoredFile(context);
        boolean exists = file.exists();
        AppLog.debug("SimpleWeakStorage", "File '" + file.getAbsoluteFile() + "' exists : " + exists);
        return exists;
    }

    private static File getStoredFile(Context context) {
        String packageBase = context.getFilesDir().getAbsoluteFile().getAbsolutePath();
        String filePath = packageBase + "/AuthManData.bin";
        return new File(filePath);
    }

    /**
     * A missing cipher, a read error and a decrypt error all end up as the same "load failed"
     * SecureStorageException.
     */
    private static byte[] loadDecrypted(Context context) throws SecureStorageException {
        try {
            byte[] encrypted = FileUtils.readFileToByteArray(getStoredFile(context));
            return keyStore.decrypt(encrypted);
        } catch (Exception e) {
            throw new SecureStorageException("load failed", e);
        }
    }

    private static void saveEncrypted(Context context, byte[] newData) throws SecureStorageException {
        AppLog.debug("SimpleWeakStorage", "saving to file.");
        try {
            byte[] encrypted = keyStore.encrypt(newData);
            FileUtils.writeByteArrayToFile(getStoredFile(context), encrypted);
        } catch (Exception e) {
            throw new SecureStorageException("Save failed", e);
        }
    }

    @Override
    public synchronized byte[] readData() throws SecureStorageException {
        AppLog.debug("SimpleWeakStorage", "load called");
        if (storedFileExists(context)) {
            return loadDecrypted(context);
        }
        return null;
    }

    @Override
    public synchronized void writeData(byte[] json) throws SecureStorageException {
        AppLog.debug("SimpleWeakStorage", "save called");
        // A null argument deletes the file, so a later readData returns null; an empty array is
        // still encrypted and written.
        if (json == null) {
            deleteStoredFile(context);
        } else {
            saveEncrypted(context, json);
        }
    }
}
