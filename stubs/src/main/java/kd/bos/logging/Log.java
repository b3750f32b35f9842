/*
 * Stand-in for the platform's Log: messages with "{}" slots, and a trailing Throwable.
 */
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable throwable);
}
