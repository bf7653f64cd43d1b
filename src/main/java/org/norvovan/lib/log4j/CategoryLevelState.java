/*
 * Tracks, for one log4j category, how many pending requests ask for each level, and sets the
 * category to the most verbose level still requested, or back to the level it had when tracking
 * began. addLevel and removeLevel must come in matched pairs with the same level so the counts
 * return to zero. The category is held weakly, so once it is collected further updates do nothing.
 */
package org.norvovan.lib.log4j;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Category;
import org.apache.log4j.Level;

final class CategoryLevelState {
    /**
     * Level captured at creation and not reassigned in this class; NorvoVanAppender reads it as
     * the category's original level.
     */
    Level level;
    /**
     * Level last applied to the category, so that setLevel is called only when the result changes.
     */
    private Level effectiveLevel;
    private WeakReference categoryRef;
    private Map levelCounters = new HashMap();

    CategoryLevelState(Category category) {
        categoryRef = new WeakReference(category);
        level = category.getLevel();
        effectiveLevel = level;
    }

    final void addLevel(Level level) {
        updateLevel(level, true);
    }

    final void removeLevel(Level level) {
        updateLevel(level, false);
    }

    private synchronized void updateLevel(Level level, boolean increment) {
        Category category = (Category) categoryRef.get();
        if (category == null) return;

        // Requests less verbose than the original level are dropped without counting; e.g. with
        // WARN captured, ERROR is ignored while DEBUG goes on.
        if (!this.level.isGreaterOrEqual(level)) return;

        LevelCounter counter = (LevelCounter) levelCounters.get(level);
        if (counter == null) {
            counter = new LevelCounter();
            levelCounters.put(level, counter);
        }
        if (increment) counter.increment();
        else counter.decrement();

        // the most verbose level that is still requested wins
        Level newLevel = this.level;
        for (Iterator iter = levelCounters.keySet().iterator();iter.hasNext() ;) {
            level = (Level) iter.next();
            if ((counter = (LevelCounter) levelCounters.get(level)) != null
                    && counter.getCount() != 0)
                if (newLevel.isGreaterOrEqual(level)) newLevel = level;
        }

        if (!newLevel.equals(effectiveLevel)) {
            if (NorvoVanAppender.LOG.isDebugEnabled())
                NorvoVanAppender.LOG.debug("Set logging level for logger " + category.getName() + " to level " + newLevel);
            category.setLevel(newLevel);
            effectiveLevel = newLevel;
        } else {
            if (NorvoVanAppender.LOG.isDebugEnabled())
                NorvoVanAppender.LOG.debug("Logging level for logger " + category.getName() + " stays on " + category.getLevel());
        }
    }
}
