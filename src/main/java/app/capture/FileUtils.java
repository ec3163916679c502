package app.capture;

import android.os.Environment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileUtils {
    private static Pattern fileExtensionPattern = Pattern.compile("[^\\s]+(\\.\\w+)$");

    /**
     * Replaces the external storage root with /mnt/sdcard. replaceFirst reads the root as a
     * regular expression. A null path returns null.
     */
    static String toSdcardPath(String path) {
        return path != null ? path.replaceFirst(Environment.getExternalStorageDirectory().getPath(), "/mnt/sdcard") : null;
    }

    /** The extension with its leading dot (".mp3"), as the capture callers compare and name files; null when there is none. */
    public static String getFileExtension(String path) {
        Matcher matcher = fileExtensionPattern.matcher(path == null ? "" : path);
        return matcher.matches() ? matcher.group(1) : null;
    }

}
