/*
 * Checks that LogbackLoggingEvent exposes a logback event's logger name, level as text and as a
 * LogLevel ordinal, formatted message, thread, timestamp and exception. The exception is given as
 * an array of text lines.
 */
package org.norvovan.lib.logback;

import static org.junit.Assert.*;

import org.junit.Test;
import org.norvovan.spi.LogLevel;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;

public class LogbackLoggingEventTest {

	@Test
	public void wrapsALogbackEvent() {
		Logger logger = new LoggerContext().getLogger("app.logback");

		LogbackLoggingEvent info = new LogbackLoggingEvent(new LoggingEvent(Logger.class.getName(), logger,
				Level.INFO, "Hello {}", null, new Object[] { "world" }));
		assertEquals("app.logback", info.getLoggerName());
		assertEquals("INFO", info.getLevel());
		assertEquals(LogLevel.INFO.ordinal(), info.getLevelAsInt());
		// The "{}" placeholder is filled from the argument array, so "Hello {}" with "world" reads
		// "Hello world".
		assertEquals("Hello world", info.getMessage());
		assertEquals(Thread.currentThread().getName(), info.getThreadName());
		assertTrue(info.getTimeStamp() > 0);
		assertNull(info.getExc());

		LogbackLoggingEvent error = new LogbackLoggingEvent(new LoggingEvent(Logger.class.getName(), logger,
				Level.ERROR, "Failed", new IllegalStateException("broken"), null));
		assertEquals(LogLevel.ERROR.ordinal(), error.getLevelAsInt());
		// The first exception line is the exception's class name followed by its message.
		assertEquals("java.lang.IllegalStateException: broken", error.getExc()[0]);
	}
}
