// Stand-in for the ERP platform's logger.
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);
}
