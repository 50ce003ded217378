/*
 * Forwards each message to Android logcat through the matching Log.e/w/i/d/v call. It does no
 * level filtering of its own and adds none of the timestamp or caller details the file writer
 * writes.
 */
package com.zenverix.mobile.base.logging;

import android.util.Log;

import com.zenverix.mobile.base.logging.LogMessage.LogLevel;

public class LogcatWriter implements ILogWriter {

    @Override
    public void log(LogLevel level, String tag, String msg) {

        switch (level) {
            case Error:
                Log.e(tag, msg);
                break;
            case Warn:
                Log.w(tag, msg);
                break;
            case Info:
                Log.i(tag, msg);
                break;
            case Debug:
                Log.d(tag, msg);
                break;
            case Verbose:
                Log.v(tag, msg);
                break;
        }
    }
}
