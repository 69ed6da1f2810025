/*
 * Logs a final message, then ends the JVM with the given status code.
 */
package org.lorlerix.utils;

import org.slf4j.Logger;
import org.slf4j.event.Level;
import org.lorlerix.utils.logger.LoggerFactory;

public class SystemExit {

    private static final Logger logger = LoggerFactory.getLogger(SystemExit.class);

    public static void exit(StatusCode statusCode, String message, SystemExitLogLevel logLevel, boolean flag) {
        // The SystemExitLogLevel name must match an slf4j Level name, as INFO does.
        logger.atLevel(Level.valueOf(logLevel.name())).log(message);
        // Does not return; -1 reaches the parent process as 255.
        System.exit(statusCode.getValue());
    }
}
