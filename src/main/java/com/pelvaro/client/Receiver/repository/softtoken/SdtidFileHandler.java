/*
 * An Activity that receives an intent whose data is a file: URI for an RSA token file. On a
 * background thread, it copies the file's bytes into a uniquely named temp file in the app cache.
 * It then starts RSATokenFileHandler with the cached file's URI and finishes itself. A source that
 * resolves inside the app's own data directory is refused, and any copy failure leaves the URI
 * null.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.client.Receiver.ui.activities.softtoken.RSATokenFileHandler;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;

/**
 * Activity which accepts an intent pointing to an rsa token file. The token file
 * is placed into Receiver's cache directory and is then further handled by {@link RSATokenFileHandler} 
 *
 */
public class SdtidFileHandler extends Activity {

    /**
     * Any URI is passed on unchanged, so after a failed copy the handler is started with null
     * data.
     */
    protected void launchTokenFileHandler(Uri cachedRsaTokenFileUri) {
        Intent intent = new Intent(this, RSATokenFileHandler.class);
        intent.setData(cachedRsaTokenFileUri);
        startActivity(intent);
    }

    /**
     * Returns null rather than throwing, because every failure is caught and logged below.
     */
    protected Uri copyToCache() {
        Uri uri = null;

        try {
            Uri fileUri = getIntent().getData();
            AppLog.debug("SdtidFileHandler", "Source RSA file path URI is: " + fileUri);
            // File(URI) accepts only hierarchical file: URIs; a content: URI throws here and the
            // method returns null.
            File sourceFile = new File(new URI(fileUri.toString()));
            AppLog.debug("SdtidFileHandler", "Source RSA file path File absolute path is: " + sourceFile.getAbsoluteFile());

            // Resolving symlinks and ".." segments first makes the data-directory check apply to
            // the real location of the file.
            File canonicalSource = sourceFile.getCanonicalFile();
            if (isInsideAppDataDir(canonicalSource)) {
                throw new IOException("Source RSA file is inside the application data directory: " + canonicalSource);
            }

            byte[] fileBytes = FileUtils.readFileToByteArray(canonicalSource);
            // createTempFile gives each import a distinct name, so repeated imports do not
            // overwrite one another in the cache.
            File tempFile = File.createTempFile("rsasoftoken", ".sdtid", getCacheDir());
            FileUtils.writeByteArrayToFile(tempFile, fileBytes);

            uri = Uri.fromFile(tempFile);
            AppLog.debug("SdtidFileHandler", "Cached RSA file path URI is: " + uri);
        } catch (Exception e) {
            uri = null;
            AppLog.error("SdtidFileHandler", "Failed to copy RSA file: " + e.getMessage());
            AppLog.error("SdtidFileHandler", AppLog.getStackTrace(e));
        }

        return uri;
    }

    private boolean isInsideAppDataDir(File canonicalFile) throws IOException {
        // The trailing separator stops a sibling path that shares the prefix, such as a directory
        // named app2 next to app, from matching.
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
        return canonicalFile.getPath().startsWith(dataDir);
    }

    private void startImport() {
        final Activity activity = this;

        // File reading and writing happen off the main thread, where onCreate runs.
        new Thread(() -> importAndFinish(activity)).start();
    }

    private void importAndFinish(Activity activity) {
        try {
            launchTokenFileHandler(copyToCache());
        } catch (Exception e) {
            AppLog.error("SdtidFileHandler", "SdtidFileHandler failed to import RSA Token file: " + e.getMessage());
            AppLog.error("SdtidFileHandler", AppLog.getStackTrace(e));
        } finally {
            // The activity finishes whether the import succeeded or not.
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startImport();
    }

}
