/*
 * Appends log entries at DEBUG level or above to a ring-buffer LogFile on a private background
 * Looper thread, and can hand that file to a mail intent. log queues each entry and posts a drain
 * task that writes everything queued, so entries queued before the Handler exists are written by
 * the first drain after it does. prepare must run once to create the file, the drain task and the
 * thread; until the thread sets its Handler, posts are silently skipped.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileLogger implements Logger.Listener {

    public static final String TAG = "FileLogger";

    private static final LoggerData.Level LOGGING_LEVEL = LoggerData.Level.DEBUG;

    private static final FileLogger instance = new FileLogger();

    private final Logger logger;
    private final Queue<LoggerData> loggerDataQueue;
    /**
     * getAndSet lets prepare's work happen at most once, even with concurrent callers. The flag is
     * cleared before the work, so a failure in prepareLogFile is not retried by a later prepare.
     */
    private final AtomicBoolean needsPreparation = new AtomicBoolean(true);

    private HandlerThread handlerThread;
    /**
     * Written by the background thread once its Looper is ready and read by posting threads, hence
     * volatile; it stays null until then.
     */
    private volatile Handler handler; // lgtm [java/non-threadsafe-target]

    private LogToFileRunnable logToFileRunnable;
    private LogFile logFile;

    FileLogger(final Queue<LoggerData> loggerDataQueue) {
        logger = new Logger(this, TAG);
        this.loggerDataQueue = loggerDataQueue;
    }

    private FileLogger() {
        this(new ConcurrentLinkedQueue<>());
    }

    public static FileLogger getInstance() {
        return instance;
    }

    public void prepare(final String logName) {
        if (needsPreparation.getAndSet(false)) {
            logger.debug("Preparing FileLogger");
            prepareLogFile(logName);
            logToFileRunnable = new LogToFileRunnable();
            prepareHandler();
        }
    }

    public void mailLogFile(final AppCompatActivity activity) {
        handlerPostIfReady(new MailLogRunnable(activity, logFile));
    }

    @Override
    public void log(final LoggerData loggerData) {
        if (loggerData.isAtLeastLevel(LOGGING_LEVEL)) {
            loggerDataQueue.add(loggerData);
            // Each entry posts its own drain task, and a task that finds the queue already emptied
            // does nothing.
            handlerPostIfReady(logToFileRunnable);
        }
    }

    private void prepareLogFile(final String logName) {
        try {
            logFile = new LogFile(logName);
        } catch (IOException e) {
            final String message = String.format("Could not create LogFile instance with path %s.", logName);
            throw new LoggerException(message, e);
        }
    }

    private void prepareHandler() {
        handlerThread = new HandlerThread();
        handlerThread.start();
    }

    /**
     * Reads the field once, so the null check and the post use the same Handler.
     */
    private void handlerPostIfReady(final Runnable runnable) {
        final Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.post(runnable);
        }
    }

    /**
     * Looper.prepare must run on this thread before the Handler is created, because the
     * no-argument Handler binds to the current thread's Looper; loop then blocks and serves posts
     * for the life of the thread.
     */
    class HandlerThread extends Thread {

        private final AtomicBoolean donePreparing = new AtomicBoolean(false);

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler();
            donePreparing.set(true);
            Looper.loop();
        }

        boolean isDonePreparing() {
            return donePreparing.get();
        }
    }

    class LogToFileRunnable implements Runnable {
        @Override
        public void run() {
            try {
                LoggerData loggerData;
                // Drains until poll returns null, so entries added during writing are picked up in
                // the same run; each entry ends with the platform line separator.
                while ((loggerData = loggerDataQueue.poll()) != null) {
                    logFile.writeLog(String.format("%s%n", LoggerDataFormatter.format(loggerData)));
                }
            } catch (IOException e) {
                // Thrown on the background Looper thread, not to the caller of log.
                throw new LoggerException("Unable to write log to file.", e);
            }
        }
    }

    @VisibleForTesting
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        static LogFile getLogFile(final FileLogger fileLogger) {
            return fileLogger.logFile;
        }

        static void setLogFile(final FileLogger fileLogger, final LogFile logFile) {
            fileLogger.logFile = logFile;
        }

        static void setHandler(final FileLogger fileLogger, final Handler handler) {
            fileLogger.handler = handler;
        }

        static HandlerThread getHandlerThread(final FileLogger fileLogger) {
            return fileLogger.handlerThread;
        }
    }

}
