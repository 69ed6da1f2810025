/*
 * Log levels SystemExit accepts; each name matches an slf4j level.
 */
package org.lorlerix.utils;

public enum SystemExitLogLevel {
    INFO
}
