/*
 * Log4j appender that forwards events logged during a request carrying the NorvoVanHttpRequest MDC
 * map to that request's RequestLogSink. attach registers it on the root and non-additive loggers,
 * wraps the filter chains of appenders on loggers with an explicit level in a LevelFilter, and
 * records those loggers' original levels. increaseLevel and decreaseLevel then lower and restore
 * those levels across the repository, while the LevelFilters hold ordinary appenders to the
 * original levels. attach must come first, as both read the repository it stores.
 */
package org.norvovan.lib.log4j;

import java.util.Enumeration;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.LoggingEvent;
import org.norvovan.servlet.filter.RequestLogSink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Log4j Appender that supports NorvoVan logging.
 */
public class NorvoVanAppender extends AppenderSkeleton {
    static final Logger LOG = LoggerFactory.getLogger(NorvoVanAppender.class);

    /**
     * Set once the class loader mismatch is reported, so that error is logged once per appender.
     */
    private boolean errorLogged = false;
    private String name;
    private boolean attached = false;
    private LoggerRepository repository;
    /**
     * Weakly keyed by category so collected loggers drop out; every access synchronizes on the
     * map.
     */
    private Map levelStates = new WeakHashMap();
    /**
     * Number of increaseLevel calls not yet matched by decreaseLevel, including calls without a
     * level; LevelFilter consults decide only while it is positive.
     */
    LevelCounter levelCounter = new LevelCounter();

    public NorvoVanAppender() {
        name = "NorvoVan-" + System.currentTimeMillis();
        setName(name);

        // Heads this appender's own chain, so events outside a NorvoVan request are denied before
        // append runs.
        addFilter(new MdcLevelFilter(this));
    }

    @Override
    protected synchronized void append(LoggingEvent event) {
        // capture Log4j events if MDC data present
        Map mdcData = (Map) event.getMDC("NorvoVanHttpRequest");
        if (mdcData == null) {
            return;
        }

        Object logSink = mdcData.get("LogSink");
        if (logSink == null) {
            LOG.warn("Log sink is not present in LD context.");
            return;
        }

        // instanceof fails when the sink's class came from another class loader, even under the
        // same name; that case is reported once, not per event.
        if (logSink instanceof RequestLogSink) {
            RequestLogSink sink = (RequestLogSink) logSink;
            sink.addEvent(new Log4jLoggingEvent(event));
        } else if (!errorLogged) {
            LOG.error("NorvoVan context initialized in a different class loader? Contact NorvoVan for status of this issue and available solution.");
            errorLogged = true;
        }
    }

    @Override
    public synchronized void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    public final synchronized void attach(LoggerRepository repository) {
        org.apache.log4j.Logger rootLogger = repository.getRootLogger();
        if (rootLogger.isAttached(this)) {
            LOG.info("NorvoVan appender {} is allready attached to root logger {}", name, rootLogger);
            return;
        }

        attachLogger(rootLogger);

        Enumeration enumer = repository.getCurrentLoggers();
        while (enumer.hasMoreElements()) attachLogger((org.apache.log4j.Logger) enumer.nextElement());

        // Added only after the root's appenders were wrapped, so this appender's own
        // MdcLevelFilter is not replaced by a LevelFilter.
        rootLogger.addAppender(this);
        this.repository = repository;

        LOG.info("Attached NorvoVan appender for Log4J.");
    }

    private void attachLogger(org.apache.log4j.Logger logger) {
        boolean changed = false;
        Appender appender;

        Enumeration enumer = logger.getAllAppenders();
        while (enumer.hasMoreElements()) {
            appender = (Appender) enumer.nextElement();
            // An appender shared by several loggers is wrapped once, with the level of the first
            // logger reached that has one.
            if (!(appender.getFilter() instanceof LevelFilter)) {
                if (installLevelFilter(appender, logger.getLevel()))
                    changed = true;
            }
        }

        if (logger.getLevel() != null) {
            levelStateFor(logger);
            changed = true;
        }

        // Events of a non-additive logger never reach the root's appenders, so this appender is
        // added to such a logger directly.
        if (!logger.getAdditivity()) {
            LOG.debug("Adding NorvoVanAppender to non-additive logger {}", logger.getName());
            logger.addAppender(this);
            changed = true;
        }

        if (changed) LOG.debug("Attached NorvoVan to logger {}", logger.getName());
    }

    public final synchronized void detach() {
        if (repository == null) return;

        detachLogger(repository.getRootLogger());

        Enumeration enumer = repository.getCurrentLoggers();
        while (enumer.hasMoreElements()) detachLogger((org.apache.log4j.Logger) enumer.nextElement());

        repository = null;
        LOG.info("Detached NorvoVan appender for Log4J.");
    }

