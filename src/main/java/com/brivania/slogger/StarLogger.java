/*
 * Provides file-backed logging. init prepares a starslogs folder, prunes old and lock files,
 * attaches rotating file handlers to the global logger and a "Jitsi" logger, and starts a
 * LoggerThread. trace and traceJitsi only enqueue an entry in the shared queue; that thread
 * formats and writes it later, so callers do no file I/O. getFiles and zip gather the current log
 * files into one archive. init must run first, because the other methods read LOG_PATH or the
 * loggers it sets.
 */
package com.brivania.slogger;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StarLogger {
    public static Logger logger;
    public static Logger jitsiLogger;
    public static final Queue<Logs> queue = new LinkedList<>();
    public static File DIRECTORY = null;
    public static File LOG_PATH = null;
    /**
     * Stored negated so that Calendar.add moves the cutoff back in time; init overwrites it.
     */
    private static long MAX_LOGS_DAYS = -5;

    /**
     * Call once: each call adds another handler to the same global logger and starts another drain
     * thread. Stale locks are deleted before new handlers create their own, and LOG_PATH is set
     * before setupJitsiLogger reads it. A maxLogsDays of 7 becomes -7, so files modified more than
     * seven days ago are removed.
     */
    public static void init(Context context, long maxLogsDays) {

        MAX_LOGS_DAYS = -maxLogsDays;
        DIRECTORY = context.getFilesDir();
        LOG_PATH = new File(DIRECTORY, "starslogs");
        if (!LOG_PATH.exists())
            LOG_PATH.mkdirs();
        deleteLockFiles(LOG_PATH);
        deleteOlderFiles(LOG_PATH);

        logger = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
        logger.setLevel(Level.ALL);

        // Display a date in day, month, year format
        DateFormat formatter = new SimpleDateFormat("ddMMyy_HHmmss", Locale.ENGLISH);
        String date = formatter.format(Calendar.getInstance().getTime());

        try {
            // The name is LogFile_ plus a 13-character day-month-year_hour-minute-second stamp.
            // The handler appends, rotating through up to 10 files of about 5,000,000 bytes. An
            // IOException leaves the logger without a file handler, but init still continues.
            FileHandler fh = new FileHandler(LOG_PATH.getAbsolutePath() + "/LogFile_" + date + ".txt", 5000000, 10, true);
            fh.setFormatter(new SimpleFormatter());
            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    // Each line is the time of formatting rather than the record's own time, then
                    // the message with parameters filled in by formatMessage, then a newline.
                    StringBuilder builder = new StringBuilder(1000);
                    Date time = Calendar.getInstance().getTime();
                    return builder.append(new SimpleDateFormat("ddMMyy_HHmmss", Locale.ENGLISH).format(time))
                            .append(" ").append(formatMessage(record)).append("\n").toString();
                }
            });
            logger.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }

        setupJitsiLogger();

        startThread();

    }

    /**
     * Mirrors the main logger setup, but with a JitsiLogs_ file name. It needs LOG_PATH already
     * set by init.
     */
    public static void setupJitsiLogger(){
        jitsiLogger = Logger.getLogger("Jitsi");
        jitsiLogger.setLevel(Level.ALL);

        // Display a date in day, month, year format
        DateFormat formatter = new SimpleDateFormat("ddMMyy_HHmmss", Locale.ENGLISH);
        String date = formatter.format(Calendar.getInstance().getTime());

        try {
            FileHandler fh = new FileHandler(LOG_PATH.getAbsolutePath() + "/JitsiLogs_" + date + ".txt", 5000000, 10, true);
            fh.setFormatter(new SimpleFormatter());
            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    StringBuilder builder = new StringBuilder(1000);
                    Date time = Calendar.getInstance().getTime();
                    return builder.append(new SimpleDateFormat("ddMMyy_HHmmss", Locale.ENGLISH).format(time))
                            .append(" ").append(formatMessage(record)).append("\n").toString();
                }
            });
            jitsiLogger.addHandler(fh);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Excludes names whose last dot-separated part is lck or zip; a name without a dot is compared
     * whole. Returns an empty array when the folder is missing or empty.
     */
    public static File[] getFiles() {
        File[] files;
        File directory = LOG_PATH;

        List<File> list = new ArrayList<>();
        if (directory.exists()) {
            files = directory.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    String[] arr = file.getName().split("\\.");
                    if (!arr[arr.length - 1].equals("lck") && !arr[arr.length - 1].equals("zip"))
                        list.add(file);
                }
            }
        }
        return list.toArray(new File[list.size()]);
    }

    private static void startThread() {
        new LoggerThread().start();
    }

    public static void trace(Object... args) {
        try {
            // Frame 0 is trace itself and frame 1 its direct caller, so index 2 records the
            // caller's caller. If the stack is shorter, the exception is caught and the entry is
            // dropped.
            String className = new Exception().getStackTrace()[2].getClassName();
            String methodName = new Exception().getStackTrace()[2].getMethodName();
            addToQueue(new Logs(className, methodName, args, Thread.currentThread().getId(),false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void traceJitsi(Object... args) {
        try {
            String className = new Exception().getStackTrace()[2].getClassName();
            String methodName = new Exception().getStackTrace()[2].getMethodName();
            addToQueue(new Logs(className, methodName, args, Thread.currentThread().getId(),true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void addToQueue(Logs logs) {
        synchronized (queue) {
            queue.add(logs);
        }
    }

    /**
     * Throws NoSuchElementException on an empty queue, so callers check isEmpty under the same
     * lock, as LoggerThread does; the lock is reentrant, so that nesting works.
     */
    public static Logs removeFromQueue() {
        synchronized (queue) {
            return queue.remove();
        }
    }

    private static void deleteLockFiles(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files != null && files.length > 0) {

                for (File file : files) {
                    String[] arr = file.getName().split("\\.");
                    if (arr[arr.length - 1].equals("lck"))
                        file.delete();
                }
            }
        }
    }

    private static void deleteOlderFiles(File path) {
        if (path.exists()) {
            Calendar time = Calendar.getInstance();
            time.add(Calendar.DAY_OF_YEAR, (int) MAX_LOGS_DAYS);
            File[] files = path.listFiles();

            if (files != null && files.length > 0) {

                String result = "total logs files " + files.length;

                for (File file : files) {
                    Date lastModDate = new Date(file.lastModified());
                    // No extension is checked, so any old file goes, including archives made by
                    // zip.
                    if (lastModDate.before(time.getTime())) {
                        result = "older than " + (MAX_LOGS_DAYS) + " days. so deleting log file " + file.getName();
                        file.delete();
                    } else {
                        result = "Not older than " + (MAX_LOGS_DAYS) + " days.";
                    }
                }
            }
        }
    }

    /**
     * Writes every file from getFiles into LOG_PATH as chunkName.zip; an empty chunkName becomes
     * the current time in milliseconds. getFiles skips zip and lock files, so earlier archives
     * never get nested.
     */
    public static File zip(String chunkName) throws IOException {
        int BUFFER = 6 * 1024;
        if (TextUtils.isEmpty(chunkName)) {
            chunkName = "" + System.currentTimeMillis();
        }
        File[] files = getFiles();
        File zipFile = new File(LOG_PATH, chunkName + ".zip");
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            byte data[] = new byte[BUFFER];
            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
                try {
                    // Keeps only the text after the last slash, so entries are bare file names
                    // with no folders.
                    ZipEntry entry = new ZipEntry(files[i].getAbsolutePath().substring(files[i].getAbsolutePath().lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    // Closing the buffered stream also closes its FileInputStream; these finally
                    // blocks release each input and the archive even when a copy throws.
                    origin.close();
                }
            }
        } finally {
            out.close();
        }

        return zipFile;
    }

}
