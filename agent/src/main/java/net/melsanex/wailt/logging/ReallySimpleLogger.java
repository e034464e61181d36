/*
 * A minimal SLF4J-style logger that writes messages at or above a fixed threshold to the standard
 * output stream captured when the class loads. Each entry is one line, "[HH:mm:ss] [thread/LEVEL]
 * [name]: message", followed by the throwable's stack trace when there is one. Plain-message calls
 * go straight to log. Parameterised calls first pass through formatAndLog, which formats the
 * message and extracts any trailing throwable. All instances share one output stream and lock on
 * it, so concurrent entries and their traces do not interleave.
 */
package net.melsanex.wailt.logging;

import java.io.PrintStream;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import net.melsanex.wailt.repack.org.jetbrains.annotations.Nullable;
import net.melsanex.wailt.repack.org.slf4j.helpers.FormattingTuple;
import net.melsanex.wailt.repack.org.slf4j.helpers.MarkerIgnoringBase;
import net.melsanex.wailt.repack.org.slf4j.helpers.MessageFormatter;

public class ReallySimpleLogger extends MarkerIgnoringBase {

    /**
     * Levels are spaced by ten and compared numerically, and a message is emitted when its level
     * is >= the logger's threshold. For example, threshold 20 (INFO) drops TRACE 0 and DEBUG 10
     * but keeps WARN 30 and ERROR 40.
     */
    public static final int LOG_LEVEL_TRACE = 0;
    public static final int LOG_LEVEL_DEBUG = 10;
    public static final int LOG_LEVEL_INFO = 20;
    public static final int LOG_LEVEL_WARN = 30;
    public static final int LOG_LEVEL_ERROR = 40;

    /**
     * DateTimeFormatter is thread-safe, so this shared instance is used before the output lock is
     * taken.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * Captured once at class initialisation, so a later System.setOut does not redirect this
     * logger. It is also the monitor that serialises output across every instance.
     */
    private static final PrintStream SYS_OUT = System.out;

    private final String name;
    /**
     * Threshold compared against the level constants; it need not equal one of them, e.g. 25
     * admits only WARN and ERROR.
     */
    private final int logLevel;

    ReallySimpleLogger(String name, int logLevel) {
        this.name = name;
        this.logLevel = logLevel;
    }

    private void log(int level, String message, @Nullable Throwable t) {
        // The threshold is checked first, so a suppressed level costs no timestamp lookup or
        // string building.
        if (level < logLevel) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append('[').append(TIME_FORMAT.format(LocalTime.now())).append("] ");
        builder.append('[').append(Thread.currentThread().getName()).append('/').append(getLevelName(level)).append("] ");
        builder.append("[").append(name).append("]: ");
        builder.append(message);
        // The line is built outside the lock; only printing, the stack trace and the flush are
        // held under it, keeping a message and its trace contiguous.
        synchronized (SYS_OUT) {
            SYS_OUT.println(builder);
            if (t != null) {
                t.printStackTrace(SYS_OUT);
            }
            SYS_OUT.flush();
        }
    }

    private void formatAndLog(int level, String format, Object... arguments) {
        // Checking here as well skips placeholder substitution for suppressed levels; log repeats
        // the check harmlessly.
        if (level < logLevel) {
            return;
        }
        // Substitutes {} placeholders in order; a trailing Throwable not consumed by a placeholder
        // is returned separately and printed as a stack trace.
        FormattingTuple tp = MessageFormatter.arrayFormat(format, arguments);
        log(level, tp.getMessage(), tp.getThrowable());
    }

    private static String getLevelName(int level) {
        return switch (level) {
            case LOG_LEVEL_TRACE -> "TRACE";
            case LOG_LEVEL_DEBUG -> "DEBUG";
            case LOG_LEVEL_INFO -> "INFO";
            case LOG_LEVEL_WARN -> "WARN";
            case LOG_LEVEL_ERROR -> "ERROR";
            // Reachable only for a value other than the five constants; the public methods pass
            // only those constants.
            default -> throw new IllegalStateException("Switch falloff. Unknown level: " + level);
        };
    }

