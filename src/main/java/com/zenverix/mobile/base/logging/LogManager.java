/*
 * Holds the process-wide set of log writers and hands out Logger instances that send each message
 * to every one of them. Add and remove change a copy under a lock and then swap it in. getWriters
 * therefore returns a snapshot that readers iterate without locking, even while writers are being
 * added or removed.
 */
package com.zenverix.mobile.base.logging;

import com.zenverix.mobile.base.logging.LogMessage.LogLevel;

import java.util.HashSet;
import java.util.Set;

public class LogManager {

    private final static Object _syncWriters = new Object();
    private static Set<ILogWriter> _logWriters = new HashSet<ILogWriter>();

    public static void addWriters(ILogWriter...writers){

        synchronized (_syncWriters){
            Set<ILogWriter> newWriters = new HashSet<ILogWriter>(_logWriters);

            boolean changed = false;
            for (ILogWriter writer : writers) {
                // HashSet.add returns false for a writer already present, so adding it again
                // leaves the published set untouched.
                changed |= newWriters.add(writer);
            }

            if (changed) {
                _logWriters = newWriters;
            }
        }
    }

    public static void removeWriters(ILogWriter...writers){
        synchronized (_syncWriters){
            Set<ILogWriter> newWriters = new HashSet<ILogWriter>(_logWriters);

            boolean changed = false;
            for (ILogWriter writer : writers) {
                changed |= newWriters.remove(writer);
            }

            if (changed) {
                _logWriters = newWriters;
            }
        }
    }

    public static ILog getLogger(String forType){
        return new Logger(forType);
    }

    public static void updateFileLoggingLevel(LogLevel level) {
        // Only FileLogWriter instances in the current set are changed; other writer types are left
        // as they are.
        for (ILogWriter writer : LogManager.getWriters()) {
            if (writer instanceof FileLogWriter) {
                ((FileLogWriter) writer).setLogLevel(level);
            }
        }
    }

    static Set<ILogWriter> getWriters(){
        return _logWriters;
    }
}
