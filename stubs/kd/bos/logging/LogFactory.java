// Stand-in for the ERP platform's log factory: hands on to java.util.logging, filling {} placeholders in order.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return (format, args) -> {
            if (logger.isLoggable(Level.INFO)) {
                StringBuilder message = new StringBuilder(format);
                for (Object arg : args) {
                    int at = message.indexOf("{}");
                    if (at < 0) {
                        break;
                    }
                    message.replace(at, at + 2, String.valueOf(arg));
                }
                logger.info(message.toString());
            }
        };
    }
}
