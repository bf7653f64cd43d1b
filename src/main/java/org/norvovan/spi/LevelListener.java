package org.norvovan.spi;

public interface LevelListener {

    /**
     * Milliseconds from the request's start to the collection of this event.
     */
    void setOffsetTime(int offsetTimeMillis);
}
