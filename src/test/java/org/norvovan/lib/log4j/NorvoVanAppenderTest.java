/*
 * Tests NorvoVanAppender against a private log4j Hierarchy whose root logger is at WARN and whose
 * console appender has its own filter. Raising the level to DEBUG lowers the root level, but the
 * console still writes only WARN output. Raise and lower calls are counted, and detaching puts the
 * console's own filter back.
 */
package org.norvovan.lib.log4j;

import static org.junit.Assert.*;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.varia.LevelRangeFilter;
import org.junit.Test;

public class NorvoVanAppenderTest {

    @Test
    public void lowersLevelsWhileOtherAppendersKeepTheConfiguredOnes() {
        Hierarchy repository = new Hierarchy(new RootLogger(Level.WARN));
        Logger root = repository.getRootLogger();
        StringWriter out = new StringWriter();
        WriterAppender console = new WriterAppender(new SimpleLayout(), out);
        Filter ownFilter = new LevelRangeFilter();
        console.addFilter(ownFilter);
        root.addAppender(console);
        Logger logger = repository.getLogger("app");

        NorvoVanAppender appender = new NorvoVanAppender();
        appender.attach(repository);
        Map config = new HashMap();
        config.put("level", "DEBUG");
        appender.increaseLevel(config);
        assertEquals(Level.DEBUG, root.getLevel());
        // The root logger accepts DEBUG now, but the console must not print it, so only the WARN
        // line reaches the writer.
        logger.debug("hidden");
        logger.warn("shown");
        assertEquals("WARN - shown", out.toString().trim());

        // After two raises, one lower leaves DEBUG in place, and only the second lower restores
        // the configured WARN.
        appender.increaseLevel(config);
        appender.decreaseLevel(config);
        assertEquals(Level.DEBUG, root.getLevel());
        appender.decreaseLevel(config);
        assertEquals(Level.WARN, root.getLevel());

        appender.detach();
        // assertSame checks that the very filter object added earlier is back on the console.
        assertSame(ownFilter, console.getFilter());
    }
}
