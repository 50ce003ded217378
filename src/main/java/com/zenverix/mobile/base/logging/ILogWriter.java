/*
 * Receives each finished message text together with its level and tag.
 */
package com.zenverix.mobile.base.logging;

import com.zenverix.mobile.base.logging.LogMessage.LogLevel;

public interface ILogWriter {

    void log(LogLevel level, String tag, String msg);
}