    private void detachLogger(org.apache.log4j.Logger logger) {
        logger.removeAppender(this);

        boolean changed;
        Appender appender;
        Filter filter;
        for (Enumeration enumer = logger.getAllAppenders();enumer.hasMoreElements();) {
            appender = (Appender) enumer.nextElement();
            changed = false;

            if ((filter = appender.getFilter()) instanceof LevelFilter) {
                LevelFilter levelFilter  = (LevelFilter) filter;
                // Drops the LevelFilter and re-adds the filter that followed it, which still links
                // to the rest, so a chain LevelFilter, F1, F2 becomes F1, F2.
                appender.clearFilters();
                if (levelFilter.getNext() != null)
                    appender.addFilter(levelFilter.getNext());

                // Restores this logger's own level, captured at attach; a shared appender's filter
                // holds the level of the logger that wrapped it.
                if (logger.getLevel() != null)
                    logger.setLevel(levelStateFor(logger).level);
                changed = true;
            }
            if (changed) LOG.debug("Detached NorvoVan from logger {}", logger.getName());
        }
    }

    private boolean installLevelFilter(Appender appender, Level level) {
        if (level == null) return false;

        synchronized (appender) {
            if (appender.getFilter() instanceof LevelFilter) {
                LOG.debug("Level filter is already installed.");
                return false;
            }

            Filter filter = appender.getFilter();
            appender.clearFilters();
            appender.addFilter(new LevelFilter(this, level, filter));
            return true;
        }
    }

    private CategoryLevelState levelStateFor(Category category) {
        synchronized (levelStates) {
            CategoryLevelState levelState = (CategoryLevelState) levelStates.get(category);
            // Created lazily and only for categories with an explicit level; for others null is
            // returned and nothing is cached.
            if (levelState == null) {
                Level level = category.getLevel();
                if (level != null) {
                    levelState = new CategoryLevelState(category);
                    levelStates.put(category, levelState);
                }
            }
            return levelState;
        }
    }

    public final void increaseLevel(Map config) {
        // Counted before any level is lowered, so LevelFilters already filter by the original
        // levels when loggers become more verbose.
        levelCounter.increment();

        String strLevel;
        if ((strLevel = (String) config.get("level")) != null) {
            Level level = Level.toLevel(strLevel);

            CategoryLevelState levelState = levelStateFor(repository.getRootLogger());
            // Only loggers with an explicit level change; descendants inherit. E.g. root WARN with
            // request DEBUG: root becomes DEBUG, and so does a.b without its own level.
            if (levelState != null)
                levelState.addLevel(level);

            for (Enumeration enumer = repository.getCurrentLoggers();enumer.hasMoreElements();) {
                levelState = levelStateFor((org.apache.log4j.Logger) enumer.nextElement());
                if (levelState != null)
                    levelState.addLevel(level);
            }
        }
    }

    public final void decreaseLevel(Map config) {
        String strLevel;
        if ((strLevel = (String) config.get("level")) != null) {
            Level level = Level.toLevel(strLevel);

            CategoryLevelState levelState = levelStateFor(repository.getRootLogger());
            if (levelState != null)
                levelState.removeLevel(level);

            for (Enumeration enumer = repository.getCurrentLoggers();enumer.hasMoreElements();) {
                levelState = levelStateFor((org.apache.log4j.Logger) enumer.nextElement());
                if (levelState != null)
                    levelState.removeLevel(level);
            }
        }

        // Counted down last, so filtering by the original levels lasts until every level has been
        // restored.
        levelCounter.decrement();
    }

    final int decide(LoggingEvent event) {
        // Judges by the first category with a state on the way to the root. E.g. a DEBUG event on
        // a.b without its own level, with root captured at WARN: root's state is reached and the
        // event is denied.
        for (Category category = event.getLogger(); category != null; category = category.getParent()) {
            CategoryLevelState levelState = levelStateFor(category);
            if (levelState != null) {
                if (event.getLevel().isGreaterOrEqual(levelState.level)) return Filter.NEUTRAL;
                else return Filter.DENY;
            }
        }
        return Filter.NEUTRAL;
    }

    // filtering of NorvoVan's own logging is switched off
    static boolean isOwnLoggingFiltered(NorvoVanAppender appender) {
        // Because this returns false for every appender, the own-logging checks in both filters
        // never deny.
        return false;
    }

    static boolean isOwnLogging(LoggingEvent event) {
        // Loggers under org.norvovan.test count as application logging.
        if (event.getLoggerName().startsWith("org.norvovan.")
                && !event.getLoggerName().startsWith("org.norvovan.test")) {
            // The trailing dot keeps names such as org.norvovanx out; prefix matching also counts
            // org.norvovan.testing as application logging.
            return true;
        }
        return false;
    }
}
