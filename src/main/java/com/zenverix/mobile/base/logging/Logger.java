/*
 * Per-tag ILog implementation handed out by LogManager.getLogger. Each level method first builds
 * the final text. It formats with String.format when arguments are given, and appends the
 * throwable's stack trace after a newline when one is passed. It then sends the text, its level
 * and the tag to every writer in LogManager's current snapshot. LogMessage.getCallerName looks for
 * this class's frames in captured stacks, so the caller is named only for calls made through these
 * methods.
 */
package com.zenverix.mobile.base.logging;

import android.util.Log;

final class Logger implements ILog{

    @Override
    public final void info(String msg) {
        log(LogMessage.LogLevel.Info, createLogMessage(null, msg));
    }

    @Override
    public final void info(String msg, Throwable throwable) {
        log(LogMessage.LogLevel.Info, createLogMessage(throwable, msg));
    }

    @Override
    public final void infoFormat(String msgFormat, Object... msgArgs) {
        log(LogMessage.LogLevel.Info, createLogMessage(null, msgFormat, msgArgs));
    }

    @Override
    public final void debug(String msg) {
        log(LogMessage.LogLevel.Debug, createLogMessage(null, msg));
    }

    @Override
    public final void debug(String msg, Throwable throwable) {
        log(LogMessage.LogLevel.Debug, createLogMessage(throwable, msg));
    }

    @Override
    public final void debugFormat(String msgFormat, Object... msgArgs) {
        log(LogMessage.LogLevel.Debug, createLogMessage(null, msgFormat, msgArgs));
    }

    @Override
    public final void warn(String msg) {
        log(LogMessage.LogLevel.Warn, createLogMessage(null, msg));
    }

    @Override
    public final void warn(String msg, Throwable throwable) {
        log(LogMessage.LogLevel.Warn, createLogMessage(throwable, msg));
    }

    @Override
    public final void warnFormat(String msgFormat, Object... msgArgs) {
        log(LogMessage.LogLevel.Warn, createLogMessage(null, msgFormat, msgArgs));
    }

    @Override
    public final void error(String msg) {
        // Error is the urgent level, so through FileLogWriter this call returns only after the
        // line is in the file.
        log(LogMessage.LogLevel.Error, createLogMessage(null, msg));
    }

    @Override
    public final void error(String msg, Throwable throwable) {
        log(LogMessage.LogLevel.Error, createLogMessage(throwable, msg));
    }

    @Override
    public final void errorFormat(String msgFormat, Object... msgArgs) {
        log(LogMessage.LogLevel.Error, createLogMessage(null, msgFormat, msgArgs));
    }

    @Override
    public final void verbose(String msg) {
        log(LogMessage.LogLevel.Verbose, createLogMessage(null, msg));
    }

    @Override
    public final void verbose(String msg, Throwable throwable) {
        log(LogMessage.LogLevel.Verbose, createLogMessage(throwable, msg));
    }

    @Override
    public final void verboseFormat(String msgFormat, Object... msgArgs) {
        log(LogMessage.LogLevel.Verbose, createLogMessage(null, msgFormat, msgArgs));
    }

    private void log(LogMessage.LogLevel level, String logMessage) {
        // The writer snapshot is read once per call; a writer added or removed during the loop
        // only affects later calls.
        for (ILogWriter writer : LogManager.getWriters()) {
            writer.log(level, _tag, logMessage);
        }
    }

    /**
     * Passed as the tag to every writer. LogMessage.getCallerName leaves the class prefix off the
     * caller name when the caller's simple class name equals it.
     */
    private final String _tag;

    protected Logger(String tag){
        _tag = tag;
    }

    /**
     * String.format uses the default locale and throws IllegalFormatException when the arguments
     * do not match the format.
     */
    private String createLogMessage(Throwable throwable, String format, Object ... args){
        return createLogMessage(throwable, String.format(format, args));
    }

    private String createLogMessage(Throwable throwable, String formattedMessage) {
        if (throwable == null) {
            return formattedMessage;
        }

        // For example, "save failed" with an exception becomes "save failed", a newline, then the
        // exception's stack trace text.
        StringBuilder builder = new StringBuilder(formattedMessage).append("\n");
        builder.append(Log.getStackTraceString(throwable));
        return builder.toString();
    }
}
