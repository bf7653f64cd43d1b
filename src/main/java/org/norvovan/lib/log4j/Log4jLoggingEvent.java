/*
 * Adapts a log4j LoggingEvent to the LevelListener interface, reading logger name, level, message,
 * thread, throwable lines and timestamp from the wrapped event, plus an offset time set by the
 * caller that is zero until set.
 */
package org.norvovan.lib.log4j;

import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;
import org.norvovan.spi.LevelListener;
import org.norvovan.spi.LogLevel;

/**
 * A simple wrapper around log4j's LoggingEvent.
 */
public class Log4jLoggingEvent implements LevelListener{

    private LoggingEvent event;
    /**
     * Zero-length array returned by getE in place of a null throwable representation; being empty,
     * one shared instance can serve every event.
     */
    private static final String[] EMPTY_STRINGS = new String[0];
    private int offsetTime;

    /**
     * Create instance for an existing event.
     *
     * @param event
     */
    public Log4jLoggingEvent(LoggingEvent event) {
        super();

        if (event == null) {
            throw new IllegalArgumentException("Event argument can not be null.");
        }
        this.event = event;
    }


    public String getLoggerName(){
        return event.getLoggerName();
    }
    public String getLevel(){
        return event.getLevel().toString();
    }

    public int getLevelAsInt() {
        // Maps the five standard log4j priorities to LogLevel ordinals; any other int, such as
        // log4j's TRACE or a custom level, falls through to TRACE.
        switch (event.getLevel().toInt()){
            case Priority.DEBUG_INT : return LogLevel.DEBUG.ordinal();
            case Priority.INFO_INT  : return LogLevel.INFO.ordinal();
            case Priority.WARN_INT  : return LogLevel.WARN.ordinal();
            case Priority.ERROR_INT : return LogLevel.ERROR.ordinal();
            case Priority.FATAL_INT : return LogLevel.FATAL.ordinal();
        }
        return LogLevel.TRACE.ordinal();
    }

    public String getMessage(){
        Object message = event.getMessage();
        // Non-string messages are rendered with toString; a null message stays null.
        return message != null ? message.toString() : null;
    }

    public String getNode() {
        return null;
    }


    public String getThreadName(){
        return event.getThreadName();
    }

    public String[] getThrowableStrRep() {
        return event.getThrowableStrRep();
    }

    public long getTimeStamp() {
        return event.getTimeStamp();

    }
    /**
     * The offset time is read back by getOffsetTime and getO.
     */
    public final void setOffsetTime(int offsetTimeMillis) {
        this.offsetTime = offsetTimeMillis;
    }



    public int getOffsetTime() {
        return offsetTime;
    }

    public int getO() {
        return getOffsetTime();
    }

    public String getN() {
        return getLoggerName();
    }

    public String getM() {
        return getMessage();
    }

    public String[] getE() {
        // Unlike getThrowableStrRep this never returns null: an event without a throwable yields
        // the shared empty array.
        String[] strings = getThrowableStrRep();
        if (strings == null) {
            strings = EMPTY_STRINGS;
        }
        return strings;
    }

    public int getL() {
        return getLevelAsInt();
    }
}
