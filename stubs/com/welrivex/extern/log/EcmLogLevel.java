package com.welrivex.extern.log;

import org.apache.log4j.Level;

/**
 * Stand-in for the platform framework's log levels: NOTICE, a log4j level between INFO and WARN.
 */
public class EcmLogLevel extends Level {

    private static final long serialVersionUID = 1L;

    public static final EcmLogLevel NOTICE_LEVEL = new EcmLogLevel(INFO_INT + 5000, "NOTICE", 5);

    protected EcmLogLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}
