/*
 * Routes file operations on a path either to java.io.File or to a DocumentFile tree, depending on
 * whether the path's third slash-separated segment is a key in the static rootDocFiles map.
 * External operations walk from that registered root one segment at a time through
 * getReqExtStorageFSHandle, which can create missing directories on the way. External deletes and
 * renames then poll the old path through java.io.File until it disappears or the timeout runs out.
 * If rootDocFiles has no matching key, a path is handled as internal.
 */
package com.pelvaro.client.module.vd.cdm;

import android.net.Uri;
import android.util.ArrayMap;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging2.Logger2;

import androidx.documentfile.provider.DocumentFile;

public class CDMUtils implements ICDMUtils {
    private static final String TAG = "CDMUtils";
    /**
     * Milliseconds checkFileExists waits for a deleted or renamed path to vanish; it polls every
     * 500 ms, so at most 40 sleeps.
     */
    private static final int TIMEOUT_DELETE_RENAME = 20000;
    /**
     * Static, so every instance shares it: keys are mount-point segments (element 2 of
     * path.split("/")), and a key's presence is what makes a path external storage.
     */
    private static Map<String, DocumentFile> rootDocFiles = new ArrayMap<>();

    /**
     * Returns the live map, not a copy, so entries put through it change how all instances
     * classify paths.
     */
    public static Map<String, DocumentFile> getRootDocFiles() {
        return rootDocFiles;
    }

    @Override
    public boolean createDirectory(String path) {
        // An existing entry also counts as success, since createFileInExternalStorage returns the
        // URI of a child that is already present.
        if (getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            return createFileInExternalStorage(path, true) != null;
        } else {
            return (new File(path)).mkdir();
        }
    }

    @Override
    public boolean canWrite(String path) {
        if (path != null && getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            DocumentFile file = getReqExtStorageFSHandle(path, CDMFileOperation.WRITE);
            return file != null && file.canWrite();
        } else {
            return (new File(path)).canWrite();
        }
    }

    @Override
    public boolean canRead(String path) {
        if (getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            DocumentFile file = getReqExtStorageFSHandle(path, CDMFileOperation.WRITE);
            return file != null && file.canRead();
        } else {
            return (new File(path)).canRead();
        }

    }


    @Override
    public boolean deleteFile(String path) {
        if (getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            return deleteFileInExternalStorage(path);
        } else {
            return (new File(path)).delete();
        }
    }

    @Override
    public Uri createFile(String path) throws IOException {
        // Takes the DocumentFile route for every path, with no storage-type check; if the file
        // already exists, its URI is returned instead of a new one.
        Uri uri = createFileInExternalStorage(path, false);
        if (uri != null) {
            return uri;
        } else {
            throw new IOException("Unable to create file");
        }
    }

    @Override
    public boolean deleteDirectory(String path) {
        if (getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            return deleteFileInExternalStorage(path);
        } else {
            return (new File(path)).delete();
        }
    }

    @Override
    public boolean renameFile(String path, String newpath) {
        if (getStorageType(path) == StorageType.EXTERNAL_STORAGE) {
            // Only newpath's last segment is used, so the document is renamed inside its current
            // parent.
            return renameFileInExternalStorage(path, new File(newpath));
        } else {
            return (new File(path)).renameTo(new File(newpath));
        }
    }

    public enum StorageType {
        INTERNAL_STORAGE,
        EXTERNAL_STORAGE
    }

    Uri getDocumentUri(String path) {
        Uri uri = null;
        switch (getStorageType(path)) {
            case EXTERNAL_STORAGE:
                DocumentFile requiredFile = getReqExtStorageFSHandle(path, CDMFileOperation.WRITE);
                uri = requiredFile != null ? requiredFile.getUri() : null;
                break;
            default:
                uri = null;
                break;
        }
        return uri;
    }

    /**
     * Example: "/storage/sd1/docs/a.txt" splits to ["", "storage", "sd1", "docs", "a.txt"], so
     * "sd1" is looked up; a path with fewer than three segments looks up the key "internal".
     */
    StorageType getStorageType(String path) {
        String mountPoint = "internal";
        if (path.split("/").length >= 3) {
            mountPoint = path.split("/")[2];
        }
        if (rootDocFiles.containsKey(mountPoint)) {
            return StorageType.EXTERNAL_STORAGE;
        }
        return StorageType.INTERNAL_STORAGE;
    }

