/* Stand-in for the IDE's trace logger, which the platform jars do not hold. */
package org.openide.util;

public class Trace {
    /** Used inside assert, so it always holds */
    public static boolean trace(String category, String message) {
        return true;
    }
}
