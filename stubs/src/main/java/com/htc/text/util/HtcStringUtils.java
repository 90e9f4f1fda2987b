/*
 * Stand-in for the phone maker's string constants (com.htc.text.util.HtcStringUtils), which no
 * registry serves: only the constants that the parts use.
 */
package com.htc.text.util;

public final class HtcStringUtils {
    public static final String BLANK_CHAR = " ";
    public static final String LINE_FEED_CHAR = "\n";

    private HtcStringUtils() {
    }
}
