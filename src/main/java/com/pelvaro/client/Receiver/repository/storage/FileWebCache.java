package com.pelvaro.client.Receiver.repository.storage;

import android.os.Build;

import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFileIndex;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Process-wide singleton; files live under per-store subdirectories named by store.getKey(), one
 * tree for cached documents and one for Ajax files.
 */
public class FileWebCache implements CachedFileStore {

    private final File cacheDir;
    private final File ajaxDir;

    /**
     * Directories go through the commons-io helper; single files use Files.delete on API 26 and
     * later, which throws, and File.delete before that, which returns false. Failures are only
     * logged.
     */
    private void deleteRecursively(File f) {
        if (f == null) {
            return;
        }
        if (f.isDirectory()) {
            try {
                FileUtils.deleteDirectory(f);
            } catch (IOException x) {
                AppLog.error("WebStorage", AppLog.getStackTrace(x));
            }
        } else {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    Files.delete(f.getAbsoluteFile().toPath());
                } else {
                    if(!f.delete()) {
                        AppLog.info("WebStorage", "Failed to delete:" + f.getAbsolutePath());
                    }
                }
            } catch (Exception e) {
                AppLog.info("WebStorage", "Failed to delete file");
            }
        }
    }

    public static CachedFileStore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on first getInstance() call, with class initialisation
     * giving thread safety.
     */
    private static class InstanceHolder {
        private static final FileWebCache INSTANCE = new FileWebCache();
    }

    private FileWebCache() {
        cacheDir = com.pelvaro.client.Receiver.util.AndroidUtil.getWebCacheDir();
        ajaxDir = AndroidUtil.getAjaxCacheDir();
    }

    /**
     * Canonical paths resolve "..", symlinks and redundant separators. Appending the separator
     * stops "/a/store1x" passing as inside "/a/store1"; the directory itself is not counted as
     * inside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void updateStoreDocuments(Store store, CachedFileIndex cachedFileIndex) {
        if (store instanceof StoreFrontStore) {
            ((StoreFrontStore) store).setSessionInfo(cachedFileIndex);
        }
    }

    /**
     * Write errors are logged and the method returns without setting the cached path.
     */
    @Override
    public void saveFile(Store store, CachedFile cachedFileInfo, InputStream inputStream) {
        File dir = new File(cacheDir, store.getKey());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, cachedFileInfo.getServerPath());
        // Server paths come from outside, so a path like "../other/x" must not escape the store
        // directory.
        if (!isInsideDir(dir, file)) {
            AppLog.warn("WebStorage", "Cached file path outside store directory");
            return;
        }
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fout = null;
        // Copies in 1024-byte chunks; read() returns -1 at end of stream.
        byte[] bytes = new byte[1024];

        try {
            // write the inputStream to a FileOutputStream
            fout = new FileOutputStream(file);

            int c;
            while(-1 != (c = inputStream.read(bytes))){
                fout.write(bytes, 0, c);
            }
        } catch (IOException e) {
            AppLog.error("WebStorage", AppLog.getStackTrace(e));
            return;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    AppLog.error("WebStorage", AppLog.getStackTrace(e));
                }
            }
        }
        cachedFileInfo.setCachedPath(file.getAbsolutePath());
        AppLog.info("WebStorage", "Cached File Saved" + cachedFileInfo.toString());
    }

    @Override
    public String saveAjaxFile(Store store, String filename, InputStream inputStream) {
        File dir = new File(ajaxDir, store.getKey());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, filename);
        if (!isInsideDir(dir, file)) {
            AppLog.warn("WebStorage", "Ajax file path outside store directory");
            return null;
        }
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fout = null;

        // Checked after the directories are created, so a null stream still leaves them on disk.
        if (inputStream == null) {
            AppLog.warn("WebStorage", "inputStream is null");
            return null;
        }

        try {
            // write the inputStream to a FileOutputStream
            fout = new FileOutputStream(file);
            IOUtils.copy(inputStream, fout);
        } catch (IOException e) {
            AppLog.error("WebStorage", AppLog.getStackTrace(e));
            return null;
        } finally {
            if (fout != null) {
                IOUtils.closeQuietly(fout);
            }
            // The input stream is closed here on every path after the check, unlike saveFile,
            // which leaves it to the caller.
            IOUtils.closeQuietly(inputStream);
        }
        AppLog.info("WebStorage", "Ajax File Saved " + filename + " : " + file.toString());
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Checks every index entry; on the first unparsable line or missing file the whole store
     * directory is deleted. The store's session info is always reset, to an empty index when
     * nothing was restored.
     */
    @Override
    public void restoreCache(Store store) {
        File dir = new File(cacheDir, store.getKey());
        CachedFileIndex cachedFileIndex = new CachedFileIndex();

        if (dir.exists() && dir.isDirectory()) {
            AppLog.info("WebStorage", "Found store directory:" + store.getKey());

            File file = new File(dir, cachedFileIndex.getIndexFileName());
            if (file.exists() && file.isFile()) {
                AppLog.info("WebStorage", "Index file found:" + file.toString());
                BufferedReader br = null;

                try {
                    br = new BufferedReader(new FileReader(file));
                    String fileEntry;
                    while ((fileEntry = br.readLine()) != null) {
                        CachedFile cachedFile = cachedFileIndex.parseCachedFile(fileEntry);
                        if (cachedFile == null) {
                            throw new IOException("cannot add file to cache");
                        } else {
                            File cachedFileObject = new File(cachedFile.getCachedPath());
                            if (cachedFileObject.exists() && cachedFileObject.isFile()) {
                                AppLog.info("WebStorage", "found cached Filed:" + cachedFile.toString());
                            } else {
                                // Tests the index file, not the cached file, so it always logs
                                // "incorrect" here.
                                if(file.exists()) {
                                    AppLog.warn("WebStorage", "cachedFile incorrect:" + fileEntry);
                                } else {
                                    AppLog.warn("WebStorage", "cachedFile do not exists:" + fileEntry);
                                }
                                throw new IOException("cachedFile error" + fileEntry);
                            }
                        }
                    }
                } catch (IOException e) {
                    AppLog.error("WebStorage", AppLog.getStackTrace(e));
                    deleteRecursively(dir);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            AppLog.error("WebStorage", AppLog.getStackTrace(e));
                        }
                    }
                }
            } else {
                if(file.exists()) {
                    AppLog.warn("WebStorage", "index file incorrect:" + file.toString());
                } else {
                    AppLog.warn("WebStorage", "index file do not exists");
                }
                deleteRecursively(dir);
            }
        } else {
            if(dir.exists()) {
                AppLog.warn("WebStorage", "store dir incorrect:" + dir.toString());
            } else {
                AppLog.warn("WebStorage", "store dir do not exists");
            }
        }

        updateStoreDocuments(store, cachedFileIndex);
    }

    @Override
    public String getAjaxFileUrl(Store store, String fileName) {
        String url = null;

        File dir = new File(ajaxDir, store.getKey());
        if (dir.exists()) {
            url = "";
            File file = new File(dir, fileName);
            if (file.exists()) {
                url = "file://" + file.getAbsolutePath();
            }
        }
        return url;
    }

    @Override
    public void saveFileFromString(Store store, CachedFile cachedFileInfo, String data) {
       File dir = new File(cacheDir, store.getKey());
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(dir, cachedFileInfo.getServerPath());
        if (!isInsideDir(dir, file)) {
            AppLog.warn("WebStorage", "Cached file path outside store directory");
            return;
        }
        File parent = file.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        FileOutputStream fout = null;

        try {
            // write the string data to a FileOutputStream
            fout = new FileOutputStream(file);

            // Writes in the platform default charset.
            fout.write(data.getBytes());
        } catch (IOException e) {
            AppLog.error("WebStorage", AppLog.getStackTrace(e));
            return;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    AppLog.error("WebStorage", AppLog.getStackTrace(e));
                }
            }
        }
        cachedFileInfo.setCachedPath(file.getAbsolutePath());
        AppLog.info("WebStorage", "Cached File Saved" + cachedFileInfo.toString());
    }
}
