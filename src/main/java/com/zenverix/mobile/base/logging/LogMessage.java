/*
 * Carries one log entry: tag, level, text, timestamp, thread id and the stack trace captured when
 * it was filled. Instances are pooled in a queue bounded at 100. obtain reuses a pooled instance
 * or allocates a new one. recycle clears the entry and offers it back. getCallerName walks the
 * captured trace to name the method that called Logger. LogLevel supplies one-letter names and
 * marks which level is urgent.
 */
package com.zenverix.mobile.base.logging;

import android.os.Process;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

public class LogMessage {

    private static final String UNKNOWN_METHOD = "<unknown>";
    private static final int MAX_MESSAGE_POOL_SIZE = 100;
    /**
     * ArrayBlockingQueue's poll and offer may be called from any thread, so a message can be
     * obtained on the logging thread and recycled on the writer thread.
     */
    private static final ArrayBlockingQueue<LogMessage> _messagePool = new ArrayBlockingQueue<LogMessage>(MAX_MESSAGE_POOL_SIZE);

    private String _tag, _text;
    private LogLevel _level;
    private Date _timestamp;
    private int _threadId;
    private StackTraceElement[] _trace;

    public static LogMessage obtain(String tag, LogLevel level, String msg) {

        // poll returns null when the pool is empty, which leads to a new allocation below.
        LogMessage message = _messagePool.poll();

        if (message != null) {
            message.setMessageData(tag, level, msg);
            return message;
        }

        return new LogMessage(tag, level, msg);
    }

    public LogMessage(String tag, LogLevel level, String msg){
        setMessageData(tag, level, msg);
    }

    public void setMessageData(String tag, LogLevel level, String msg) {
        _tag = tag;
        _level = level;
        _text = msg;
        _timestamp = new Date();
        _threadId = Process.myTid();
        // The stack is captured here, on the logging thread, because getCallerName later runs on
        // the writer's thread, where the caller's frames are gone.
        _trace = new Throwable().getStackTrace();
    }

    public String getTag(){
        return _tag;
    }

    public String getText() {
        return _text;
    }

    public Date getTime(){
        return _timestamp;
    }

    public LogLevel getLevel(){
        return _level;
    }

    public long getThreadId() {
        return _threadId;
    }

    /**
     * Once text and trace are cleared, nothing may read this message any more. offer drops the
     * instance when 100 are already pooled.
     */
    public void recycle() {
        _text = null;
        _trace = null;
        _messagePool.offer(this);
    }

    /**
     * Skips frames until it meets Logger, skips the Logger frames themselves, and names the first
     * frame after them; with no Logger frame it returns "<unknown>". For example, a frame of class
     * a.b.Outer$Inner with method run gives "Inner#run", or just "run" when the tag is "Inner".
     */
    public String getCallerName() {

        boolean canReturn = false;
        String methodName = UNKNOWN_METHOD;

        for (StackTraceElement element : _trace) {

            String clazzName = element.getClassName();

            if (clazzName.equals(Logger.class.getName())) {
                // keep scanning for the Log call.
                canReturn = true;
                continue;
            }
            else if (!canReturn) {
                continue;
            }

            int firstCharIndex = Math.max(clazzName.lastIndexOf('.'), clazzName.lastIndexOf('$'));
            String className = (firstCharIndex > -1)
                    ? clazzName.substring(firstCharIndex + 1)
                    : null;

            if (className.equals(_tag)) {
                methodName = element.getMethodName();
            } else {
                methodName = className + "#" + element.getMethodName();
            }
            break;
        }
        return methodName;
    }

    /**
     * Declaration order matters, because FileLogWriter filters by comparing ordinals.
     */
    public enum LogLevel {
        Verbose,
        Debug,
        Info,
        Warn,
        Error;

        private static final String VERBOSE_STRING = "V";
        private static final String DEBUG_STRING = "D";
        private static final String INFO_STRING = "I";
        private static final String WARN_STRING = "W";
        private static final String ERROR_STRING = "E";

        @Override
        public String toString(){
            switch (this){
                case Verbose:
                    return VERBOSE_STRING;
                case Debug:
                    return DEBUG_STRING;
                case Info:
                    return INFO_STRING;
                case Warn:
                    return WARN_STRING;
                case Error:
                    return ERROR_STRING;
                default:
                    throw new UnsupportedOperationException("Unsupported log level: " + this);
            }
        }

        public int toPriorityConstant(){
            throw new UnsupportedOperationException("Unsupported log level: %s" + this);
        }

        /**
         * Only Error is urgent, which makes FileLogWriter block the caller until the line is
         * written.
         */
        public boolean isUrgent() {
            switch (this) {
                case Error: {
                    return true;
                }
                default: {
                    return false;
                }
            }
        }
    }
}
