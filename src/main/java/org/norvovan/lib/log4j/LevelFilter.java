/*
 * Sits at the head of a wrapped appender's filter chain and, while any level request is active,
 * lets NorvoVanAppender.decide deny events below the loggers' original levels; otherwise it
 * returns NEUTRAL so the appender's previous chain, kept as next, decides.
 */
package org.norvovan.lib.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

final class LevelFilter extends Filter {
    Level level;
    private NorvoVanAppender appender;

    LevelFilter(NorvoVanAppender appender, Level level, Filter nextFilter) {
        super();
        this.appender = appender;
        this.level = level;
        super.setNext(nextFilter);
    }

    public final int decide(LoggingEvent event) {
        // own logging is denied when its filtering is switched on
        if (NorvoVanAppender.isOwnLoggingFiltered(appender) && NorvoVanAppender.isOwnLogging(event))
            return DENY;

        if (appender.levelCounter.getCount() > 0) return appender.decide(event);
        else return NEUTRAL;
    }
}
