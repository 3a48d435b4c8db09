/*
 * Writes timestamped debug lines for each ride into its own file under the app's files directory,
 * and prunes the matching files down to the five newest. startNewRideLog picks a free file name
 * from the start time, creates the file and queues pruning. append queues a write to whichever
 * file was active when it was called, and stopRideLog stops further appends. Writes and pruning
 * run one after another in submission order on a single worker thread, off the caller's thread.
 * Failures reach logcat once, until the next startNewRideLog resets the flag.
 */
package ee.telvidor.app;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class TrackingDebugFileLogger {

    private static final String TAG = "MOTA_TRACK_DEBUG";
    private static final String LOG_DIR_NAME = "tracking-debug";
    private static final String LOG_FILE_PREFIX = "ride-track-";
    private static final String LOG_FILE_SUFFIX = ".log";
    /**
     * The count covers every file with this prefix and suffix, including the active one.
     */
    private static final int MAX_RETAINED_FILES = 5;

    private final Context appContext;
    private final File logDir;
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * volatile so that append and the getters, which do not take the lock, see the latest file.
     */
    private volatile File activeFile;
    private volatile boolean fileLoggingFailed = false;

    TrackingDebugFileLogger(Context context) {
        appContext = context.getApplicationContext();
        logDir = new File(appContext.getFilesDir(), LOG_DIR_NAME);
    }

    synchronized void startNewRideLog() {
        startNewRideLog(System.currentTimeMillis());
    }

    /**
     * If ride-track-<stamp>.log exists, the loop tries -1, -2 and so on until a name is free.
     * Resetting fileLoggingFailed lets each ride warn once more.
     */
    synchronized void startNewRideLog(long timestampMs) {
        fileLoggingFailed = false;
        if (!logDir.exists() && !logDir.mkdirs()) {
            warnOnce("tracking_debug_log_dir_create_failed", null);
            return;
        }
        String stamp = buildFileStamp(timestampMs);
        File nextFile = new File(logDir, LOG_FILE_PREFIX + stamp + LOG_FILE_SUFFIX);
        int collisionIndex = 1;
        while (nextFile.exists()) {
            nextFile = new File(
                logDir,
                LOG_FILE_PREFIX + stamp + "-" + collisionIndex + LOG_FILE_SUFFIX
            );
            collisionIndex++;
        }
        // Created now, so a ride started within the same second sees it before its first line is
        // written. This prune counts it as the newest file.
        try {
            // If creating the file fails, activeFile is still set, and each later write tries
            // again through FileWriter.
            nextFile.createNewFile();
        } catch (IOException ex) {
            warnOnce("tracking_debug_log_create_failed", ex);
        }
        activeFile = nextFile;
        pruneOldFilesAsync();
    }

    synchronized void stopRideLog() {
        activeFile = null;
    }

    String getActiveFilePath() {
        // The volatile field is read once, so the null check and the use see the same file.
        File file = activeFile;
        return file == null ? null : file.getAbsolutePath();
    }

    String getActiveFileName() {
        File file = activeFile;
        return file == null ? null : file.getName();
    }

    void append(String line) {
        File target = activeFile;
        if (target == null || line == null || line.isEmpty()) {
            return;
        }
        // The target is captured now, so lines queued before stopRideLog or before a new ride
        // still go to the earlier file.
        ioExecutor.execute(() -> appendNow(target, line));
    }

    private void appendNow(File target, String line) {
        try {
            if (!logDir.exists() && !logDir.mkdirs()) {
                warnOnce("tracking_debug_log_dir_missing", null);
                return;
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(target, true))) {
                // The stamp is the time of the write on the worker thread, not of the append call.
                writer.write(buildLineStamp(System.currentTimeMillis()));
                writer.write(" ");
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException ex) {
            warnOnce("tracking_debug_log_write_failed", ex);
        }
    }

    private void pruneOldFilesAsync() {
        ioExecutor.execute(() -> {
            File[] files = logDir.listFiles((dir, name) ->
                name.startsWith(LOG_FILE_PREFIX) && name.endsWith(LOG_FILE_SUFFIX)
            );
            if (files == null || files.length <= MAX_RETAINED_FILES) {
                return;
            }
            // Sorted newest first by lastModified, so entries from index 5 on are deleted. The
            // first failed delete stops the pruning.
            Arrays.sort(
                files,
                Comparator.comparingLong(File::lastModified).reversed()
            );
            for (int i = MAX_RETAINED_FILES; i < files.length; i++) {
                if (!files[i].delete()) {
                    warnOnce("tracking_debug_log_prune_failed", null);
                    return;
                }
            }
        });
    }

    /**
     * One flag covers every kind of failure, so after the first warning any later, different
     * failure is silent until the flag is reset.
     */
    private void warnOnce(String message, Throwable throwable) {
        if (fileLoggingFailed) {
            return;
        }
        fileLoggingFailed = true;
        if (throwable != null) {
            Log.w(TAG, message, throwable);
        } else {
            Log.w(TAG, message);
        }
    }

    /**
     * Uses local time with one-second resolution, so two rides started in the same second get a
     * numeric suffix.
     */
    private static String buildFileStamp(long timestampMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(timestampMs));
    }

    private static String buildLineStamp(long timestampMs) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());
        return fmt.format(new Date(timestampMs));
    }
}