    @Override
    public void trace(String msg) {
        log(LOG_LEVEL_TRACE, msg, null);
    }

    @Override
    public void trace(String format, Object arg) {
        formatAndLog(LOG_LEVEL_TRACE, format, arg, null);
    }

    @Override
    public void trace(String format, Object arg1, Object arg2) {
        formatAndLog(LOG_LEVEL_TRACE, format, arg1, arg2);
    }

    @Override
    public void trace(String format, Object... arguments) {
        formatAndLog(LOG_LEVEL_TRACE, format, arguments);
    }

    @Override
    public void trace(String msg, Throwable t) {
        log(LOG_LEVEL_TRACE, msg, t);
    }

    @Override
    public void debug(String msg) {
        log(LOG_LEVEL_DEBUG, msg, null);
    }

    @Override
    public void debug(String format, Object arg) {
        formatAndLog(LOG_LEVEL_DEBUG, format, arg);
    }

    @Override
    public void debug(String format, Object arg1, Object arg2) {
        formatAndLog(LOG_LEVEL_DEBUG, format, arg1, arg2);
    }

    @Override
    public void debug(String format, Object... arguments) {
        formatAndLog(LOG_LEVEL_DEBUG, format, arguments);
    }

    @Override
    public void debug(String msg, Throwable t) {
        log(LOG_LEVEL_DEBUG, msg, t);
    }

    @Override
    public void info(String msg) {
        log(LOG_LEVEL_INFO, msg, null);
    }

    @Override
    public void info(String format, Object arg) {
        formatAndLog(LOG_LEVEL_INFO, format, arg);
    }

    @Override
    public void info(String format, Object arg1, Object arg2) {
        formatAndLog(LOG_LEVEL_INFO, format, arg1, arg2);
    }

    @Override
    public void info(String format, Object... arguments) {
        formatAndLog(LOG_LEVEL_INFO, format, arguments);
    }

    @Override
    public void info(String msg, Throwable t) {
        log(LOG_LEVEL_INFO, msg, t);
    }

    @Override
    public void warn(String msg) {
        log(LOG_LEVEL_WARN, msg, null);
    }

    @Override
    public void warn(String format, Object arg) {
        formatAndLog(LOG_LEVEL_WARN, format, arg);
    }

    @Override
    public void warn(String format, Object arg1, Object arg2) {
        formatAndLog(LOG_LEVEL_WARN, format, arg1, arg2);
    }

    @Override
    public void warn(String format, Object... arguments) {
        formatAndLog(LOG_LEVEL_WARN, format, arguments);
    }

    @Override
    public void warn(String msg, Throwable t) {
        log(LOG_LEVEL_WARN, msg, t);
    }

    @Override
    public void error(String msg) {
        log(LOG_LEVEL_ERROR, msg, null);
    }

    @Override
    public void error(String format, Object arg) {
        formatAndLog(LOG_LEVEL_ERROR, format, arg);
    }

    @Override
    public void error(String format, Object arg1, Object arg2) {
        formatAndLog(LOG_LEVEL_ERROR, format, arg1, arg2);
    }

    @Override
    public void error(String format, Object... arguments) {
        formatAndLog(LOG_LEVEL_ERROR, format, arguments);
    }

    @Override
    public void error(String msg, Throwable t) {
        log(LOG_LEVEL_ERROR, msg, t);
    }

    @Override
    public boolean isTraceEnabled() {
        // The enabled checks use the same >= rule as log, so a caller guarding expensive arguments
        // sees exactly what would be emitted.
        return LOG_LEVEL_TRACE >= logLevel;
    }

    @Override
    public boolean isDebugEnabled() {
        return LOG_LEVEL_DEBUG >= logLevel;
    }

    @Override
    public boolean isInfoEnabled() {
        return LOG_LEVEL_INFO >= logLevel;
    }

    @Override
    public boolean isWarnEnabled() {
        return LOG_LEVEL_WARN >= logLevel;
    }

    @Override
    public boolean isErrorEnabled() {
        return LOG_LEVEL_ERROR >= logLevel;
    }
}
