/*
 * Filter that NorvoVanAppender installs on itself: it denies events logged outside a request
 * carrying the NorvoVanHttpRequest MDC map, accepts or denies by the map's level entry when there
 * is one, and otherwise applies NorvoVanAppender.decide.
 */
package org.norvovan.lib.log4j;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

final class MdcLevelFilter extends Filter {
    private NorvoVanAppender appender;

    MdcLevelFilter(NorvoVanAppender appender) {
        super();
        this.appender = appender;
    }

    public final int decide(LoggingEvent event) {
        // own logging is denied when its filtering is switched on
        if (NorvoVanAppender.isOwnLoggingFiltered(appender) && NorvoVanAppender.isOwnLogging(event))
            return DENY;

        // capture Log4j events if MDC data present
        Map mdcData = (Map) event.getMDC("NorvoVanHttpRequest");
        if (mdcData == null)
            return DENY;

        String strLevel = (String) mdcData.get("level");
        if (strLevel != null) {
            // Level.toLevel falls back to DEBUG for an unrecognized name; ACCEPT skips any later
            // filters in the chain.
            Level level = Level.toLevel(strLevel);
            if (event.getLevel().isGreaterOrEqual(level)) return ACCEPT;
            else return DENY;
        }

        return appender.decide(event);
    }
}
