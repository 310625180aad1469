/*
 * Appends formatted log lines to files/logs/capsule.log without making callers wait on disk IO.
 * log builds each line on the calling thread, increments pendingCount and posts the write to a
 * single lazily started HandlerThread. writeLogLine runs there and decrements the count in a
 * finally block, so pendingCount tracks queued writes and caps the backlog at 1000. appendLine
 * rotates the logs before the current file would pass 1 MB, keeping at most two older files.
 */
package logging;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/** 将日志异步追加写入应用私有目录下的文件。 */
public abstract class FileLog {
    /**
     * Cached directory. It is volatile so a value set on one thread is visible to others, and it
     * is rebuilt whenever it no longer exists as a directory.
     */
    public static volatile File logDir;
    /** 日志写入线程，串行化文件 IO。 */
    public static final Lazy handler = LazyKt.lazy(FileLog::createLogHandler);
    public static final ThreadLocal dateFormat = ThreadLocal.withInitial(FileLog::createDateFormat);
    /** 排队中尚未写入的日志数。 */
    public static final AtomicInteger pendingCount = new AtomicInteger(0);

    public static SimpleDateFormat createDateFormat() {
        // SimpleDateFormat 非线程安全 — 每个线程独享一份。
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    }

    public static Handler createLogHandler() {
        HandlerThread thread = new HandlerThread("CapsuleFileLog");
        thread.start();
        return new Handler(thread.getLooper());
    }

    public static void log(Activity activity, String level, String tag, String message) {
        // 排队日志达到上限时直接丢弃本条日志。
        if (pendingCount.get() >= 1000) return;

        // Only the application context goes into the posted task, so a queued write does not keep
        // the activity alive.
        Context context = activity.getApplicationContext();
        String timestamp = ((SimpleDateFormat) dateFormat.get()).format(new Date());
        // Matching is case-insensitive. "WARNING" lowercases to "warning" and maps to W, while
        // unrecognised levels such as "info" or "fatal" become I.
        String shortLevel = switch (level.toLowerCase(Locale.ROOT)) {
            case "e", "error" -> "E";
            case "w", "warn", "warning" -> "W";
            case "d", "debug" -> "D";
            case "v", "verbose" -> "V";
            default -> "I";
        };
        String line = timestamp + " " + shortLevel + " " + tag + ": " + truncateMessage(message) + "\n";
        // The increment comes before the post, and the matching decrement in writeLogLine runs
        // even when the write fails.
        pendingCount.incrementAndGet();
        ((Handler) handler.getValue()).post(() -> writeLogLine(context, line));
    }

    public static void appendLine(Context context, String line) throws IOException {
        File dir;
        File cached = logDir;
        if (cached != null && cached.isDirectory()) {
            dir = cached;
        } else {
            dir = new File(context.getFilesDir(), "logs");
            //noinspection ResultOfMethodCallIgnored — 目录已存在也 OK
            dir.mkdirs();
            logDir = dir;
        }

        File file = new File(dir, "capsule.log");
        byte[] bytes = line.getBytes(Charsets.UTF_8);
        // 加入当前行后超过 1 MB 时先轮转。
        if (file.length() + bytes.length > 1048576) {
            rotateLogFiles(dir);
        }
        // Append mode creates capsule.log if rotation has just renamed it away.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(bytes);
        }
    }

    /** 在日志线程上写入一行，结束后减少排队计数。 */
    public static void writeLogLine(Context context, String line) {
        try {
            appendLine(context, line);
        } catch (Throwable t) {
            Log.w("Capsule", "file log write failed", t);
        } finally {
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Trace: at i=2, capsule.1.log replaces capsule.2.log; at i=1, capsule.log becomes
     * capsule.1.log. The previous capsule.2.log is discarded.
     */
    public static void rotateLogFiles(File dir) {
        // 保留 capsule.2.log、capsule.1.log、capsule.log（当前）；
        // 删除最老的文件并轮转编号。
        // 先从最老的开始，避免重命名覆盖。
        for (int i = 2; i > 0; i--) {
            File older;
            if (i == 1) {
                older = new File(dir, "capsule.log");
            } else {
                older = new File(dir, "capsule." + (i - 1) + ".log");
            }
            File newer = new File(dir, "capsule." + i + ".log");
            if (older.exists()) {
                if (newer.exists()) newer.delete();
                older.renameTo(newer);
            }
        }
    }

    /**
     * Example: a 5000-character message keeps its first 4096 UTF-16 units and gains the
     * "...(truncated)" suffix.
     */
    public static String truncateMessage(String message) {
        if (message.length() <= 4096) return message;
        return StringsKt.take(message, 4096) + "...(truncated)";
    }
}
