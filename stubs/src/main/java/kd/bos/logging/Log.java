// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.logging;

public interface Log {
    void info(String message);

    void warn(String message);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
