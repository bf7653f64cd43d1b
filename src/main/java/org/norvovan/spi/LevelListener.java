package org.norvovan.spi;

public interface LevelListener {

    /**
     * The level arrives as a plain int, not a LogLevel constant.
     */
    void setLevel(int level);
}
