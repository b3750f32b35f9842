/*
 * Stand-in for the platform's LogFactory: a Log that fills the "{}" slots and writes through
 * java.util.logging (a trailing Throwable is logged with its stack trace).
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    static {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s - %5$s%6$s%n");
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        Logger logger = Logger.getLogger(owner.getName());
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write(logger, Level.INFO, message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write(logger, Level.WARNING, message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write(logger, Level.SEVERE, message, args);
            }

            @Override
            public void error(Throwable throwable) {
                logger.logp(Level.SEVERE, logger.getName(), null, String.valueOf(throwable), throwable);
            }
        };
    }

    private static void write(Logger logger, Level level, String message, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        StringBuilder text = new StringBuilder();
        int next = 0;
        int from = 0;
        for (int at = message.indexOf("{}"); at >= 0 && next < args.length; at = message.indexOf("{}", from)) {
            text.append(message, from, at).append(args[next++]);
            from = at + 2;
        }
        text.append(message.substring(from));
        logger.logp(level, logger.getName(), null, text.toString(), thrown);
    }
}
