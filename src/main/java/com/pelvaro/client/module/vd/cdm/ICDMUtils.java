package com.pelvaro.client.module.vd.cdm;

import android.net.Uri;

import java.io.IOException;

public interface ICDMUtils {

    boolean canRead(String path);
    boolean canWrite(String path);
    boolean createDirectory(String path);
    Uri createFile(String path) throws IOException;

    /**
     * Deletes the file or directory denoted by this file.
     * @return true if the file or directory is deleted, false otherwise
     */
    boolean deleteDirectory(String path);

    /**
     * Deletes the file or directory denoted by this file.
     *
     * @return true if the file or directory is deleted, false otherwise
     */
    boolean deleteFile(String path);

    /**
     * Rename file
     *
     * @param oldpath file current pathname
     * @param newpath file new pathname
     * @return true if rename succeeded, false otherwise
     */
    boolean renameFile(String oldpath, String newpath);
}