    private Uri createFileInExternalStorage(String path, boolean isDir) {
        Uri uri = null;
        File file = new File(path);
        // The CREATE walk makes any missing ancestor directories before the child itself is
        // created.
        DocumentFile parent = getReqExtStorageFSHandle(file.getParent(), CDMFileOperation.CREATE);
        DocumentFile documentFile = null;
        if (parent != null) {
            documentFile = parent.findFile(file.getName());
            if (documentFile != null) {
                return documentFile.getUri();
            }
            if (isDir) {
                documentFile = parent.createDirectory(file.getName());
            } else {
                String mimeType = getMimeType(path);
                documentFile = parent.createFile(mimeType, file.getName());
            }
            uri = documentFile != null ? documentFile.getUri() : null;
        }
        return uri;
    }

    private boolean deleteFileInExternalStorage(String path) {
        DocumentFile file = getReqExtStorageFSHandle(path, CDMFileOperation.DELETE);
        if (file != null) {
            boolean isDeleted = file.delete();
            if (isDeleted) {
                // DocumentFile.delete succeeding is not enough: the result is whether java.io.File
                // stops seeing the path within the timeout.
                return checkFileExists(path, TIMEOUT_DELETE_RENAME);
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean renameFileInExternalStorage(String oldPath, File newFile) {
        DocumentFile file = getReqExtStorageFSHandle(oldPath, CDMFileOperation.RENAME);
        if (file != null) {
            boolean isRenamed = file.renameTo(newFile.getName());
            if (isRenamed) {
                // Success means the old path no longer exists; the new name is not checked.
                return checkFileExists(oldPath, TIMEOUT_DELETE_RENAME);
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns true once the path is absent; while it still exists it sleeps in 500 ms steps until
     * timeout is used up, then reports the final existence check.
     */
    private boolean checkFileExists(String path, int timeout) {
        AtomicBoolean exists = new AtomicBoolean(true);
        File file = new File(path);
        while (file.exists() && exists.get() && timeout > 0) {
            try {
                Thread.sleep(500);
                timeout -= 500;
            } catch (InterruptedException ex) {
                Logger2.logError(TAG, "Error message : " + Logger2.formatException(ex));
            }
            exists.set(file.exists());
        }
        return !file.exists();
    }

    private DocumentFile getReqExtStorageFSHandle(String path, CDMFileOperation operation) {
        // Segments from index 3 onward are walked below the mount root; for
        // "/storage/sd1/docs/a.txt" that is "docs" then "a.txt", and a three-segment path returns
        // the root itself.
        String[] dirHierarchy = path.split("/");
        String mountPoint = "internal";
        DocumentFile mountPointDoc = null;
        DocumentFile parent;
        DocumentFile curr = null;
        if (dirHierarchy.length >= 3) {
            mountPoint = dirHierarchy[2];
        }
        int currDepth = 3;
        // paths ending in the .android_secure folder are not handled
        if (rootDocFiles.containsKey(mountPoint) && !path.endsWith(".android_secure")) {
            mountPointDoc = rootDocFiles.get(mountPoint);

            if (mountPointDoc == null) {
                return null;
            }
            parent = mountPointDoc;
            while (currDepth < dirHierarchy.length) {
                curr = parent.findFile(dirHierarchy[currDepth]);
                // CREATE makes each missing segment a directory, which is why
                // createFileInExternalStorage passes the parent path here.
                if (operation == CDMFileOperation.CREATE) {
                    if (curr == null) {
                        curr = parent.createDirectory(dirHierarchy[currDepth]);
                    }
                } else if (curr == null || (!curr.isDirectory() && currDepth != dirHierarchy.length - 1)) {
                    return null;
                }
                parent = curr;
                currDepth++;
            }
            return parent;
        } else {
            return null;
        }
    }

    private static String getMimeType(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    public enum CDMFileOperation {
        CREATE,
        WRITE,
        DELETE,
        RENAME

    }
}
