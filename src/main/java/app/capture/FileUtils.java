/*
 * Helpers that rewrite capture paths into the form reported to listeners and read a file's
 * extension.
 */
package app.capture;

import android.os.Environment;

import java.util.regex.Pattern;
import org.apache.commons.io.FilenameUtils;

class FileUtils {
    private static Pattern fileExtensionPattern = Pattern.compile("[^\\s]+(\\.\\w+)$");

    /**
     * Replaces the first match of the external storage root, used as a regex, with /mnt/sdcard, so
     * <root>/a.jpg becomes /mnt/sdcard/a.jpg; null passes through as null.
     */
    static String toSdcardPath(String path) {
        return path != null ? path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard") : null;
    }

    static String getFileExtension(String path) {
        return FilenameUtils.getExtension(path);
    }

}
