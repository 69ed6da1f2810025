/*
 * Tells whether the JVM runs on Windows from the os.name property, ignoring case.
 */
package org.lorlerix.utils;

public class OsUtils {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
