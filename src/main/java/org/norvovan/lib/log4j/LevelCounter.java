/*
 * Integer count whose methods all synchronize on the counter, so updates from different threads
 * don't interleave.
 */
package org.norvovan.lib.log4j;

final class LevelCounter {
    private int count = 0;

    final synchronized void increment() {
        count++;
    }
    final synchronized void decrement() {
        count--;
    }
    final synchronized int getCount() {
        return count;
    }
}
