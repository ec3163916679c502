package com.pelvaro.worx.sdk;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The logging framework behind Logger: levels are Logger.LoggerLevel ordinals (OFF=0 ... DEBUG10=15),
 * targets are bits (FILE=1, CONSOLE=2). File output goes to rotated files under the app's files
 * directory, which zipLogFiles packs with what was added to the support bundle.
 */
public final class CtxLog {
    private static final int TARGET_FILE = 1;
    private static final int TARGET_CONSOLE = 2;

    private static boolean enabled;
    private static int level = 4;
    private static int targets = TARGET_CONSOLE;
    private static int maxFileSize = 1024 * 1024;
    private static int maxFileCount = 2;
    private static File logDir;
    private static final Map<String, String> attributes = new LinkedHashMap<>();
    private static final List<File> bundleFiles = new ArrayList<>();
    private static final Map<String, byte[]> bundleContents = new LinkedHashMap<>();

    private CtxLog() {
    }

    public static synchronized void initialize(Context context, boolean enable) {
        logDir = new File(context.getFilesDir(), "logs");
        logDir.mkdirs();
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

    public static synchronized void setMaxFileSize(int size) {
        maxFileSize = size;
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
        bundleContents.put(contentIdent, content);
    }

    public static void Critical(String tag, String msg) { Debug(tag, 1, msg); }
    public static void Critical(String tag, String msg, Throwable tr) { Debug(tag, 1, msg, tr); }
    public static void Error(String tag, String msg) { Debug(tag, 2, msg); }
    public static void Error(String tag, String msg, Throwable tr) { Debug(tag, 2, msg, tr); }
    public static void Warning(String tag, String msg) { Debug(tag, 3, msg); }
    public static void Warning(String tag, String msg, Throwable tr) { Debug(tag, 3, msg, tr); }
    public static void Info(String tag, String msg) { Debug(tag, 4, msg); }
    public static void Info(String tag, String msg, Throwable tr) { Debug(tag, 4, msg, tr); }
    public static void Detail(String tag, String msg) { Debug(tag, 5, msg); }
    public static void Detail(String tag, String msg, Throwable tr) { Debug(tag, 5, msg, tr); }
    public static void Debug1(String tag, String msg) { Debug(tag, 6, msg); }
    public static void Debug1(String tag, String msg, Throwable tr) { Debug(tag, 6, msg, tr); }
    public static void Debug2(String tag, String msg) { Debug(tag, 7, msg); }
    public static void Debug2(String tag, String msg, Throwable tr) { Debug(tag, 7, msg, tr); }
    public static void Debug3(String tag, String msg) { Debug(tag, 8, msg); }
    public static void Debug3(String tag, String msg, Throwable tr) { Debug(tag, 8, msg, tr); }
    public static void Debug4(String tag, String msg) { Debug(tag, 9, msg); }
    public static void Debug4(String tag, String msg, Throwable tr) { Debug(tag, 9, msg, tr); }
    public static void Debug5(String tag, String msg) { Debug(tag, 10, msg); }
    public static void Debug5(String tag, String msg, Throwable tr) { Debug(tag, 10, msg, tr); }
    public static void Debug6(String tag, String msg) { Debug(tag, 11, msg); }
    public static void Debug6(String tag, String msg, Throwable tr) { Debug(tag, 11, msg, tr); }
    public static void Debug7(String tag, String msg) { Debug(tag, 12, msg); }
    public static void Debug7(String tag, String msg, Throwable tr) { Debug(tag, 12, msg, tr); }
    public static void Debug8(String tag, String msg) { Debug(tag, 13, msg); }
    public static void Debug8(String tag, String msg, Throwable tr) { Debug(tag, 13, msg, tr); }
    public static void Debug9(String tag, String msg) { Debug(tag, 14, msg); }
    public static void Debug9(String tag, String msg, Throwable tr) { Debug(tag, 14, msg, tr); }
    public static void Debug10(String tag, String msg) { Debug(tag, 15, msg); }
    public static void Debug10(String tag, String msg, Throwable tr) { Debug(tag, 15, msg, tr); }

    public static void Debug(String tag, int priority, String msg) {
        Debug(tag, priority, msg, null);
    }

    /** Writes msg when logging is enabled and priority is within the level (lower is more severe). */
    public static synchronized void Debug(String tag, int priority, String msg, Throwable tr) {
        if (!enabled || priority > level || priority <= 0) {
            return;
        }
        String text = tr == null ? msg : msg + "\n" + Log.getStackTraceString(tr);
        if ((targets & TARGET_CONSOLE) != 0) {
            Log.println(priority <= 2 ? Log.ERROR : priority == 3 ? Log.WARN : priority == 4 ? Log.INFO : Log.DEBUG, tag, text);
        }
        if ((targets & TARGET_FILE) != 0 && logDir != null) {
            writeToFile(tag + ": " + text + "\n");
        }
    }

    private static void writeToFile(String line) {
        File current = new File(logDir, "log0.txt");
        if (current.length() + line.length() > maxFileSize) {
            // Shift log0 -> log1 ... dropping the oldest beyond maxFileCount.
            for (int i = Math.max(maxFileCount, 1) - 1; i > 0; i--) {
                File from = new File(logDir, "log" + (i - 1) + ".txt");
                if (from.exists()) {
                    from.renameTo(new File(logDir, "log" + i + ".txt"));
                }
            }
            current.delete();
        }
        try (Writer w = new FileWriter(current, true)) {
            w.write(line);
        } catch (IOException e) {
            Log.w("CtxLog", "log file write failed", e);
        }
    }

    private static File[] logFiles() {
        File[] files = logDir == null ? null : logDir.listFiles((d, n) -> n.startsWith("log") && n.endsWith(".txt"));
        return files == null ? new File[0] : files;
    }

    public static synchronized void clearLogs() {
        for (File f : logFiles()) {
            f.delete();
        }
    }

    /** Zips the log files, the attributes and the support bundle additions; null on error. */
    public static synchronized File zipLogFiles() {
        if (logDir == null) {
            return null;
        }
        File zip = new File(logDir.getParentFile(), "logs.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File f : logFiles()) {
                addFile(out, f);
            }
            for (File f : bundleFiles) {
                if (f.exists()) {
                    addFile(out, f);
                }
            }
            for (Map.Entry<String, byte[]> e : bundleContents.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                out.write(e.getValue());
                out.closeEntry();
            }
            out.putNextEntry(new ZipEntry("attributes.txt"));
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            out.write(sb.toString().getBytes("UTF-8"));
            out.closeEntry();
            return zip;
        } catch (IOException e) {
            Log.w("CtxLog", "zip failed", e);
            return null;
        }
    }

    private static void addFile(ZipOutputStream out, File f) throws IOException {
        out.putNextEntry(new ZipEntry(f.getName()));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        out.closeEntry();
    }
}
