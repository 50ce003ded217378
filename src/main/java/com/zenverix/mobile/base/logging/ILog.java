/*
 * Logging API with five levels, each in three forms. The plain form takes a message. The second
 * takes a message plus a throwable whose stack trace is appended. The third takes a format string
 * with arguments.
 */
package com.zenverix.mobile.base.logging;

public interface ILog {

    void info(String msg);

    void info(String msg, Throwable throwable);

    void infoFormat(String msgFormat, Object... msgArgs);

    void debug(String msg);

    void debug(String msg, Throwable throwable);

    void debugFormat(String msgFormat, Object... msgArgs);

    void warn(String msg);

    void warn(String msg, Throwable throwable);

    void warnFormat(String msgFormat, Object... msgArgs);

    void error(String msg);

    void error(String msg, Throwable throwable);

    void errorFormat(String msgFormat, Object... msgArgs);

    void verbose(String msg);

    void verbose(String msg, Throwable throwable);

    void verboseFormat(String msgFormat, Object... msgArgs);
}
