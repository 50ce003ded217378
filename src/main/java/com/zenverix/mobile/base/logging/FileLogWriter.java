/*
 * Appends log lines to a rolling set of files and packs them into a zip archive, doing all file
 * work on one dedicated HandlerThread. log drops messages below the current level, then hands a
 * pooled LogMessage to LogHandler. Most messages are queued and the caller returns at once. Urgent
 * (Error) messages are posted as a FutureTask, and the caller blocks until the line is on disk.
 * Before each write the handler rolls the files if the active one has grown past 4 MB. Zip
 * requests are also posted to the handler thread and block on their result, so they run after
 * every message queued before them.
 */
package com.zenverix.mobile.base.logging;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zenverix.mobile.base.logging.LogMessage.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileLogWriter implements ILogWriter {

    private static final String TAG = FileLogWriter.class.getSimpleName();
    /**
     * Fields are tab separated: timestamp, thread id, level letter, then tag and caller as
     * "tag(caller)", then the text, ending in CRLF.
     */
    private static final String MESSAGE_FORMAT = "%s\t%d\t%s %s(%s)\t%s\r\n";
    // SimpleDateFormat is not thread safe, so each thread gets its own instance.
    private static final ThreadLocal<SimpleDateFormat> _dateFormat = new ThreadLocal<SimpleDateFormat>(){
        @Override
        protected SimpleDateFormat initialValue(){
            return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        }
    };
    /**
     * This is declared after the ThreadLocal, but as a compile-time constant it is inlined, so
     * initialValue never sees it unset.
     */
    private static final String DATE_FORMAT = "yyyyMMdd HH:mm:ss.SSSZ";
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes. The size is only checked before a write, so a file is
     * rolled once it is already larger than this.
     */
    private static final long MAX_FILE_SIZE = 4 * 1024 * 1024; // 4mb
    private static final int MAX_LOG_FILES = 4; // how many files in roll, log, log1, log2, log3

    /**
     * Forces no write first. Messages queued before this call still reach the files, because the
     * archive task joins the same handler queue behind them.
     */
    public ZipArchiveTaskResult getZippedLogsFile() {
        return _handler.createZipArchive();
    }

    /**
     * The forced write returns only after it, and everything queued ahead of it, has been written.
     * Only files modified at or after modifiedAfterDate go into the archive.
     */
    public ZipArchiveTaskResult getZippedLogsFile(Date modifiedAfterDate) {
        // Write a message and force it to be written before continuing, in order to flush the buffer before zipping
        _handler.writeMessage(true, new LogMessage(TAG, LogLevel.Debug, "getZippedLogsFile flushing message buffer"));
        return _handler.createZipArchive(modifiedAfterDate);
    }

    private static class LogHandler extends Handler {

        private final File _logFile;
        private final File _logDir;
        private final int _maxFileCount;
        private final long _maxFileSize;
        private static final int MESSAGE_WRITE = 100;
        /**
         * Opened lazily by tryGetWriter and set back to null by closeWriter after a roll or an I/O
         * error, so the next write reopens the active file.
         */
        private BufferedWriter _writer;

        LogHandler(Looper looper, File logFile, int maxFileCount, long maxFileSize) {
            super(looper);

            _logFile = logFile;
            _logDir = _logFile.getParentFile();

            _maxFileCount = maxFileCount;
            _maxFileSize = maxFileSize;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_WRITE:
                    writeMessage((LogMessage) msg.obj);
                    break;
                default:
                    // Ignore any incorrect messages.
                    break;
            }
        }

        void writeMessage(boolean forceWrite, LogMessage message) {
            if (!forceWrite) {
                // Prefer not to block when not needed
                obtainMessage(MESSAGE_WRITE, message)
                    .sendToTarget();
            } else {
                // Post to the handler thread and block until the message is written.
                new WriteMessageTask(this, message).postAndWait();
            }
        }

        ZipArchiveTaskResult createZipArchive() {
            // A null date means no modification-time filter; the caller blocks until the callable
            // has run on the handler thread.
            return (new CreateArchiveTask(this, null)).postAndGet();
        }

        ZipArchiveTaskResult createZipArchive(Date modifiedAfterDate) {
            return (new CreateArchiveTask(this, modifiedAfterDate)).postAndGet();
        }

        /**
         * Runs only on the handler thread, reached via handleMessage or WriteMessageRunnable. When
         * no writer can be opened it returns before the try, so that message is not recycled.
         */
        private void writeMessage(LogMessage logMessage) {

            // File.length returns 0 for a file that does not exist yet, so the first write after a
            // roll never rolls again.
            if (_logFile.length() > _maxFileSize) {
                // if the file size is too large, roll logs
                rollLogFiles();
            }

            BufferedWriter writer = tryGetWriter();
            if (writer == null) {
                return;
            }

            try {
                writer.append(String.format(
                        Locale.getDefault(),
                        MESSAGE_FORMAT,
                        _dateFormat.get().format(logMessage.getTime()),
                        logMessage.getThreadId(),
                        logMessage.getLevel(),
                        logMessage.getTag(),
                        logMessage.getCallerName(),
                        logMessage.getText()));
                // Flushing every line keeps entries from waiting in the buffer and keeps
                // _logFile.length() current for the next size check.
                writer.flush();
            } catch (IOException e) {
                e.printStackTrace();
                closeWriter();
            } finally {
                // Recycled only after formatting, because recycle clears the text and trace that
                // getText and getCallerName read, and obtain may then hand the instance to another
                // thread.
                logMessage.recycle();
            }
        }

        private void rollLogFiles() {
            // Closing first means the file about to be renamed holds every flushed line, and the
            // next write opens a fresh active file.
            closeWriter();

            String logFilePath = _logFile.getName();
            // A name without a dot gets an empty extension, e.g. "log" rolls to "log1", "log2".
            int extensionIndex = logFilePath.lastIndexOf(".");
            String filename = (extensionIndex >= 0)
                    ? logFilePath.substring(0, extensionIndex)
                    : logFilePath;
            String extension = (extensionIndex >= 0)
                    ? logFilePath.substring(extensionIndex)
                    : "";
            // With _maxFileCount 4 and "app.log", the loop renames app2.log to app3.log, then
            // app1.log to app2.log, then app.log to app1.log. Going from the highest index down
            // empties each target before it is filled, and no index above 3 is created.
            for (int i = _maxFileCount - 2; i >= 0; i--) {
                File current = new File(
                        _logDir,
                        filename + ((i == 0) ? "" : String.valueOf(i)) + extension);
                File next = new File(_logDir, filename + (i + 1) + extension);
                // renameTo returns false when the source does not exist yet, as before the set has
                // filled; the result is ignored and the loop goes on.
                current.renameTo(next);
            }
        }

        private void closeWriter() {
            if (_writer == null) {
                return;
            }

            try {
                _writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                _writer = null;
            }
        }

        /**
         * Returns the cached writer if there is one. Otherwise it makes sure the parent directory
         * exists and opens the log in append mode, so reopening continues the same file. Returns
         * null when that fails, and the caller then skips the message.
         */
        private BufferedWriter tryGetWriter() {
            if (_writer != null) {
                return _writer;
            }

            File parentDir = _logFile.getParentFile();
            if ((parentDir.exists())
                    || parentDir.mkdir()
                    || parentDir.mkdirs()) {
                try {
                    _writer = new BufferedWriter(new FileWriter(_logFile, true));
                } catch (IOException e) {
                    e.printStackTrace();
                    // Set on successful initialization only.
                    _writer = null;
                }
            }

            return _writer;
        }

        // Used to wait for the effects of the action to finish.
        private class WriteMessageTask extends FutureTask<Void> {

            /**
             * If the handler has been collected, postAndWait returns without posting or waiting.
             */
            private final WeakReference<LogHandler> _handlerRef;

            WriteMessageTask(LogHandler handler, LogMessage message) {
                super(new WriteMessageRunnable(handler, message), null);
                _handlerRef = new WeakReference<>(handler);
            }

            void postAndWait() {
                LogHandler handler = _handlerRef.get();
                if (handler == null) {
                    return;
                }

                // post joins the same queue as MESSAGE_WRITE messages, so this task runs after the
                // messages already queued.
                handler.post(this);

                // Interruption or a failure inside the write is printed and swallowed; the caller
                // continues either way.
                try {
                    this.get(); // Blocks until task completed.
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        }

        // Used in synchronously executed tasks that should post to the correct thread.
        private class WriteMessageRunnable implements Runnable {

            private final WeakReference<LogHandler> _handlerRef;
            private final LogMessage _message;

            WriteMessageRunnable(LogHandler handler, LogMessage message) {
                _handlerRef = new WeakReference<>(handler);
                _message = message;
            }

            @Override
            public void run() {
                LogHandler handler = _handlerRef.get();
                if (handler == null) {
                    return;
                }

                handler.writeMessage(_message);
            }
        }

        // Used to wait for the effects of the action to finish.
        private class CreateArchiveTask extends FutureTask<ZipArchiveTaskResult> {

            private final WeakReference<LogHandler> _handlerRef;

            CreateArchiveTask(LogHandler handler, Date modifiedAfterDate) {
                super(new CreateArchiveCallable(modifiedAfterDate));
                _handlerRef = new WeakReference<>(handler);
            }

            /**
             * Every failure is reported through _errorMessage instead of being thrown; when the
             * handler is gone, the result has no file.
             */
            ZipArchiveTaskResult postAndGet() {
                ZipArchiveTaskResult result = new ZipArchiveTaskResult();
                LogHandler handler = _handlerRef.get();
                if (handler == null) {
                    result._errorMessage = "Null Handler reference when zipping files!";
                    return result;
                }

                handler.post(this);

                try {
                    // On success the callable's own result replaces the placeholder; after an
                    // exception the placeholder keeps _zippedFile null.
                    result = this.get(); // Blocks until task completed.
                } catch (InterruptedException e) {
                    result._errorMessage = "Caught Interrupted Exception when zipping files: " + e.getMessage();
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    result._errorMessage = "Caught Execution Exception when zipping files: " + e.getMessage();
                    e.printStackTrace();
                }

                return result;
            }
        }

        // Used in synchronously executed tasks that should post to the correct thread.
        private final class CreateArchiveCallable implements Callable<ZipArchiveTaskResult> {

            private final static String ZIP_SUFFIX = "zip";
            private Date _modifiedAfterDate = null;

            CreateArchiveCallable(Date modifiedAfterDate) {
                _modifiedAfterDate = modifiedAfterDate;
            }

            /**
             * Writes the archive next to the logs, named after the log file with a .zip extension
             * ("app.log" gives "app.zip"). A leftover archive is deleted first, and an empty file
             * list returns an error with no file.
             */
            @Override
            public ZipArchiveTaskResult call() {
                ZipArchiveTaskResult result = new ZipArchiveTaskResult();

                File parentDir = _logFile.getParentFile();
                String logFilePathname = _logFile.getName();
                int extensionIndex = logFilePathname.lastIndexOf(".");
                String fileNameNoExtension = (extensionIndex >= 0) ? logFilePathname.substring(0, extensionIndex) : logFilePathname;

                File archiveFile = new File(parentDir, fileNameNoExtension + "." + ZIP_SUFFIX);
                if (archiveFile.exists() && !archiveFile.delete()) {
                    result._errorMessage = "Unable to delete previously zipped archive!";
                    return result;
                }

                List<File> files = getLogFilesToArchive();
                if (files.size() == 0) {
                    result._errorMessage = "No files to zip up, will not create archive with zero entries";
                    return result;
                }

                int bufferSize = 2 * 1024; // 2K
                try {
                    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile)));
                    try {
                        byte[] data = new byte[bufferSize];

                        for (File file : files) {
                            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file));
                            try {
                                ZipEntry entry = new ZipEntry(file.getName());
                                out.putNextEntry(entry);
                                int count;
                                while ((count = origin.read(data)) >= 0) {
                                    out.write(data, 0, count);
                                }
                                out.closeEntry();
                            } catch (Exception e) {
                                // A failure in one file records the error, but the loop goes on to
                                // the next file and the archive is still returned.
                                result._errorMessage = "Caught exception writing zip archive";
                            } finally {
                                origin.close();
                            }
                        }
                    } catch (Exception e) {
                        result._errorMessage = "Caught exception iterating over each file for zip archive";
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    result._errorMessage = "Caught exception creating output stream for zip archive";
                    e.printStackTrace();
                }

                // Also reached after a caught exception, so a non-null file can come with a
                // non-empty _errorMessage.
                result._zippedFile = archiveFile;
                return result;
            }

            /**
             * Checks four fixed names, highest index first: app3.log, app2.log, app1.log, app.log,
             * so entries run from oldest to newest. The count is a local of its own and does not
             * follow _maxFileCount.
             */
            private List<File> getLogFilesToArchive() {
                int maxFilesToZip = 4;
                List<File> files = new ArrayList<File>(maxFilesToZip);
                File parentDir = _logFile.getParentFile();
                String logFilePathname = _logFile.getName();
                int extensionIndex = logFilePathname.lastIndexOf(".");
                String fileNameNoExtension = (extensionIndex >= 0) ? logFilePathname.substring(0, extensionIndex) : logFilePathname;
                String extension = (extensionIndex >= 0) ? logFilePathname.substring(extensionIndex) : "";

                for (int i = maxFilesToZip - 1; i >= 0; i--) {
                    File file = new File(
                        parentDir,
                        fileNameNoExtension + ((i == 0) ? "" : String.valueOf(i)) + extension);

                    // Only add active files modified after the specified date
                    if (_modifiedAfterDate == null || file.lastModified() >= _modifiedAfterDate.getTime()){
                        // A missing file's lastModified is 0, so it fails any filter date after
                        // the epoch; exists() covers the unfiltered case.
                        if (file.exists()) {
                            files.add(file);
                        }
                    }
                }

                return files;
            }
        }
    }

    private final File _logFile;
    private final LogHandler _handler;
    private final Looper _looper;
    /**
     * Defaults to Info, so Verbose and Debug messages are dropped until setLogLevel lowers the
     * threshold, e.g. via LogManager.updateFileLoggingLevel.
     */
    private LogLevel _logLevel = LogLevel.Info;

    public FileLogWriter(File logFile){

        _logFile = logFile;

        // getLooper blocks until the started thread has prepared its looper, so the handler is
        // built on a live looper.
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();

        _looper = thread.getLooper();
        _handler = new LogHandler(_looper, _logFile, MAX_LOG_FILES, MAX_FILE_SIZE);
    }

    @Override
    public void log(LogLevel level, String tag, String text) {

        // Compares declaration order Verbose < Debug < Info < Warn < Error. With the default Info
        // (2), Warn (3) is written and Debug (1) is dropped.
        if (_logLevel.ordinal() <= level.ordinal()) {
            // Don't block on this call, unless the message is urgent and needs to be written before the next line executes.
            _handler.writeMessage(level.isUrgent(), LogMessage.obtain(tag, level, text));
        }
    }

    public void setLogLevel(LogLevel logLevel){
        _logLevel = logLevel;
    }
}
