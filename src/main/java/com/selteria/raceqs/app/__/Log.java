/*
 * Drop-in replacement for android.util.Log with the same method shapes. Every message goes to
 * logcat and is appended as a tab-separated row to a file under App.getDir() plus the folder set
 * by init. Error and assert messages are also reported to Crashlytics, with an exception built
 * from the tag and message when none is given. A file is named by the time it was opened and ends
 * in ".csv.tmp" while it is being written. close renames it without ".tmp", and split closes the
 * current file and starts a new one. Call init before the first message, since open builds the
 * folder path from dir.
 */
package com.selteria.raceqs.app.__;

import com.crashlytics.android.Crashlytics;
import com.selteria.raceqs.app.App;
import com.selteria.raceqs.app.utils.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;

public class Log {

    static final String HEADER = "Timestamp\tCategory\tSource\tData\n";
    static final String ROW_FORMAT = "%s\t%s\t%s\t%s\n";
    /**
     * Indexed by android.util.Log priority, where VERBOSE is 2 and ASSERT is 7, so slots 0 and 1
     * are blank. For example, INFO (4) is written as "I".
     */
    static final String[] priorities = { "", "", "V", "D", "I", "W", "E", "A" };
    /**
     * SimpleDateFormat is not thread-safe. Here it is used only inside open, which runs only under
     * the synchronized println or split.
     */
    static final SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss");

    static String dir;
    static FileWriter writer;
    static String fullFilePath;

    public static void init(String dir) {
        Log.dir = dir;
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return println(android.util.Log.DEBUG, tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return println(android.util.Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ERROR, tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return println(android.util.Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return println(android.util.Log.INFO, tag, msg, tr);
    }

    public static int println(int priority, String tag, String msg) {
        return println(priority, tag, msg, null);
    }

    public static int v(String tag, String msg) {
        return println(android.util.Log.VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        return println(android.util.Log.VERBOSE, tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        return println(android.util.Log.WARN, tag, "", tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println(android.util.Log.WARN, tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    public static int wtf(String tag, Throwable tr) {
        return println(android.util.Log.ASSERT, tag, "", tr);
    }

    public static int wtf(String tag, String msg) {
        return println(android.util.Log.ASSERT, tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return println(android.util.Log.ASSERT, tag, msg, tr);
    }

    /**
     * Synchronized so rows from different threads never interleave and the shared writer is never
     * used by two threads at once.
     */
    public synchronized static int println(int priority, String tag, String msg, Throwable tr) {
        if (tr != null) {
            // The stack trace is appended below the message, so it also reaches logcat and the
            // file.
            msg = String.format("%s:\n%s", msg, android.util.Log.getStackTraceString(tr));
        }

        if (priority == android.util.Log.ERROR || priority == android.util.Log.ASSERT) {
            // Crashlytics needs a Throwable. For example, e("Net", "timeout") sends an Exception
            // with the message "Net: timeout".
            if (tr == null) {
                tr = new Exception(String.format("%s: %s", tag, msg));
            }

            Crashlytics.logException(tr);
        }

        int result = android.util.Log.println(priority, tag, msg);

        write(priority, tag, msg);

        return result;
    }

    static void write(int priority, String tag, String msg) {
        // The file is opened lazily on the first message.
        if (writer == null) { open(); }

        try {
            // "%" is escaped first, so the "%0A" and "%09" added next are not escaped again. For
            // example, "50%" then a newline becomes "50%25%0A". Without these escapes, one message
            // could break into several rows or columns.
            msg = msg.replaceAll("%", "%25").replaceAll("\n", "%0A").replaceAll("\t", "%09");

            // A priority outside 0 to 7 throws an index error here. The catch below handles it,
            // and the row is skipped.
            msg = String.format(ROW_FORMAT, DateUtil.getFormattedDate(System.currentTimeMillis()), priorities[priority], tag, msg);

            writer.write(msg);
            // Flushing after every row keeps the file complete up to the last message if the
            // process dies.
            writer.flush();
        }
        catch (Exception ex) {
            // Failures go to android.util.Log directly, because going through this class would
            // call write again.
            android.util.Log.e("Log", "Write", ex);

            Crashlytics.logException(ex);
        }
    }

    /**
     * Synchronized with println, so no row can be written between the close and the open.
     */
    public synchronized static void split() {
        close();
        open();
    }

    static void open() {
        try {
            String path = App.getDir() + dir;

            new File(path).mkdirs();

            // The name follows the pattern yyyy-MM-dd_HH.mm.ss followed by ".csv.tmp". The ".tmp"
            // suffix marks a file that is still open.
            fullFilePath = path + filenameFormat.format(System.currentTimeMillis()) + ".csv.tmp";
            writer = new FileWriter(fullFilePath);

            writer.append(HEADER);
        }
        catch (Exception ex) {
            // If the first open fails, writer stays null, so the next message tries to open the
            // file again.
            android.util.Log.e("Log", "Start", ex);

            Crashlytics.logException(ex);
        }
    }

    static void close() {
        try {
            writer.close();

            File file = new File(fullFilePath);
            // Dropping ".tmp" marks the file as finished with a ".csv" name.
            file.renameTo(new File(fullFilePath.replace(".tmp", "")));
        }
        catch (Exception ex) {
            android.util.Log.e("Log", "Stop", ex);

            Crashlytics.logException(ex);
        }
    }

    /**
     * Returns the path of the file currently being written, which still ends in ".tmp", or null
     * before the first open.
     */
    public static String getFullFilePath() {
        return fullFilePath;
    }
}
