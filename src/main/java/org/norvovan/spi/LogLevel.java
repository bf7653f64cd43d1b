/*
 * Six log levels; declaration order gives TRACE ordinal zero and FATAL five.
 */
package org.norvovan.spi;

public enum LogLevel {

    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    FATAL
}
