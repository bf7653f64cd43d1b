/*
 * Wraps one captured logback event as a LevelListener and exposes it through getters for
 * serialization to the browser client. Each getter reads the wrapped event on demand. Only the
 * offset time is stored here; whoever collects the event must set it separately, otherwise it
 * stays zero.
 */
package org.norvovan.lib.logback;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.LoggingEvent;

import org.norvovan.spi.LevelListener;
import org.norvovan.spi.LogLevel;

/**
 * Single logging event that is serialized and transferred to the client i.e. to browser.
 */
public class LogbackLoggingEvent implements LevelListener {

	/**
	 * Milliseconds from request beginning to the collection of this event
	 */
	private int offsetTime; 
	
	private LoggingEvent event;
	
	public LogbackLoggingEvent(LoggingEvent event) {
		this.event = event;
	}
	
	public int getLevelAsInt() {
		// Maps the logback level onto a LogLevel ordinal: an event at WARN returns
		// LogLevel.WARN.ordinal(). Any level not listed, such as TRACE, falls through to the TRACE
		// ordinal.
		switch (event.getLevel().toInt()) {
			case Level.DEBUG_INT : return LogLevel.DEBUG.ordinal();
			case Level.INFO_INT  : return LogLevel.INFO.ordinal();
			case Level.WARN_INT  : return LogLevel.WARN.ordinal();
			case Level.ERROR_INT : return LogLevel.ERROR.ordinal();
		}
		return LogLevel.TRACE.ordinal();
	}
	
	public String getLevel() {
		return event.getLevel().toString();
	}
	
	public String getLoggerName() {
		return event.getLoggerRemoteView().getName();
	}
	
	public String getMessage() {
		return event.getFormattedMessage();
	}
	
	public String getThreadName() {
		return event.getThreadName();
	}
	
	public String getNode() {
		return null;
	}

	public long getTimeStamp() {
		return event.getTimeStamp();
	}

	public int getOffsetTime() {
		return offsetTime;
	}
	
	public final void setOffsetTime(int offsetTimeMillis) {
		this.offsetTime = offsetTimeMillis;
	}

	public String[] getThrowableStrRep() {
		if (event.getThrowableInformation() == null) {
			return null;
		}
		return event.getThrowableInformation().getThrowableStrRep();
	}
	
	public String[] getExc() {
		return getThrowableStrRep();
	}
	
}
