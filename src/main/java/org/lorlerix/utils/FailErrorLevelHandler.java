/*
 * Shared singleton that logs a message at a level given by its name.
 */
package org.lorlerix.utils;

import org.slf4j.Logger;
import org.slf4j.event.Level;

public class FailErrorLevelHandler {

    private static final FailErrorLevelHandler instance = new FailErrorLevelHandler();

    public static FailErrorLevelHandler getInstance() {
        return instance;
    }

    // No fail level is set in this library, so the message is only logged and the caller goes on.
    public void handleFailErrorLevel(String message, Logger logger, String level, boolean enabledImpactAnalysis) {
        // 'warn' becomes Level.WARN; a name that is not an slf4j level makes valueOf throw
        // IllegalArgumentException.
        logger.atLevel(Level.valueOf(level.toUpperCase())).log(message);
    }
}
