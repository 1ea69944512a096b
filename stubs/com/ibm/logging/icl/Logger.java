// Stand-in for the com.ibm.logging.icl logging library, which no registry serves: hands each trace
// record on to java.util.logging, at the matching level.
package com.ibm.logging.icl;

public class Logger {

    private final java.util.logging.Logger julLogger;

    Logger(java.util.logging.Logger julLogger) {
        this.julLogger = julLogger;
    }

    public boolean isEnabled(Level level) {
        return julLogger.isLoggable(level.julLevel);
    }

    public void trace(TraceType type, Level level, Class clazz, String method, String message) {
        julLogger.logp(level.julLevel, clazz.getName(), method, type + " " + message);
    }

    public void trace(TraceType type, Level level, Class clazz, String method, String message,
                      Object param) {
        trace(type, level, clazz, method, message + " " + param);
    }
}
