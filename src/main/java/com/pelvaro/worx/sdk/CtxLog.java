/*
 * Keeps every setting and all bundle data in static fields that only synchronized methods change.
 * initialize must run first with the app context: until then no file is written, clearLogs does
 * nothing and zipLogFiles returns null, and nothing at all is written while enabled is false. Each
 * level wrapper such as Info or Debug3 forwards a fixed level to Debug, which filters with
 * isLogged, prints to logcat and appends a timestamped line to the files as targets asks.
 */
package com.pelvaro.worx.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The SDK's log sink. Levels are the Logger.LoggerLevel ordinals (0 OFF, 1 CRITICAL ... 15
 * DEBUG10): a message is written when logging is enabled and its level is at most the set level.
 * Targets are bits: 1 writes to rotating files (maxFileCount files of maxFileSize MB each, in the
 * app's files/logs folder), 2 writes to android.util.Log. zipLogFiles gathers the files, the
 * attributes and what was added to the support bundle into one zip.
 */
public final class CtxLog {

    /**
     * Bits of targets: setTargets(3) writes to both, 0 to neither.
     */
    public static final int TARGET_FILE = 1;
    public static final int TARGET_CONSOLE = 2;

    private static final String[] LEVEL_NAMES = {"OFF", "CRITICAL", "ERROR", "WARNING", "INFO",
            "DETAIL", "DEBUG1", "DEBUG2", "DEBUG3", "DEBUG4", "DEBUG5", "DEBUG6", "DEBUG7", "DEBUG8",
            "DEBUG9", "DEBUG10"};

    private static Context context;
    private static boolean enabled;
    /**
     * Default 4 (INFO): Info and above are written, Detail and the DEBUG levels are dropped until
     * setLevel raises it.
     */
    private static int level = 4;
    private static int targets = TARGET_CONSOLE;
    /**
     * In megabytes; appendToFile compares it in bytes, 2 meaning 2097152.
     */
    private static int maxFileSize = 2;
    private static int maxFileCount = 4;
    /**
     * Insertion-ordered, so attributes.txt lists names in the order first set; setting a name
     * again replaces its value in place.
     */
    private static final Map<String, String> attributes = new LinkedHashMap<>();
    /**
     * Zipped under each file's own name; the same file twice, or one named like a log file, gives
     * a duplicate zip entry, which fails the whole zip.
     */
    private static final List<File> bundleFiles = new ArrayList<>();
    /**
     * The identifier becomes the entry name, and the same identifier replaces earlier content;
     * zipLogFiles also keeps attributes.txt here.
     */
    private static final Map<String, byte[]> bundleContent = new LinkedHashMap<>();

    private CtxLog() {
    }

    public static synchronized void initialize(Context appContext, boolean enable) {
        context = appContext;
        enabled = enable;
    }

    public static synchronized void enable(boolean enable) {
        enabled = enable;
    }

    public static synchronized boolean isEnabled() {
        return enabled;
    }

    public static synchronized void setLevel(int newLevel) {
        level = newLevel;
    }

    public static synchronized int getLevel() {
        return level;
    }

    public static synchronized void setTargets(int newTargets) {
        targets = newTargets;
    }

    public static synchronized int getTargets() {
        return targets;
    }

    public static synchronized void setMaxFileSize(int megabytes) {
        maxFileSize = megabytes;
    }

    public static synchronized int getMaxFileSize() {
        return maxFileSize;
    }

    public static synchronized void setMaxFileCount(int count) {
        maxFileCount = count;
    }

    public static synchronized int getMaxFileCount() {
        return maxFileCount;
    }

    public static synchronized void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public static synchronized void addToSupportBundle(File file) {
        bundleFiles.add(file);
    }

    public static synchronized void addToSupportBundle(String contentIdent, byte[] content) {
        bundleContent.put(contentIdent, content);
    }

    /** Whether a message of this level is written now. */
    private static boolean isLogged(int messageLevel) {
        // Level 0 is OFF and negative levels never pass, so setLevel(0) silences everything even
        // while enabled.
        return enabled && messageLevel > 0 && messageLevel <= level;
    }

    public static void Debug(String tag, int messageLevel, String msg) {
        Debug(tag, messageLevel, msg, null);
    }

    /**
     * Holds the class lock through the check, the rotation and the append, so lines from different
     * threads are written one at a time.
     */
    public static synchronized void Debug(String tag, int messageLevel, String msg, Throwable tr) {
        if (!isLogged(messageLevel)) {
            return;
        }
        // A null msg still gives the text null in either branch; a throwable adds its stack trace
        // on the next line.
        String text = tr == null ? String.valueOf(msg) : msg + "\n" + Log.getStackTraceString(tr);
        if ((targets & TARGET_CONSOLE) != 0) {
            Log.println(androidPriority(messageLevel), tag, text);
        }
        // The files folder needs the context, so before initialize only the console target works.
        if ((targets & TARGET_FILE) != 0 && context != null) {
            // The min clamps levels above 15: level 20, written after setLevel(20), is labelled
            // DEBUG10.
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + LEVEL_NAMES[Math.min(messageLevel, LEVEL_NAMES.length - 1)] + " " + tag
                    + ": " + text + "\n";
            appendToFile(line.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Maps 1 and 2 to ERROR, 3 to WARN, 4 to INFO, 5 to DEBUG and every level from 6 up to
     * VERBOSE.
     */
    private static int androidPriority(int messageLevel) {
        if (messageLevel <= 2) {
            return Log.ERROR;
        }
        if (messageLevel == 3) {
            return Log.WARN;
        }
        if (messageLevel == 4) {
            return Log.INFO;
        }
        return messageLevel == 5 ? Log.DEBUG : Log.VERBOSE;
    }

    private static File logDir() {
        return new File(context.getFilesDir(), "logs");
    }

    private static File logFile(int index) {
        return new File(logDir(), "ctxlog." + index + ".txt");
    }

    /** Appends to the current file; a full file moves down the row and the oldest is dropped. */
    private static void appendToFile(byte[] line) {
        File current = logFile(0);
        // Rotates before writing when this line would push ctxlog.0 past the limit: at 2 MB
        // (2097152 bytes) a 2097100-byte file and a 100-byte line rotate. The long factors keep
        // large sizes from overflowing int; a missing file has length 0.
        if (current.length() + line.length > maxFileSize * 1024L * 1024L) {
            // With maxFileCount 4, ctxlog.3 is deleted, then 2 goes to 3, 1 to 2 and 0 to 1,
            // counting down so each rename lands on a name just freed. With 1 or less the loop is
            // empty and ctxlog.0 itself is deleted.
            logFile(Math.max(maxFileCount - 1, 0)).delete();
            for (int i = maxFileCount - 2; i >= 0; i--) {
                logFile(i).renameTo(logFile(i + 1));
            }
        }
        // Creates the folder on the first write; after a rotation the append creates a fresh
        // ctxlog.0.
        logDir().mkdirs();
        try (OutputStream out = new FileOutputStream(current, true)) {
            out.write(line);
        } catch (IOException e) {
            // A failed write loses only this line; the failure goes to logcat, not back to the
            // caller.
            Log.w("CtxLog", "Could not write the log file: " + e.getMessage());
        }
    }

    public static synchronized void clearLogs() {
        // Deletes every file in the logs folder whatever its name, but keeps the folder, the
        // bundle files and the added content.
        File[] files = context == null ? null : logDir().listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The support bundle: the log files, the attributes and the added content, zipped. */
    public static synchronized File zipLogFiles() {
        if (context == null) {
            return null;
        }
        File zip = new File(context.getCacheDir(), "supportbundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            List<File> files = new ArrayList<>();
            // Oldest log first, ctxlog.3 down to ctxlog.0 with four files; indexes at or beyond
            // the current maxFileCount are left out.
            for (int i = maxFileCount - 1; i >= 0; i--) {
                if (logFile(i).exists()) {
                    files.add(logFile(i));
                }
            }
            files.addAll(bundleFiles);
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> attribute : attributes.entrySet()) {
                text.append(attribute.getKey()).append('=').append(attribute.getValue()).append('\n');
            }
            // Rebuilt on each call from the current attributes; as a key of bundleContent it stays
            // there, keeps its first place in the order and replaces any content added under that
            // name.
            bundleContent.put("attributes.txt", text.toString().getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, byte[]> content : bundleContent.entrySet()) {
                out.putNextEntry(new ZipEntry(content.getKey()));
                out.write(content.getValue());
                out.closeEntry();
            }
        } catch (IOException e) {
            // Any failure, such as a missing bundle file or a duplicate entry name, gives null
            // instead of a zip.
            Log.w("CtxLog", "Could not zip the logs: " + e.getMessage());
            return null;
        }
        return zip;
    }

    /**
     * Each wrapper passes a fixed level, 1 here up to 15 for Debug10, and goes through isLogged
     * like a direct Debug call.
     */
    public static void Critical(String tag, String msg) {
        Debug(tag, 1, msg);
    }

    public static void Critical(String tag, String msg, Throwable tr) {
        Debug(tag, 1, msg, tr);
    }

    public static void Error(String tag, String msg) {
        Debug(tag, 2, msg);
    }

    public static void Error(String tag, String msg, Throwable tr) {
        Debug(tag, 2, msg, tr);
    }

    public static void Warning(String tag, String msg) {
        Debug(tag, 3, msg);
    }

    public static void Warning(String tag, String msg, Throwable tr) {
        Debug(tag, 3, msg, tr);
    }

    public static void Info(String tag, String msg) {
        Debug(tag, 4, msg);
    }

    public static void Info(String tag, String msg, Throwable tr) {
        Debug(tag, 4, msg, tr);
    }

    public static void Detail(String tag, String msg) {
        Debug(tag, 5, msg);
    }

    public static void Detail(String tag, String msg, Throwable tr) {
        Debug(tag, 5, msg, tr);
    }

    public static void Debug1(String tag, String msg) {
        Debug(tag, 6, msg);
    }

    public static void Debug1(String tag, String msg, Throwable tr) {
        Debug(tag, 6, msg, tr);
    }

    public static void Debug2(String tag, String msg) {
        Debug(tag, 7, msg);
    }

    public static void Debug2(String tag, String msg, Throwable tr) {
        Debug(tag, 7, msg, tr);
    }

    public static void Debug3(String tag, String msg) {
        Debug(tag, 8, msg);
    }

    public static void Debug3(String tag, String msg, Throwable tr) {
        Debug(tag, 8, msg, tr);
    }

    public static void Debug4(String tag, String msg) {
        Debug(tag, 9, msg);
    }

    public static void Debug4(String tag, String msg, Throwable tr) {
        Debug(tag, 9, msg, tr);
    }

    public static void Debug5(String tag, String msg) {
        Debug(tag, 10, msg);
    }

    public static void Debug5(String tag, String msg, Throwable tr) {
        Debug(tag, 10, msg, tr);
    }

    public static void Debug6(String tag, String msg) {
        Debug(tag, 11, msg);
    }

    public static void Debug6(String tag, String msg, Throwable tr) {
        Debug(tag, 11, msg, tr);
    }

    public static void Debug7(String tag, String msg) {
        Debug(tag, 12, msg);
    }

    public static void Debug7(String tag, String msg, Throwable tr) {
        Debug(tag, 12, msg, tr);
    }

    public static void Debug8(String tag, String msg) {
        Debug(tag, 13, msg);
    }

    public static void Debug8(String tag, String msg, Throwable tr) {
        Debug(tag, 13, msg, tr);
    }

    public static void Debug9(String tag, String msg) {
        Debug(tag, 14, msg);
    }

    public static void Debug9(String tag, String msg, Throwable tr) {
        Debug(tag, 14, msg, tr);
    }

    /**
     * Level 15 is the last name in LEVEL_NAMES; it is written only when setLevel is 15 or more.
     */
    public static void Debug10(String tag, String msg) {
        Debug(tag, 15, msg);
    }

    public static void Debug10(String tag, String msg, Throwable tr) {
        Debug(tag, 15, msg, tr);
    }
}
