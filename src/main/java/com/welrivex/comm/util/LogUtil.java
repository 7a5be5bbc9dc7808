package com.welrivex.comm.util;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggerRepository;

/**
 *
 * All the log output of the method.
 *
 */
public class LogUtil {

    /**
     * Only line feeds are stripped. replaceAll treats this as a regex, but a bare "\n" has no
     * special meaning there and matches literally.
     */
    private static final String LOG_FORGING_REGEX = "\n";

    private Logger logger = null;

    private LogUtil(Class clazz) {
        logger = Logger.getLogger(clazz);
    }

    private LogUtil(String name) {
        logger = Logger.getLogger(name);
    }

    /**
     * Get logger by class.
     *
     * @param <code>Class</code>
     *            clazz clazz
     * @return <code>LogUtil</code> instance of log handle.
     */
    public static LogUtil getLog(Class clazz) {
        // Each call builds a new wrapper. log4j returns the same Logger for the same class or
        // name, so wrappers still share configuration.
        return new LogUtil(clazz);
    }

    /**
     * Get logger by name.
     *
     * @param <code>String</code>
     *            log name
     * @return <code>LogUtil</code> instance of log handle.
     */
    public static LogUtil getLog(String name) {
        return new LogUtil(name);
    }

    /**
     * Info print.
     *
     * @param<code>Object</code>
     *           message
     */
    public void info(Object message) {
        message = validateMessage(message);
        logger.info(message);
    }

    /**
     * Debug print.
     *
     * @param<code>Object</code>
     *           message
     */
    public void debug(Object message) {
        message = validateMessage(message);
        logger.debug(message);
    }

    /**
     * Error print.
     *
     * @param<code>Object</code>
     *           message
     * @param <code>String</code>
     *            sql
     */
    public void error(Object message, String sql) {
        message = validateMessage(message);
        // SQL is stripped with a literal replace to the same effect. A null SQL still logs as "SQL
        // << null" on its own line.
        sql = sql == null ? null : sql.replace("\n", "");
        logger.error(message);
        logger.error("SQL << " + sql);
    }

    /**
     * Error print.
     *
     * @param<code>Object</code>
     *           message
     */
    public void error(Object message) {
        message = validateMessage(message);
        logger.error(message);
    }

    /**
     * Error print.
     *
     * @param<code>Object</code>
     *           message
     * @param <code>Throwable</code>
     *            throwable
     */
    public void error(Object message, Throwable throwable) {
        message = validateMessage(message);
        // Only the message is stripped; the throwable's own text and stack trace go to log4j
        // unaltered.
        logger.error(message, throwable);
    }

    /**
     * Warning print.
     *
     * @param<code>Object</code>
     *           message
     */
    public void warn(Object message) {
        message = validateMessage(message);
        logger.warn(message);
    }

    /**
     * Information print.
     *
     * @param <code>Priority</code>
     *            priority
     * @param<code>Object</code>
     *           message
     */
    public void log(Priority priority, Object message) {
        message = validateMessage(message);
        logger.log(priority, message);
    }

    /**
     * Whether the printing information is enable.
     *
     * @return true if enable, else false
     */
    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    /**
     * Printing whether the debugging message is enabled.
     *
     * @return true if enable, else false
     */
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    private String validateMessage(Object message) {
        // Null stays null. toString and the replace run before log4j checks the level, so costly
        // messages should be guarded with isInfoEnabled or isDebugEnabled.
        return message == null ? null : message.toString().replaceAll(LOG_FORGING_REGEX, "");
    }

    public LoggerRepository getLoggerRepository() {
        return logger.getLoggerRepository();
    }

}
